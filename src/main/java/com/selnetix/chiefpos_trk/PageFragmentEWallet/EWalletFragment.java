/*
 * Shows a member's e-wallet balance and routes taps on six icons to payment or to other e-wallet
 * screens. When the view is created, loadData runs a balance check off the UI thread and then
 * writes GlobalData.ewalletPoint into the label. Paying asks for the pay password, waits for two
 * checks on a worker thread, and on result "00" shows a QR code dialog at full screen brightness.
 * A countdown in the handler, started by a broadcast, hides that code when time runs out. Three
 * broadcast receivers are registered in onResume and unregistered in onStop, so they only act
 * while the fragment is started.
 */
package com.selnetix.chiefpos_trk.PageFragmentEWallet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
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

import java.util.concurrent.TimeUnit;

public class EWalletFragment extends BaseFragment {
    public TextView tv_point;
    public Context mContext;
    public Activity mActivity;
    public ProgressDialog progressDialog;
    /**
     * Cleared in onStop and set again in onResume, onViewCreated and at the end of loadData;
     * loadData's worker skips its work when the flag is false at the moment the thread runs.
     */
    public boolean isFragmentNotStop = true;
    /**
     * Holds the trimmed text from the password dialog, and it is sent with the e-wallet check.
     */
    public String pay_password;
    /**
     * Screen brightness read from system settings on the 0–255 scale before the QR code is shown;
     * the close button turns it back into the window's 0.0–1.0 scale.
     */
    public int curBrightnessValue;

    /**
     * Set only when the QR dialog is built; the handler's countdown writes to it and stops when it
     * is null, which onDestroy ensures.
     */
    public TextView tv_timer; //QR CODE
    public ImageView iv_qrcode;  //QR CODE

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ImageView iv_member_ewallet_pay,
                iv_member_ewallet_obtain,
                iv_member_ewallet_use,
                iv_member_ewallet_password_modify,
                iv_member_ewallet_info,
                iv_member_ewallet_deposit;
        // Inflated with no parent, so the layout's root parameters come from the container the
        // fragment is placed in.
        View view = inflater.inflate(R.layout.fragment_ewallet, null);
        tv_point = view.findViewById(R.id.tv_ewallet_valid_point);
        iv_member_ewallet_pay = view.findViewById(R.id.iv_member_ewallet_pay);
        iv_member_ewallet_obtain = view.findViewById(R.id.iv_member_ewallet_obtain);
        iv_member_ewallet_use = view.findViewById(R.id.iv_member_ewallet_use);
        iv_member_ewallet_password_modify = view.findViewById(R.id.iv_member_ewallet_password_modify);
        iv_member_ewallet_info = view.findViewById(R.id.iv_member_ewallet_info);
        iv_member_ewallet_deposit = view.findViewById(R.id.iv_member_ewallet_deposit);

        // Every icon gets its own listener instance, but all of them share one switch on the
        // clicked view's id.
        iv_member_ewallet_pay.setOnClickListener(new MyOnClickListener());
        iv_member_ewallet_obtain.setOnClickListener(new MyOnClickListener());
        iv_member_ewallet_use.setOnClickListener(new MyOnClickListener());
        iv_member_ewallet_password_modify.setOnClickListener(new MyOnClickListener());
        iv_member_ewallet_info.setOnClickListener(new MyOnClickListener());
        iv_member_ewallet_deposit.setOnClickListener(new MyOnClickListener());
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops view, context and activity references when the fragment is destroyed; onResume and
        // onViewCreated fetch mContext and mActivity again if they are null.
        tv_point = null;
        mContext = null;
        mActivity = null;
        progressDialog = null;
        curBrightnessValue = 0;
        tv_timer = null;  //QR CODE
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched here because onStop later unregisters through mContext, so it must not be null
        // before registration.
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        isFragmentNotStop = true;

