/*
 * Shows one month at a time of the member's e-wallet usage history, keeping only the records whose
 * T556713 field is "10". onViewCreated checks the network and shows a loading dialog, then
 * initListData sets the starting month, and the forward and backward buttons step it. Each month
 * change calls loadListData, which fetches on a worker thread and posts the built adapter to the
 * UI thread. The handler then switches between the list and the empty-state text. The UI thread
 * and the worker threads share theChosenMonth, progressDialog and isFragmentNotStop, and a result
 * is dropped if the month has changed since its request started.
 */
package com.selnetix.chiefpos_trk.PageFragmentEWalletCoin;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Adapter.EWalletUsageHistoryListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.RedeemUsageHistoryItem;
import com.selnetix.chiefpos_trk.PageFragmentReceiptDetail.PeriodType;
import com.selnetix.chiefpos_trk.PostAsync.EWalletUsageHistoryAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class EWalletCoinUsageHistoryFragment extends BaseFragment {
    public ListView mListView;
    public TextView tv_deadline,tv_point,tv_none_info,tv_choose_month;
    public LinearLayout ll_have_info;
    public Context mContext;
    public Activity mActivity;
    /**
     * Month text as shown in tv_choose_month. Each load captures it, so a result is applied only
     * while it still matches. onDestroy sets it to null, and then any late result fails that
     * match.
     */
    public String theChosenMonth = "";
    /**
     * The loading dialog is created on the UI thread but dismissed both by worker threads and by
     * onStop. Null means no dialog is held.
     */
    public ProgressDialog progressDialog;
    /**
     * Cleared in onStop and read by loadListData's thread only once, at the start of run(). A stop
     * that happens while a fetch is already running does not cancel it.
     */
    public boolean isFragmentNotStop = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null root means the layout's root LayoutParams are ignored and the view is not
        // attached here; the fragment manager attaches the returned view.
        View viewMain = inflater.inflate(R.layout.fragment_ewallet_coin_usage_history, null);
        mListView = (ListView)viewMain.findViewById(R.id.lv_ewallet_usage_history_separented);
        ll_have_info = (LinearLayout)viewMain.findViewById(R.id.ll_ewallet_usage_history_have_info);
        tv_none_info = (TextView)viewMain.findViewById(R.id.tv_ewallet_usage_history_none_info);
        tv_choose_month = (TextView)viewMain.findViewById(R.id.tv_ewallet_usage_history_choose_month);
        Button bt_forward_month = (Button)viewMain.findViewById(R.id.bt_ewallet_usage_history_forward_month);
        Button bt_backward_month = (Button)viewMain.findViewById(R.id.bt_ewallet_usage_history_backward_month);
        // Both buttons get a listener, and onClick tells them apart by view id.
        bt_forward_month.setOnClickListener(new MyOnClickListener());
        bt_backward_month.setOnClickListener(new MyOnClickListener());
        return viewMain;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views and context are dropped here, so worker threads and the handler null-check them
        // before each use.
        ll_have_info = null;
        tv_deadline = null;
        tv_none_info = null;
        tv_point = null;
        mListView = null;
        mContext = null;
        mActivity = null;
        theChosenMonth = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the cached context and activity if they were cleared, so a month click after
        // resuming has a context to work with.
        if (mContext == null)mContext = getContext();
        if (mActivity == null)mActivity = getActivity();
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog from outliving the visible screen.
        if (progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null)mContext = getContext();
        if (mActivity == null)mActivity = getActivity();
        //一開始顯示清單並隱藏無資料訊息
        if (ll_have_info.getVisibility()!= View.VISIBLE)ll_have_info.setVisibility(View.VISIBLE);
        if (tv_none_info.getVisibility()!= View.GONE)tv_none_info.setVisibility(View.GONE);
        //顯示點數清單
        if (CheckUtils.checkInternetConnection(mContext)) {
            //show loading dialog
            if (progressDialog == null && !((Activity)mContext).isFinishing())
                progressDialog = ViewControl.setLoadingDialog(mContext);
            isFragmentNotStop = true;
            initListData();
        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Without a network the dialog cannot be cancelled, and its only
                            // button leaves this page through the shared fragment manager's back
                            // stack.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }//end of onViewCreated()

    private void initListData(){
        // The DO_NOTHING period type yields the starting month text. The click listener uses the
        // same call with the forward and backward types to step it.
        theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.DO_NOTHING.getValue());
        // The view can be gone if this runs after onDestroy, so the load is skipped.
        if (tv_choose_month == null)return;
        tv_choose_month.setText(theChosenMonth);
        // The display month is turned into the YYYYMM string the request takes, first by
        // getPureCurrentMonth and then by transferMonthROCToDC.
        loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
    }

    private void loadListData(final String YYYYMM)
    {
        // Snapshot of the month this request belongs to, compared with theChosenMonth before any
        // result is shown.
        final String chosenMonth = theChosenMonth;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isFragmentNotStop){
                    try {
                        if (mContext == null)return;
                        // The dialog must be created on the UI thread. It may already exist from
                        // onViewCreated, so it is created only when null.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog == null && mContext != null && !((Activity)mContext).isFinishing())
                                    progressDialog = ViewControl.setLoadingDialog(mContext);
                            }
                        });
                        String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        EWalletUsageHistoryAsync ewu1 = new EWalletUsageHistoryAsync(mContext, memberCardNumber, memberLoginPw, YYYYMM);
                        // execute().get() blocks this worker thread until the task finishes. Its
                        // failures land in the catch blocks below, which show the empty state.
                        ArrayList<RedeemUsageHistoryItem> ewuhItems = (ArrayList<RedeemUsageHistoryItem>) ewu1.execute().get();
                        ArrayList<RedeemUsageHistoryItem> itPoint = new ArrayList<>();
                        //keep only coin items
                        for (int i = 0; i < ewuhItems.size(); i++) {
                            if (ewuhItems.get(i).getT556713().equals("10"))itPoint.add(ewuhItems.get(i));
                        }

                        if (itPoint.size()>0){
                            //set adapter
                            final EWalletUsageHistoryListAdapter ewuhla=new EWalletUsageHistoryListAdapter(mContext);
                            //set point_adapter
                            if (itPoint.size()>0){
                                // Each row maps four keys, in order, to four TextViews in the row
                                // layout. The date, time and amount are formatted by StringParser,
                                // and T556705 is shown as the shop name.
                                List<Map<String, String>> listDataPoint = new ArrayList< Map<String,String> >();
                                for (int i = 0; i < itPoint.size(); i++) {
                                    Map<String,String> itemMap=new HashMap<String,String> ();
                                    String trans_date= StringParser.getDateFormatOnlyMMDD(itPoint.get(i).getT556702());
                                    String trans_time=StringParser.getTimeFormat(itPoint.get(i).getT556703());
                                    String shop_id=itPoint.get(i).getT556705();
                                    String invoice_amount=StringParser.getThousandCount(itPoint.get(i).getT556708());
                                    itemMap.put("trans_date", trans_date);
                                    itemMap.put("trans_time", trans_time);
                                    itemMap.put("counter_name", shop_id);
                                    itemMap.put("amount", invoice_amount);
                                    listDataPoint.add(itemMap);
                                }
                                SimpleAdapter spAdapter =new SimpleAdapter(mContext, listDataPoint, R.layout.item_ewallet_usage_history_content, new String[] {"trans_date","trans_time","counter_name","amount"},
                                        new int[] {R.id.tv_ewallet_usage_history_trans_date,R.id.tv_ewallet_usage_history_trans_time,R.id.tv_ewallet_usage_history_shop_name,R.id.tv_ewallet_usage_history_invoice_amount});
                                // All rows go into a single section with an empty header.
                                ewuhla.addSection("", spAdapter);
                            }
                            //fill in the list with info of points
                            if (mActivity == null)return;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the UI thread. Suppose month A is loading and the
                                    // user taps forward to B: chosenMonth is A but theChosenMonth
                                    // is B, so A's adapter is discarded.
                                    if (mListView == null || !chosenMonth.equals(theChosenMonth))return;
                                    mListView.setAdapter(ewuhla);
                                    // Message 2 hides the empty text and shows the list.
                                    handler.sendEmptyMessage(2);
                                }
                            });
                        }    else if(itPoint.size() == 0){
                            // The empty state is signalled only if the user has not moved to
                            // another month meanwhile.
                            if (chosenMonth.equals(theChosenMonth))handler.sendEmptyMessage(1);
                        }
                        if (progressDialog != null){
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Any failure shows the empty state without checking the month, so it can
                        // replace a newer month's list.
                        handler.sendEmptyMessage(1);
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(1);
                    }catch (Exception e){
                        e.printStackTrace();
                        handler.sendEmptyMessage(1);
                    } finally {
                        // Runs on every path, including the early return when mActivity is null,
                        // so the dialog never stays up after a finished load.
                        if (progressDialog != null){
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                    // Re-arms the flag after every run that got past the check, even if onStop
                    // cleared it meanwhile.
                    isFragmentNotStop = true;
                }
            }
        }).start();
    }//end of loadListData

    //避免用Thread來做UI更動的東西，先用handler處理
    public Handler handler=new Handler(){
        // Runs on the looper of the thread that created the fragment, so worker threads change
        // visibility only through sendEmptyMessage. What 1 shows the empty text, what 2 shows the
        // list, and other values do nothing. Views are null-checked because onDestroy clears them.
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case 1:
                    //show "no point history" if there is no point history
                    if (ll_have_info!=null)
                        if (ll_have_info.getVisibility()!=View.GONE)ll_have_info.setVisibility(View.GONE);
                    if(tv_none_info!=null)
                        if (tv_none_info.getVisibility()!=View.VISIBLE)tv_none_info.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    //show point history content
                    if (tv_none_info!=null)
                        if (tv_none_info.getVisibility()!=View.GONE)tv_none_info.setVisibility(View.GONE);
                    if (ll_have_info!=null)
                        if (ll_have_info.getVisibility()!=View.VISIBLE)ll_have_info.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Each tap steps the month, updates the label and starts a new load. A load for the previous
     * month that is still running is later dropped by its month check.
     */
    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {}

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.bt_ewallet_usage_history_forward_month:
                    isFragmentNotStop = true;
                    // GET_FORWARD_PERIOD steps theChosenMonth, and the new text feeds the label
                    // and the request.
                    theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());
                    if (tv_choose_month == null)break;
                    tv_choose_month.setText(theChosenMonth);
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
                    break;

                case R.id.bt_ewallet_usage_history_backward_month:
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());
                    // If the label is gone, the month has still changed but nothing is loaded.
                    if (tv_choose_month == null)break;
                    tv_choose_month.setText(theChosenMonth);
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
                    break;
            }
        }
    }
}
