/*
 * Shows coupon usage records one month at a time, with one button that steps the chosen month
 * forward and one that steps it back. When the view is created with network access, the current
 * month loads on a background thread. That thread reads the card number and password from shared
 * preferences, waits on CouponUsageHistoryAsync and builds a sectioned list adapter. Results reach
 * the screen through runOnUiThread and through a Handler whose message codes switch between the
 * list layout and the no-data text. The loader thread, the lifecycle callbacks and the click
 * listener all share theChosenMonth, progressDialog and isFragmentNotStop.
 */
package com.selnetix.chiefpos_trk.PageFragmentCouponUsageHistory;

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

import com.selnetix.chiefpos_trk.Adapter.CouponUsageHistoryListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.CouponUsageHistoryItem;
import com.selnetix.chiefpos_trk.PageFragmentReceiptDetail.PeriodType;
import com.selnetix.chiefpos_trk.PostAsync.CouponUsageHistoryAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class CouponUsageHistoryFragment extends BaseFragment {

    public LinearLayout ll_have_info;
    public TextView tv_deadline, tv_none_info, tv_point, tv_choose_month;
    public ListView mListView;
    public Context mContext;
    public Activity mActivity;
    /**
     * Holds the month label on screen. It starts empty, and each month change passes the current
     * value to getChooseMonth and stores what comes back. Each load keeps its own copy to compare
     * against later. onDestroy sets it to null, so those comparisons then fail and pending results
     * are dropped.
     */
    public String theChosenMonth = "";
    /**
     * The loading dialog is shared by the UI thread and the loader thread. Every path that
     * dismisses it also sets it to null, so the null checks elsewhere can create a fresh one for
     * the next load.
     */
    public ProgressDialog progressDialog;
    public boolean isFragmentNotStop = true;//監聽Fragment狀態|| 若為true，繼續進行;若為false停止
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     * Messages sent from the loader thread are therefore handled there and not on the worker.
     */
    public Handler handler = new Handler(){//Handler傳遞，改變UI

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what){

                // The null checks are needed because onDestroy clears these views while messages
                // may still be queued. Visibility changes only when the view is not already in the
                // wanted state.
                case 1:// list not exist-> 顯示無資料
                    if(ll_have_info != null && ll_have_info.getVisibility() != View.GONE)
                        ll_have_info.setVisibility(View.GONE);

                    if(tv_none_info != null && tv_none_info.getVisibility() != View.VISIBLE)
                        tv_none_info.setVisibility(View.VISIBLE);
                    break;

                case 2:// list exist-> 顯示有資料
                    if(tv_none_info != null && tv_none_info.getVisibility() != View.GONE)
                        tv_none_info.setVisibility(View.GONE);

                    if(ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE)
                        ll_have_info.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupon_usage_history, null);
        mListView = (ListView)view.findViewById(R.id.lv_coupon_usage_history_separented);
        ll_have_info = (LinearLayout)view.findViewById(R.id.ll_coupon_usage_history_have_info);
        tv_none_info = (TextView)view.findViewById(R.id.tv_coupon_usage_history_none_info);
        tv_choose_month = (TextView)view.findViewById(R.id.tv_coupon_usage_history_choose_month);

        Button bt_forward_month = (Button)view.findViewById(R.id.bt_coupon_usage_history_forward_month);
        Button bt_backward_month = (Button)view.findViewById(R.id.bt_coupon_usage_history_backward_month);

        // Both buttons share one listener class, which dispatches on the clicked view's id.
        bt_forward_month.setOnClickListener(new MyOnClickListener());
        bt_backward_month.setOnClickListener(new MyOnClickListener());
        return view;
    }

    public class MyOnClickListener implements View.OnClickListener{

        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            switch (v.getId()){

                //往後一個月
                case R.id.bt_coupon_usage_history_forward_month:
                    // Re-arms the flag so the loader thread started below runs its body even if
                    // onStop had cleared it.
                    isFragmentNotStop = true;
                    // The month changes before the null check, so if the label view is gone the
                    // new month is kept but nothing is loaded.
                    theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());
                    if(tv_choose_month == null){
                        return;
                    }
                    tv_choose_month.setText(theChosenMonth);
                    // The label text is reduced by getPureCurrentMonth and then converted with
                    // transferMonthROCToDC to form the date string sent with the request.
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
                    break;

                //往前一個月
                case R.id.bt_coupon_usage_history_backward_month:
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending loader callbacks test these fields for null, so clearing them here makes late
        // results do nothing.
        ll_have_info = null;
        tv_deadline = null;
        tv_none_info = null;
        tv_point = null;
        mListView = null;
        mContext = null;
        mActivity = null;
        theChosenMonth = null;
        progressDialog = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the context and activity only when they are missing; onViewCreated does the same,
        // so whichever runs first sets them.
        if(mContext == null){
            mContext = getContext();
        }

        if(mActivity == null){
            mActivity = getActivity();
        }
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog from outliving the visible page. Clearing the flag
        // stops only loads started afterwards, because a running loader checks it once at its
        // start.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);//  Activity 系統會幫我們Call

        if(mContext == null){
            mContext = getContext();
        }

        if(mActivity == null){
            mActivity = getActivity();
        }

        // The list layout is shown before any data arrives; a later handler message switches to
        // the no-data text if nothing comes back.
        if(ll_have_info.getVisibility() != View.VISIBLE){
            ll_have_info.setVisibility(View.VISIBLE);
        }

        if(tv_none_info.getVisibility() != View.GONE){
            tv_none_info.setVisibility(View.GONE);
        }

        // Without a connection, a non-cancelable dialog appears whose only button pops
        // GlobalData.fm's back stack, which leaves this page.
        if(CheckUtils.checkInternetConnection(mContext)) {
            if(progressDialog == null) {
                // The cast requires the context to be an Activity. The isFinishing check avoids
                // showing a dialog on an activity that is going away.
                if (!((Activity)mContext).isFinishing()) {
                    progressDialog = ViewControl.setLoadingDialog(mContext);
                }
            }
            isFragmentNotStop = true;
            initListData();

        }else{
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

    private void initListData(){
        // DO_NOTHING asks getChooseMonth for the month without moving it; the result is stored,
        // shown and loaded exactly as a button press would.
        theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.DO_NOTHING.getValue());
        if(tv_choose_month == null){
            return;
        }
        tv_choose_month.setText(theChosenMonth);

        loadListData(StringParser.transferMonthROCToDC(
                StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
    }

    private void loadListData(final String theDate){
        // This snapshot of the month lets the callbacks below tell whether the user has moved to
        // another month while this request was running.
        final String chosenMonth = theChosenMonth;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is read once per thread, so stopping the fragment mid-request does not
                // cancel this run.
                if (isFragmentNotStop) {
                    try {
                        if (mContext == null) {
                            return;
                        } else {
                            // The dialog must be created on the UI thread; if onViewCreated
                            // already made one, the null check skips this.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog == null && mContext != null) {
                                        if (!((Activity) mContext).isFinishing()) {
                                            progressDialog = ViewControl.setLoadingDialog(mContext);
                                        }
                                    }
                                }
                            });
                        }
                        String password = SharePreferencesUtility.getMemberLoginPw(mContext,
                                SharedFunctions.mMemberLoginPw);
                        String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext,
                                SharedFunctions.mMemberCardNumber);
                        // get() blocks this worker thread until the task finishes. Interruption or
                        // a failure inside the task surfaces in the catch blocks below.
                        ArrayList<CouponUsageHistoryItem> infoList = new CouponUsageHistoryAsync(mContext, cardNumber,
                                password, theDate).execute().get();

                        // A null list and an empty list both close the dialog and, while the month
                        // is still the chosen one, switch to the no-data view.
                        if (infoList != null && infoList.size() > 0) {
                            //實例化CouponUsageHistoryListAdapter
                            final CouponUsageHistoryListAdapter couponUsageHistoryListAdapter = new CouponUsageHistoryListAdapter(mContext);
                            List<Map<String, String>> item;

                            if (infoList.size() > 0) {
                                item = new ArrayList<>();
                                for (int i = 0; i < infoList.size(); i++) {
                                    Map<String, String> map = new HashMap<>();

                                    /** 設置日期與時間*/
                                    String rawDateAndTime = infoList.get(i).getT554931();
                                    // These defaults are used when the raw value is null, empty or
                                    // shorter than 14 characters. For a 14-character value,
                                    // characters 0 to 7 become the date and 8 to 13 the time. A
                                    // 12-character value keeps both defaults, and any characters
                                    // past the fourteenth are ignored.
                                    String date = "00000000";
                                    String time = "000000";
                                    //  若為null或空字串就給以上的預設值
                                    if (rawDateAndTime != null && !rawDateAndTime.equals("") && rawDateAndTime.length() >= 14) {
                                        date = rawDateAndTime.substring(0, 8);
                                        time = rawDateAndTime.substring(8, 14);
                                    }
                                    String formatDate = StringParser.getDateFormatOnlyMMDD(date);
                                    String formatTime = StringParser.getTimeFormat(time);

                                    String position = infoList.get(i).getT554937();
                                    String cousponName = infoList.get(i).getT554913();

                                    // These keys must match fromArr, whose order pairs each key
                                    // with the view id at the same index in toArr.
                                    map.put("trans_date", formatDate);
                                    map.put("trans_time", formatTime);
                                    map.put("position", position);
                                    map.put("coupon_name", cousponName);

                                    item.add(map);
                                }

                                String[] fromArr = {"trans_date", "trans_time", "position", "coupon_name"};
                                int[] toArr = {R.id.tv_coupon_usage_history_trans_date, R.id.tv_coupon_usage_history_trans_time,
                                        R.id.tv_coupon_usage_history_position, R.id.tv_coupon_usage_history_coupon_name};
                                // All rows go into a single section with an empty title.
                                couponUsageHistoryListAdapter.addSection("",
                                        new SimpleAdapter(mContext, item, R.layout.item_coupon_usage_history_content,
                                                fromArr, toArr));

                                if (mActivity == null) {
                                    return;
                                }

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Drops stale results. For example, if the user taps
                                        // forward twice quickly, the first month's reply arrives
                                        // after theChosenMonth has moved on and is discarded,
                                        // leaving the list to the later load.
                                        if (mListView == null || !chosenMonth.equals(theChosenMonth)) {
                                            return;
                                        }
                                        mListView.setAdapter(couponUsageHistoryListAdapter);
                                        handler.sendEmptyMessage(2);//  切換為顯示有資料的狀態
                                    }
                                });

                                //  無資料顯示
                            } else if (infoList.size() == 0) {
                                handler.sendEmptyMessage(1);
                            }

                            // This dismissal runs on the worker thread right after the UI update
                            // is posted, so the dialog may close before the list is filled.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        } else {
                            // The no-data view is sent only while the month is unchanged, so a
                            // late empty reply cannot hide a newer month's list. A null
                            // theChosenMonth after onDestroy also fails this test.
                            if (chosenMonth.equals(theChosenMonth))
                                handler.sendEmptyMessage(1);
                            if(progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(1);
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(1);
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                    // The flag is set back to true at the end of every run, including runs during
                    // which onStop had cleared it.
                    isFragmentNotStop = true;
                }
            }
        }).start();
    }
}
