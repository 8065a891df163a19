/*
 * Lets a user reset a forgotten password in two steps: ask the server to send a certification code
 * to a phone number, then submit that code with a new password. Each step checks its fields, shows
 * the loading dialog, detaches its button's click listener so it cannot be pressed again, and
 * starts a background request. The outcome arrives as a broadcast handled by the matching
 * receiver, which dismisses the dialog, reattaches the listener and shows a success or error
 * dialog. The receivers are registered only between onResume and onStop.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.GetCertificationCodeForRequestPasswordAsync;
import com.selnetix.chiefpos_trk.PostAsync.RequestPasswordNewAsync;
import com.selnetix.chiefpos_trk.R;

public class RequestPasswordActivity extends AppCompatActivity {
    /**
     * The phone field is shared by both steps; the other three inputs are read only by setPW when
     * the reset is submitted.
     */
    public EditText ed_phone, ed_certification_code, ed_new_pw, ed_confirm_new_pw;
    /**
     * Each button's listener doubles as a busy flag: it is set to null while its request is
     * pending and restored by the receiver that handles that request's result.
     */
    public Button bt_send, bt_send_certification_code;
    /**
     * Created lazily on the first request, only while this field is still null; the receivers
     * dismiss it.
     */
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_password_new);
        // Must follow setContentView, because findViewById can only find views once the layout is
        // inflated.
        findViews(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The request methods and both receivers return early when these are null, so a result
        // that arrives after destruction touches no views.
        ed_phone = null;
        ed_certification_code = null;
        ed_new_pw = null;
        ed_confirm_new_pw = null;
        bt_send = null;
        bt_send_certification_code = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each action feeds one receiver: the result of the code request and the result of the
        // password reset.
        BroadcastMSG.registerAppReceiver(this, getResponseCodeReceiver, new IntentFilter("GET_APP_CERTIFICATION_CODE_FOR_REQUEST_PASSWORD"));
        BroadcastMSG.registerAppReceiver(this, getRequestResultReceiver, new IntentFilter("GET_REQUEST_PW_RESPONSE_CODE_BS"));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Both receivers are assigned when the activity is constructed, so these checks pass and
        // both are unregistered each time the screen stops.
        if (getResponseCodeReceiver != null)
            unregisterReceiver(getResponseCodeReceiver);
        if (getRequestResultReceiver != null)
            unregisterReceiver(getRequestResultReceiver);
    }

    /**
     * One listener serves all three buttons and dispatches on the clicked view's id; the receivers
     * create fresh instances to reattach to a button after its request finishes.
     */
    public class MyOnClickListener implements View.OnClickListener {
        public Context context;

        public MyOnClickListener(Context context){
            this.context = context;
        }
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.bt_request_pw_back:
                    onBackPressed();
                    finish();

                    break;
                case R.id.bt_request_pw_resend:
                    // Only the reset path checks connectivity before sending; the code request
                    // sends without this check.
                    boolean checkInternetConnection = CheckUtils.checkInternetConnection(context);

                    if (checkInternetConnection) {
                        setPW(context);
                    } else {
                        // The button handler is empty because an AlertDialog button already
                        // dismisses the dialog; setCancelable(false) means tapping it is the only
                        // way out.
                        new AlertDialog.Builder(context)
                                .setMessage(SwitchLanguage.SwitchLanguage(context, "string", "dialog_not_connect_network_msg"))
                                .setPositiveButton(SwitchLanguage.SwitchLanguage(context, "string", "text_understand"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                    break;
                case R.id.bt_send_certification_code:
                    requestCertificateCode(context);
                    break;
                default:
                    break;
            }
        }
    }

    private void findViews(Context context) {
        Button bt_back = findViewById(R.id.bt_request_pw_back);
        bt_send = findViewById(R.id.bt_request_pw_resend);
        bt_send_certification_code = findViewById(R.id.bt_send_certification_code);

        ed_phone = findViewById(R.id.ed_request_pw_phone);
        ed_certification_code = findViewById(R.id.ed_certification_code);
        ed_new_pw = findViewById(R.id.ed_new_pw);
        ed_confirm_new_pw = findViewById(R.id.ed_confirm_new_pw);

        MyOnClickListener myOnClickListener = new MyOnClickListener(context);
        bt_back.setOnClickListener(myOnClickListener);
        bt_send.setOnClickListener(myOnClickListener);
        bt_send_certification_code.setOnClickListener(myOnClickListener);
    }

    /**
     * Sends the code request for the typed phone number; the result comes back through
     * getResponseCodeReceiver.
     */
    private void requestCertificateCode(Context context) {
        if (ed_phone == null)
            return;

        String phone = ed_phone.getText().toString();
        // The phone is not trimmed, so a single space counts as non-empty and is sent; only a
        // truly empty field gives the failure toast.
        if (!phone.equals("") && phone != null) {
            // Showing a dialog on a finishing activity would attach it to a window that is going
            // away, so the dialog is skipped then.
            if (progressDialog == null && !((Activity)context).isFinishing())
                progressDialog = ViewControl.setLoadingDialog(context);

            // Detached until getResponseCodeReceiver reattaches it, which prevents a second code
            // request while one is pending.
            bt_send_certification_code.setOnClickListener(null);
            new GetCertificationCodeForRequestPasswordAsync(context, phone).execute();
        } else {
            Toast.makeText(context, SwitchLanguage.SwitchLanguage(context, "string", "request_pw_failed_toast"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Validates all four fields in a fixed order and stops at the first failure with that field's
     * toast. For example, a filled phone with an empty code shows the code hint, and the passwords
     * are not checked.
     */
    private void setPW(Context context) {
        if (ed_phone == null)
            return;

        String phone = ed_phone.getText().toString();
        String certificationCode = ed_certification_code.getText().toString();
        String newPw = ed_new_pw.getText().toString();
        String confirmPw = ed_confirm_new_pw.getText().toString();

        if (phone == null || phone.equals("")) {
            Toast.makeText(context, R.string.request_pw_failed_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        if (certificationCode == null || certificationCode.equals("")) {
            Toast.makeText(context, R.string.hint_typing_certifiCode, Toast.LENGTH_SHORT).show();
            return;
        }

        if (newPw == null || newPw.equals("")) {
            Toast.makeText(context, R.string.hint_please_typing_new_pw, Toast.LENGTH_SHORT).show();
            return;
        }

        if (confirmPw == null || confirmPw.equals("")) {
            Toast.makeText(context, R.string.hint_please_typing_confirm_new_pw, Toast.LENGTH_SHORT).show();
            return;
        }

        // The comparison is exact and untrimmed, so "abc" and "abc " count as different.
        if (!newPw.equals(confirmPw)) {
            Toast.makeText(context, R.string.modify_member_info_new_pw_n_confirm_not_the_same_msg, Toast.LENGTH_SHORT).show();
            return;
        }

        if (progressDialog == null && !((Activity)context).isFinishing())
            progressDialog = ViewControl.setLoadingDialog(context);

        bt_send.setOnClickListener(null);
        // Only the new password is sent; the confirmation exists only for the check above.
        new RequestPasswordNewAsync(context, phone, certificationCode, newPw).execute();
    }

    public BroadcastReceiver getResponseCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // "00" means success; any other code is shown as an error.
            String responseCode = intent.getStringExtra("ApiResponseCode");
            if (progressDialog != null)
                progressDialog.dismiss();

            if (bt_send_certification_code == null)
                return;
            // The button is reattached before the result is shown, so the user can request a new
            // code after either outcome.
            bt_send_certification_code.setOnClickListener(new MyOnClickListener(context));

            if (responseCode.equals("00")) {
                new AlertDialog.Builder(context)
                        .setTitle(getResources().getString(SwitchLanguage.SwitchLanguage(RequestPasswordActivity.this, "string", "text_remind")))
                        .setMessage(getResources().getString(R.string.text_certification_code_send_success))
                        .setPositiveButton(getResources().getString(SwitchLanguage.SwitchLanguage(RequestPasswordActivity.this, "string", "text_understand")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
            } else {
                String apiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                // A missing server message becomes "", so only the response code drives the error
                // text.
                if (apiResponseErrorMsg == null || apiResponseErrorMsg.equals(""))
                    apiResponseErrorMsg = "";
                // The response code and the (possibly empty) server message are combined into the
                // text of the error dialog.
                String errorCode = ErrorData.buildErrorMsg(responseCode, apiResponseErrorMsg);
                new AlertDialog.Builder(context)
                        .setTitle(SwitchLanguage.SwitchLanguage(RequestPasswordActivity.this, "string", "text_error_happen"))
                        .setMessage(errorCode)
                        .setCancelable(false)
                        .setPositiveButton(SwitchLanguage.SwitchLanguage(RequestPasswordActivity.this, "string", "text_sure"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).show();
            }
        }
    };

    /**
     * Handles the password reset result the same way as the code receiver, but on success it
     * leaves the screen.
     */
    public BroadcastReceiver getRequestResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String responseCode = intent.getStringExtra("ApiResponseCode");
            if (progressDialog != null)
                progressDialog.dismiss();

            if (bt_send == null)
                return;
            bt_send.setOnClickListener(new MyOnClickListener(context));

            // Comparing from the literal side means a missing code falls through to the error
            // branch.
            if ("00".equals(responseCode)) {
                new AlertDialog.Builder(context)
                        .setTitle(getResources().getString(SwitchLanguage.SwitchLanguage(RequestPasswordActivity.this, "string", "text_remind")))
                        .setMessage(getResources().getString(R.string.text_request_password_success))
                        .setPositiveButton(getResources().getString(SwitchLanguage.SwitchLanguage(RequestPasswordActivity.this, "string", "text_understand")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // The user leaves the screen only after confirming the success
                                // dialog.
                                onBackPressed();

                            }
                        })
                        .show();
            } else {
                String apiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                if (apiResponseErrorMsg == null || apiResponseErrorMsg.equals(""))
                    apiResponseErrorMsg = "";
                String errorCode = ErrorData.buildErrorMsg(responseCode, apiResponseErrorMsg);
                new AlertDialog.Builder(context)
                        .setTitle(SwitchLanguage.SwitchLanguage(RequestPasswordActivity.this, "string", "text_error_happen"))
                        .setMessage(errorCode)
                        .setCancelable(false)
                        .setPositiveButton(SwitchLanguage.SwitchLanguage(RequestPasswordActivity.this, "string", "text_sure"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).show();
            }
        }
    };
}
