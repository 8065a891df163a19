/*
 * Shows the member's e-wallet coin balance and runs a password-gated pay flow that ends in a
 * time-limited payment QR code dialog. When the view is created, a worker thread fetches the
 * balance and then writes GlobalData.coin to the screen. Tapping pay checks the balance and
 * password flag, then validates the entered password on a background thread before building the QR
 * dialog. Broadcast receivers registered in onResume and unregistered in onStop link that flow to
 * the countdown Handler and to the password-error dialogs. The Handler shares the iv_qrcode and
 * tv_timer fields with the dialog code.
 */
package com.selnetix.chiefpos_trk.PageFragmentEWalletCoin;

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

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The fragment instance holds the shared state. The lifecycle callbacks fill or clear it, and the
 * click listener, the receivers and the Handler all read it.
 */
public class EWalletCoinFragment extends BaseFragment{

    /**
     * The context is cached here and fetched again with getContext() wherever it is found null.
     * The receivers, dialogs and background threads all go through this field.
     */
    public Context mContext;
    /**
     * The host activity is needed for the inflater, the window brightness and runOnUiThread. It is
     * fetched lazily like mContext and cleared in onDestroy.
     */
    public Activity mActivity;
    public TextView tv_point;//餘額
    /**
     * This flag gates the work in loadData. onStop clears it, while onResume, onViewCreated and
     * the end of loadData set it back to true.
     */
    public boolean isFragmentNotStop=true;

    /**
     * The loading dialog shown while the balance loads. It is dismissed and nulled either when
     * loadData finishes or in onStop, whichever comes first.
     */
    public ProgressDialog progressDialog;
    /**
     * Holds the trimmed text from the most recent password prompt; it is written on each confirm
     * click.
     */
    public String pay_password;
    /**
     * Holds the system brightness (0 to 255) read just before the QR dialog forces full
     * brightness. The dialog's close button uses it to restore the window brightness.
     */
    public int curBrightnessValue;
    /**
     * Points at the image view of the QR dialog opened most recently. The countdown hides it when
     * the code expires.
     */
    public ImageView iv_qrcode;
    /**
     * Points at the timer label of the QR dialog opened most recently. Every Handler step returns
     * early when it is null, and this is what stops the countdown once onDestroy clears the field.
     */
    public TextView tv_timer;

