/*
 * Shows a member's usage history for one month at a time and lets the user step to the next or
 * previous month. onViewCreated checks the network, shows a loading dialog and calls initListData,
 * which picks the month and calls loadListData. loadListData runs a background thread that blocks
 * on EWalletUsageHistoryAsync and keeps only records whose getT556713() is "17". It builds the
 * list rows and posts the adapter to the UI thread. theChosenMonth, progressDialog and
 * isFragmentNotStop are shared between the UI thread and these load threads, and the handler
 * switches between the list and the empty-state text.
 */
package com.selnetix.chiefpos_trk.PageFragmentEWalletVoucher;

import android.annotation.SuppressLint;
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

public class EWalletVoucherUsageHistoryFragment extends BaseFragment {

    public ListView mListView;
    public TextView tv_deadline, tv_point, tv_choose_month, tv_none_info;
    public LinearLayout ll_have_info;
    public Context mContext;
    public Activity mActivity;
    /**
     * Each month step passes this value back into getChooseMonth, so every step moves from the
     * month last shown. Load threads also compare against it to drop replies for a month that is
     * no longer selected.
     */
    public String theChosenMonth = "";   //選擇的年月
    /**
     * Shared by the UI thread and load threads. It is created only when null, and set back to null
     * after each dismiss so the next load can create a new one.
     */
    public ProgressDialog progressDialog;
    /**
     * onStop sets this false, and onResume, the month buttons and each finished load set it true.
     * A load thread started while it is false returns at once without fetching.
     */
    public boolean isFragmentNotStop = true;

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    if(ll_have_info != null && ll_have_info.getVisibility() != View.GONE){
                        ll_have_info.setVisibility(View.GONE);
                    }
                    if(tv_none_info != null && tv_none_info.getVisibility() != View.VISIBLE){
                        tv_none_info.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    if(tv_none_info != null && tv_none_info.getVisibility() != View.GONE){
                        tv_none_info.setVisibility(View.GONE);
                    }
                    if(ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE){
                        ll_have_info.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.fragment_ewallet_voucher_usage_history, null);

        // listView
        mListView = (ListView) view.findViewById(R.id.lv_ewallet_usage_history_separented);
        ll_have_info = (LinearLayout) view.findViewById(R.id.ll_ewallet_usage_history_have_info);
        tv_none_info = (TextView) view.findViewById(R.id.tv_ewallet_usage_history_none_info);
        tv_choose_month = (TextView) view.findViewById(R.id.tv_ewallet_usage_history_choose_month);

        //選擇月份
        Button bt_forward_month = (Button) view.findViewById(R.id.bt_ewallet_usage_history_forward_month);
        Button bt_backward_month = (Button) view.findViewById(R.id.bt_ewallet_usage_history_backward_month);
        // One listener class serves both buttons and dispatches on the clicked view's id.
        bt_forward_month.setOnClickListener(new MyOnClickListener());
        bt_backward_month.setOnClickListener(new MyOnClickListener());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Load threads check these references for null before touching them. Because
        // theChosenMonth becomes null, a late chosenMonth.equals(theChosenMonth) returns false and
        // the late reply is dropped.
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

        //設定 Activity,Context
        if(null == mContext){
            // Filled only when empty, so a reference set in onViewCreated is kept.
            mContext = getContext();
        }
        if(null == mActivity){
            mActivity = getActivity();
        }
        // Allows loads again after onStop cleared the flag.
        this.isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closes the loading dialog when the fragment stops. Load threads check for null before
        // they dismiss it.
        if(this.progressDialog != null){
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        this.isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //設定 Activity,Context
        if(null == mContext){
            mContext = getContext();
        }
        if(null == mActivity){
            mActivity = getActivity();
        }

        // The page starts with the list container visible and the empty-state text hidden, until a
        // load says otherwise.
        if(ll_have_info.getVisibility() != View.VISIBLE){
            ll_have_info.setVisibility(View.VISIBLE);
        }
        if(tv_none_info.getVisibility() != View.GONE){
            tv_none_info.setVisibility(View.GONE);
        }
        //檢查有無連上網路
        if(CheckUtils.checkInternetConnection(mContext)){
            // mContext is cast to Activity here. No dialog is created for an activity that is
            // finishing.
            if(progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            // Set before loading, because the load thread does nothing while the flag is false.
            isFragmentNotStop = true;
            initListData();
        }else{
            //沒連上網路警告
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The dialog cannot be cancelled, so this button is the only way out,
                            // and it leaves the page through the shared fragment manager's back
                            // stack.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    public class MyOnClickListener implements View.OnClickListener{
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.bt_ewallet_usage_history_forward_month:
                    isFragmentNotStop = true;
                    // Both buttons run the same steps and differ only in the PeriodType value
                    // passed to getChooseMonth.
                    theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());

                    if(tv_choose_month == null){
                        return;
                    }
                    tv_choose_month.setText(theChosenMonth);
                    // getPureCurrentMonth and transferMonthROCToDC turn the displayed month into
                    // the analysis_date string sent with the request.
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
                    break;
                case R.id.bt_ewallet_usage_history_backward_month:
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());

                    if(tv_choose_month == null){
                        return;
                    }
                    tv_choose_month.setText(theChosenMonth);
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
                    break;
            }
        }
    }

    /* 初始化ListView CellData*/
    private void initListData(){

        // DO_NOTHING asks getChooseMonth for a month without stepping forward or back.
        theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.DO_NOTHING.getValue());  //取得此月

        // If the view is gone, no month is shown and no load is started.
        if(tv_choose_month == null){
            return;
        }
        tv_choose_month.setText(theChosenMonth);
        loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
    }

    //Load 資料
    private void loadListData(final String analysis_date){
        // Takes a snapshot of the month at call time. For example, if forward is pressed twice
        // quickly, two threads run. The first thread's snapshot no longer equals theChosenMonth,
        // so its result is not shown over the newer month.
        final String chosenMonth = theChosenMonth;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The flag is read only once, when the thread starts. Clearing it later does not
                // stop a fetch already under way.
                if(isFragmentNotStop){
                    try {
                        if(mContext == null){
                            return;
                        }
                        // The dialog must be created on the UI thread. The post is asynchronous,
                        // so the dialog may appear after the fetch has already begun.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if(progressDialog == null && mContext != null && !((Activity) mContext).isFinishing()) {
                                    progressDialog = ViewControl.setLoadingDialog(mContext);
                                }
                            }
                        });

                        //用來接收伺服器回傳資料
                        ArrayList<RedeemUsageHistoryItem> strs;

                        // The request uses the login password and card number stored in shared
                        // preferences.
                        String loginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String memberIDTemp = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                        //連到伺服器端抓資料
                        strs =  new EWalletUsageHistoryAsync(mContext, memberIDTemp, loginPw,  analysis_date).execute().get();
                        ArrayList<RedeemUsageHistoryItem> item_temp = new ArrayList<>();
                        for(int i=0; i < strs.size(); i++){
                            // Only records whose getT556713() equals "17" are kept. A null value
                            // there throws, and the generic catch handles it.
                            if(strs.get(i).getT556713().equals("17")){
                                item_temp.add(strs.get(i));
                            }
                        }

                        if(item_temp.size() > 0){

                            //自訂Adapter放在這以供正確更新
                            final EWalletUsageHistoryListAdapter historyListAdapter = new EWalletUsageHistoryListAdapter(mContext);
                            //設定 ListView
                            if(item_temp.size() > 0){
                                List<Map<String, Object>> pointDataList = new ArrayList<>();
                                //設定 Cell Data
                                for(int i=0; i < item_temp.size(); i++){
                                    Map<String, Object> pointDataMap = new HashMap<>();

                                    String str_mode_deadline_set = StringParser.getDateFormatOnlyMMDD(item_temp.get(i).getT556702());  //發票折抵日期
                                    String str_mode_effective_date_star = StringParser.getTimeFormat(item_temp.get(i).getT556703());  //發票折抵時間
                                    String str_shop_name = item_temp.get(i).getT556705();  //門市名稱
                                    String str_invoice_amount = StringParser.getThousandCount(item_temp.get(i).getT556708());  //發票金額

                                    pointDataMap.put("trans_date", str_mode_deadline_set);
                                    pointDataMap.put("trans_time", str_mode_effective_date_star);
                                    pointDataMap.put("counter_name", str_shop_name);
                                    pointDataMap.put("amount", str_invoice_amount);
                                    pointDataList.add(pointDataMap);
                                }

                                String[] from = {"trans_date", "trans_time", "counter_name", "amount"};
                                int[] to = {R.id.tv_ewallet_usage_history_trans_date, R.id.tv_ewallet_usage_history_trans_time, R.id.tv_ewallet_usage_history_shop_name, R.id.tv_ewallet_usage_history_invoice_amount};
                                // Each key in from fills the view id at the same position in to.
                                // All rows go into one section with an empty title.
                                historyListAdapter.addSection("", new SimpleAdapter(mContext, pointDataList, R.layout.item_ewallet_usage_history_content, from, to));

                                //在Activity的主線程來update view
                                if(mActivity == null){
                                    return;
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The adapter is discarded if the view was destroyed or
                                        // the user has moved to another month since the load
                                        // began.
                                        if(mListView == null || !chosenMonth.equals(theChosenMonth)){
                                            return;
                                        }
                                        mListView.setAdapter(historyListAdapter);
                                        // Message 2 swaps the empty-state text for the list.
                                        handler.sendEmptyMessage(2);
                                    }
                                });
                            }else if(item_temp.size() == 0){
                                handler.sendEmptyMessage(1);
                            }
                            // This runs right after the post, so the dialog can close before the
                            // posted adapter reaches the list.
                            if(progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }else{
                            // An empty result shows the empty-state text only if its month is
                            // still selected, but the dialog is dismissed either way.
                            if(chosenMonth.equals(theChosenMonth))
                                handler.sendEmptyMessage(1);

                            if(progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }


                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        showLoadFailed();
                    }catch (Exception e){
                        e.printStackTrace();
                        showLoadFailed();
                    }
                    // Reset after every load that ran, whatever the outcome, even if onStop
                    // cleared it in the meantime.
                    isFragmentNotStop = true;
                }
            }
        });
        //執行Thread
        thread.start();
    }

    /**
     * A failed load looks the same as an empty month: message 1 shows the empty-state text and the
     * dialog closes. Unlike the empty-result path, it does not check whether the month is still
     * selected.
     */
    private void showLoadFailed(){
        handler.sendEmptyMessage(1);
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
