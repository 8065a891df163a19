/*
 * Shows the signed-in member's cards as a list, with a detail dialog for each card. onViewCreated
 * first shows the list area and hides the empty-state text. Offline, it shows a dialog that pops
 * the page. Online, it opens a loading dialog and calls showCardListView, which reads the stored
 * member id and password, starts MemberLoginForCardListAsync and waits for its result on a worker
 * thread. An empty result sends message 1 to the handler so the empty-state text shows. Otherwise
 * the list adapter and click listener are set on the UI thread and message 2 shows the list.
 * onDestroy nulls the view and context fields, and the worker and handler check them for null
 * before use.
 */
package com.selnetix.chiefpos_trk.PageFragmentCardList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Adapter.CardListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.BarcodeUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.CardItem;
import com.selnetix.chiefpos_trk.PostAsync.MemberLoginForCardListAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

public class CardListFragment extends BaseFragment {

    public Context mContext;

    public Activity mActivity;

    public LinearLayout ll_have_info;
    public TextView tv_none_info;
    public ListView lv_card_list;

    public ProgressDialog progressDialog;

    /**
     * 手動宣告 Handler， 跳至 UIThread 更新 UI
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Message 1 hides the list and shows the empty-state text, and message 2 does the
            // reverse. Other codes are ignored. The null checks cover messages that arrive after
            // onDestroy has cleared the fields.
            switch(msg.what){
                case 1:
                        //隱藏卡片列表
                        if(ll_have_info != null){
                            if(ll_have_info.getVisibility() != View.GONE){
                                ll_have_info.setVisibility(View.GONE);
                            }
                        }
                        //無卡片資料
                        if(tv_none_info != null){
                            if(tv_none_info.getVisibility() != View.VISIBLE){
                                tv_none_info.setVisibility(View.VISIBLE);
                            }
                        }


                    break;

                case 2:
                        //有卡友資料
                        if(tv_none_info != null){
                            if(tv_none_info.getVisibility() != View.GONE){
                                tv_none_info.setVisibility(View.GONE);
                            }
                        }

                        if(ll_have_info != null){
                            if(ll_have_info.getVisibility() != View.VISIBLE){
                                ll_have_info.setVisibility(View.VISIBLE);
                            }
                        }
                    break;

            }
        }
    };

    /**
     * 開啟顯示卡友資訊
     */
    private void showCardListView(){

        try{
            if(mContext == null)
                return;

            // A dialog is created only if none exists. When called from onViewCreated one already
            // exists, so it is reused. The cast requires mContext to be an Activity; if it is not,
            // the exception falls to the outer catch.
            if(progressDialog == null && !((Activity)mContext).isFinishing()){
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            //取出會員帳號及密碼
            String mOID = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
            String mLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
            //取得卡片資訊
            final MemberLoginForCardListAsync memberLoginForCardListAsync = new MemberLoginForCardListAsync(mContext, mOID, mLoginPw, "");
            // execute starts the request; the thread below blocks on get, so the UI thread never
            // waits for the network.
            memberLoginForCardListAsync.execute();
            new Thread(new Runnable() {
                @Override
                public void run() {
            try{
            // get() waits on a worker thread for the task's result before any view is touched.
            final ArrayList<CardItem> cardItems = memberLoginForCardListAsync.get();

            //關閉等待 dialog
            if(progressDialog != null){
                progressDialog.dismiss();
            }

            // A null result or one with zero cards sends message 1. A result of, say, three cards
            // takes the else branch and fills the list.
            if(cardItems == null || cardItems.size() <= 0){
                handler.sendEmptyMessage(1);
            }else{
                // If onDestroy has already cleared mActivity, the list is not filled and the
                // dialog dismissed above stays closed.
                if(mActivity == null)
                    return;

                //改變顯示資訊
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(lv_card_list == null)
                            return;

                        // The adapter and the click listener share one list, so a tapped position
                        // indexes the same CardItem the row shows.
                        lv_card_list.setAdapter(new CardListAdapter(mContext, cardItems));
                        lv_card_list.setOnItemClickListener(new CardListOnItemClickListener(cardItems));

                        // Message 2 is sent only after the adapter is set, so the list becomes
                        // visible with its rows in place.
                        handler.sendEmptyMessage(2);
                    }
                });
            }

            //關閉等待 dialog
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            }catch (Exception e){
                e.printStackTrace();
            }
                }
            }).start();

        }catch (Exception e){
            // Any failure here, or an interrupted or failed task in the worker, is only logged. The
            // views keep whatever state they had.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The found views are kept in fields because the handler, the worker's UI callback and the
        // click listener all reach them.
        View view = inflater.inflate(R.layout.fragment_card_list, null);
        lv_card_list = (ListView)view.findViewById(R.id.lv_card_list);
        ll_have_info = (LinearLayout)view.findViewById(R.id.ll_card_list);
        tv_none_info = (TextView)view.findViewById(R.id.tv_none_info);

        return view;
    }

    /**
     * 清空資料
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing these fields makes the pending worker and handler callbacks skip their view
        // updates through their null checks.
        ll_have_info = null;
        tv_none_info = null;
        lv_card_list = null;

        mContext = null;
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mContext == null){
            mContext = getContext();
        }

        if(mActivity == null){
            mActivity = getActivity();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        //關閉等待 dialog
        if(progressDialog != null){
            // Nulling the field lets the next load create a fresh dialog rather than reuse a
            // dismissed one.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null)
            mContext = getContext();


        if(mActivity == null)
            mActivity = getActivity();

        // No null check here; this relies on onCreateView having found both views in the layout.
        if(ll_have_info.getVisibility()!= View.VISIBLE)
            ll_have_info.setVisibility(View.VISIBLE);

        if( tv_none_info.getVisibility()!= View.GONE)
            tv_none_info.setVisibility(View.GONE);

        // Online, the loading dialog opens before the request starts. Offline, a non-cancelable
        // dialog is shown, so its button is the only way out.
        if(CheckUtils.checkInternetConnection(mContext)){

            if(progressDialog == null && !((Activity)mContext).isFinishing()){
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            //載入卡友資料
            showCardListView();
        }
        else{
            //沒有網路
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //刪除頁面
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }




    /**
     * CardListView Item 被點擊事件 Listener 物件 ( 使用自定義物件 )
     */
    public class CardListOnItemClickListener implements AdapterView.OnItemClickListener{

        public ArrayList<CardItem> cardItems;

        public CardListOnItemClickListener(ArrayList<CardItem> items){
            cardItems = items;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The item is fetched before the null checks, so a position outside the list throws
            // before any dialog work.
            final CardItem cardItem = cardItems.get(position);

            if(mContext == null)
                return;

            AlertDialog.Builder builder=new AlertDialog.Builder(mContext);

            //View的For關聯外部的Layout的方式
            View dialogView = null;
            if(mActivity == null)
                return;

            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = inflater.inflate(R.layout.item_card_list_detail, null);

            builder.setView(dialogView);
            final TextView tv_positive_button = (TextView)dialogView.findViewById(R.id.tv_dialog_pos_btn);


            final TextView tv_cardNbr = (TextView)dialogView.findViewById(R.id.tv_card_nbr);
            final TextView tv_category = (TextView)dialogView.findViewById(R.id.tv_card_category);
            final TextView tv_expdate = (TextView)dialogView.findViewById(R.id.tv_exp_date);

            final ImageView iv_barcode_qrcode = (ImageView)dialogView.findViewById(R.id.iv_barcode_qrcode);
            final ImageView iv_barcode_barcode = (ImageView)dialogView.findViewById(R.id.iv_barcode_barcode);


            final AlertDialog dialog = builder.create();

            // The QR code, the barcode and the number text all come from getT029901, so the three
            // show the same value.
            iv_barcode_qrcode.setImageBitmap(BarcodeUtils.buildQRcode(mContext, cardItem.getT029901()));
            iv_barcode_barcode.setImageBitmap(BarcodeUtils.buildBarcode(mContext, cardItem.getT029901()));
            tv_cardNbr.setText(cardItem.getT029901());
            tv_category.setText(cardItem.getT029902());
            // The expiry date from getT029905 is formatted by StringParser, and the literal suffix
            // is appended after it.
            tv_expdate.setText(StringParser.getDateFormat(cardItem.getT029905()) + "到期");


            //positive button onclick listener
            tv_positive_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

}
