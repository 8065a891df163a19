/*
 * Shows the stored member card's e-wallet usage records for one month at a time. onViewCreated
 * checks connectivity and picks the starting month. A background thread then fetches records
 * through EWalletUsageHistoryAsync, keeps rows whose getT556713() is "01", and attaches a
 * sectioned adapter on the UI thread. The forward and backward buttons move theChosenMonth and
 * repeat the load. A Handler switches between the list and the empty-state text, while
 * isFragmentNotStop and theChosenMonth let stale or stopped loads be skipped or discarded.
 */
package com.selnetix.chiefpos_trk.PageFragmentEWallet;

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

public class EWalletUsageHistoryFragment extends BaseFragment
{
    /**
     * Filled in onViewCreated and onResume only when null, and cleared in onDestroy; the worker
     * thread reads both, so they may be null by the time it runs.
     */
    private Context mContext;
    private Activity mActivity;

    /**
     * Receives the sectioned adapter, always on the UI thread.
     */
    private ListView mListView;

    private TextView tv_deadline, tv_point;

    /**
     * Display-form month label shown in tv_choose_month; it starts empty and is converted to the
     * request format only when a load is started.
     */
    private String theChosenMonth = "";

    //Decide whether stop loading data if fragment stops or not.
    private boolean isFragmentNotStop = true;

    /**
     * ll_have_info and tv_none_info are kept in opposite visibility: one shows the list, the other
     * the empty-state text.
     */
    private LinearLayout ll_have_info;

    private TextView tv_none_info;

    private TextView tv_choose_month;

    /**
     * Shared by the UI thread and the worker; created only when null and the activity is not
     * finishing, and dismissed and nulled after each load, on failure and in onStop.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View theView = inflater.inflate(R.layout.fragment_ewallet_usage_history, null);

        //The below is define for assignment of listView.
        mListView = (ListView) theView.findViewById(R.id.lv_ewallet_usage_history_separented);

        ll_have_info = (LinearLayout) theView.findViewById(R.id.ll_ewallet_usage_history_have_info);

        tv_none_info = (TextView) theView.findViewById(R.id.tv_ewallet_usage_history_none_info);
        tv_choose_month = (TextView) theView.findViewById(R.id.tv_ewallet_usage_history_choose_month);

        Button forward = (Button) theView.findViewById(R.id.bt_ewallet_usage_history_forward_month);
        Button backward = (Button) theView.findViewById(R.id.bt_ewallet_usage_history_backward_month);

        // Both buttons get the same listener type, which dispatches on the clicked view's id.
        forward.setOnClickListener(new MyOnClickListener());
        backward.setOnClickListener(new MyOnClickListener());

        return theView;
    }

    //All the initialization of data must be place in the method.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null)
            mContext = getContext();
        if(mActivity == null)
            mActivity = getActivity();

        // Start from the list-visible state so an empty state left from an earlier load does not
        // linger before new data arrives.
        if(ll_have_info.getVisibility() != View.VISIBLE)
            ll_have_info.setVisibility(View.VISIBLE);

        if(tv_none_info.getVisibility() != View.GONE)
            tv_none_info.setVisibility(View.GONE);

        if(CheckUtils.checkInternetConnection(mContext))
        {
            // The cast assumes the fragment's context is its hosting Activity.
            if(progressDialog == null && !(((Activity) mContext).isFinishing()))
                progressDialog = ViewControl.setLoadingDialog(mContext);

            // Re-arm the flag, since an earlier onStop may have cleared it and the thread checks
            // it before doing anything.
            isFragmentNotStop = true;
            initListData();
        }
        else
        {
            // Offline, nothing is loaded; the dialog cannot be cancelled, and acknowledging it
            // pops the back stack through GlobalData.fm, leaving this screen.
            AlertDialog.Builder setNetworkDialog = new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false);
            setNetworkDialog.show();
        }
    }

    private void initListData()
    {
        // Uses DO_NOTHING as the period type, where the button handlers pass forward or backward.
        theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.DO_NOTHING.getValue());

        // If the view is already gone, the label is updated in the field but no request is made.
        if(tv_choose_month == null)
            return;

        tv_choose_month.setText(theChosenMonth);

        // The month sent to the server is derived in two steps, getPureCurrentMonth on the label
        // and then transferMonthROCToDC, while theChosenMonth keeps the display form.
        loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
    }

    /**
     * chooseMonth is the request-form month; the blocking fetch runs on its own thread so the UI
     * thread is never held.
     */
    private void loadListData(final String chooseMonth)
    {
        // Snapshot of the label at start. For example, a load for month A starts, then the user
        // moves to month B before A returns: chosenMonth is A and theChosenMonth is B, so A's
        // result is not shown.
        final String chosenMonth = theChosenMonth;
        Thread loadListDataThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked once, when the thread starts; an onStop after this point does not abort
                // a request already running.
                if(isFragmentNotStop)
                {
                    try
                    {
                        if(mContext == null)
                            return;

                        // The dialog must be created on the UI thread; it is posted without
                        // waiting, so the fetch goes ahead at once.
                        mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(progressDialog == null &&
                                        !(((Activity) mContext).isFinishing()))
                                    progressDialog = ViewControl.setLoadingDialog(mContext);
                            }
                        });

