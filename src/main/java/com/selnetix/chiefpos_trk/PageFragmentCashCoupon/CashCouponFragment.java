/*
 * Loads the member's wallets and shows them in an expandable list, then opens one wallet's detail
 * page on tap. onViewCreated sets the page title and, when online, sends message 2 so the handler
 * opens a loading dialog. It then sets isFragmentNotStop and calls initExpList. That method's
 * worker thread reads the stored card number and password, runs CheckBalanceAmountAsync and blocks
 * on its result. An empty result sends message 1 to show the empty-state text. Otherwise, on the
 * UI thread, it builds CashCouponExpandableAdapter and wires group clicks to flip the arrow image.
 * Child clicks pass the chosen Wallet to CashCouponItemFragment. onResume and onStop show and hide
 * the shared sliding drawer and set or clear the flag.
 */
package com.selnetix.chiefpos_trk.PageFragmentCashCoupon;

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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Adapter.CashCouponExpandableAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.CheckBalanceAmountAsync;
import com.selnetix.chiefpos_trk.R;
import com.selnetix.chiefpos_trk.custom_object.Wallet;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class CashCouponFragment extends BaseFragment {

    //tag values
    public static final int IMAGE_TAG_ARROW_DOWN = 0x00;
    public static final int IMAGE_TAG_ARROW_UP = 0x01;

    /**
     * onStop clears this flag, and so does the end of each load, so initExpList fetches at most
     * once until onResume or onViewCreated sets it again.
     */
    public volatile boolean isFragmentNotStop = true;

    public Context mContext;
    public Activity mActivity;
    public ExpandableListView expListView;
    public CashCouponExpandableAdapter listAdapter;

    public ProgressDialog progressDialog;
    public SlidingDrawer slidingDrawer;
    public TextView tv_info_null;
    public LinearLayout ll_have_info;

    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                // Message 1 switches to the empty-state text. Message 2 opens the loading dialog
                // on the handler's thread, only when none exists and the hosting Activity is not
                // finishing.
                case 1:

                    if(ll_have_info != null){
                        if(ll_have_info.getVisibility() != View.GONE){
                            ll_have_info.setVisibility(View.GONE);
                        }
                    }

                    if(tv_info_null != null){
                        if(tv_info_null.getVisibility() != View.VISIBLE){
                            tv_info_null.setVisibility(View.VISIBLE);
                        }
                    }


                    break;

                case 2:
                    if(mContext == null)
                        return;

                    if(progressDialog == null && !((Activity)mContext).isFinishing()){
                        progressDialog = ViewControl.setLoadingDialog(mContext);
                    }
            }
        }
    };

    /**
     * 讀取 wallets 並顯示於列表
     */
    private void initExpList(){
        //初始化資料
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is read once, when the thread starts. If onStop clears it after this
                // point, the request still runs to the end.
                if(isFragmentNotStop){
                    try{
                        if(mContext == null)
                            return;


                        //取出密碼
                        String mLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        //取出 card id
                        String mCardId = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        //經由卡號及密碼，以 CheckBalanceAmountAsync 取得 wallets
                        CheckBalanceAmountAsync checkBalanceAmountAsync = new CheckBalanceAmountAsync(mContext, mCardId, mLoginPw, true, "");
                        // execute starts the task and get blocks this worker thread until it
                        // finishes. The result is cast to a list of Wallet.
                        final ArrayList<Wallet> wallets = (ArrayList<Wallet>) checkBalanceAmountAsync.execute().get();

                        // A null result or one with zero wallets shows the empty-state text and
                        // closes the dialog here. For example, two wallets go to the else branch.
                        if(wallets == null || wallets.size() <= 0){
                            //handler change view state to say there is not wallet
                            handler.sendEmptyMessage(1);

                            //關閉等待 dialog
                            if(progressDialog != null){
                                progressDialog.dismiss();
                            }

                        }else{
                            //show wallets

                            if(mActivity == null)
                                return;

                            // The adapter and listeners touch views, so they are set on the UI
                            // thread.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //set data to Expandable List Adapter
                                    listAdapter = new CashCouponExpandableAdapter(mContext, wallets);

                                    if(expListView == null)
                                        return;

                                    //show list
                                    expListView.setAdapter(listAdapter);

                                    expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                        @Override
                                        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                            ImageView imageView = (ImageView) v.findViewById(R.id.iv_cash_coupon_item_arrow);

                                            // The default of 0 equals IMAGE_TAG_ARROW_DOWN. So a
                                            // view with no tag, whose unboxing throws the caught
                                            // NullPointerException, is treated as down, and the
                                            // first click shows the up arrow.
                                            int tag_arrow_state = 0;
                                            try{
                                                tag_arrow_state = (Integer) imageView.getTag();
                                            }catch (NullPointerException noe){}

                                            //set image
                                            if(tag_arrow_state == IMAGE_TAG_ARROW_DOWN){
                                                imageView.setImageResource(R.drawable.ic_arrow_up);
                                                imageView.setTag(IMAGE_TAG_ARROW_UP);
                                            }
                                            else if(tag_arrow_state == IMAGE_TAG_ARROW_UP){
                                                imageView.setImageResource(R.drawable.ic_arrow_down);
                                                imageView.setTag(IMAGE_TAG_ARROW_DOWN);
                                            }
                                            else{
                                                //預設UP
                                                imageView.setImageResource(R.drawable.ic_arrow_up);
                                                imageView.setTag(IMAGE_TAG_ARROW_UP);
                                            }
                                            // Returning false leaves the default handling in
                                            // place, so the list still expands or collapses the
                                            // group.
                                            return false;
                                        }
                                    });


                                    // Listview on child click listener
                                    expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                                        @Override
                                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                                            Bundle bundle = new Bundle();
                                            // The key "wallet" is the one CashCouponItemFragment
                                            // reads back. putSerializable requires Wallet to be
                                            // Serializable.
                                            bundle.putSerializable("wallet", (Wallet)listAdapter.getChild(groupPosition, childPosition));
                                            changeFragment(new CashCouponItemFragment(), bundle);

                                            return false;
                                        }
                                    });

                                    //關閉等待 dialog
                                    if(progressDialog != null){
                                        progressDialog.dismiss();
                                    }
                                }
                            });
                        }


                    }catch (InterruptedException ie){
                        ie.printStackTrace();
                    }catch (ExecutionException ee){
                        ee.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The flag is cleared after any outcome, so a later call does nothing until
                    // the flag is set again.
                    isFragmentNotStop = false;
                }
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cash_coupon, null);

        expListView = (ExpandableListView)view.findViewById(R.id.lv_cash_coupon_exp);
        ll_have_info = (LinearLayout)view.findViewById(R.id.ll_cash_coupon_have_info);
        tv_info_null = (TextView)view.findViewById(R.id.tv_cash_coupon_null);
        // The drawer is a shared static view from ViewControl, not part of this layout. It is
        // shown and hidden with this page's lifecycle.
        slidingDrawer = ViewControl.mainSlidingDrawer;

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mContext = null;
        mActivity = null;
        listAdapter = null;
        expListView = null;
        // Only this reference is cleared; the shared drawer itself keeps whatever visibility
        // onStop last set.
        slidingDrawer = null;
        tv_info_null = null;
        ll_have_info = null;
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

        //顯示選單
        if(slidingDrawer.getVisibility() != View.VISIBLE){
            slidingDrawer.setVisibility(View.VISIBLE);
        }

        // Setting the flag again means a later initExpList call is allowed to fetch.
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        //關閉等待 dialog
        if(progressDialog != null){
            // The dialog is dismissed but the field is kept. A later message 2 therefore sees a
            // non-null dialog and does not create a new one.
            progressDialog.dismiss();
        }

        //隱藏選單
        if(slidingDrawer.getVisibility() != View.GONE){
            slidingDrawer.setVisibility(View.GONE);
        }

        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }

        ViewControl.setPageName_id(mContext, R.string.page_cash_coupon_1);

        if(ll_have_info != null){
            if(ll_have_info.getVisibility() != View.VISIBLE){
                ll_have_info.setVisibility(View.VISIBLE);
            }
        }

        if(tv_info_null != null){
            if(tv_info_null.getVisibility() != View.GONE){
                tv_info_null.setVisibility(View.GONE);
            }
        }


        // Online, the loading dialog is requested through the handler and the flag is set before
        // initExpList, since the worker checks it first. Offline, the dialog is cancelable: its
        // button pops the page, while cancelling only closes the dialog.
        if(CheckUtils.checkInternetConnection(mContext)){
            //顯示等待 dialog
            handler.sendEmptyMessage(2);

            //載入 wallets
            isFragmentNotStop = true;
            initExpList();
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
                    .setCancelable(true)
                    .show();
        }
    }
}
