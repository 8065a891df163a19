/*
 * Lists a member's receipts for one chosen period and lets the user step that period forward or
 * backward, or open the barcode scanner. onViewCreated checks the connection and calls
 * initListview, which gets the starting period from StringParser, shows it and calls loadingData.
 * The period buttons follow the same path with a forward or backward step. loadingData starts a
 * worker thread that runs ReceiptDetailAsync and waits for its list; it then either fills the
 * ListView on the UI thread or posts message 1 to show the empty view. The isFragmentNotStop flag
 * and a comparison against theChosenPeriod keep stopped or outdated loads from touching the views.
 */
package com.selnetix.chiefpos_trk.PageFragmentReceiptDetail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Adapter.ReceiptDetailListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.ListenerUtils.ReceiptDetailOnItemClickListener;
import com.selnetix.chiefpos_trk.PostAsync.ReceiptDetailAsync;
import com.selnetix.chiefpos_trk.R;
import com.selnetix.chiefpos_trk.ScannerUtils.ScannerActivity;

import java.util.ArrayList;

public class ReceiptDetailFragment extends BaseFragment
{
    public Context mContext;
    public Activity mActivity;

    public ListView lv_receipt_detail;
    public LinearLayout ll_none;
    public TextView tv_choose_period;

    // 此 theChosenPeriod 將會隨著 ( > or < 按鈕 ) 被直接修改
    public String theChosenPeriod = "";

    /**
     * A load thread does its work only while this is true. onViewCreated, onResume and the period
     * buttons set it, onStop clears it, and each finished load clears it again.
     */
    public boolean isFragmentNotStop = true;