        // The password-error receiver, the QR timer reset and the jump to password change are only
        // live between onResume and onStop.
        BroadcastMSG.registerAppReceiver(mContext, getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"));
        BroadcastMSG.registerAppReceiver(mContext, getReturnResetTimer, new IntentFilter("GET_RETURN_RESET_TIMER2_BS")); //QR CODE
        BroadcastMSG.registerAppReceiver(mContext, gotoPasswordModify, new IntentFilter("GOTO_EWALLET_PASSWORD_MODIFY")); //QR CODE
    }

    @Override
    public void onStop() {
        super.onStop();
        // The loading dialog is dismissed here in case loadData's worker has not finished yet;
        // nulling it keeps the worker from dismissing it a second time.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Tells any loadData thread that has not yet started its work to skip it.
        isFragmentNotStop = false;
        // The receiver fields are built with the fragment and never set to null here, so these
        // checks pass and all three are unregistered through the same context used to register
        // them.
        if (getEWalletPasswordErrorCodeReturn != null){
            mContext.unregisterReceiver(getEWalletPasswordErrorCodeReturn);
        }

        if (getReturnResetTimer != null ) {
            mContext.unregisterReceiver(getReturnResetTimer);
        }

        if (gotoPasswordModify != null ){
            mContext.unregisterReceiver(gotoPasswordModify);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        // With no connection, the balance is not loaded and the user is only offered a way back.
        if (CheckUtils.checkInternetConnection(mContext)) {

            //顯示 LoadingProgressDialog
            if (progressDialog == null && !((Activity) mContext).isFinishing())
                progressDialog = ViewControl.setLoadingDialog(mContext);

            // Set before loadData, because its worker returns without loading when the flag is
            // false.
            isFragmentNotStop = true;
            loadData();

        } else {

            // The dialog cannot be cancelled, so the only way out is its button, which pops the
            // back stack through the shared GlobalData.fm.
            AlertDialog dialogShow = new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //點選 I understand 時執行此處
                                    GlobalData.fm.popBackStack();
                                }
                            }).setCancelable(false).show();
        }

    }

    /**
     * Only the pay icon has its own logic; the other five ids just swap in a new fragment through
     * changeFragment.
     */
    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_member_ewallet_pay:

                    //  付費
                    if (GlobalData.ewalletPoint == 0) {
                        // A zero balance stops payment with a toast before any password is asked;
                        // the balance is the last value loadData or another check left in
                        // GlobalData.ewalletPoint.
                        Toast.makeText(mContext, "目前無餘額", Toast.LENGTH_SHORT).show();

                    }else {

                        //  isMemberHasEWalletPayPassword 表示會員是否有設定e錢包支付密碼    0:無設定 1:有設定
                        if (MemberInfoData.isMemberHasEWalletPayPassword.equals("1")) {

                            // Fetched again because onDestroy nulls these, and the dialog below
                            // needs both the activity's inflater and a context.
                            if (mActivity == null) {
                                mActivity = getActivity();
                            }
                            if (mContext == null) {
                                mContext = getContext();
                            }

                            // 要求密碼
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View customInputNum = inflater.inflate(R.layout.item_ewallet_pay_ask_password, null);
                            builder.setView(customInputNum);

                            TextView tv_ewallet_pay_ask_password_title = customInputNum.findViewById(R.id.tv_ewallet_pay_ask_password_title);
                            TextView tv_ewallet_pay_ask_password_dialog_pos_btn = customInputNum.findViewById(R.id.tv_ewallet_pay_ask_password_dialog_pos_btn);
                            TextView tv_ewallet_pay_ask_password_dialog_neg_btn = customInputNum.findViewById(R.id.tv_ewallet_pay_ask_password_dialog_neg_btn);
                            final EditText ed_ewallet_pay_ask_password = customInputNum.findViewById(R.id.ed_ewallet_pay_ask_password);
                            // The dialog is created before the button listeners so they can close
                            // over it; the success and "P1" paths below both dismiss it.
                            final AlertDialog dialog = builder.create();

                            tv_ewallet_pay_ask_password_title.setText(mContext.getResources().getString(R.string.page_ewallet));

                            tv_ewallet_pay_ask_password_dialog_pos_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Whitespace is trimmed, so input made only of spaces counts
                                    // as empty and shows the hint toast instead.
                                    pay_password = ed_ewallet_pay_ask_password.getText().toString().trim();

                                    //有密碼
                                    if (!pay_password.equals("")) {
                                        try {

                                            if (mContext == null) { mContext = getContext();}

                                            // 抓取會員的IC卡密碼
                                            String strPW = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);

                                            // 抓取會員卡號
                                            String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                                            // Both tasks take the stored card number and login
                                            // password read just above; only the e-wallet task
                                            // also gets the typed pay password.
                                            final CheckBalanceAmountAsync checkBalanceTask = new CheckBalanceAmountAsync(mContext, memberCardNumber, strPW, true, "");
                                            checkBalanceTask.execute();

                                            // 檢查e錢包支付密碼
                                            final CheckEWalletBalanceAsync ewalletAsync = new CheckEWalletBalanceAsync(mContext, memberCardNumber, strPW, pay_password);
                                            // Both tasks start at once; they are only waited on in
                                            // the thread below.
                                            ewalletAsync.execute();
                                            // Waiting on get() blocks, so it is done on a plain
                                            // thread to keep the UI thread free; the result is
                                            // then handed back through runOnUiThread.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                            // The balance task's result is ignored; waiting here
                                            // only makes sure it has ended before the e-wallet
                                            // result is handled.
                                            checkBalanceTask.get();
                                            final String CheckEWalletBalance_Result = ewalletAsync.get().toString();
                                            // Dialogs, broadcasts and window changes need the UI
                                            // thread, so the result is handled inside this posted
                                            // runnable.
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                            // Only "00" and "P1" are handled; any other result
                                            // leaves the password dialog open with nothing shown.
                                            if (CheckEWalletBalance_Result.equals("00")) {

                                                // 重設計時器
                                                Intent intent = new Intent();
                                                // An action is broadcast to reset a timer elsewhere;
                                                // this is a different action from the QR countdown
                                                // reset sent after the dialog opens.
                                                intent.setAction("RESET_TIMER_BS");
                                                mContext.sendBroadcast(intent);
                                                GAUtils.sendGAEvent(mContext,"cash_use");
                                                // 調整手機亮度

                                                try {
                                                    //取得目前screen brightness
                                                    curBrightnessValue = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);


                                                    //調整screen brightness成最亮
                                                    WindowManager.LayoutParams lp = mActivity.getWindow()
                                                            .getAttributes();
                                                    // 1.0f is the highest window brightness; this
                                                    // affects only this activity's window, not the
                                                    // system setting read just above.
                                                    lp.screenBrightness = 1.0f;
                                                    mActivity.getWindow().setAttributes(lp);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                // e錢包付款 交易處理中提印
                                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                                // The password dialog is closed before the QR dialog
                                                // is shown, so only one dialog is on screen.
                                                dialog.dismiss();
                                                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                                View customDialog = inflater.inflate(R.layout.item_ewallet_pay_qrcode, null);
                                                builder.setView(customDialog);

                                                TextView tv_ewallet_pay_test = customDialog.findViewById(R.id.tv_ewallet_pay_test);

                                                //  判斷是否為正式 或是 測試
                                                if (!ConnectData.isFormat) {
                                                    // The test label is shown only when
                                                    // ConnectData.isFormat is false; otherwise it keeps
                                                    // the visibility the layout gives it.
                                                    tv_ewallet_pay_test.setVisibility(View.VISIBLE);
                                                    tv_ewallet_pay_test.setText(R.string.text_test);
                                                }
                                                TextView tv_ewallet_pay_qrcode_title = customDialog.findViewById(R.id.tv_ewallet_pay_qrcode_title);
                                                // Kept in a field so the handler can hide the code
                                                // when the countdown ends.
                                                iv_qrcode = (ImageView) customDialog.findViewById(R.id.iv_ewallet_pay_qrcode);  //QR CODE
                                                TextView tv_ewallet_pay_qrcode_dialog_pos_btn = customDialog.findViewById(R.id.tv_ewallet_pay_qrcode_dialog_pos_btn);
                                                final AlertDialog dialog_ewalletCard_Pay = builder.create();
                                                dialog_ewalletCard_Pay.setCancelable(false);  //QR CODE不可以按BACK Button


                                                //產生QR CODE內容
                                                String qrcode = "C120=" + MemberInfoData.dynamicEWalletCardNumber + "=20991231=;"
                                                        + "C000=" + MemberInfoData.dynamicCardNumber + "=20991231=;"
                                                        + "W100=EW01==";
                                                //產生QR CODE
                                                Bitmap bitmap = BarcodeUtils.buildQRcode(mContext, qrcode);
                                                // The code's content joins the member's dynamic
                                                // e-wallet card number and dynamic card number from
                                                // MemberInfoData with fixed segments, then
                                                // BarcodeUtils turns it into a bitmap.
                                                iv_qrcode.setImageBitmap(bitmap);


                                                tv_ewallet_pay_qrcode_title.setText(mContext.getResources().getString(R.string.page_ewallet));

                                                // Stored before the reset broadcast below, since the
                                                // countdown writes to this view and does nothing
                                                // while it is null.
                                                tv_timer = (TextView) customDialog.findViewById(R.id.tv_ewallet_pay_timer);  //QR CODE

                                                // Closing here is the only way out of the QR dialog,
                                                // since back is disabled, so brightness is restored
                                                // only through this button.
                                                tv_ewallet_pay_qrcode_dialog_pos_btn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // e錢包付款 交易處理中提印 離開
                                                        dialog_ewalletCard_Pay.dismiss();
                                                        dialog.dismiss();

                                                        //還原原本的螢幕亮度
                                                        if (mActivity != null) {
                                                            WindowManager.LayoutParams lp = mActivity.getWindow()
                                                                    .getAttributes();
                                                            // Example: a stored value of 128 becomes 128 / 255f
                                                            // ≈ 0.502; if the settings read failed, the last
                                                            // stored value, which starts at 0, is used.
                                                            lp.screenBrightness = curBrightnessValue / 255f;
                                                            mActivity.getWindow().setAttributes(lp);
                                                        }
                                                    }
                                                });
                                                // Shown before the timer reset is broadcast, so
                                                // tv_timer is already set when the countdown starts.
                                                dialog_ewalletCard_Pay.show();


                                                //通知重設QR CODE計時器
                                                Intent intentRestTimer = new Intent();
                                                // getReturnResetTimer, registered for this action in
                                                // onResume, turns this broadcast into handler
                                                // message 2, which restarts the countdown.
                                                intentRestTimer.setAction("GET_RETURN_RESET_TIMER2_BS");
                                                mContext.sendBroadcast(intentRestTimer);



                                            } else if (CheckEWalletBalance_Result.equals("P1")) {
                                                // On "P1" only the password dialog is closed here;
                                                // the reminder dialog and the move to password
                                                // change come from
                                                // getEWalletPasswordErrorCodeReturn.
                                                dialog.dismiss();

                                            }
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            });
                                                    } catch (Exception ex) {
                                                        // An exception from get() ends the worker here, and
                                                        // the password dialog stays open.
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }).start();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                    } else {
                                        // An empty password never reaches the server; the hint
                                        // toast is shown and the dialog stays open.
                                        Toast.makeText(mContext, mContext.getResources().getString(R.string.hint_ewallet_pay_ask_password_message), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                            tv_ewallet_pay_ask_password_dialog_neg_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Cancelling only closes the dialog; no task has been started
                                    // yet.
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();

                        } else if (MemberInfoData.isMemberHasEWalletPayPassword.equals("0")) {

                            // With no pay password set, the user goes to set one; values other
                            // than "1" and "0" do nothing.
                            changeFragment(new EWalletPasswordSettingFragment(), null);

                        }
                    }
                    break;
                case R.id.iv_member_ewallet_obtain:
                    // The remaining icons each open a fresh fragment with no arguments.
                    changeFragment(new EWalletObtainHistoryFragment(), null);
                    break;
                case R.id.iv_member_ewallet_use:
                    changeFragment(new EWalletUsageHistoryFragment(), null);
                    break;
                case R.id.iv_member_ewallet_password_modify:
                    changeFragment(new EWalletRequestPasswordFragment(), null);
                    break;
                case R.id.iv_member_ewallet_info:
                    changeFragment(new EWalletInfoFragment(), null);
                    break;
                case R.id.iv_member_ewallet_deposit:
                    changeFragment(new EWalletDepositFragment(), null);
                    break;
            }

        }
    }


    /**
     * Runs the balance check with an empty pay password on a new thread and waits for it, then
     * shows GlobalData.ewalletPoint on the UI thread and dismisses the loading dialog.
     */
    private void loadData(){

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The flag is read once when the thread starts; stopping the fragment after that
                // does not stop the wait below.
                if (isFragmentNotStop) {
                    try {
                        // 抓取會員的IC卡密碼
                        if (mContext == null) return;
                        // The stored login password and card number are the same two values that
                        // the pay flow sends.
                        String strPW = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);

                        // 抓取會員卡號
                        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                        // 取得e錢包餘額
                        CheckEWalletBalanceAsync ewalletAsync = new CheckEWalletBalanceAsync(mContext, memberCardNumber, strPW, "");
                        // execute().get() blocks this worker until the task ends; its return value
                        // is not used, and the label reads the shared GlobalData.ewalletPoint
                        // instead.
                        ewalletAsync.execute().get();
                        // Views can only be changed on the UI thread, so the label update is
                        // posted there.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 顯示e錢包餘額
                                tv_point.setText(Integer.toString(GlobalData.ewalletPoint) + " 元");
                            }
                        });

                        // process dialog消失
                        if (progressDialog != null) {
                            // Reached only if the balance call did not throw; if it did, the
                            // dialog stays until onStop dismisses it.
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Set back to true whether or not loading succeeded.
                    isFragmentNotStop = true;
                }
            }
        }).start();
    }

    //  e錢包支付時，接收後台回傳的錯誤碼，以對話框顯示
    public BroadcastReceiver getEWalletPasswordErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // A code of "00" means success and no dialog is shown; every other code builds its
            // text from the code and the optional message extra.
            String errorCode = intent.getStringExtra("ApiResponseCode");
            String errorMsg = "";

            //若errorCode回傳不是成功
            if (!errorCode.equals("00")) {
                //取得ErrorMsg
                String chinessErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");

                //若chinessErrorMsg為空值的話就設為空字串
                chinessErrorMsg = (chinessErrorMsg == null || chinessErrorMsg.equals("")) ? "" : chinessErrorMsg;

                //將error msg與中文的error msg一起串在errorMsg中
                errorMsg = ErrorData.buildErrorMsg(errorCode, chinessErrorMsg);

                // "P1" gets a reminder dialog whose button leads on to changing the password;
                // other codes get a plain error dialog.
                if (errorCode.equals("P1")){
                    AlertDialog errorDialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.text_remind)
                            .setMessage(errorMsg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.text_sure,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            dialog.dismiss();

                                            // The jump is sent as a broadcast instead of a direct
                                            // call; gotoPasswordModify picks it up only while the
                                            // fragment is between onResume and onStop.
                                            Intent intent1 = new Intent();
                                            intent1.setAction("GOTO_EWALLET_PASSWORD_MODIFY");
                                            context.sendBroadcast(intent1);
                                        }
                                    })
                            .create();

                    // The receiver's context is cast to Activity, so this works only when the
                    // receiver was registered with an activity context, as mContext is here.
                    if (!((Activity) context).isFinishing() && !errorDialog.isShowing())
                        errorDialog.show();

                }else {
                    AlertDialog errorDialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.text_error_happen)
                            .setMessage(errorMsg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.text_sure,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            dialog.dismiss();

                                        }
                                    })
                            .create();

                    // The dialog is not shown if the activity is finishing, since showing it then
                    // would fail.
                    if (!((Activity) context).isFinishing() && !errorDialog.isShowing())
                        errorDialog.show();
                }



                // The early return has no effect after the error branch, since nothing follows it.
                return;
            }
        }
    };

    /**
     * A countdown on the main thread: message 1 draws the time left and schedules itself one
     * second later, and message 2 cancels the pending tick and starts again.
     */
    public Handler handler = new Handler() {
        // Holds only the most recently scheduled tick, so message 2 can cancel just that one.
        Runnable timerRunnable;

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:

                    // Minutes and leftover seconds come from MemberInfoData.dynamicMillis; for
                    // example 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, shown as "02 分
                    // 05 秒".
                    String hms = String.format("%02d 分 %02d 秒", TimeUnit.MILLISECONDS.toMinutes(MemberInfoData.dynamicMillis),

                            TimeUnit.MILLISECONDS.toSeconds(MemberInfoData.dynamicMillis) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(MemberInfoData.dynamicMillis)));

                    // At "00 分 01 秒" regular ticking stops: one second later the text shows zero,
                    // and one second after that the QR code is hidden with a timeout notice.
                    if (hms.contains("01 秒") && hms.contains("00 分")) {

                        if (tv_timer == null) return;
                        tv_timer.setText(hms);

                        // These two delayed steps are not stored in timerRunnable, so message 2
                        // cannot cancel them once they are scheduled.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (tv_timer == null) return;
                                tv_timer.setText("00 分 00 秒");

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (tv_timer == null) return;
                                        // The QR image is hidden so an expired code can no longer
                                        // be scanned; reopening the dialog builds a new one.
                                        iv_qrcode.setVisibility(View.GONE);
                                        tv_timer.setText("QR CODE已逾時，請重新開啟");
                                    }
                                }, 1000 * 1);

                            }
                        }, 1000 * 1);

                        break;
                    }

                    // If the QR dialog has not set tv_timer yet, or onDestroy has cleared it,
                    // ticking stops without scheduling again.
                    if (tv_timer == null) return;
                    tv_timer.setText(hms);

                    // Each tick makes a new runnable and replaces the stored one before posting
                    // it.
                    timerRunnable = new Runnable() {

                        @Override
                        public void run() {
                            sendEmptyMessage(1);
                        }
                    };

                    // Re-posting after one second keeps the loop going; the shown time depends on
                    // dynamicMillis, which this handler only reads.
                    handler.postDelayed(timerRunnable, 1000 * 1);

                    break;

                // Sent by getReturnResetTimer when the QR dialog opens, this avoids two tick loops
                // running side by side.
                case 2:
                    //  重设timer
                    handler.removeCallbacks(timerRunnable);
                    // Restarts right away, so the first value appears without waiting a second.
                    sendEmptyMessage(1);
                    break;
            }
        }
    };


    // 接收重設計時畫面
    public BroadcastReceiver getReturnResetTimer = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only passes the reset to the handler, so the countdown runs on the handler's thread.
            handler.sendEmptyMessage(2);
        }
    };

    // goto EWallet Password Modify
    public BroadcastReceiver gotoPasswordModify = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reached from the "P1" reminder dialog's button, through the
            // GOTO_EWALLET_PASSWORD_MODIFY broadcast.
            changeFragment(new EWalletPasswordModifyFragment(), null);
        }
    };

}
