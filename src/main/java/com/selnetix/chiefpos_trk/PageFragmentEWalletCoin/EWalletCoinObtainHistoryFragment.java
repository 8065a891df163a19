/*
 * Shows a member's e-wallet coin obtain history one month at a time in a single-section list. Once
 * the view exists and a network is present, a worker thread reads the stored member card number
 * and login password, fetches that month's records through EWalletObtainHistoryAsync, keeps only
 * the matching entries and hands an adapter to the list on the UI thread. A Handler switches
 * between the list container and the no-info text, and the forward and backward buttons shift
 * theChosenMonth and reload. The isFragmentNotStop flag, set by onResume, onStop, each button
 * press and each finished load, decides whether a started load does any work.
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

/**
 * Keeps the displayed month as text in theChosenMonth; every load converts it with StringParser
 * before querying, so the label and the query always come from the same value.
 */
public class EWalletCoinObtainHistoryFragment extends BaseFragment {

    private ListView mListView;
    LinearLayout ll_have_info;
    TextView tv_deadline, tv_none_info, tv_point, tv_choose_month;
    private ProgressDialog progressDialog;
    /**
     * Read by the worker thread in loadListData: when false, the thread skips the fetch entirely.
     * onStop clears it, so a load started after the fragment stopped does nothing.
     */
    boolean isFragmentNotStop = true;
    private Context mContext;
    private Activity mActivity;
    /**
     * Starts empty; initListData passes it to getChooseMonth with DO_NOTHING to obtain the first
     * month, and the buttons later derive each new month from its current value.
     */
    private String theChosenMonth = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the views the load path touches are kept as fields; the two month buttons are local
        // because nothing reads them after their listeners are attached.
        View view = inflater.inflate(R.layout.fragment_ewallet_coin_obtain_history, null);
        mListView = (ListView) view.findViewById(R.id.lv_ewallet_obtain_history_separented);
        ll_have_info = (LinearLayout) view.findViewById(R.id.ll_ewallet_obtain_history_have_info);
        tv_none_info = (TextView) view.findViewById(R.id.tv_ewallet_obtain_history_none_info);
        tv_choose_month = (TextView) view.findViewById(R.id.tv_ewallet_obtain_history_choose_month);

        Button bt_forward_month = (Button) view.findViewById(R.id.bt_ewallet_obtain_history_forward_month);
        Button bt_backward_month = (Button) view.findViewById(R.id.bt_ewallet_obtain_history_backward_month);
        bt_forward_month.setOnClickListener(new MyOnClickListener());
        bt_backward_month.setOnClickListener(new MyOnClickListener());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // These references are cleared so work still running on the worker thread or a queued
        // Runnable finds null and stops; the checks on mContext, mActivity and mListView in
        // loadListData depend on this.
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

        // Context and activity are filled lazily here and in onViewCreated, because onDestroy
        // nulls them and the worker thread reads them without calling getContext itself.
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissing here keeps the loading dialog from outliving the visible fragment; setting it
        // to null lets the next load create a fresh one.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        // The list container is shown and the no-info text hidden up front, so a new load starts
        // from the has-data layout until the Handler reports otherwise.
        if (ll_have_info.getVisibility() != View.VISIBLE)
            ll_have_info.setVisibility(View.VISIBLE);
        if (tv_none_info.getVisibility() != View.GONE)
            tv_none_info.setVisibility(View.GONE);

        if (CheckUtils.checkInternetConnection(mContext)) {
            // Both the null check and isFinishing guard the dialog: no second dialog is created
            // while one is showing, and none is attached to an activity that is closing.
            if (progressDialog == null && !((Activity) mContext).isFinishing())
                progressDialog = ViewControl.setLoadingDialog(mContext);

            isFragmentNotStop = true;
            initListData();
        } else {
            // Without a connection no load starts; the dialog cannot be cancelled, so the only way
            // out is its button, which pops the fragment back stack.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void initListData() {

        // With DO_NOTHING the period is not shifted, so this only settles the starting month; the
        // label is then set and the converted month string goes to loadListData.
        theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.DO_NOTHING.getValue());

        if (tv_choose_month == null)
            return;