    /**
     * The handler is bound to the looper of the thread that constructs the fragment. Worker
     * threads post what == 1 to it to show ll_none and hide the list; it ignores any other value
     * of what.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 1)
            {
                // Both views are null-checked because onDestroy clears them while a message may
                // still be queued.
                if (ll_none != null && ll_none.getVisibility() != View.VISIBLE)
                {
                    ll_none.setVisibility(View.VISIBLE);
                }
                if (lv_receipt_detail != null && lv_receipt_detail.getVisibility() != View.GONE)
                {
                    lv_receipt_detail.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated with a null parent; the fragment manager attaches the returned
        // root.
        View rootView = inflater.inflate(R.layout.fragment_receipt_detail, null);

        if (mContext == null)
        {
            mContext = getContext();
        }

        Button button_scanBarcode = (Button) rootView.findViewById(R.id.bt_receipt_detail_update);
        Button button_forward_choose_period = (Button) rootView.findViewById(R.id.bt_receipt_detail_forward_period);
        Button button_backward_choose_period = (Button) rootView.findViewById(R.id.bt_receipt_detail_backward_period);
        tv_choose_period = (TextView) rootView.findViewById(R.id.tv_receipt_detail_choose_month);
        lv_receipt_detail = (ListView) rootView.findViewById(R.id.lv_receipt_detail);
        ll_none = (LinearLayout) rootView.findViewById(R.id.ll_receipt_detail_none);
        TextView text_nothing_to_show = (TextView) rootView.findViewById(R.id.text_nothing_to_show);
        // Both texts are resolved by resource name through SwitchLanguage, and the result is used
        // as a string resource id for getString.
        text_nothing_to_show.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_nothing_to_show")));
        button_scanBarcode.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "receipt_detail_scan_barcode_btn_text")));

        // Each button gets its own listener instance, and onClick tells the buttons apart by view
        // id.
        button_scanBarcode.setOnClickListener(new MyOnClickListener());
        button_forward_choose_period.setOnClickListener(new MyOnClickListener());
        button_backward_choose_period.setOnClickListener(new MyOnClickListener());

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // After these are cleared, the UI callbacks find null views and do nothing. Because
        // theChosenPeriod is also null, choosePeriod.equals(theChosenPeriod) is false in a late
        // load, so it neither fills the list nor posts message 1.
        tv_choose_period = null;
        lv_receipt_detail = null;
        ll_none = null;
        theChosenPeriod = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mContext == null)
        {
            mContext = getContext();
        }
        if (mActivity == null)
        {
            mActivity = getActivity();
        }
        // This re-arms loading after onStop cleared the flag. A load does its work only if the
        // flag is true when its thread reaches the check.
        isFragmentNotStop = true;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // A load thread that has not yet reached its check skips all of its work. A thread already
        // past the check still runs to the end.
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null)
        {
            mContext = getContext();
        }
        if (mActivity == null)
        {
            mActivity = getActivity();
        }

        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mActivity, "string", "page_receipt")));
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        if (CheckUtils.checkInternetConnection(mContext))
        {
            // The flag is set before the first load, because a load started with it false would do
            // nothing.
            isFragmentNotStop = true;
            initListview();
        }
        else
        {
            new AlertDialog.Builder(mContext)
                    .setMessage(SwitchLanguage.SwitchLanguage(mContext, "string", "dialog_not_connect_network_msg"))
                    .setPositiveButton(SwitchLanguage.SwitchLanguage(mContext, "string", "text_understand"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }


    private void initListview()
    {
        // With DO_NOTHING (0), the current value is handed to StringParser.getChoosePeriod, and
        // its result becomes the displayed period; that value is an empty string on first show.
        theChosenPeriod = StringParser.getChoosePeriod(mContext, theChosenPeriod, PeriodType.DO_NOTHING.getValue());
        // If the view is gone, the period is still stored, but no load starts.
        if (tv_choose_period == null) return;

        tv_choose_period.setText(theChosenPeriod);

        loadingData(theChosenPeriod);
    }

    public class MyOnClickListener implements View.OnClickListener
    {
        private MyOnClickListener()
        {
        }

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.bt_receipt_detail_update:
                    // The flags are cleared before the scanner starts from this page.
                    ViewControl.scanComeFromQRcodeOrNot = false;
                    ViewControl.scanComeFromScanActivity = false;
                    ViewControl.scanComeFromChequeWriteOff = false;

                    if (mContext == null) return;

                    Intent intent = new Intent();
                    intent.setClass(mContext, ScannerActivity.class);
                    startActivity(intent);
                    break;

                case R.id.bt_receipt_detail_forward_period:
                    // The flag is raised again here because the load before this one cleared it
                    // when it finished.
                    isFragmentNotStop = true;
                    theChosenPeriod = StringParser.getChoosePeriod(mContext, theChosenPeriod, PeriodType.GET_FORWARD_PERIOD.getValue());
                    // When the view was destroyed, the stepped period is kept but nothing is
                    // loaded.
                    if (tv_choose_period == null) break;

                    tv_choose_period.setText(theChosenPeriod);

                    loadingData(theChosenPeriod);
                    break;

                case R.id.bt_receipt_detail_backward_period:
                    isFragmentNotStop = true;
                    theChosenPeriod = StringParser.getChoosePeriod(mContext, theChosenPeriod, PeriodType.GET_BACKWARD_PERIOD.getValue());
                    if (tv_choose_period == null) break;

                    tv_choose_period.setText(theChosenPeriod);

                    loadingData(theChosenPeriod);
                    break;
            }
        }
    }


    private void loadingData(final String choosePeriod)
    {
        // Before each load the list is shown and the empty view hidden, so an empty view left from
        // an earlier period does not stay up. Message 1 reverses this if the new load finds
        // nothing.
        if (ll_none != null && ll_none.getVisibility() != View.GONE)
        {
            ll_none.setVisibility(View.GONE);
        }
        if (lv_receipt_detail != null && lv_receipt_detail.getVisibility() != View.VISIBLE)
        {
            lv_receipt_detail.setVisibility(View.VISIBLE);
        }
        // The API type is derived on the calling thread from the period captured now, so later
        // clicks can't change what this load requests.
        final String apiType = StringParser.getApiTypeCurrentPeriod(mContext, choosePeriod);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Each call starts its own thread, so quick repeated clicks can have several loads
                // in flight. The period comparison at the end decides which of them may touch the
                // views.
                if (isFragmentNotStop)
                {
                    try
                    {
                        if (mContext == null) return;
                        String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        final String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        // Stays "01" unless the task returns a non-null, non-empty list. So null
                        // and empty both lead to message 1 if the period is still the chosen one.
                        String resultNo = "01";
                        // get() waits on this worker thread for the task's list. Any exception it
                        // raises goes to the catch below.
                        final ArrayList L607_list = (ArrayList) new ReceiptDetailAsync(mContext, memberCardNumber, memberLoginPw, apiType).execute().get();
                        if (L607_list != null && L607_list.size() > 0)
                        {
                            resultNo = "00";
                        }
                        if (resultNo.equals("00"))
                        {
                            // An early return here also skips the flag reset at the end of the
                            // thread.
                            if (mActivity == null) return;
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (lv_receipt_detail == null) return;
                                    // A newer period may have been chosen while this load was running.
                                    if (!choosePeriod.equals(theChosenPeriod)) return;
                                    // The adapter and the item click listener receive the same
                                    // list instance.
                                    lv_receipt_detail.setAdapter(new ReceiptDetailListAdapter(mContext, L607_list));
                                    lv_receipt_detail.setOnItemClickListener(new ReceiptDetailOnItemClickListener(L607_list));
                                }
                            });
                        }
                        else if (choosePeriod.equals(theChosenPeriod))
                        {
                            // Example: the user moves from period A to B while A's load is
                            // running. A returns an empty list, but A no longer equals
                            // theChosenPeriod, so no message is sent and B's views stay as they
                            // are.
                            handler.sendEmptyMessage(1);
                        }
                    }
                    catch (Exception e)
                    {
                        // A failure is only logged. The flag is still cleared below, and the views
                        // keep their pre-load state, with the list shown and the empty view
                        // hidden.
                        e.printStackTrace();
                    }

                    isFragmentNotStop = false;
                }
            }
        }).start();
    }


}
