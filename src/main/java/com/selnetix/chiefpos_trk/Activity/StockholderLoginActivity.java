/*
 * Stockholder login screen that sends a user id, password and stored phone number to the server
 * and routes the user according to the result. If the first-time flag is set, it starts the
 * certification screen and finishes instead. login detaches the login button's listener while a
 * request runs. A LOGIN_STATUS broadcast is passed to the handler, which opens either the main
 * screen or, for code "N3", the member-info screen. An API_RESPONSE_CODE_FAILED broadcast shows an
 * error dialog. Back clears the login status and returns to the member login screen.
 */
package com.selnetix.chiefpos_trk.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.AlertDialogUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.StockholderLoginAsync;
import com.selnetix.chiefpos_trk.R;

public class StockholderLoginActivity extends AppCompatActivity {
    /**
     * Holds the activity itself, so the handler and the failure receiver can build new click
     * listeners without a context of their own.
     */
    public Context mContext;

    public EditText ed_userid;
    public EditText ed_pw;
    public Button bt_login;
    public TextView text_login_1;
    public TextView tv_phone;
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stockholder_login);
        if (mContext == null)
            mContext = this;

        // finish() does not end onCreate, so the views are still found and the receivers still
        // registered; onDestroy unregisters them.
        if (SharePreferencesUtility.getGetInFirstTime(StockholderLoginActivity.this, SharedFunctions.mGetInFirstTime)) {
            Intent intent = new Intent(this, AppCertificationActivity.class);
            startActivity(intent);
            finish();
        }

        findViews(mContext);
        // Registered here and removed in onDestroy, so both stay active while other screens, such
        // as the password reset, are open on top of this one.
        BroadcastMSG.registerAppReceiver(this, getLoginStatus_BS, new IntentFilter("LOGIN_STATUS"));
        BroadcastMSG.registerAppReceiver(this, getLoginFailed_BS, new IntentFilter("API_RESPONSE_CODE_FAILED"));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getLoginStatus_BS != null)
            unregisterReceiver(getLoginStatus_BS);
        if (getLoginFailed_BS != null)
            unregisterReceiver(getLoginFailed_BS);
        mContext = null;
        ed_userid = null;
        ed_pw = null;
        bt_login = null;
    }

    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            // app登入後儲存的ec_token 必須清除
            SharePreferencesUtility.setEcToken(context, SharedFunctions.mEcToken, "");

            // Only the login button and the forgot-password text get this listener in findViews.
            switch (view.getId()) {
                case R.id.tv_member_login_forget_pw:
                    Intent intent = new Intent(context, RequestPasswordActivity.class);
                    startActivity(intent);
                    break;
                case R.id.bt_member_login_login:
                    login(context);
                    break;
                case R.id.bt_member_login_add_card:
                    Intent intent1 = new Intent(context, AddMemberCardActivity.class);
                    startActivity(intent1);
                    break;
                case R.id.bt_member_login_old_member_login_baseball:
                    Intent intent2 = new Intent(context, OldMemberInquiryActivity.class);
                    // The SOURCE extra tells the inquiry screen which of the two old-member kinds,
                    // baseball or kart, was chosen.
                    intent2.putExtra("SOURCE", "TRK_BASEBALL");
                    startActivity(intent2);
                    break;
                case R.id.bt_member_login_old_member_login_kart:
                    Intent intent3 = new Intent(context, OldMemberInquiryActivity.class);
                    intent3.putExtra("SOURCE", "TRK_KART");
                    startActivity(intent3);
                    break;
                default:
                    break;
            }
        }
    }

    private void findViews(Context context) {
        ed_userid = findViewById(R.id.ed_member_login_userid);
        ed_pw = findViewById(R.id.ed_member_login_pw);
        text_login_1 = findViewById(R.id.text_login_1);
        tv_phone = findViewById(R.id.tv_phone);
        bt_login = findViewById(R.id.bt_member_login_login);
        TextView tv_login_forget_pw = findViewById(R.id.tv_member_login_forget_pw);

        MyOnClickListener myOnClickListener = new MyOnClickListener(context);
        bt_login.setOnClickListener(myOnClickListener);
        tv_login_forget_pw.setOnClickListener(myOnClickListener);

        // SwitchLanguage yields a string resource id, which getString then resolves for the chosen
        // language.
        text_login_1.setText(context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_stockholder_login")));
        tv_login_forget_pw.setText(context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_forget_pw")));
        bt_login.setText(context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_login_2")));


        // The stored phone is shown in tv_phone, and login reads it back from there; when none is
        // stored, the view keeps the text set by the layout.
        String phone = SharePreferencesUtility.getMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber);
        if (phone != null && !phone.equals("")) {
            tv_phone.setText(phone);
        }
    }

    private void login(Context context) {
        if (ed_userid == null || ed_pw == null)
            return;

        // The user id is uppercased and then trimmed, so " ab12 " becomes "AB12"; the password is
        // only trimmed, and its case is kept.
        String userid = ed_userid.getText().toString().toUpperCase().trim();
        String pw = ed_pw.getText().toString().trim();
        String phone = tv_phone.getText().toString().trim();

        // These checks run after trimming, so fields that hold only spaces are rejected as empty.
        if (userid.equals("") || userid == null || pw.equals("") || pw == null) {
            Toast.makeText(context, SwitchLanguage.SwitchLanguage(context, "string", "stockholder_login_failed_toast"), Toast.LENGTH_SHORT).show();
            return;
        }

        boolean checkInternetConnection = CheckUtils.checkInternetConnection(context);

        if (checkInternetConnection) {
            if (progressDialog == null && !((Activity)context).isFinishing())
                progressDialog = ViewControl.setLoadingDialog(context);
            if (bt_login == null)
                return;
            // A null listener marks a login in flight; getLoginFailed_BS acts only in that state,
            // and each handler branch restores the listener.
            bt_login.setOnClickListener(null);
            new StockholderLoginAsync(context, userid, pw, phone).execute();
        } else {
            new AlertDialog.Builder(context)
                    .setMessage(SwitchLanguage.SwitchLanguage(context, "string", "dialog_not_connect_network_msg"))
                    .setPositiveButton(SwitchLanguage.SwitchLanguage(context, "string", "text_understand"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Message 1 opens the main screen and message 2 the member-info screen. Both first dismiss the
     * dialog and restore the login listener, and both finish this screen so it leaves the back
     * stack.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    if (bt_login == null)
                        return;
                    bt_login.setOnClickListener(new MyOnClickListener(mContext));

                    Intent intent = new Intent(StockholderLoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 2:
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    if (bt_login == null)
                        return;
                    bt_login.setOnClickListener(new MyOnClickListener(mContext));
                    Intent intent1 = new Intent(StockholderLoginActivity.this, MemberInfoModifyForN3Activity.class);
                    startActivity(intent1);
                    finish();
                    break;
            }
        }
    };

    public BroadcastReceiver getLoginStatus_BS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String stringExtra = intent.getStringExtra("ApiResponseCode");
            // Only the exact code "N3" routes to the member-info screen; "00" or any other value
            // goes to message 1 and the main screen.
            if (stringExtra.equals("N3")) {
                handler.sendEmptyMessage(2);
            } else {
                handler.sendEmptyMessage(1);
            }
        }
    };

    public BroadcastReceiver getLoginFailed_BS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failure while no login is running belongs to the password screen above this one.
            if (bt_login == null || bt_login.hasOnClickListeners())
                return;
            // Reattaching the listener here also marks the login as finished for later failure
            // broadcasts.
            bt_login.setOnClickListener(new MyOnClickListener(mContext));

            String apiResponseCode = intent.getStringExtra("ApiResponseCode");
            if (progressDialog != null)
                progressDialog.dismiss();
            String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            // An absent server message becomes "", so the dialog then rests on the response code
            // alone.
            if (errorMsg == null || errorMsg.equals(""))
                errorMsg = "";

            String resultMsg = ErrorData.buildErrorMsg(apiResponseCode, errorMsg);

            AlertDialogUtils.alertDialogNotCustomView(
                    context,
                    getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_error_happen")),
                    resultMsg,
                    getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_sure"))
            );
        }
    };

    @Override
    public void onBackPressed() {
        // The login status is cleared before returning, and finish() keeps this screen from
        // staying under the member login screen.
        SharePreferencesUtility.setLoginStatus(this, SharedFunctions.mLoginStatus, false);
        Intent intent = new Intent(this, MemberLoginActivity.class);
        startActivity(intent);
        finish();
    }
}