        tv_choose_month.setText(theChosenMonth);
        loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
    }

    private void loadListData(String currentMonth) {
        // Snapshot of the month this request belongs to. If a button changes theChosenMonth before
        // the result arrives, the comparisons against it drop the stale result instead of showing
        // the wrong month's rows.
        final String chosenMonth = theChosenMonth;

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (isFragmentNotStop) {
                    try {

                        if (mContext == null)
                            return;

                        // The loading dialog must be created on the UI thread, so it is posted
                        // there; the rest of this run stays on the worker thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog == null && !((Activity) mContext).isFinishing())
                                    progressDialog = ViewControl.setLoadingDialog(mContext);
                            }
                        });

                        String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                        // get() blocks this worker thread until the request finishes, which is why
                        // the whole load runs on a separate Thread; it throws InterruptedException
                        // or ExecutionException if the wait is interrupted or the task fails.
                        ArrayList<RedeemUsageHistoryItem> data_item = new EWalletObtainHistoryAsync(mContext, memberCardNumber, memberLoginPw, currentMonth).execute().get();

                        // 只保留[T556713]為10的款項
                        ArrayList<RedeemUsageHistoryItem> data_item_present = new ArrayList<>();

                        // equals is called on each entry's value, so a null value raises an
                        // exception that the general catch below turns into the no-info view.
                        for (int i = 0; i < data_item.size(); i++) {
                            if (data_item.get(i).getT556713().equals("10")) {
                                data_item_present.add(data_item.get(i));
                            }
                        }

                        if (data_item_present.size() > 0) {

                            EWalletObtainHistoryListAdapter adapter = new EWalletObtainHistoryListAdapter(mContext);

                            if (data_item_present.size() > 0) {

                                List<Map<String, String>> loadData = new ArrayList<Map<String, String>>();

                                // Each kept entry becomes one row map: its date reduced to month
                                // and day, its time formatted, its counter name as is, and its
                                // amount with thousand separators.
                                for (int i = 0; i < data_item_present.size(); i++) {
                                    Map<String, String> map = new HashMap<String, String>();

                                    String trans_date = StringParser.getDateFormatOnlyMMDD(data_item_present.get(i).getT556702());
                                    String trans_time = StringParser.getTimeFormat(data_item_present.get(i).getT556703());
                                    String counter_name = data_item_present.get(i).getT556705();
                                    String amount = StringParser.getThousandCount(data_item_present.get(i).getT556707());

                                    map.put("trans_date", trans_date);
                                    map.put("trans_time", trans_time);
                                    map.put("counter_name", counter_name);
                                    map.put("amount", amount);

                                    loadData.add(map);
                                }

                                // keys and ids are matched by position, so counter_name fills the
                                // bank-type TextView and amount fills the invoice-amount TextView;
                                // reordering either array swaps the columns.
                                String[] keys = new String[]{"trans_date", "trans_time", "counter_name", "amount"};
                                int[] ids = new int[]{R.id.tv_ewallet_obtain_history_trans_date, R.id.tv_ewallet_obtain_history_trans_time, R.id.tv_ewallet_obtain_history_bank_type, R.id.tv_ewallet_obtain_history_invoice_amount};

                                // All rows go into one section with an empty title.
                                adapter.addSection("", new SimpleAdapter(mContext, loadData, R.layout.item_ewallet_obtain_history_content, keys, ids));

                                if (mActivity == null)
                                    return;

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The list is replaced only if the view still exists and
                                        // the month has not changed since this load began; message
                                        // 2 then shows the list container.
                                        if (mListView == null || !chosenMonth.equals(theChosenMonth))
                                            return;
                                        mListView.setAdapter(adapter);

                                        handler.sendEmptyMessage(2);
                                    }
                                });

                            } else if (data_item_present.size() == 0) {

                                handler.sendEmptyMessage(1);
                            }

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        } else {
                            //            當query完token & memberCardNo若find不到資料也把view轉換到none_info的view
                            if (chosenMonth.equals(theChosenMonth))
                                handler.sendEmptyMessage(1);

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        // Any failure, from the request or from parsing its entries, ends in the
                        // no-info view with the dialog dismissed.
                        handler.sendEmptyMessage(1);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(1);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }

                    // Set again at the end so a later load is not skipped.
                    isFragmentNotStop = true;
                }
            }
        }).start();
    }

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that
     * constructs the fragment and runs handleMessage there. Message 1 shows only the no-info text,
     * message 2 shows only the list container; both skip views already cleared by onDestroy.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (ll_have_info != null && ll_have_info.getVisibility() != View.GONE)
                        ll_have_info.setVisibility(View.GONE);
                    if (tv_none_info != null && tv_none_info.getVisibility() != View.VISIBLE)
                        tv_none_info.setVisibility(View.VISIBLE);

                    break;

                case 2:
                    if (tv_none_info != null && tv_none_info.getVisibility() != View.GONE)
                        tv_none_info.setVisibility(View.GONE);
                    if (ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE)
                        ll_have_info.setVisibility(View.VISIBLE);

                    break;
            }
        }
    };

    /**
     * Both buttons follow the same steps and differ only in the PeriodType passed to
     * getChooseMonth, which moves theChosenMonth one period forward or backward.
     */
    private class MyOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if (mContext == null)
                mContext = getContext();

            switch (view.getId()) {

                case R.id.bt_ewallet_obtain_history_forward_month:

                    // Set before loading so a click after onStop cleared the flag still fetches
                    // the new month.
                    isFragmentNotStop = true;

                    theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());

                    if (tv_choose_month == null)
                        return;

                    tv_choose_month.setText(theChosenMonth);
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
                    break;

                case R.id.bt_ewallet_obtain_history_backward_month:

                    // The backward button mirrors the forward one: flag, shift, label, then a load
                    // for the converted month.
                    isFragmentNotStop = true;

                    theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());

                    if (tv_choose_month == null)
                        return;

                    tv_choose_month.setText(theChosenMonth);
                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
                    break;
            }
        }
    }
}
