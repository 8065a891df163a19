/*
 * Shows the member's home page: a grid of member functions above four counters, filled in on a
 * background thread that calls the system-data, login, wallet-balance and birthday-gift tasks one
 * after another. onResume starts this load only when the network check passes and the first-time
 * preference flag is false; with no network it shows a dialog that pops the back stack. Grid taps
 * set the shared page name, then either swap fragments directly or request the camera permission
 * first. Permission results and taps then go through messageHandler, whose message codes open the
 * receipt page or the scanner in one of two modes.
 */
package com.selnetix.chiefpos_trk.TabFragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnetix.chiefpos_trk.Adapter.MemberFunctionsGridAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.LuckyGameItem;
import com.selnetix.chiefpos_trk.PageFragmentBirthdayGift.BirthdayGiftFragment;
import com.selnetix.chiefpos_trk.PageFragmentCheckPoint.CheckPointFragment;
import com.selnetix.chiefpos_trk.PageFragmentModifyMemberInfo.ModifyMemberInfoFragment;
import com.selnetix.chiefpos_trk.PageFragmentReceiptDetail.ReceiptDetailFragment;
import com.selnetix.chiefpos_trk.PostAsync.CheckBalanceAmountAsync;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.PostAsync.GetBirthdayGiftListAsync;
import com.selnetix.chiefpos_trk.PostAsync.MemberLoginAsync;
import com.selnetix.chiefpos_trk.R;
import com.selnetix.chiefpos_trk.ScannerUtils.ScannerActivity;
import com.selnetix.chiefpos_trk.custom_object.Wallet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * The view and context fields are public and are nulled in onDestroy; the background load and the
 * handlers check them for null before use so late work does nothing once the fragment is gone.
 */
public class MemberFunctionsFragment extends BaseFragment {
    public GridView gv_list;
    public TextView tv_member_name, tv_subtitle_phase_1, tv_value_phase_1, tv_unit_phase_1, tv_subtitle_phase_2,
            tv_value_phase_2, tv_unit_phase_2, tv_subtitle_phase_3, tv_value_phase_3, tv_unit_phase_3,
            tv_subtitle_phase_4, tv_value_phase_4, tv_unit_phase_4;

    public Context mContext;
    public Activity mActivity;
    public ProgressDialog progressDialog;

    /**
     * Two groups of codes share values: SHOW_LOADING and DISMISS_LOADING are Handler message
     * codes, while the CAM_PERMISSION values are permission request codes, so
     * SCAN_QRCODE_CAM_PERMISSION and SHOW_LOADING are both 1 but never meet in the same switch.
     */
    public static final int SHOW_LOADING = 1, DISMISS_LOADING = 2, RECEIPT_CAM_PERMISSION = 0, SCAN_QRCODE_CAM_PERMISSION = 1;
    private static final int SCAN_ACTIVITY_CAM_PERMISSION = 2;

