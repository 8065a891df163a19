/*
 * Shows a month-by-month list of redeem usage records fetched from the network, with buttons that
 * step the month forward or backward. onViewCreated checks connectivity and starts the first load
 * through initListData, and each button tap steps theChosenMonth and calls loadListData.
 * loadListData runs on a worker thread, waits for RedeemUsageHistoryAsync, builds a sectioned
 * adapter and posts it to the UI thread. The handler switches between the has-info layout and the
 * empty-state view. A load uses its result only while theChosenMonth still equals the month the
 * load was started for, and isFragmentNotStop lets onStop stop loads that have not begun.
 */
package com.selnetix.chiefpos_trk.PageFragmentRedeemUsageHistory;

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

import com.selnetix.chiefpos_trk.Adapter.RedeemUsageHistoryListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.RedeemUsageHistoryItem;
import com.selnetix.chiefpos_trk.PageFragmentReceiptDetail.PeriodType;
import com.selnetix.chiefpos_trk.PostAsync.RedeemUsageHistoryAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Lifecycle order matters: onCreateView binds the views, onViewCreated caches the context and
 * starts loading, and onStop and onDestroy release the dialog and the view references that the
 * background code checks before touching them.
 */
public class RedeemUsageHistoryFragment extends BaseFragment {

    /**
     * ll_have_info and tv_none_info are the two views the handler switches between, and only one
     * of them is visible at a time.
     */
    LinearLayout ll_have_info;
    TextView tv_deadline, tv_none_info, tv_choose_month, tv_point;
    ListView mListView;
    private Context mContext;
    private Activity mActivity;
    private ProgressDialog progressDialog;

    /**
     * Holds the month label shown in tv_choose_month; it is fed back into
     * StringParser.getChooseMonth to step it, and each load compares its own copy of it with this
     * field.
     */
    private String theChosenMonth = "";

