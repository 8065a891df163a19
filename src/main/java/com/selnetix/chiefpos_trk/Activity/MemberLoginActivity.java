/*
 * Runs the member login screen. It reads a member id and password, starts MemberLoginAsync, and
 * waits for one of two broadcasts with the result. Both receivers are registered in onResume and
 * unregistered in onStop. The success broadcast is passed to the Handler, which opens
 * MemberInfoModifyForN3Activity when the response code is "N3" and MainActivity for any other
 * code. The failure broadcast shows an error dialog instead. The login button's click listener is
 * removed while a request is in flight and reattached when either broadcast arrives, and the
 * static accessors at the end give the inner classes access to the instance fields.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.AlertDialogUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GAUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.MemberLoginAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.List;

public class MemberLoginActivity extends AppCompatActivity {

    public Spinner sp_merchant;
    public EditText ed_userid, ed_pw;
    public TextView text_login_1;
    /**
     * Set to this activity in onCreate and cleared in onDestroy; login() casts it to Activity, so
     * it must hold an Activity.
     */
    public Context mContext;
    public Button bt_login;
    /**
     * Created lazily in login() only while null, then dismissed by both the handler and the
     * failure receiver.
     */
    public ProgressDialog progressDialog;

    /**
     * Receives message 1 (plain success) or 2 (response code "N3") from getLoginStatus_BS. Any
     * other what value is ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // 登入成功
                case 1:
                    if (getProgressDialog(MemberLoginActivity.this) != null) {
                        getProgressDialog(MemberLoginActivity.this).dismiss();
                    }

                    // bt_login is nulled in onDestroy, so a late message after destruction returns
                    // here and opens no new screen.
                    if (getBtLogin(MemberLoginActivity.this) == null) {
                        return;
                    }

                    // Restores the listener that login() removed before sending the request, so
                    // the button accepts taps again.
                    getBtLogin(MemberLoginActivity.this).setOnClickListener(new MyOnClickListener(getContext(MemberLoginActivity.this)));

                    Intent intent = new Intent(MemberLoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;

                case 2:
                    if (getProgressDialog(MemberLoginActivity.this) != null) {
                        getProgressDialog(MemberLoginActivity.this).dismiss();
                    }

                    if (getBtLogin(MemberLoginActivity.this) == null) {
                        return;
                    }

                    getBtLogin(MemberLoginActivity.this).setOnClickListener(new MyOnClickListener(getContext(MemberLoginActivity.this)));

                    intent = new Intent(MemberLoginActivity.this, MemberInfoModifyForN3Activity.class);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };

    /**
     * Binds the views, attaches one shared MyOnClickListener to every clickable view, fills the
     * texts, sets up the merchant spinner and pre-fills the user id.
     */
    private void findViews(Context mContext) {
        ed_userid = (EditText) findViewById(R.id.ed_member_login_userid);
        ed_pw = (EditText) findViewById(R.id.ed_member_login_pw);
        text_login_1 = (TextView) findViewById(R.id.text_login_1);

        Button bt_add = (Button) findViewById(R.id.bt_member_login_add_card);
        Button bt_old_member_kart = (Button) findViewById(R.id.bt_member_login_old_member_login_kart);
        Button bt_old_member_baseball = (Button) findViewById(R.id.bt_member_login_old_member_login_baseball);
        Button bt_member_login_stockholder_login = (Button) findViewById(R.id.bt_member_login_stockholder_login);
        bt_login = (Button) findViewById(R.id.bt_member_login_login);
        TextView tv_forget = (TextView) findViewById(R.id.tv_member_login_forget_pw);

        MyOnClickListener onClickListener = new MyOnClickListener(mContext);

        bt_add.setOnClickListener(onClickListener);
        bt_login.setOnClickListener(onClickListener);
        tv_forget.setOnClickListener(onClickListener);
        bt_old_member_baseball.setOnClickListener(onClickListener);
        bt_old_member_kart.setOnClickListener(onClickListener);
        bt_member_login_stockholder_login.setOnClickListener(onClickListener);

        // SwitchLanguage returns a resource id looked up by type "string" and a name; getString or
        // setHint(int) then resolves that id to the text.
        text_login_1.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_login_1")));
        ed_userid.setHint(SwitchLanguage.SwitchLanguage(mContext, "string", "hint_typing_userid"));
        tv_forget.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_forget_pw")));
        bt_add.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_add_member")));
        bt_login.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_login_2")));
        ed_pw.setHint(SwitchLanguage.SwitchLanguage(mContext, "string", "text_password_hint"));

        // The list order defines the stored merchant index, because MyOnItemSelectedListener saves
        // pos + 1. The third entry is saved as 3, so reordering these items changes what each
        // stored index means.
        List<String> showLocationA = new ArrayList<>();
        showLocationA.add("北星館");
        showLocationA.add("晴川園");
        showLocationA.add("Glide Park");
        showLocationA.add("泉和");

        ArrayAdapter<String> allLocationAdapter = new ArrayAdapter<>(mContext, R.layout.item_merchant_sp_view, showLocationA);
        allLocationAdapter.setDropDownViewResource(R.layout.item_merchant_sp_view);

        sp_merchant = (Spinner) findViewById(R.id.sp_merchant);

        // The spinner is only wired when the layout contains it; sp_merchant stays null otherwise.
        if (sp_merchant != null) {
            sp_merchant.setAdapter(allLocationAdapter);
            sp_merchant.setOnItemSelectedListener(new MyOnItemSelectedListener(mContext));
        }

        // A phone number saved in preferences becomes a fixed user id that cannot be edited. A
        // null or empty value leaves the field blank and editable.
        String memberPhoneNumber = SharePreferencesUtility.getMemberPhoneNumber(mContext, SharedFunctions.mMemberPhoneNumber);

        if (memberPhoneNumber != null && !memberPhoneNumber.equals("")) {
            ed_userid.setText(memberPhoneNumber);
            ed_userid.setEnabled(false);
        } else {
            ed_userid.setText("");
            ed_userid.setEnabled(true);
        }
    }

    /**
     * Validates the input, checks connectivity, shows the loading dialog, blocks repeat taps and
     * fires the async request. The result arrives later through the broadcasts, not as a return
     * value.
     */
    private void login(Context mContext) {
        if (ed_userid != null && ed_pw != null) {
            // The user id is upper-cased, then trimmed; the password is only trimmed. For example,
            // " ab12 " becomes "AB12".
            String UserId = ed_userid.getText().toString().toUpperCase().trim();
            String Pw = ed_pw.getText().toString().trim();

            // Both values must be non-empty after trimming; otherwise only a toast is shown and no
            // request is made.
            if (!UserId.equals("") && UserId != null && !Pw.equals("") && Pw != null) {

                // 檢查網路
                if (CheckUtils.checkInternetConnection(mContext)) {
                    if (progressDialog == null) {
                        // The dialog is not created for a finishing activity, so progressDialog
                        // can stay null; the dismiss calls guard against that.
                        if (!((Activity) mContext).isFinishing()) {
                            progressDialog = ViewControl.setLoadingDialog(mContext);
                        }
                    }

                    if (bt_login == null) {
                        return;
                    }

                    // Removing the listener stops a second tap from starting a parallel request.
                    // Only the two broadcast paths put it back.
                    bt_login.setOnClickListener(null);
                    // 登入
                    new MemberLoginAsync(mContext, UserId, Pw, "").execute();
                } else {
                    // Without a connection, a non-cancelable dialog with one dismiss button is
                    // shown and the button listener is left in place.
                    new AlertDialog.Builder(mContext)
                            .setMessage(SwitchLanguage.SwitchLanguage(mContext, "string", "dialog_not_connect_network_msg"))
                            .setPositiveButton(SwitchLanguage.SwitchLanguage(mContext, "string", "text_understand"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            } else {
                Toast.makeText(mContext, SwitchLanguage.SwitchLanguage(mContext, "string", "member_login_failed_toast"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_login);

        // mContext is only assigned when null, so it keeps its value until onDestroy clears it.
        if (mContext == null) {
            mContext = this;
        }

        // On the first launch the user is sent to AppCertificationActivity and this activity is
        // finished. findViews below still runs, because there is no return.
        if (SharePreferencesUtility.getGetInFirstTime(MemberLoginActivity.this, SharedFunctions.mGetInFirstTime)) {
            Intent intent = new Intent(MemberLoginActivity.this, AppCertificationActivity.class);
            startActivity(intent);
            finish();
        }

        findViews(mContext);
    }

    /**
     * Back marks the user as logged out in preferences and opens MainActivity explicitly, rather
     * than simply popping this screen.
     */
    @Override
    public void onBackPressed() {
        // 將登入狀態設false
        SharePreferencesUtility.setLoginStatus(MemberLoginActivity.this, SharedFunctions.mLoginStatus, false);
        startActivity(new Intent(MemberLoginActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Clears the view and context references. The handler and receivers check bt_login for null
     * and stop early once this has run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        ed_userid = null;
        ed_pw = null;
        bt_login = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with unregisterReceiver in onStop, so a login result
        // broadcast while the activity is stopped is not received by it.
        BroadcastMSG.registerAppReceiver(this, getLoginStatus_BS, new IntentFilter("LOGIN_STATUS"));
        BroadcastMSG.registerAppReceiver(this, getLoginFailed_BS, new IntentFilter("API_RESPONSE_CODE_FAILED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getLoginStatus_BS != null) {
            unregisterReceiver(getLoginStatus_BS);
        }

        if (getLoginFailed_BS != null) {
            unregisterReceiver(getLoginFailed_BS);
        }
    }

    /**
     * ============================================================================================================================
     *
     *
     * 事件監聽
     *
     *
     **/

    public BroadcastReceiver getLoginStatus_BS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs a GA event for every success broadcast, then hands off to the handler. "N3"
            // maps to message 2 and any other code maps to message 1, so navigation runs in
            // handleMessage.
            String ApiResponseCode = intent.getStringExtra("ApiResponseCode");
            // GA
            GAUtils.sendGAEvent(getContext(MemberLoginActivity.this), "member_login");

            if (ApiResponseCode.equals("N3")) {
                getHandler(MemberLoginActivity.this).sendEmptyMessage(2);
            } else {
                getHandler(MemberLoginActivity.this).sendEmptyMessage(1);
            }

        }
    };

    public BroadcastReceiver getLoginFailed_BS = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the view references are already cleared, the method returns before reattaching
            // the listener or showing the error dialog.
            if (getBtLogin(MemberLoginActivity.this) == null) {
                return;
            }
            // Re-enables the login button so the user can retry after a failed request.
            getBtLogin(MemberLoginActivity.this).setOnClickListener(new MyOnClickListener(getContext(MemberLoginActivity.this)));

            String ApiResponseCode = intent.getStringExtra("ApiResponseCode");
            if (getProgressDialog(MemberLoginActivity.this) != null) {
                getProgressDialog(MemberLoginActivity.this).dismiss();
            }

            String apiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            // A missing or empty error message is normalized to "", so buildErrorMsg always
            // receives a non-null string next to the response code.
            apiResponseErrorMsg = (apiResponseErrorMsg == null || apiResponseErrorMsg.equals("")) ? "" : apiResponseErrorMsg;
            // Shows the localized "error happened" title, the composed error text and a localized
            // confirm button, using the receiver's context.
            AlertDialogUtils.alertDialogNotCustomView(
                    context,
                    getResources().getString(SwitchLanguage.SwitchLanguage(getContext(MemberLoginActivity.this), "string", "text_error_happen")),
                    ErrorData.buildErrorMsg(ApiResponseCode, apiResponseErrorMsg),
                    getResources().getString(SwitchLanguage.SwitchLanguage(getContext(MemberLoginActivity.this), "string", "text_sure")));
        }
    };


    /**
     * Shared by every clickable view on the screen and dispatches on the id of the clicked view.
     */
    public class MyOnClickListener implements View.OnClickListener {

        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {

            // The EC token is reset to "" on every click, whichever view was tapped, before
            // routing.
            SharePreferencesUtility.setEcToken(context, SharedFunctions.mEcToken, "");

            switch (v.getId()) {
                case R.id.bt_member_login_add_card:
                    Intent intent = new Intent(context, AddMemberCardActivity.class);
                    startActivity(intent);

                    break;

                case R.id.bt_member_login_login:
                    // Goes through the static helper so the outer activity's login runs with the
                    // context stored in this listener.
                    startLogin(MemberLoginActivity.this, context);
                    break;

                case R.id.bt_member_login_old_member_login_kart:
                    intent = new Intent(context, OldMemberInquiryActivity.class);
                    // The SOURCE extra tells OldMemberInquiryActivity which legacy member type to
                    // query. This case passes "TRK_KART" and the next case passes "TRK_BASEBALL".
                    intent.putExtra("SOURCE", "TRK_KART");
                    startActivity(intent);
                    break;

                case R.id.bt_member_login_old_member_login_baseball:
                    intent = new Intent(context, OldMemberInquiryActivity.class);
                    intent.putExtra("SOURCE", "TRK_BASEBALL");
                    startActivity(intent);
                    break;

                case R.id.tv_member_login_forget_pw:
                    intent = new Intent(context, RequestPasswordActivity.class);
                    startActivity(intent);
                    break;

                case R.id.bt_member_login_stockholder_login:
                    intent = new Intent(context, StockholderLoginActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Saves the chosen merchant spinner position as a 1-based index in preferences.
     */
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public Context context;

        public MyOnItemSelectedListener(Context context) {
            this.context = context;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            switch (parent.getId()) {

                case R.id.sp_merchant:
                    // 設定目前使用場域
                    SharePreferencesUtility.setShowMerchantIDIndex(context, SharedFunctions.mShowMerchantIDIndex, (pos + 1));
                    break;
            }
        }

        /**
         * Leaves the stored index unchanged when the selection is cleared.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Lets inner classes call the private login() through an explicit instance.
     */
    public static void startLogin(MemberLoginActivity instance, Context mContext) {
        instance.login(mContext);
    }

    /**
     * Returns null after onDestroy, and callers test for that before using the button.
     */
    public static Button getBtLogin(MemberLoginActivity instance) {
        return instance.bt_login;
    }

    public static ProgressDialog getProgressDialog(MemberLoginActivity instance) {
        return instance.progressDialog;
    }

    /**
     * Lets the receivers post results to this instance's handler, so navigation runs in
     * handleMessage.
     */
    public static Handler getHandler(MemberLoginActivity instance) {
        return instance.handler;
    }

    public static Context getContext(MemberLoginActivity instance) {
        return instance.mContext;
    }

}