    /**
     * Reset to false in onResume and set to true at the end of the background load; the thread
     * only runs its body while it is false.
     */
    public boolean isThreadComplete;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_member_functions, null);
        // The context is cached here so the views can be set up before onViewCreated or onResume
        // run.
        if (mContext == null) mContext = getContext();

        gv_list = (GridView) rootView.findViewById(R.id.gv_member_functions);
        tv_member_name = (TextView) rootView.findViewById(R.id.tv_member_name);
        tv_subtitle_phase_1 = (TextView) rootView.findViewById(R.id.tv_subtitle_phase_1);
        tv_value_phase_1 = (TextView) rootView.findViewById(R.id.tv_value_phase_1);
        tv_unit_phase_1 = (TextView) rootView.findViewById(R.id.tv_unit_phase_1);
        tv_subtitle_phase_2 = (TextView) rootView.findViewById(R.id.tv_subtitle_phase_2);
        tv_value_phase_2 = (TextView) rootView.findViewById(R.id.tv_value_phase_2);
        tv_unit_phase_2 = (TextView) rootView.findViewById(R.id.tv_unit_phase_2);
        tv_subtitle_phase_3 = (TextView) rootView.findViewById(R.id.tv_subtitle_phase_3);
        tv_value_phase_3 = (TextView) rootView.findViewById(R.id.tv_value_phase_3);
        tv_unit_phase_3 = (TextView) rootView.findViewById(R.id.tv_unit_phase_3);
        tv_subtitle_phase_4 = (TextView) rootView.findViewById(R.id.tv_subtitle_phase_4);
        tv_value_phase_4 = (TextView) rootView.findViewById(R.id.tv_value_phase_4);
        tv_unit_phase_4 = (TextView) rootView.findViewById(R.id.tv_unit_phase_4);

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // The loading dialog belongs to the activity window, so it is dismissed before the
        // references are dropped.
        if ((progressDialog != null) && (progressDialog.isShowing()))
            progressDialog.dismiss();

        mContext = null;
        mActivity = null;

        gv_list = null;
        tv_member_name = null;
        tv_subtitle_phase_1 = null;
        tv_value_phase_1 = null;
        tv_unit_phase_1 = null;
        tv_subtitle_phase_2 = null;
        tv_value_phase_2 = null;
        tv_unit_phase_2 = null;
        tv_subtitle_phase_3 = null;
        tv_value_phase_3 = null;
        tv_unit_phase_3 = null;
        tv_subtitle_phase_4 = null;
        tv_value_phase_4 = null;
        tv_unit_phase_4 = null;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Maps each permission request back to the action that asked for it, so a grant resumes
        // the same flow as a tap where the camera was already allowed.
        if (requestCode == RECEIPT_CAM_PERMISSION) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // On a receipt grant, opening ReceiptDetailFragment through message SHOW_LOADING
                // waits 700 ms instead of happening inside this callback.
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messageHandler.sendEmptyMessage(SHOW_LOADING);
                    }
                }, 700);
            } else {
                if (mContext == null) return;
                Toast.makeText(mContext, "為方便您使用掃描功能, 請同意相機使用權限!", Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == SCAN_QRCODE_CAM_PERMISSION || requestCode == SCAN_ACTIVITY_CAM_PERMISSION) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // A grant for code 2 (SCAN_ACTIVITY_CAM_PERMISSION) sends message 3, the
                // scan-activity mode; a grant for code 1 (SCAN_QRCODE_CAM_PERMISSION) sends
                // message 2 (DISMISS_LOADING), the QR mode.
                messageHandler.sendEmptyMessage(requestCode == SCAN_ACTIVITY_CAM_PERMISSION ? 3 : DISMISS_LOADING);
            } else {
                if (mContext == null) return;
                Toast.makeText(mContext, "為方便您使用掃描功能, 請同意相機使用權限!", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Built on the UI thread only after the background load succeeds, because the field
     * initialiser reads mContext when the listener object is created.
     */
    public class MyOnItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Position i in the grid picks pageNames[i], so this array and the adapter's items must
         * stay in the same order and the array needs at least as many entries as the grid shows.
         */
        public String[] pageNames = mContext.getResources().getStringArray(SwitchLanguage.SwitchLanguage(mContext, "array", "member_functions_page_name_array"));

        private MyOnItemClickListener() {}

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The page name is set for every tap, including positions with no case below, which
            // only change the name.
            ViewControl.setPageName_string(pageNames[i]);

            switch (i) {
                case 0:
                    if (mContext == null) return;
                    // Positions 0, 1 and 4 need the camera; each uses its own request code so
                    // onRequestPermissionsResult can tell which one to continue after the user
                    // answers.
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // Runtime permission requests exist only from Android 6.0 (M); below that
                        // the scanner is opened without asking.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, SCAN_QRCODE_CAM_PERMISSION);
                        } else {
                            messageHandler.sendEmptyMessage(DISMISS_LOADING);
                        }
                    } else {
                        messageHandler.sendEmptyMessage(DISMISS_LOADING);
                    }
                    break;

                case 1:
                    if (mContext == null) return;
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, SCAN_ACTIVITY_CAM_PERMISSION);
                        } else {
                            // Message 3 opens the scanner in scan-activity mode; messageHandler
                            // has no named constant for it.
                            messageHandler.sendEmptyMessage(3);
                        }
                    } else {
                        messageHandler.sendEmptyMessage(3);
                    }
                    break;

                case 2:
                    changeFragment(new CheckPointFragment(), null);
                    break;

                case 3:
                    // The discount-coupon flag is set before DiscountAndTicketChooseFragment is
                    // added under its tag, so that page starts in discount-coupon mode.
                    if (!ViewControl.getIsDiscountCoupon()) ViewControl.setIsDiscountCoupon(true);
                    changeFragmentWithTag(new DiscountAndTicketChooseFragment(), null, "DiscountAndTicketChooseFragment");
                    break;

                case 4:
                    if (mContext == null) return;
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, RECEIPT_CAM_PERMISSION);
                        } else {
                            messageHandler.sendEmptyMessage(SHOW_LOADING);
                        }
                    } else {
                        messageHandler.sendEmptyMessage(SHOW_LOADING);
                    }
                    break;

                case 5:
                    changeFragment(new ModifyMemberInfoFragment(), null);
                    break;

                case 6:
                    changeFragment(new BirthdayGiftFragment(), null);
                    break;
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        // Clearing the flag lets each resume run a fresh load.
        isThreadComplete = false;

        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mActivity, "string", "page_member_functions")));
        // This page shows the small logo in the shared header instead of the page-name text.
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        if (CheckUtils.checkInternetConnection(mContext)) {
            // When the first-time flag is set no load starts, so the grid keeps no adapter and the
            // counters keep their layout values.
            boolean isFirstTime = SharePreferencesUtility.getGetInFirstTime(getContext(), SharedFunctions.mGetInFirstTime);

            if (!isFirstTime) initItemCount();

        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(SwitchLanguage.SwitchLanguage(mContext, "string", "dialog_not_connect_network_msg"))
                    .setPositiveButton(SwitchLanguage.SwitchLanguage(mContext, "string", "text_understand"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Confirming the no-network dialog leaves the page;
                            // setCancelable(false) means that button is the only way to close it.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }


    /**
     * Each task is run with execute().get(), which blocks this worker thread until the task
     * finishes, so the steps happen strictly in order and each runs after the one before it has
     * finished.
     */
    private void initItemCount() {
        // dialogHandler was created on the main thread, so the loading dialog is shown there even
        // though this method starts a worker thread.
        dialogHandler.sendEmptyMessage(SHOW_LOADING);

        new Thread(new Runnable() {
            public void run() {
                if (!isThreadComplete) {
                    try {
                        // mContext is re-checked before every step because onDestroy can null it
                        // while the thread is blocked in a get() call; a null value ends the
                        // thread.
                        if (mContext == null) return;
                        String memberIdNumber = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                        String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);


                        if (mContext == null) return;
                        //取得系統參數資料.
                        new GetAppDataAsync(mContext, false).execute().get();


                        if (mContext == null) return;
                        //會員登入.
                        new MemberLoginAsync(mContext, memberIdNumber, memberLoginPw, "").execute().get();


                        if (mContext == null) return;


                        //取得電子錢包餘額.
                        final ArrayList<Wallet> walletArrayList = (ArrayList<Wallet>) new CheckBalanceAmountAsync(mContext, memberCardNumber, memberLoginPw, true, "").execute().get();

                        //將餘額全部加在一起.
                        int walletAmount = 0;
                        // Each balance is truncated to an int before summing.
                        for (int i = 0; i < walletArrayList.size(); i++)
                            walletAmount = walletAmount + walletArrayList.get(i).getBalance().intValue();

                        // The division is integer division, so the sum is cut down by 100 with the
                        // remainder dropped: balances 150 and 275 sum to 425 and store 4.
                        GlobalData.totalWalletBalance = walletAmount / 100;


                        if (mContext == null) return;
                        //取得生日禮物.
                        new GetBirthdayGiftListAsync(mContext, memberCardNumber, memberLoginPw, "", "").execute().get();


                        LuckyGameItem.getTotalPlayCount();
                        LuckyGameItem.getDidPlayedCount();

                        // Nine zero counts are handed to the adapter; Arrays.asList gives a
                        // fixed-size list, so entries can be replaced but not added or removed.
                        final List<Integer> itemCountList = Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0, 0);

                        if (mContext == null) return;
                        final MemberFunctionsGridAdapter gridAdapter = new MemberFunctionsGridAdapter(mContext, itemCountList);

                        if (mActivity == null) return;
                        // The adapter, listener and counter texts must be set on the UI thread, so
                        // they are posted there from the worker.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // gv_list is null once onDestroy has run; returning here skips
                                // every view update.
                                if (gv_list == null) return;
                                gv_list.setAdapter(gridAdapter);
                                gv_list.setOnItemClickListener(new MyOnItemClickListener());
                                String memberUserName = SharePreferencesUtility.getMemberUsername(mContext, SharedFunctions.mMemberUsername);
                                tv_member_name.setText(memberUserName);
                                // Each counter shows the current GlobalData value followed by a
                                // space, read when this runnable runs on the UI thread.
                                tv_value_phase_1.setText(Integer.toString(GlobalData.voucher) + " ");
                                tv_value_phase_2.setText(Integer.toString(GlobalData.coin) + " ");
                                tv_value_phase_3.setText(Integer.toString(GlobalData.checkPoint) + " ");
                                tv_value_phase_4.setText(Integer.toString(GlobalData.totalDiscountCouponAndTicketsCount) + " ");
                            }
                        });

                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reached after success or a caught exception, but not after the early returns
                    // above.
                    dialogHandler.sendEmptyMessage(DISMISS_LOADING);
                    isThreadComplete = true;
                }
            }
        }).start();
    }


    @Override
    public void onStop() {
        super.onStop();

        // Stopping the fragment closes a still-showing loading dialog, even while the background
        // load is still running.
        if ((progressDialog != null) && (progressDialog.isShowing()))
            progressDialog.dismiss();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) mContext = getContext();
        // Fills in the cached context and activity if they are still null.
        if (mActivity == null) mActivity = getActivity();
    }


    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that builds the fragment and handles messages there, whichever thread sends them.
     */
    public Handler dialogHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case SHOW_LOADING:
                    if (mContext == null) return;
                    // The cast needs mContext to be an Activity; a dialog is made only when none
                    // exists yet and the activity is not finishing.
                    if ((progressDialog == null) && (!((Activity) mContext).isFinishing()))
                        progressDialog = ViewControl.setLoadingDialog(mContext);
                    break;

                case DISMISS_LOADING:
                    if (progressDialog != null) progressDialog.dismiss();
                    break;
            }
        }
    };


    /**
     * Reuses the loading codes with other meanings: 1 opens the receipt detail page, 2 opens the
     * scanner in QR mode and 3 opens it in scan-activity mode.
     */
    public Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_LOADING:
                    changeFragment(new ReceiptDetailFragment(), null);
                    break;

                case DISMISS_LOADING:
                    // The three ViewControl flags are set before the scanner starts.
                    ViewControl.scanComeFromScanActivity = false;

                    //是否是從 QR Code 頁面跳轉的.
                    ViewControl.scanComeFromQRcodeOrNot = true;
                    ViewControl.scanComeFromChequeWriteOff = false;

                    if (mContext == null) return;
                    Intent intent = new Intent();
                    intent.setClass(mContext, ScannerActivity.class);
                    startActivity(intent);
                    break;

                case 3:
                    // Mode 3 differs from mode 2 only in which of the first two flags is true;
                    // both start ScannerActivity the same way.
                    ViewControl.scanComeFromScanActivity = true;

                    //是否是從 QR Code 頁面跳轉的.
                    ViewControl.scanComeFromQRcodeOrNot = false;
                    ViewControl.scanComeFromChequeWriteOff = false;

                    if (mContext == null) return;
                    Intent intentToScanAct = new Intent();
                    intentToScanAct.setClass(mContext, ScannerActivity.class);
                    startActivity(intentToScanAct);
                    break;
            }
        }
    };
}