                        String getMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String getCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                        // execute().get() blocks this worker thread until the task finishes; get()
                        // is what can throw the InterruptedException and ExecutionException caught
                        // below.
                        ArrayList<RedeemUsageHistoryItem> redeemUsageHistoryList = new EWalletUsageHistoryAsync(mContext, getCardNumber, getMemberLoginPw, chooseMonth).execute().get();

                        ArrayList<RedeemUsageHistoryItem> redeemUsageHistoryFilterList = new ArrayList<>();

                        //Just show class = 01
                        for(int i = 0 ; i < redeemUsageHistoryList.size() ; i++)
                        {
                            if(redeemUsageHistoryList.get(i).getT556713().equals("01"))
                            {
                                redeemUsageHistoryFilterList.add(redeemUsageHistoryList.get(i));
                            }
                        }

                        if(redeemUsageHistoryFilterList.size() > 0)
                        {
                            // The sectioned adapter wraps the SimpleAdapter built below.
                            final EWalletUsageHistoryListAdapter adapter =
                                    new EWalletUsageHistoryListAdapter(mContext);

                            if(redeemUsageHistoryFilterList.size() > 0)
                            {
                                // Each row is a map whose keys match the keys array below.
                                List<Map<String, String>> data = new ArrayList<>();

                                for(int i = 0 ; i < redeemUsageHistoryFilterList.size() ; i++)
                                {
                                    Map<String, String> map = new HashMap<>();

                                    String transDate = StringParser.getDateFormatOnlyMMDD(redeemUsageHistoryFilterList.get(i).getT556702());
                                    String transTime = StringParser.getTimeFormat(redeemUsageHistoryFilterList.get(i).getT556703());
                                    // getT556705 is shown in the shop-name view under the key
                                    // counter_name.
                                    String resType = redeemUsageHistoryFilterList.get(i).getT556705();
                                    String pointAmount = StringParser.getThousandCount(redeemUsageHistoryFilterList.get(i).getT556708());

                                    map.put("trans_date", transDate);
                                    map.put("trans_time", transTime);
                                    map.put("counter_name", resType);
                                    map.put("amount", pointAmount);

                                    data.add(map);
                                }

                                // keys[i] is bound to ids[i], so the two arrays must stay in the
                                // same order: the amount text lands in the invoice-amount view.
                                String[] keys = new String[]{"trans_date", "trans_time", "counter_name", "amount"};

                                int[] ids = new int[]
                                        {
                                                R.id.tv_ewallet_usage_history_trans_date,
                                                R.id.tv_ewallet_usage_history_trans_time,
                                                R.id.tv_ewallet_usage_history_shop_name,
                                                R.id.tv_ewallet_usage_history_invoice_amount
                                        };

                                // All rows go into one section with an empty header.
                                adapter.addSection("",
                                        new SimpleAdapter(mContext, data, R.layout.item_ewallet_usage_history_content, keys, ids));

                                if(mActivity == null)
                                    return;

                                mActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Drops the result if the view was destroyed or the user
                                        // changed month meanwhile.
                                        if(mListView == null || !chosenMonth.equals(theChosenMonth))
                                            return;

                                        mListView.setAdapter(adapter);
                                        // Message 2 reveals the list only after the adapter is
                                        // attached.
                                        handler.sendEmptyMessage(2);
                                    }
                                });
                            }
                            else if(redeemUsageHistoryFilterList.size() == 0)
                            {
                                handler.sendEmptyMessage(1);
                            }

                            // Runs right after the adapter is posted, so the dialog may close
                            // before the posted runnable sets it.
                            if(progressDialog != null)
                            {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                        else
                        {
                            // An empty result switches to the empty state only if the user is
                            // still on the same month.
                            if(chosenMonth.equals(theChosenMonth))
                                handler.sendEmptyMessage(1);

                            if(progressDialog != null)
                            {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        onLoadListDataFailed();
                    }
                    catch (ExecutionException e)
                    {
                        e.printStackTrace();
                        onLoadListDataFailed();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        onLoadListDataFailed();
                    }

                    // The flag is set back to true after every load, whatever happened in between.
                    isFragmentNotStop = true;
                }
            }
        });

        loadListDataThread.start();
    }

    /**
     * Called from the worker's catch blocks; the visibility change is sent through the Handler
     * rather than made directly.
     */
    private void onLoadListDataFailed()
    {
        handler.sendEmptyMessage(1);

        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The no-argument Handler is bound to the looper of the thread that constructed the fragment,
     * and messages are handled there. Message 1 shows the empty state and message 2 shows the
     * list; any other value is ignored.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    // Null checks are needed because onDestroy clears these views while messages
                    // may still be queued.
                    if(ll_have_info != null)
                    {
                        if(ll_have_info.getVisibility() != View.GONE)
                            ll_have_info.setVisibility(View.GONE);
                    }

                    if(tv_none_info != null)
                    {
                        if(tv_none_info.getVisibility() != View.VISIBLE)
                            tv_none_info.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    if(tv_none_info != null)
                    {
                        if (tv_none_info.getVisibility() != View.GONE)
                            tv_none_info.setVisibility(View.GONE);
                    }

                    if(ll_have_info != null)
                    {
                        if(ll_have_info.getVisibility() != View.VISIBLE)
                            ll_have_info.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();

        if(mContext == null)
            mContext = getContext();
        if(mActivity == null)
            mActivity = getActivity();

        // Re-enables loads after an earlier onStop.
        isFragmentNotStop = true;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Dismissed here so it does not outlive the visible fragment; clearing the flag makes a
        // thread that has not yet reached its check do nothing.
        if(progressDialog != null)
        {
            progressDialog.dismiss();

            progressDialog = null;
        }

        isFragmentNotStop = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // After this, pending UI runnables see mListView null and return, and
        // chosenMonth.equals(null) is false, so late results are dropped.
        ll_have_info = null;
        tv_deadline = null;
        tv_none_info = null;
        tv_point = null;
        mListView = null;
        mContext = null;
        mActivity = null;
        theChosenMonth = null;
    }

    /**
     * Both branches differ only in the period type passed to getChooseMonth.
     */
    private class MyOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.bt_ewallet_usage_history_forward_month:
                    // Re-arms the flag so a click loads data even after the fragment was stopped.
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());

                    if(tv_choose_month == null)
                        return;

                    tv_choose_month.setText(theChosenMonth);

                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
                    break;
                case R.id.bt_ewallet_usage_history_backward_month:
                    isFragmentNotStop = true;
                    theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());

                    if(tv_choose_month == null)
                        return;

                    tv_choose_month.setText(theChosenMonth);

                    loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
                    break;
            }
        }
    }
}
