/*
 * Shows the e-wallet obtain history for one chosen month and lets the user step backward and
 * forward by month. onViewCreated checks the connection, shows a loading dialog and calls
 * initListData to pick the default month. loadListData then starts a worker thread that reads the
 * card number and login password and waits on EWalletObtainHistoryAsync for the result. It keeps
 * only items whose getT556713() is "01" and posts a list adapter to the UI thread. Messages 1 and
 * 2 to the handler switch between the no-data text and the list area. The isFragmentNotStop flag,
 * cleared in onStop, and a snapshot of the chosen month decide whether a load runs and whether its
 * result is shown.
 */
package com.selnetix.chiefpos_trk.PageFragmentEWallet;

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

import com.selnetix.chiefpos_trk.Adapter.EWalletObtainHistoryListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.RedeemUsageHistoryItem;
import com.selnetix.chiefpos_trk.PageFragmentReceiptDetail.PeriodType;
import com.selnetix.chiefpos_trk.PostAsync.EWalletObtainHistoryAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class EWalletObtainHistoryFragment extends BaseFragment {

    //初始物件
    public ListView mListView;
    /**
     * ll_have_info holds the list and tv_none_info holds the empty-state text; the handler keeps
     * exactly one of them visible.
     */
    public LinearLayout ll_have_info;
    public TextView
            tv_choose_month,
            tv_deadline,
            tv_none_info,
            tv_point;

    //初始全域變數
    public ProgressDialog progressDialog;
    public Context mContext;
    public Activity mActivity;

    /**
     * Holds the display form of the month, as returned by StringParser.getChooseMonth, and is fed
     * back into it as the base for the next step. It is empty until initListData runs and becomes
     * null in onDestroy.
     */
    public String theChosenMonth = "";

    /*
    記錄當前fragment是否為非stop狀態
    * onViewCreated及onResume時設為true，onStop時設為false，
    * 背景執行緒開始撈資料前先判斷本變數為true才執行
    * */
    public boolean isFragmentNotStop = true;

    /**
     * The Handler binds to the looper of the thread that constructs the fragment, so worker
     * threads send messages here to change view visibility on that thread.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            // What 1 means is hide the list area and show the no-data text; 2 means the reverse.
            // The null checks cover messages that arrive after onDestroy cleared the views.
            switch (msg.what){
                case 1://無資料
                    if (ll_have_info != null && ll_have_info.getVisibility() != View.GONE){
                        ll_have_info.setVisibility(View.GONE);
                    }
                    if (tv_none_info != null && tv_none_info.getVisibility() != View.VISIBLE){
                        tv_none_info.setVisibility(View.VISIBLE);
                    }
                    break;

                case 2://有資料
                    if (tv_none_info != null && tv_none_info.getVisibility() != View.GONE){
                        tv_none_info.setVisibility(View.GONE);
                    }
                    if (ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE){
                        ll_have_info.setVisibility(View.VISIBLE);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Each month button gets its own instance; the instances share theChosenMonth and choose their
     * action by view id.
     */
    public class MyOnClickListener implements View.OnClickListener{

        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {

            // StringParser needs a Context, so mContext is refilled here if onDestroy has cleared
            // it.
            if (mContext == null){
                mContext = getContext();
            }

            switch (v.getId()){

                case R.id.bt_ewallet_obtain_history_forward_month:
                    // Setting the flag again lets a click made after onStop still start a load.
                    isFragmentNotStop = true;//記錄當前fragment不為stop狀態

                    //選月 上1月
                    theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());

                    // If the view is gone, the month still changes but no text is set and no load
                    // starts.
                    if (tv_choose_month == null){
                        break;
                    }
                    tv_choose_month.setText(theChosenMonth);

                    //執行撈資料
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));

                    break;

                case R.id.bt_ewallet_obtain_history_backward_month:
                    isFragmentNotStop = true;//記錄當前fragment不為stop狀態

                    //選月 下1月
                    theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());

                    if (tv_choose_month == null){
                        break;
                    }
                    tv_choose_month.setText(theChosenMonth);

                    //執行撈資料
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));

                    break;

            }

        }

    }

    //以預設月份初始化並撈資料
    private void initListData(){

        //選月-預設月份
        theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.DO_NOTHING.getValue());

        // Without the month label nothing is loaded, although theChosenMonth has already been set.
        if (tv_choose_month == null){
            return;
        }
        tv_choose_month.setText(theChosenMonth);

        //執行撈資料
        loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));

    }

    //載入失敗時顯示無資料並關閉讀取提示框
    private void showLoadFailed(){
        // Called from the worker thread's catch blocks. The dismissal is posted to the handler so
        // it runs on the handler's thread.
        handler.sendEmptyMessage(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    //取ListView資訊
    private void loadListData(final String paramsString){
        // The month is captured when the load starts. Before showing a result it is compared with
        // theChosenMonth. For example, if a tap moves the month from 2024/05 to 2024/06 while the
        // 2024/05 request is running, that older result is not shown.
        final String chosenMonth = theChosenMonth;

        // Every call starts a new thread and earlier ones are not cancelled, so several loads can
        // run at once. Only the month check decides which result is shown.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The whole load is skipped after onStop, until onViewCreated, onResume or a month
                // button sets the flag back to true.
                if (isFragmentNotStop){

                    try{

                        // Returning here exits the whole run, so the flag reset at the end is also
                        // skipped.
                        if (mContext == null){
                            return;
                        }

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //顯示讀取提示框-生成
                                if (progressDialog == null && !((Activity)mContext).isFinishing()){
                                    progressDialog = ViewControl.setLoadingDialog(mContext);
                                }
                            }

                        });

                        //取（登入）密碼
                        String updatedMemberLoginPw =
                                SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        //取卡號
                        String updatedMemberCardNumber =
                                SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                        // get() blocks this worker thread until the request finishes, which is why
                        // the call is not made on the UI thread.
                        ArrayList<RedeemUsageHistoryItem> redeemUsageHistoryItemArrayList =
                                new EWalletObtainHistoryAsync(mContext, updatedMemberCardNumber, updatedMemberLoginPw, paramsString).execute().get();

                        //只保留type為'01'的資料
                        ArrayList<RedeemUsageHistoryItem> redeemUsageHistoryItemArrayList01 = new ArrayList<>();
                        // Example: items with getT556713() values "01", "02" and "01" leave two
                        // rows. A null list or a null value throws, and the generic catch turns
                        // that into the no-data state.
                        for (int i = 0; i < redeemUsageHistoryItemArrayList.size(); i++){

                            if (redeemUsageHistoryItemArrayList.get(i).getT556713().equals("01")){
                                redeemUsageHistoryItemArrayList01.add(redeemUsageHistoryItemArrayList.get(i));
                            }

                        }

                        //此取得的整理後ArrayList有資料
                        if (redeemUsageHistoryItemArrayList01.size() > 0){

                            // The items go into a single section whose header is the empty string.
                            EWalletObtainHistoryListAdapter adapter = new EWalletObtainHistoryListAdapter(mContext);

                            //填dummy header，非null
                            String listDummyHeader = "";

                            if (redeemUsageHistoryItemArrayList01.size() > 0){//有資料

                                List<Map<String, String>> data = new ArrayList<>();
                                for (int i = 0; i < redeemUsageHistoryItemArrayList01.size(); i++){

                                    Map<String, String> map = new HashMap<>();

                                    // Date, time, counter name and amount are formatted into
                                    // strings for each row.
                                    String transDate = StringParser.getDateFormatOnlyMMDD(redeemUsageHistoryItemArrayList01.get(i).getT556702());
                                    String transTime = StringParser.getTimeFormat(redeemUsageHistoryItemArrayList01.get(i).getT556703());
                                    String counterName = redeemUsageHistoryItemArrayList01.get(i).getT556705();
                                    String amount = StringParser.getThousandCount(redeemUsageHistoryItemArrayList01.get(i).getT556707());

                                    map.put("trans_date", transDate);
                                    map.put("trans_time", transTime);
                                    map.put("counter_name", counterName);
                                    map.put("amount", amount);

                                    data.add(map);

                                }

                                // Keys and view ids are paired by position, so counter_name is
                                // shown in the bank_type view and amount in the invoice_amount
                                // view; both arrays must stay in the same order.
                                SimpleAdapter simpleAdapter = new SimpleAdapter(
                                        mContext,
                                        data,
                                        R.layout.item_ewallet_obtain_history_content,
                                        new String[]{"trans_date", "trans_time", "counter_name", "amount"},
                                        new int[]{R.id.tv_ewallet_obtain_history_trans_date, R.id.tv_ewallet_obtain_history_trans_time, R.id.tv_ewallet_obtain_history_bank_type, R.id.tv_ewallet_obtain_history_invoice_amount});

                                //新增一組含標題與內容的序列
                                adapter.addSection(listDummyHeader, simpleAdapter);

                                // onDestroy may have cleared mActivity while the request was
                                // running; the result is then dropped.
                                if (mActivity == null){
                                    return;
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Stops an adapter built for an older month from replacing
                                        // the list of the month now chosen.
                                        if (mListView == null || !chosenMonth.equals(theChosenMonth)){
                                            return;
                                        }
                                        mListView.setAdapter(adapter);
                                        handler.sendEmptyMessage(2);
                                    }

                                });

                            }else if (redeemUsageHistoryItemArrayList01.size() == 0){//無資料

                                handler.sendEmptyMessage(1);

                            }

                            //關閉讀取提示框
                            if (progressDialog != null){
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                        }else{//此取得的整理後ArrayList無資料

                            // The no-data state is shown only if the user has not moved to another
                            // month since this load started.
                            if (chosenMonth.equals(theChosenMonth))
                                handler.sendEmptyMessage(1);

                            //關閉讀取提示框
                            if (progressDialog != null){
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                        }

                    }catch(InterruptedException e){
                        e.printStackTrace();
                        showLoadFailed();
                    }catch(ExecutionException e){
                        e.printStackTrace();
                        showLoadFailed();
                    }catch(Exception e){
                        e.printStackTrace();
                        showLoadFailed();
                    }

                    // Reached after success or any caught failure, so the flag is true again even
                    // if onStop ran during the load.
                    isFragmentNotStop = true;//記錄當前fragment不為stop狀態

                }

            }

        }).start();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_ewallet_obtain_history, null);

        mListView = (ListView)view.findViewById(R.id.lv_ewallet_obtain_history_separented);

        ll_have_info = (LinearLayout)view.findViewById(R.id.ll_ewallet_obtain_history_have_info);
        tv_none_info = (TextView)view.findViewById(R.id.tv_ewallet_obtain_history_none_info);
        tv_choose_month = (TextView)view.findViewById(R.id.tv_ewallet_obtain_history_choose_month);

        Button bt_forward_month = (Button)view.findViewById(R.id.bt_ewallet_obtain_history_forward_month);
        Button bt_backward_month = (Button)view.findViewById(R.id.bt_ewallet_obtain_history_backward_month);
        // Both buttons are wired here, before onViewCreated starts the first load.
        bt_forward_month.setOnClickListener(new MyOnClickListener());
        bt_backward_month.setOnClickListener(new MyOnClickListener());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After this the handler and UI-thread code find nulls and skip their view updates.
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

        if (mContext == null){
            mContext = getContext();
        }

        if (mActivity == null){
            mActivity = getActivity();
        }

        // Re-enables loading after onStop, but does not itself start a load.
        isFragmentNotStop = true;//記錄當前fragment不為stop狀態

    }

    @Override
    public void onStop() {
        super.onStop();

        // The dialog is dismissed so it does not stay on screen while the fragment is stopped.
        if (progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Loads started after this point are skipped until onViewCreated, onResume or a month
        // button sets the flag back.
        isFragmentNotStop = false;//記錄當前fragment為stop狀態

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null){
            mContext = getContext();
        }

        if (mActivity == null){
            mActivity = getActivity();
        }

        // Resets to the list-visible state before loading, so a stale no-data text is not shown
        // while the request runs.
        if (ll_have_info.getVisibility() != View.VISIBLE){
            ll_have_info.setVisibility(View.VISIBLE);
        }
        if (tv_none_info.getVisibility() != View.GONE){
            tv_none_info.setVisibility(View.GONE);
        }

        if (CheckUtils.checkInternetConnection(mContext)){

            //顯示讀取提示框(fragment onStop時會被移除)
            if (progressDialog == null && !((Activity)mContext).isFinishing()){
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            //執行動作-init
            isFragmentNotStop = true;
            initListData();

        }else{
            // Offline, no load is started. The dialog cannot be cancelled and its button pops this
            // page off the back stack.
            new AlertDialog.Builder(mContext)
            .setMessage(R.string.dialog_not_connect_network_msg)
            .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                GlobalData.fm.popBackStack();
                }
            })
            .setCancelable(false)
            .show();
        }

    }

}