    /**
     * Cleared in onStop and set again on resume, on each button tap and after each load; the
     * worker thread reads it only once, when it starts running.
     */
    private boolean isFragmentNotStop = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_redeem_usage_history, null);

        mListView = (ListView) view.findViewById(R.id.lv_redeem_usage_history_separented);
        ll_have_info = (LinearLayout) view.findViewById(R.id.ll_redeem_usage_history_have_info);
        tv_none_info = (TextView) view.findViewById(R.id.tv_redeem_usage_history_none_info);
        tv_choose_month = (TextView) view.findViewById(R.id.tv_redeem_usage_history_choose_month); //月份選擇
        Button btn_forward = (Button) view.findViewById(R.id.bt_redeem_usage_history_forward_month); //最新的
        Button btn_backward = (Button) view.findViewById(R.id.bt_redeem_usage_history_backward_month); //較舊的
        // Both buttons share one listener class, which tells them apart by view id.
        btn_forward.setOnClickListener(new MyOnClickListener());
        btn_backward.setOnClickListener(new MyOnClickListener());

        return view;
    } // end onCreateView

    private class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_redeem_usage_history_forward_month: //最新的
                    isFragmentNotStop = true;

                    // The new month is computed from the current label and stored before the null
                    // check, so a tap with no bound label still changes theChosenMonth but starts
                    // no load.
                    theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());
                    if (tv_choose_month == null) return;
                    tv_choose_month.setText(theChosenMonth);

                    // The shown label is first reduced by getPureCurrentMonth and then converted
                    // by transferMonthROCToDC, and the converted string is what the request
                    // receives.
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
                    break;
                case R.id.bt_redeem_usage_history_backward_month: //較舊的
                    isFragmentNotStop = true;

                    theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());
                    if (tv_choose_month == null) return;
                    tv_choose_month.setText(theChosenMonth);

                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
                    break;
            }
        } // end onClick
    } // end MyOnClickListener

    @Override
    public void onResume() {
        super.onResume();
        // Both references are set to null in onDestroy, so they are looked up again here if they
        // are missing.
        if (mContext == null) mContext = this.getContext();
        if (mActivity == null) mActivity = this.getActivity();

        isFragmentNotStop = true;
    } // end onResume

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onViewCreated runs before onResume, and the load started below needs mContext, so the
        // references are filled here as well.
        if (mContext == null) mContext = this.getContext();
        if (mActivity == null) mActivity =  this.getActivity();

        //********** 初始化HaveInfo布局 **********
        if (ll_have_info.getVisibility() != View.VISIBLE) {
            ll_have_info.setVisibility(View.VISIBLE);
        } // end if

        //********** 初始化NoneInfo布局 **********
        if (tv_none_info.getVisibility() != View.GONE) {
            tv_none_info.setVisibility(View.GONE);
        } // end if

        //********** 判斷是否開啟網路 **********
        if (CheckUtils.checkInternetConnection(mContext)) { //檢查網路是否開啟
            // Casting mContext to Activity requires the fragment to be hosted directly by an
            // Activity, otherwise a ClassCastException is thrown; the null check avoids creating a
            // second loading dialog.
            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            } // end if

            isFragmentNotStop = true;
            initListData();
        } else { //未開啟網路連線
            // Without a network the dialog cannot be cancelled, so its only exit is leaving this
            // page through GlobalData.fm.popBackStack().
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
        } // end if
    } // end onViewCreated

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog from outliving the visible fragment; a load that is
        // already running is not stopped by the flag below.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        } // end if

        isFragmentNotStop = false;
    } // end onStop

    @Override
    public void onDestroy() {
        super.onDestroy();

        // These views are set to null so that late results find null and are dropped; the UI
        // runnable and the handler check mListView, ll_have_info and tv_none_info before using
        // them.
        ll_have_info = null;
        tv_deadline = null;
        tv_none_info = null;
        tv_point = null;
        mListView = null;
        mContext = null;
        mActivity = null;
        theChosenMonth = null;
    } // end onDestroy

    private void initListData() {
        // DO_NOTHING asks getChooseMonth for the current label without stepping it, unlike the
        // forward and backward values used by the buttons.
        theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.DO_NOTHING.getValue());
        if (tv_choose_month == null) return;
        tv_choose_month.setText(theChosenMonth);

        String currentMonthString = StringParser.getPureCurrentMonth(mContext, theChosenMonth);
        String dcMonthString = StringParser.transferMonthROCToDC(currentMonthString);

        loadListData(dcMonthString);
    } // end initListData

    private void loadListData(final String dcMonthString) {
        // Captures the month this load belongs to. Example: the user taps backward twice quickly,
        // so by the time the first response arrives theChosenMonth holds the second month, and the
        // first list is not shown.
        final String chosenMonth = theChosenMonth;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isFragmentNotStop) return;

                try {
                    if (RedeemUsageHistoryFragment.this.mContext == null) return;

                    // The dialog is created on the UI thread, and only if none exists yet, because
                    // onViewCreated may already have opened one.
                    RedeemUsageHistoryFragment.this.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (RedeemUsageHistoryFragment.this.progressDialog == null && RedeemUsageHistoryFragment.this.mContext != null && !((Activity) RedeemUsageHistoryFragment.this.mContext).isFinishing()) {
                                RedeemUsageHistoryFragment.this.progressDialog = ViewControl.setLoadingDialog(RedeemUsageHistoryFragment.this.mContext);
                            } // end if
                        } // end run
                    });

                    String loginPwd = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String cardNo = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                    // execute().get() blocks this worker thread until the AsyncTask finishes,
                    // which is why the call is made off the main thread; get() can throw
                    // InterruptedException or ExecutionException, handled below.
                    ArrayList<RedeemUsageHistoryItem> data = (ArrayList<RedeemUsageHistoryItem>) new RedeemUsageHistoryAsync(mContext, cardNo, loginPwd, dcMonthString).execute().get();

                    // A null result and an empty list are treated alike and both switch to the
                    // empty-state layout while the month is still the chosen one.
                    if (data != null && data.size() > 0) {
                        // The list adapter holds sections, and one SimpleAdapter is added to it as
                        // a single section.
                        final RedeemUsageHistoryListAdapter adapter2 = new RedeemUsageHistoryListAdapter(mContext);

                        if (data.size() > 0) {
                            SimpleAdapter ReceiptAdapter;

                            List<HashMap<String, Object>> item = new ArrayList<HashMap<String, Object>>();

                            //建立ReceiptAdapter
                            for (int i = 0; i < data.size(); i++) {
                                HashMap<String, Object> map = new HashMap<String, Object>();

                                // Each record becomes one row map of four display strings,
                                // formatted by StringParser: a date in MMDD form, a time, the
                                // counter name and an amount with thousands separators.
                                String transDate = StringParser.getDateFormatOnlyMMDD(data.get(i).getT556702());
                                String transTime = StringParser.getTimeFormat(data.get(i).getT556703());
                                String counterName = data.get(i).getT556705();
                                String amount = StringParser.getThousandCount(data.get(i).getT556707());

                                map.put("trans_date", transDate);
                                map.put("trans_time", transTime);
                                map.put("counter_name", counterName);
                                map.put("amount", amount);

                                item.add(map);
                            } // end i

                            // 取出欄位資料的KEY
                            String[] from = new String[]{"trans_date", "trans_time", "counter_name", "amount"};
                            // 填入資料的UI (TextView)
                            int[] to = new int[]{R.id.tv_redeem_usage_history_trans_date, R.id.tv_redeem_usage_history_trans_time, R.id.tv_redeem_usage_history_shop_name, R.id.tv_redeem_usage_history_invoice_amount};

                            ReceiptAdapter = new SimpleAdapter(mContext, item, R.layout.item_redeem_usage_history_content, from, to);

                            // The section title is an empty string, so the list shows a single
                            // section of rows.
                            adapter2.addSection("", ReceiptAdapter);

                            // A null activity means onDestroy has already run, so the result is
                            // discarded.
                            if (mActivity == null) return;

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Skips the result if the view is gone or the user has moved
                                    // to another month since this load began.
                                    if (mListView == null || !chosenMonth.equals(theChosenMonth)) return;

                                    mListView.setAdapter(adapter2);

                                    // Message 2 brings back the has-info layout, in case an
                                    // earlier empty month had hidden it.
                                    handler.sendEmptyMessage(2);
                                } // end run
                            });
                        } else if (data.size() == 0) {
                            handler.sendEmptyMessage(1);
                        } // end if

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        } // end if
                    } else {
                        // An empty result switches to the empty view only for the month still
                        // shown, so a late empty response cannot hide a newer list.
                        if (chosenMonth.equals(theChosenMonth))
                            handler.sendEmptyMessage(1);

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        } // end if
                    } // end if
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    showEmptyAndDismissDialog();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    showEmptyAndDismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    showEmptyAndDismissDialog();
                } // end try-catch

                // Reset after each load, whatever its outcome, so the next request can run unless
                // onStop clears the flag again.
                isFragmentNotStop = true;
            } // end run
        });

        thread.start();
    } // end loadListData

    /**
     * Shared by the catch blocks; it sends message 1 to show the empty view and releases the
     * loading dialog.
     */
    private void showEmptyAndDismissDialog() {
        handler.sendEmptyMessage(1);

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        } // end if
    } // end showEmptyAndDismissDialog

    /**
     * A Handler built with no arguments uses the looper of the thread that creates the fragment,
     * so messages sent from the worker thread are handled there. Message 1 shows the empty view
     * and message 2 shows the has-info layout, and each one checks the current visibility before
     * changing it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: //隱藏HaveInfo布局，顯示NoneInfo布局
                    if (ll_have_info != null && ll_have_info.getVisibility() != View.GONE) {
                        ll_have_info.setVisibility(View.GONE);
                    } // end if

                    if (tv_none_info != null && tv_none_info.getVisibility() != View.VISIBLE) {
                        tv_none_info.setVisibility(View.VISIBLE);
                    } // end if
                    break;
                case 2: //隱藏NoneInfo布局，顯示HaveInfo布局
                    if (tv_none_info != null && tv_none_info.getVisibility() != View.GONE) {
                        tv_none_info.setVisibility(View.GONE);
                    } // end if

                    if (ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE) {
                        ll_have_info.setVisibility(View.VISIBLE);
                    } // end if
                    break;
            } // end switch
        } // end handleMessage
    }; // end Handler
} // end RedeemUsageHistoryFragment
