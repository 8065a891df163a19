/*
 * Shows a member's e-wallet voucher balance and an embedded web page, and runs the voucher pay
 * flow that ends in a timed QR code dialog. When a network connection exists, onViewCreated starts
 * a background balance fetch and loads the web page with the member's stored credentials. Five
 * image buttons either open sub-screens through changeFragment or start the pay flow: a password
 * dialog, two async checks, then a QR dialog with brightness raised and a countdown. Three
 * receivers, registered in onResume and unregistered in onStop, handle error codes, timer restarts
 * and navigation to password change, and share the context, activity, timer and QR fields with the
 * click handlers.
 */
package com.selnetix.chiefpos_trk.PageFragmentEWalletVoucher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.BarcodeUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GAUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.CheckBalanceAmountAsync;
import com.selnetix.chiefpos_trk.PostAsync.CheckEWalletBalanceAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The pay flow and the countdown reach this fragment's fields from background threads, posted UI
 * runnables and broadcast callbacks, so those fields are public and mutable rather than local.
 */
public class EWalletVoucherFragment extends BaseFragment {

    /**
     * Balance label, filled by loadData from GlobalData.voucher once the background balance check
     * returns.
     */
    public TextView tv_point;
    /**
     * Assigned only when the pay QR dialog is built; the final countdown step hides it.
     */
    public ImageView iv_qrcode;
    public WebView webView;
    public Context mContext;
    public Activity mActivity;
    /**
     * Loading dialog created in onViewCreated when online and none exists; loadData or onStop
     * dismisses it and sets it to null.
     */
    public ProgressDialog progressDialog;
    /**
     * Trimmed text from the pay password dialog, passed to CheckEWalletBalanceAsync as the pay
     * password.
     */
    public String pay_password;
    /**
     * System screen brightness (0 to 255) saved before the QR dialog forces full brightness, used
     * to restore the window when the dialog closes.
     */
    public int curBrightnessValue;
    /**
     * Countdown label inside the QR dialog; every handler step returns early while it is null,
     * which ends the countdown chain.
     */
    public TextView tv_timer;
    /**
     * Set true in onResume and onViewCreated and false in onStop; loadData's thread does its work
     * only while it is true.
     */
    public boolean isFragmentNotStop = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ewallet_voucher, null);
        tv_point = (TextView) v.findViewById(R.id.tv_ewallet_valid_point);

        ImageView iv_member_ewallet_pay = (ImageView) v.findViewById(R.id.iv_member_ewallet_pay);
        ImageView iv_member_ewallet_obtain = (ImageView) v.findViewById(R.id.iv_member_ewallet_obtain);
        ImageView iv_member_ewallet_use = (ImageView) v.findViewById(R.id.iv_member_ewallet_use);
        ImageView iv_member_ewallet_password_modify = (ImageView) v.findViewById(R.id.iv_member_ewallet_password_modify);
        ImageView iv_member_ewallet_vip = (ImageView) v.findViewById(R.id.iv_member_ewallet_info);

        MyOnClickListener myOnClickListener = new MyOnClickListener();
        iv_member_ewallet_pay.setOnClickListener(myOnClickListener);
        iv_member_ewallet_obtain.setOnClickListener(myOnClickListener);
        iv_member_ewallet_use.setOnClickListener(myOnClickListener);
        iv_member_ewallet_password_modify.setOnClickListener(myOnClickListener);
        iv_member_ewallet_vip.setOnClickListener(myOnClickListener);

        // Enables JavaScript and fits the page to the screen width through overview mode and a
        // wide viewport. Pinch zoom works, but the on-screen zoom buttons are hidden.
        webView = (WebView) v.findViewById(R.id.wv_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // passing it to an external browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        return v;
    }

    /**
     * Clears view and context references so later handler ticks and posted runnables see null and
     * stop. curBrightnessValue returns to 0.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        tv_point = null;
        mContext = null;
        mActivity = null;
        progressDialog = null;
        curBrightnessValue = 0;
        tv_timer = null;
    }

    /**
     * Restores context and activity if onDestroy or a fresh instance left them null, then
     * registers the three receivers. They stay active from here until onStop unregisters them.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        isFragmentNotStop = true;
        BroadcastMSG.registerAppReceiver(mContext, getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"));
        BroadcastMSG.registerAppReceiver(mContext, getReturnResetTimer, new IntentFilter("GET_RETURN_RESET_TIMER2_BS"));
        BroadcastMSG.registerAppReceiver(mContext, gotoPasswordModify, new IntentFilter("GOTO_EWALLET_VOUCHER_PASSWORD_MODIFY"));
    }

    /**
     * Dismisses the loading dialog so it does not outlive the visible screen. Clearing the flag
     * makes a loadData thread that starts after this point skip its work.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        isFragmentNotStop = false;
        if (getEWalletPasswordErrorCodeReturn != null) {
            mContext.unregisterReceiver(getEWalletPasswordErrorCodeReturn);
        }
        if (getReturnResetTimer != null) {
            mContext.unregisterReceiver(getReturnResetTimer);
        }
        if (gotoPasswordModify != null) {
            mContext.unregisterReceiver(gotoPasswordModify);
        }
    }

    /**
     * Only with connectivity does it show the loading dialog, fetch the balance and load the web
     * page. Without connectivity, a non-cancelable alert pops the back stack through
     * GlobalData.fm. The cast assumes mContext is an Activity.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        if (CheckUtils.checkInternetConnection(mContext)) {
            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            isFragmentNotStop = true;
            loadData();
            initWebView();
        } else {
            new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GlobalData.fm.popBackStack();
                }
            }).setCancelable(false).show();
        }
    }

    /**
     * Dispatches by view id. Four buttons open sub-screens directly; the pay button goes through
     * the balance and password checks below.
     */
    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_member_ewallet_obtain:
                    changeFragment(new EWalletVoucherObtainHistoryFragment(), null);
                    break;
                case R.id.iv_member_ewallet_use:
                    changeFragment(new EWalletVoucherUsageHistoryFragment(), null);
                    break;
                case R.id.iv_member_ewallet_password_modify:
                    changeFragment(new EWalletVoucherRequestPasswordFragment(), null);
                    break;
                case R.id.iv_member_ewallet_info:
                    changeFragment(new EWalletVoucherInfoFragment(), null);
                    break;
                case R.id.iv_member_ewallet_pay:
                    // A zero voucher balance shows a short toast and opens no dialog.
                    if (GlobalData.voucher == 0) {
                        Toast.makeText(mContext, "目前無餘額", Toast.LENGTH_SHORT).show();
                    } else {
                        // "1" asks for the pay password and "0" opens the password setup screen;
                        // any other value does nothing.
                        if (MemberInfoData.isMemberHasEWalletPayPassword.equals("1")) {
                            if (mActivity == null) {
                                mActivity = getActivity();
                            }
                            if (mContext == null) {
                                mContext = getContext();
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            // Inflates the custom password layout; its own text views act as the
                            // dialog buttons instead of the AlertDialog's built-in ones.
                            LayoutInflater li = (LayoutInflater) mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
                            View v1 = li.inflate(R.layout.item_ewallet_pay_ask_password, null);
                            builder.setView(v1);
                            TextView tv_title = (TextView) v1.findViewById(R.id.tv_ewallet_pay_ask_password_title);
                            TextView tv_po_btn = (TextView) v1.findViewById(R.id.tv_ewallet_pay_ask_password_dialog_pos_btn);
                            TextView tv_ne_btn = (TextView) v1.findViewById(R.id.tv_ewallet_pay_ask_password_dialog_neg_btn);
                            EditText ed_password = (EditText) v1.findViewById(R.id.ed_ewallet_pay_ask_password);
                            AlertDialog dialog2 = builder.create();
                            tv_title.setText(mContext.getResources().getString(R.string.zht_text_voucher));
                            tv_po_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pay_password = ed_password.getText().toString().trim();
                                    // An empty entry shows a hint toast and sends no request.
                                    if (!pay_password.equals("")) {
                                        try {
                                            if (mContext == null) {
                                                mContext = getContext();
                                            }
                                            String mMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                                            String mMemberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                                            // Both checks start here, in this order, using the
                                            // stored card number and login password. A separate
                                            // thread then blocks on each get(), so the UI thread
                                            // never waits. Only the second task's result code
                                            // decides what happens next.
                                            final CheckBalanceAmountAsync checkBalanceTask = new CheckBalanceAmountAsync(mContext, mMemberCardNumber, mMemberLoginPw, true, "");
                                            checkBalanceTask.execute();
                                            final CheckEWalletBalanceAsync checkEWalletBalanceTask = new CheckEWalletBalanceAsync(mContext, mMemberCardNumber, mMemberLoginPw, pay_password);
                                            checkEWalletBalanceTask.execute();
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                            checkBalanceTask.get();
                                            final String errorCode = checkEWalletBalanceTask.get();
                                            // The result is handled on the UI thread because it
                                            // builds dialogs and changes window attributes.
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                            // "00" means the pay password was accepted: it
                                            // broadcasts a timer reset, logs an analytics event,
                                            // then shows the QR dialog.
                                            if (errorCode.equals("00")) {
                                                Intent resetTimer = new Intent();
                                                resetTimer.setAction("RESET_TIMER_BS");
                                                mContext.sendBroadcast(resetTimer);
                                                GAUtils.sendGAEvent(mContext, "voucher_use");
                                                try {
                                                    // Saves the current system brightness, then sets the
                                                    // window to full brightness (255/255 = 1.0). If the
                                                    // setting cannot be read, the exception is printed
                                                    // and the QR dialog is still shown.
                                                    curBrightnessValue = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                                                    WindowManager.LayoutParams layoutpars = mActivity.getWindow().getAttributes();
                                                    layoutpars.screenBrightness = 255 / (float) 255;
                                                    mActivity.getWindow().setAttributes(layoutpars);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                                // The password dialog closes before the QR dialog
                                                // opens, so only one is visible.
                                                dialog2.dismiss();
                                                LayoutInflater li = (LayoutInflater) mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
                                                View v1 = li.inflate(R.layout.item_ewallet_pay_qrcode, null);
                                                builder.setView(v1);
                                                TextView tv_test = (TextView) v1.findViewById(R.id.tv_ewallet_pay_test);
                                                // When ConnectData.isFormat is false, a test label
                                                // is made visible on the QR dialog.
                                                if (!ConnectData.isFormat) {
                                                    tv_test.setVisibility(View.VISIBLE);
                                                    tv_test.setText(R.string.text_test);
                                                }
                                                TextView tv_title2 = (TextView) v1.findViewById(R.id.tv_ewallet_pay_qrcode_title);
                                                iv_qrcode = (ImageView) v1.findViewById(R.id.iv_ewallet_pay_qrcode);
                                                TextView tv_po_btn2 = (TextView) v1.findViewById(R.id.tv_ewallet_pay_qrcode_dialog_pos_btn);
                                                final AlertDialog dialog = builder.create();
                                                dialog.setCancelable(false);
                                                // The QR payload joins the two dynamic card numbers
                                                // from MemberInfoData into fixed,
                                                // semicolon-separated segments. Only those two
                                                // values change between calls.
                                                String QRcodeStr = "C120=" + MemberInfoData.dynamicEWalletCardNumber + "=" + "20991231" + "=;" + "C000=" + MemberInfoData.dynamicCardNumber + "=20991231=;" + "W100=EW17==";
                                                Bitmap bitmap = BarcodeUtils.buildQRcode(mContext, QRcodeStr);
                                                iv_qrcode.setImageBitmap(bitmap);
                                                tv_title2.setText(mContext.getResources().getString(R.string.zht_text_voucher));
                                                tv_timer = (TextView) v1.findViewById(R.id.tv_ewallet_pay_timer);
                                                // Closes both dialogs and restores the saved
                                                // brightness, for example 128 / 255 ≈ 0.502. It
                                                // returns without restoring if onDestroy already
                                                // cleared mActivity.
                                                tv_po_btn2.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                        dialog2.dismiss();
                                                        if (mActivity == null) {
                                                            return;
                                                        }
                                                        WindowManager.LayoutParams layoutpars = mActivity.getWindow().getAttributes();
                                                        layoutpars.screenBrightness = curBrightnessValue / 255.0F;
                                                        mActivity.getWindow().setAttributes(layoutpars);
                                                    }
                                                });
                                                dialog.show();
                                                // This broadcast reaches this fragment's own
                                                // getReturnResetTimer receiver, which sends message
                                                // 2 to the handler and so starts the countdown shown
                                                // in tv_timer.
                                                Intent resetTimer2 = new Intent();
                                                resetTimer2.setAction("GET_RETURN_RESET_TIMER2_BS");
                                                mContext.sendBroadcast(resetTimer2);
                                            } else if (errorCode.equals("P1")) {
                                                dialog2.dismiss();
                                            }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }).start();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(mContext, mContext.getResources().getString(R.string.hint_ewallet_pay_ask_password_message), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            tv_ne_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog2.dismiss();
                                }
                            });
                            dialog2.show();
                        } else if (MemberInfoData.isMemberHasEWalletPayPassword.equals("0")) {
                            changeFragment(new EWalletVoucherPasswordSettingFragment(), null);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Handles the password error broadcast and ignores "00". "P1" opens a reminder whose confirm
     * button broadcasts GOTO_EWALLET_VOUCHER_PASSWORD_MODIFY, which gotoPasswordModify turns into
     * the password change screen. Any other code shows a plain error dialog.
     */
    public BroadcastReceiver getEWalletPasswordErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String ApiResponseCode = intent.getStringExtra("ApiResponseCode");
            if (!ApiResponseCode.equals("00")) {
                String ApiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");

                // A missing or empty message both become "", so ErrorData.buildErrorMsg always
                // receives a non-null string.
                if (ApiResponseErrorMsg == null || ApiResponseErrorMsg.equals("")) {
                    ApiResponseErrorMsg = "";
                }

                String errMsg = ErrorData.buildErrorMsg(ApiResponseCode, ApiResponseErrorMsg);

                if (ApiResponseCode.equals("P1")) {
                    // 跳轉至更改密碼的界面
                    AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.text_remind).setMessage(errMsg).setCancelable(false).setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent sureBtnBC = new Intent();
                            sureBtnBC.setAction("GOTO_EWALLET_VOUCHER_PASSWORD_MODIFY");
                            context.sendBroadcast(sureBtnBC);
                        }
                    }).create();
                    // Shown only while the hosting Activity is not finishing; showing a dialog on
                    // a finishing Activity would fail.
                    if (!((Activity) context).isFinishing() && !dialog.isShowing()) {
                        dialog.show();
                    }
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.text_error_happen).setMessage(errMsg).setCancelable(false).setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
                    if (!((Activity) context).isFinishing() && !dialog.isShowing()) {
                        dialog.show();
                    }
                }
            }
        }
    };

    /**
     * Any timer reset broadcast becomes handler message 2, which restarts the countdown from the
     * current MemberInfoData.dynamicMillis.
     */
    public BroadcastReceiver getReturnResetTimer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.sendEmptyMessage(2);
        }
    };

    /**
     * Runs on the thread that creates the fragment. Message 1 renders one countdown step and
     * schedules the next; message 2 cancels the pending step and renders one immediately.
     */
    public Handler handler = new Handler() {
        // Holds only the regular one-second step, so message 2 can cancel it. The two final-second
        // runnables are not stored here.
        public Runnable tickRunnable;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 刷新
                    String hms = String.format("%02d 分 %02d 秒", TimeUnit.MILLISECONDS.toMinutes(MemberInfoData.dynamicMillis), TimeUnit.MILLISECONDS.toSeconds(MemberInfoData.dynamicMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(MemberInfoData.dynamicMillis)));
                    // At exactly 00 minutes 01 second, it switches to a fixed ending: one second
                    // later the label shows zero, and one more second later the QR image is hidden
                    // and an expiry message shown. No further step is scheduled after that.
                    if (hms.contains("01 秒") && hms.contains("00 分")) {
                        // tv_timer is null before any QR dialog exists and after onDestroy;
                        // breaking here stops the chain without scheduling another step.
                        if (tv_timer == null) {
                            break;
                        }
                        tv_timer.setText(hms);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (tv_timer == null) {
                                    return;
                                }
                                tv_timer.setText("00 分 00 秒");
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (tv_timer == null) {
                                            return;
                                        }
                                        iv_qrcode.setVisibility(View.GONE);
                                        tv_timer.setText("QR CODE已逾時，請重新開啟");
                                    }
                                }, 1000);
                            }
                        }, 1000);
                    } else {
                        if (tv_timer == null) {
                            break;
                        }
                        tv_timer.setText(hms);
                        // Every step reads dynamicMillis again rather than counting down locally,
                        // so the label follows whatever value MemberInfoData holds at that moment.
                        tickRunnable = new Runnable() {
                            @Override
                            public void run() {
                                sendEmptyMessage(1);
                            }
                        };
                        handler.postDelayed(tickRunnable, 1000);
                    }
                    break;
                case 2:
                    // 重新計時
                    handler.removeCallbacks(tickRunnable);
                    sendEmptyMessage(1);
                    break;
            }
        }
    };

    /**
     * Target of the "P1" reminder's confirm broadcast; opens the password change screen.
     */
    public BroadcastReceiver gotoPasswordModify = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            changeFragment(new EWalletVoucherPasswordModifyFragment(), null);
        }
    };

    /**
     * Appends the card number and URL-encoded login password to AppData.app53 as T0200 and T0232.
     * It uses "&" if the base already contains "?" and "?" otherwise. The card number is appended
     * without encoding.
     */
    private void initWebView() {
        String mMemberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
        String mMemberLoginPw = Uri.encode(SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw));
        String appURLParameter2 = "";
        if (AppData.app53.contains("?")) {
            appURLParameter2 = "&T0200=" + mMemberCardNumber + "&T0232=" + mMemberLoginPw;
        } else {
            appURLParameter2 = "?T0200=" + mMemberCardNumber + "&T0232=" + mMemberLoginPw;
        }
        webView.loadUrl(AppData.app53 + appURLParameter2);
    }

    /**
     * Runs the balance check on a new thread and blocks on it with an empty pay password. The
     * label shows GlobalData.voucher afterwards; the returned string is not read.
     */
    private void loadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Skipped when onStop has already cleared the flag before this thread starts.
                if (isFragmentNotStop) {
                    try {
                        if (mContext == null) {
                            return;
                        }
                        String mMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String mMemberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        String result6 = new CheckEWalletBalanceAsync(mContext, mMemberCardNumber, mMemberLoginPw, "").execute().get();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The label text is built on the UI thread, for example a voucher
                                // of 350 gives "350 元".
                                tv_point.setText(Integer.toString(GlobalData.voucher) + " 元");
                            }
                        });
                        // Dismisses the loading dialog once the fetch ends, whether or not the
                        // label update has run yet.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Sets the flag back to true after the fetch, including after a caught
                    // failure.
                    isFragmentNotStop = true;
                }
            }
        }).start();
    }
}