    /* 檢查QR CODE密碼錯誤的回傳值 */
    public BroadcastReceiver getEWalletPasswordErrorCodeReturn=new BroadcastReceiver() {
        // Handles password-check result broadcasts. Code "00" is ignored, and any other code shows
        // a non-cancelable dialog. A null or empty message extra is normalised to "" before
        // ErrorData.buildErrorMsg combines it with the code.
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorCode=intent.getStringExtra("ApiResponseCode");
            if(!errorCode.equals("00")){

                String err_message=intent.getStringExtra("ApiResponseErrorMsg");
                if(err_message==null || err_message.equals("")){
                    err_message="";
                }

                final String errorMessage=ErrorData.buildErrorMsg(errorCode,err_message);
                // "P1" is the only code that leads onward. Its OK button broadcasts
                // GOTO_EWALLET_PASSWORD_MODIFY, which the gotoPasswordModify receiver in this
                // fragment turns into a fragment change.
                if(errorCode.equals("P1")){
                    /* 提示後前往修改密碼頁 */
                    AlertDialog alertDialog=new AlertDialog.Builder(context)
                            .setTitle(R.string.text_remind)
                            .setMessage(errorMessage)
                            .setCancelable(false)
                            .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent=new Intent();
                                    intent.setAction("GOTO_EWALLET_PASSWORD_MODIFY");
                                    intent.setPackage(context.getPackageName());
                                    context.sendBroadcast(intent);
                                }//onClick
                            })
                            .create();
                    // The cast assumes the receiver's context is an Activity, which holds when it
                    // is registered with the host from getContext(). The isFinishing check keeps a
                    // dialog from being shown on a finishing window.
                    if(!((Activity)context).isFinishing() && !alertDialog.isShowing()){
                        alertDialog.show();
                    }
                }else{
                    /* 其他錯誤 */
                    AlertDialog alertDialog=new AlertDialog.Builder(context)
                            .setTitle(R.string.text_error_happen)
                            .setMessage(errorMessage)
                            .setCancelable(false)
                            .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    if(!((Activity)context).isFinishing() && !alertDialog.isShowing()){
                        alertDialog.show();
                    }
                }
            }
        }//end fun onReceive
    };

    /* QR CODE 倒數計時 */
    public Handler handler=new Handler(){
        // Keeps only the tick scheduled most recently, so that message 2 can cancel it before
        // restarting. The two expiry runnables posted in the last second are not stored here.
        public Runnable tickRunnable;

        @Override
        public void handleMessage(Message msg){
            // Message 1 renders one tick and schedules the next one. Message 2 cancels the pending
            // tick and renders a tick immediately.
            switch(msg.what){
                case 1:
                    // The minutes and seconds are split from MemberInfoData.dynamicMillis, which
                    // is read fresh on each tick. For example, 125000 ms gives 2 minutes, and 125
                    // minus 120 gives 5 seconds, so the label reads "02 分 05 秒".
                    String timerStr=String.format("%02d 分 %02d 秒",
                            TimeUnit.MILLISECONDS.toMinutes(MemberInfoData.dynamicMillis),
                            TimeUnit.MILLISECONDS.toSeconds(MemberInfoData.dynamicMillis) - TimeUnit.MINUTES.toSeconds(
                                    TimeUnit.MILLISECONDS.toMinutes(MemberInfoData.dynamicMillis)));

                    // When the label reads 00 minutes and 01 second, the ticking stops. Two
                    // chained one-second posts then show the zero label and replace the QR image
                    // with the expiry text.
                    if(timerStr.contains("01 秒") && timerStr.contains("00 分")){
                        if(tv_timer==null){
                            return;
                        }
                        tv_timer.setText(timerStr);
                        // This runnable posts a second delayed runnable, so the expiry message
                        // appears about two seconds after the 00:01 label.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(tv_timer==null){
                                    return;
                                }
                                tv_timer.setText("00 分 00 秒");
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(tv_timer==null){
                                            return;
                                        }
                                        // Hiding the image keeps the expired code from being
                                        // scanned; the user has to reopen the dialog for a new
                                        // one.
                                        iv_qrcode.setVisibility(View.GONE);
                                        tv_timer.setText("QR CODE已逾時，請重新開啟");
                                    }
                                }, 1000);
                            }
                        }, 1000);
                    }else{
                        // In the normal path a fresh runnable is stored in tickRunnable and posted
                        // one second later. It re-sends message 1, and each tick repeats this
                        // until the 00:01 case or a null tv_timer stops it.
                        if(tv_timer==null){
                            return;
                        }
                        tv_timer.setText(timerStr);
                        tickRunnable=new Runnable() {
                            @Override
                            public void run() {
                                sendEmptyMessage(1);
                            }
                        };
                        handler.postDelayed(tickRunnable, 1000);
                    }
                    break;
                // The pay flow triggers this case indirectly: it broadcasts
                // GET_RETURN_RESET_TIMER2_BS, and getReturnResetTimer forwards that here as
                // message 2. Removing the pending tick first keeps two tick chains from running
                // side by side.
                case 2:
                    /* 停止執行緒在執行 */
                    handler.removeCallbacks(tickRunnable);
                    /* 重新計時 */
                    sendEmptyMessage(1);
                    break;
            }//end switch
        }//end fun handleMessage
    };

    /* 計時歸零的廣播 */
    public BroadcastReceiver getReturnResetTimer=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Routes the broadcast into the Handler, so the timer is only touched on the Handler's
            // thread.
            handler.sendEmptyMessage(2);
        }//end fun onReceive
    };

    /**
     * Receives the broadcast sent by the "P1" error dialog and opens the password modify page
     * through changeFragment.
     */
    public BroadcastReceiver gotoPasswordModify=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            changeFragment(new EWalletCoinPasswordModifyFragment(), null);
        }//end fun onReceive
    };

    /**
     * One click listener serves all seven icons and dispatches on the view id. Most icons just
     * open another fragment, and pay and transfer first check
     * MemberInfoData.isMemberHasEWalletPayPassword.
     */
    public class MyOnClickListener implements View.OnClickListener{

        /**
         * The constructor is private, so only this fragment creates listeners, one per icon in
         * onCreateView.
         */
        private MyOnClickListener(){}

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.iv_member_ewallet_obtain:
                    changeFragment(new EWalletCoinObtainHistoryFragment(), null);
                    break;

                case R.id.iv_member_ewallet_use:
                    changeFragment(new EWalletCoinUsageHistoryFragment(), null);
                    break;

                case R.id.iv_member_ewallet_password_modify:
                    changeFragment(new EWalletCoinRequestPasswordFragment(), null);
                    break;

                case R.id.iv_member_ewallet_info:
                    changeFragment(new EWalletCoinInfoFragment(), null);
                    break;

                case R.id.iv_member_ewallet_pay:
                    // A zero GlobalData.coin stops the pay flow at a toast before any dialog or
                    // network work.
                    if(GlobalData.coin==0){
                        Toast.makeText(mContext, "目前無餘額", Toast.LENGTH_SHORT).show();
                    }else{
                        // A flag of "1" shows the password prompt and a flag of "0" opens the
                        // password setting page; any other value does nothing.
                        if(MemberInfoData.isMemberHasEWalletPayPassword.equals("1")){
                            // 啟用密碼
                            if(mActivity==null){
                                // mActivity and mContext may have been nulled by onDestroy or not
                                // set yet, so they are fetched again before inflating the dialog.
                                mActivity=getActivity();
                            }

                            if(mContext==null){
                                mContext=getContext();
                            }

                            AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
                            LayoutInflater layoutInflater=(LayoutInflater)mActivity
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View view=layoutInflater.inflate(R.layout.item_ewallet_pay_ask_password, null, false);
                            builder.setView(view);

                            final TextView tv_title=(TextView) view.findViewById(R.id.tv_ewallet_pay_ask_password_title);
                            final TextView tv_pos_btn=(TextView) view.findViewById(R.id.tv_ewallet_pay_ask_password_dialog_pos_btn);
                            final TextView tv_neg_btn=(TextView) view.findViewById(R.id.tv_ewallet_pay_ask_password_dialog_neg_btn);
                            final EditText passwordEditText=(EditText) view.findViewById(R.id.ed_ewallet_pay_ask_password);

                            // The password dialog is created before the button listeners, so that
                            // both handlers and the later QR step can dismiss it.
                            final AlertDialog askPasswordDialog=builder.create();
                            tv_title.setText(mContext.getResources().getString(R.string.page_ewallet_coin));

                            tv_pos_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The input is trimmed, so a password of only spaces counts as
                                    // empty and gets the hint toast.
                                    pay_password=passwordEditText.getText().toString().trim();
                                    // 若有輸入密碼
                                    if(!pay_password.equals("")){
                                        // Both stored values are read from preferences through
                                        // SharePreferencesUtility, and the same pair goes to both
                                        // tasks.
                                        try{
                                            if(mContext==null){
                                                mContext=getContext();
                                            }

                                            /* 取得儲存下來的帳號密碼 */
                                            String Account=SharePreferencesUtility.getMemberLoginPw(mContext,
                                                                                                    SharedFunctions.mMemberLoginPw);
                                            String CardID=SharePreferencesUtility.getMemberCardNumber(mContext,
                                                                                                      SharedFunctions.mMemberCardNumber);
                                            /* 查詢會員餘額 */
                                            final CheckBalanceAmountAsync checkBalanceAmountAsync=new CheckBalanceAmountAsync(mContext,
                                                    CardID,
                                                    Account,
                                                    true,
                                                    "");
                                            // The balance query and the password check run as two
                                            // separate async tasks. The password check returns the
                                            // status string that decides the next step.
                                            checkBalanceAmountAsync.execute();
                                            /* 確認密碼 */
                                            final CheckEWalletBalanceAsync balanceAsync=new CheckEWalletBalanceAsync(mContext,
                                                                                                                CardID,
                                                                                                                Account,
                                                                                                                pay_password);
                                            // The click handler does not block: a worker thread
                                            // waits on both get() calls and then hands the status
                                            // to the UI thread.
                                            balanceAsync.execute();
                                            // get() waits on a worker thread, not the click thread,
                                            // until both tasks finish. The balance list is not read
                                            // afterwards.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try{
                                            // This blocks until the balance task finishes; its
                                            // result is discarded, so the only effect is the
                                            // ordering.
                                            checkBalanceAmountAsync.get();
                                            // This blocks until the password task returns its
                                            // status, for example "00" for success or "P1". An
                                            // exception from either get() is caught and printed
                                            // below, and then nothing on the UI changes.
                                            final String status=balanceAsync.get();
                                            // Dialog and view work has to run on the UI thread, so
                                            // the result is posted through the cached activity.
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try{
                                            // Only "00" opens the QR dialog. On "P1" the prompt is
                                            // dismissed, and on any other status the prompt stays
                                            // open for another try.
                                            if(status.equals("00")){
                                                /* 重新計時 */
                                                Intent intent=new Intent();
                                                // RESET_TIMER_BS goes out before the QR dialog is
                                                // built. No receiver for it is registered in this
                                                // fragment.
                                                intent.setAction("RESET_TIMER_BS");
                                                intent.setPackage(mContext.getPackageName());
                                                mContext.sendBroadcast(intent);

                                                // Records the coin-use analytics event only after
                                                // the password check succeeds.
                                                GAUtils.sendGAEvent(mContext, "coin_use");

                                                /* 調整亮度 */
                                                try{
                                                    // The current system brightness is saved before the
                                                    // override so the close button can restore it. If
                                                    // reading the setting throws, the override is
                                                    // skipped and the saved value stays as before.
                                                    curBrightnessValue=Settings.System.getInt(mActivity.getContentResolver(),
                                                            Settings.System.SCREEN_BRIGHTNESS);
                                                    WindowManager.LayoutParams params=mActivity.getWindow().getAttributes();
                                                    // Setting the window brightness to 255/255, which is
                                                    // 1.0, forces full brightness on this window only,
                                                    // not the system setting.
                                                    params.screenBrightness=255/255.0f;
                                                    mActivity.getWindow().setAttributes(params);
                                                }catch(Exception e){
                                                    e.printStackTrace();
                                                }

                                                /* 跳出付款QR CODE */
                                                AlertDialog.Builder qrcode_builder=new AlertDialog.Builder(mContext);
                                                // The password prompt is dismissed only at this
                                                // point, so a failed check leaves it open.
                                                askPasswordDialog.dismiss();
                                                LayoutInflater qrcode_layoutInflater=(LayoutInflater)mActivity
                                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                                View qrcode_view=qrcode_layoutInflater.inflate(R.layout.item_ewallet_pay_qrcode, null, false);
                                                qrcode_builder.setView(qrcode_view);

                                                final TextView tv_test=(TextView) qrcode_view.findViewById(R.id.tv_ewallet_pay_test);
                                                // When ConnectData.isFormat is false, the QR dialog
                                                // shows a test label.
                                                if(!ConnectData.isFormat){
                                                    tv_test.setVisibility(View.VISIBLE);
                                                    tv_test.setText(R.string.text_test);
                                                }

                                                TextView tv_ps_title=(TextView)qrcode_view.findViewById(R.id.tv_ewallet_pay_qrcode_title);
                                                iv_qrcode=(ImageView)qrcode_view.findViewById(R.id.iv_ewallet_pay_qrcode);
                                                final TextView tv_ps_pos_btn=(TextView)qrcode_view.findViewById(R.id.tv_ewallet_pay_qrcode_dialog_pos_btn);

                                                // The dialog is made non-cancelable, so the close
                                                // button below is the only way out, and that button
                                                // also restores the brightness.
                                                final AlertDialog dialog=qrcode_builder.create();
                                                dialog.setCancelable(false);

                                                /* 將 qr_code 顯示 */
                                                String doneStatus="C120=" + MemberInfoData.dynamicEWalletCardNumber + "=20991231=;C000=" +
                                                        MemberInfoData.dynamicCardNumber + "=20991231=;W100=EW10==";
                                                // 建立QR Code
                                                Bitmap bitmap_qrcode=BarcodeUtils.buildQRcode(mContext, doneStatus);
                                                // The payload joins
                                                // MemberInfoData.dynamicEWalletCardNumber and
                                                // MemberInfoData.dynamicCardNumber in a fixed field
                                                // layout. BarcodeUtils.buildQRcode then renders it
                                                // as the bitmap shown here.
                                                iv_qrcode.setImageBitmap(bitmap_qrcode);

                                                tv_ps_title.setText(mContext.getResources().getString(R.string.page_ewallet_coin));
                                                // tv_timer and iv_qrcode are swapped to this
                                                // dialog's views before the reset broadcast, so that
                                                // the restarted countdown writes into the dialog now
                                                // on screen.
                                                tv_timer=(TextView)qrcode_view.findViewById(R.id.tv_ewallet_pay_timer);
                                                /* 關閉視窗 */
                                                tv_ps_pos_btn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                        askPasswordDialog.dismiss();
                                                        if(mActivity==null){
                                                            return;
                                                        }
                                                        /* 恢復先前亮度（系統亮度為 0~255） */
                                                        WindowManager.LayoutParams params=mActivity.getWindow().getAttributes();
                                                        // Converts the saved 0 to 255 value back to the
                                                        // window's 0 to 1 scale. For example, 128 becomes
                                                        // about 0.502. If the earlier read failed, the value
                                                        // is 0 after onDestroy, or otherwise whatever the
                                                        // previous dialog saved.
                                                        params.screenBrightness=curBrightnessValue/ 255f;
                                                        mActivity.getWindow().setAttributes(params);
                                                    }//end fun onClick
                                                });//end btn setOnClickListener()
                                                // The dialog is shown before the timer restarts, so
                                                // the first tick lands on a visible label.
                                                dialog.show();

                                                Intent intent2=new Intent();
                                                // The getReturnResetTimer receiver picks this up
                                                // while the fragment is between onResume and onStop
                                                // and sends message 2 to the Handler, which cancels
                                                // any old tick and starts counting for this dialog.
                                                intent2.setAction("GET_RETURN_RESET_TIMER2_BS");
                                                intent2.setPackage(mContext.getPackageName());
                                                mContext.sendBroadcast(intent2);
                                            }else{
                                                // On "P1" only the prompt is closed. Any further
                                                // message depends on the
                                                // GET_EWALLET_PASSWORD_ERROR_CODE receiver.
                                                if(status.equals("P1")){
                                                    askPasswordDialog.dismiss();
                                                }
                                            }
                                                    }catch(Exception e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                                    }catch(Exception e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }).start();
                                        }catch(Exception e){
                                            e.printStackTrace();
                                        }
                                    }else{
                                        // An empty password never starts either task; the prompt
                                        // stays open with the hint toast.
                                        Toast.makeText(mContext, mContext.getResources().getString(
                                                R.string.hint_ewallet_pay_ask_password_message), Toast.LENGTH_SHORT).show();
                                    }
                                }//end fun onClick
                            });//end btn setOnClickListener()
                            // Cancel just closes the prompt, with no network or state change.
                            tv_neg_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    askPasswordDialog.dismiss();
                                }//end fun onClick
                            });//end btn setOnClickListener()
                            // The dialog is shown only after both button handlers are attached.
                            askPasswordDialog.show();
                        }else{
                            // 未啟用密碼
                            if(MemberInfoData.isMemberHasEWalletPayPassword.equals("0")){
                                // 設定e付錢密碼
                                changeFragment(new EWalletCoinPasswordSettingFragment(), null);
                            }
                        }
                    }
                    // Without this break, a pay tap would fall through into the deposit case.
                    break;

                case R.id.iv_member_ewallet_deposit:
                    changeFragment(new EWalletCoinDepositFragment(), null);
                    break;

                case R.id.iv_member_ewallet_transfer:
                    // Transfer uses the same password flag as pay but has no balance check. A flag
                    // of "1" goes to member inquiry, "0" goes to password setup, and any other
                    // value does nothing.
                    if(MemberInfoData.isMemberHasEWalletPayPassword.equals("1")){
                        changeFragment(new EWalletCoinMemberInquiryForTransferFragment(), null);
                    }else{
                        if(MemberInfoData.isMemberHasEWalletPayPassword.equals("0")){
                            // 設定e付錢密碼
                            changeFragment(new EWalletCoinPasswordSettingFragment(), null);
                        }
                    }
                    break;
            }//end switch
        }//end fun onClick
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout without a parent; the fragment machinery attaches the returned view.
        View view=inflater.inflate(R.layout.fragment_ewallet_coin, null);

        tv_point=(TextView)view.findViewById(R.id.tv_ewallet_valid_point);//餘額

        /** --------------------------------------------取得控制實體--------------------------------------------- */
        ImageView iv_member_ewallet_obtain=(ImageView)view.findViewById(R.id.iv_member_ewallet_obtain);//獲取點數
        ImageView iv_member_ewallet_use=(ImageView)view.findViewById(R.id.iv_member_ewallet_use);//使用點數
        ImageView iv_member_ewallet_password_modify=(ImageView)view.findViewById(R.id.iv_member_ewallet_password_modify);//修改密碼
        ImageView iv_member_ewallet_info=(ImageView)view.findViewById(R.id.iv_member_ewallet_info);//點數資訊
        ImageView iv_member_ewallet_pay=(ImageView)view.findViewById(R.id.iv_member_ewallet_pay);//點數QR CODE
        ImageView iv_member_ewallet_deposit=(ImageView)view.findViewById(R.id.iv_member_ewallet_deposit);//E付店內儲值
        ImageView iv_member_ewallet_transfer=(ImageView)view.findViewById(R.id.iv_member_ewallet_transfer);//帳戶間轉點

        /** --------------------------------------------設定控制監聽器------------------------------------------- */
        iv_member_ewallet_pay.setOnClickListener(new MyOnClickListener());
        // Each icon gets its own listener instance. The listener has no state, so every one
        // dispatches by view id the same way.
        iv_member_ewallet_obtain.setOnClickListener(new MyOnClickListener());
        iv_member_ewallet_use.setOnClickListener(new MyOnClickListener());
        iv_member_ewallet_password_modify.setOnClickListener(new MyOnClickListener());
        iv_member_ewallet_info.setOnClickListener(new MyOnClickListener());
        iv_member_ewallet_deposit.setOnClickListener(new MyOnClickListener());
        iv_member_ewallet_transfer.setOnClickListener(new MyOnClickListener());
        return view;
    }//end fun onCreateView

    /**
     * Drops the view and context references so that pending Handler steps and late dialog
     * callbacks hit their null checks. A brightness value of 0 here affects any later restore.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        tv_point=null;
        mContext=null;
        mActivity=null;
        progressDialog=null;
        curBrightnessValue=0;
        tv_timer=null;
    }//end fun onDestroy

    @Override
    public void onResume(){
        // The context and activity are fetched again if they are missing, because the receivers
        // below need mContext to register.
        super.onResume();
        if(mContext==null){
            mContext=getContext();
        }

        if(mActivity==null){
            mActivity=getActivity();
        }
        // Setting this flag on resume lets a later loadData run again after an onStop.
        isFragmentNotStop=true;
        /* 檢查密碼錯誤的回傳值 */
        BroadcastMSG.registerAppReceiver(mContext, getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"));
        /* 重設計時器 */
        BroadcastMSG.registerAppReceiver(mContext, getReturnResetTimer, new IntentFilter("GET_RETURN_RESET_TIMER2_BS"));
        /* 跳轉頁面 */
        BroadcastMSG.registerAppReceiver(mContext, gotoPasswordModify, new IntentFilter("GOTO_EWALLET_PASSWORD_MODIFY"));
    }//end fun onResume

    @Override
    public void onStop(){
        super.onStop();
        // Closes the loading dialog if the balance load has not finished, and then stops loadData
        // from doing more work.
        if(progressDialog!=null){
            progressDialog.dismiss();
            progressDialog=null;
        }
        isFragmentNotStop=false;
        // Each receiver registered in onResume is unregistered through the same cached context, so
        // broadcasts sent while the fragment is stopped are not handled here.
        if(getEWalletPasswordErrorCodeReturn!=null){
            mContext.unregisterReceiver(getEWalletPasswordErrorCodeReturn);
        }

        if(getReturnResetTimer!=null){
            mContext.unregisterReceiver(getReturnResetTimer);
        }

        if(gotoPasswordModify!=null){
            mContext.unregisterReceiver(gotoPasswordModify);
        }
    }//end fun onStop

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        if(mContext==null){
            mContext=getContext();
        }

        if(mActivity==null){
            mActivity=getActivity();
        }

        /* 判斷網路 */
        if(CheckUtils.checkInternetConnection(mContext)){
            // The mContext cast assumes the host is an Activity. A loading dialog is created only
            // if none is open and the activity is not finishing.
            if(progressDialog==null && !((Activity)mContext).isFinishing()){
                progressDialog=ViewControl.setLoadingDialog(mContext);
            }
            isFragmentNotStop=true;
            // The balance loads only when a connection is found; otherwise the dialog below pops
            // this page off the back stack.
            loadData();
        }else{
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
                            // The shared GlobalData.fm fragment manager pops this page once the
                            // user has read the message.
                            GlobalData.fm.popBackStack();
                        }//end fun onClick
                    })
                    .setCancelable(false)
                    .show();
        }
    }//end fun onViewCreated

    /* 讀取會員的餘額資料 */
    private void loadData(){
        // The balance request runs on a new thread because it blocks on the task result.
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                // If onStop has already cleared the flag, the thread exits without requesting or
                // displaying anything.
                if(isFragmentNotStop){
                    try{
                        // After onDestroy nulls mContext, the thread exits without requesting or
                        // displaying anything.
                        if(mContext==null){
                            return;
                        }
                        String Account=SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String CardID=SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        CheckEWalletBalanceAsync checkBalance=new CheckEWalletBalanceAsync(mContext, CardID, Account, "");
                        // An empty password is passed, and get() blocks this worker thread until
                        // the task completes.
                        checkBalance.execute().get();

                        // 確認有效點數
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Displays whatever GlobalData.coin holds once the task has
                                // finished. For example, 350 is shown as "350 枚".
                                String coin=Integer.toString(GlobalData.coin);
                                tv_point.setText(coin + " 枚");
                            }//end fun run
                        });

                        // The loading dialog is dismissed here only on success. An exception skips
                        // this step, leaving it for onStop to close.
                        if(progressDialog!=null){
                            progressDialog.dismiss();
                            progressDialog=null;
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    // Resets the flag to true whether or not the load succeeded.
                    isFragmentNotStop=true;
                }//end if
            }//end fun run
        });//end Thread
        thread.start();
    }//end fun loadData
}//end class EWalletCoinFragment
