/*
 * Collects a phone number, requests a certification code for it, and then moves on to
 * GetCertificationCodeActivity. onCreate inflates the layout, localises the texts through
 * SwitchLanguage in findViews and asks for RECEIVE_SMS. The send button's MyOnClickListener stores
 * the number, shows a loading dialog, detaches itself to block repeat presses and runs
 * AppCertificationAsync. Between onStart and onStop, getCertificationCodeReceiver and
 * apiResponseCodeFailed each reattach a fresh listener and close the dialog: the first moves on to
 * the next screen, the second shows the error. Back clears the login status and returns to
 * MainActivity.
 */
package com.selnetix.chiefpos_trk.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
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
import com.selnetix.chiefpos_trk.PostAsync.AppCertificationAsync;
import com.selnetix.chiefpos_trk.R;

/*
 * activity_app_certification.xml
 *      */
public class AppCertificationActivity extends AppCompatActivity {

    /**
     * These views are looked up in findViews and shared with the listener and the receivers.
     * onDestroy nulls the button and the phone field, and every path that uses the button returns
     * early when it is null.
     */
    public Button bt_certification_send;
    public EditText ed_certification_phone;
    public TextView tv_app_certification_one;
    public TextView tv_app_certification_two;
    public TextView tv_app_certification_three;
    /**
     * Created on the first send and dismissed by either receiver. It is never reset to null, so
     * later sends skip creating a new one.
     */
    public ProgressDialog progressDialog;

    /**
     * onCreate。
     * @param savedInstanceState 保留最新狀態
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_certification);

        findViews(this);
        askPermission();
    }

    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    public static final int REQ_PERMISSIONS = 0;

    /**
    <<askPermission>>。
     * 詢問接收簡訊的權限
     * */
    private void askPermission() {
        // A request is made only when RECEIVE_SMS is not already granted. Runtime requests exist
        // from API 23 on, so on older versions nothing is requested here.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= 23) {
                this.requestPermissions(new String[] { android.Manifest.permission.RECEIVE_SMS },
                        REQ_PERMISSIONS);
            }
        }
    }

    /**
     * onRequestPermissionsResult。
     * @param requestCode 請求碼
     * @param permissions 權限
     * @param grantResults 授權結果
     * */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only REQ_PERMISSIONS results are inspected, using the first entry of grantResults. An
        // empty array counts as not granted.
        switch (requestCode) {
            case REQ_PERMISSIONS:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // TODO 給過權限
                } else {
                    // permission denied
                }
            default:
                break;
        }
    }
    
    /**
    <<findViews>>。
     * 利用在activity_app_certification.xml的id來完成簡訊的再次確認發送，文字自訂
     * @param context    通關於訪問應用程序的特定資源，這是一個abstract class實現的類，透過getApplicationContext()方法可以獲得。
     * */
    private void findViews(Context context) {

        ed_certification_phone = (EditText) findViewById(R.id.ed_app_certification_phone);

        bt_certification_send = (Button) findViewById(R.id.bt_app_certification_send);
        bt_certification_send.setOnClickListener(new MyOnClickListener(context));

        tv_app_certification_one = (TextView) findViewById(R.id.tv_app_certification_one);
        tv_app_certification_two = (TextView) findViewById(R.id.tv_app_certification_two);
        tv_app_certification_three = (TextView) findViewById(R.id.tv_app_certification_three);

        // SwitchLanguage resolves a resource id from the type "string" and a name, and that id is
        // passed to getString. setHint below takes the id directly.
        tv_app_certification_one.setText(context.getResources().getString(SwitchLanguage
                .SwitchLanguage(this,
                "string", "app_certification_one")));
        tv_app_certification_two.setText(context.getResources().getString(SwitchLanguage
                .SwitchLanguage(this,
                "string", "app_certification_two")));
        tv_app_certification_three.setText(context.getResources().getString(SwitchLanguage
                .SwitchLanguage(this,
                "string", "app_certification_three")));

        ed_certification_phone.setHint(SwitchLanguage.SwitchLanguage(this,
                "string", "hint_typing_phone"));
        bt_certification_send.setText(context.getResources().getString(SwitchLanguage
                .SwitchLanguage(this,
                "string", "app_certification_send")));

    }

    /**
     * MyOnClickListener。
     * 當onClick click 時
     * */
    @SuppressWarnings("deprecation")
    public class MyOnClickListener implements View.OnClickListener {

        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        /**
         * onClick。
         * @param v view type
         * */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_app_certification_send:
                    // Surrounding spaces are trimmed, so " 0912 " is treated as "0912".
                    String phone = ed_certification_phone.getText().toString().trim();

                    // A number equal to the fixed value in this check skips the server request,
                    // opens GetCertificationCodeActivity at once and closes this screen.
                    if (phone != null && !phone.equals("") && phone.equals("5550100000")) {

                        Intent intent = new Intent(context, GetCertificationCodeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    else {
                        // Any other non-empty number goes through the network check and the
                        // certification request.
                        if (phone != null && !phone.equals("") && !phone.equals("5550100000")) {
                            if (CheckUtils.checkInternetConnection(context)) {
                                // The number is saved to preferences before the request starts.
                                SharePreferencesUtility.setMemberPhoneNumber(context, SharedFunctions
                                        .mMemberPhoneNumber, phone);

                                // The dialog is created only when none exists and the activity is
                                // not finishing, because a dialog cannot be shown on a finishing
                                // window. The cast holds because findViews passes the activity
                                // itself as context.
                                if (progressDialog == null) {
                                    if (!((Activity) context).isFinishing()) {
                                        progressDialog = ViewControl.setLoadingDialog(context);
                                    }
                                }

                                // A null button means onDestroy has already run, so no request is
                                // started.
                                if (bt_certification_send == null) {
                                    return;
                                }
                                else {
                                    // Removing the listener blocks repeat presses until one of the
                                    // receivers attaches a new MyOnClickListener.
                                    bt_certification_send.setOnClickListener(null);
                                    AppCertificationAsync appCertificationAsync = new
                                            AppCertificationAsync(context, phone, true);
                                    appCertificationAsync.execute();
                                }
                            }
                            else {
                                // Without a network, the dialog only dismisses itself and the user
                                // stays on this screen to retry.
                                new android.support.v7.app.AlertDialog.Builder(context)
                                        .setMessage(R.string.dialog_not_connect_network_msg)
                                        .setPositiveButton(R.string.text_understand, new
                                                DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).setCancelable(false)
                                        .show();
                            }
                        }
                        else {
                            // An empty field produces a toast instead of a request.
                            Toast toast = Toast.makeText(context, R.string.app_certification_send_null, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * onBackPressed。
     * 當回到返回鍵
     * */
    @Override
    public void onBackPressed() {
        // Back marks the user as logged out, then opens MainActivity and finishes, instead of
        // returning to whatever was below in the stack.
        SharePreferencesUtility.setLoginStatus(this, SharedFunctions.mLoginStatus, false);

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both receivers are registered in onStart and removed in onStop, so results arriving
        // while the screen is stopped are not handled here.
        BroadcastMSG.registerAppReceiver(this, getCertificationCodeReceiver, new IntentFilter("GET_APP_CERTIFICATION_CODE"));
        BroadcastMSG.registerAppReceiver(this, apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"));
    }

    @Override
    public void onStop() {
        super.onStop();

        if(getCertificationCodeReceiver != null)
            unregisterReceiver(getCertificationCodeReceiver);

        if(apiResponseCodeFailed != null)
            unregisterReceiver(apiResponseCodeFailed);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulling these lets the listener and receivers detect a destroyed screen and return
        // early.
        bt_certification_send = null;
        ed_certification_phone = null;
    }

    /**
     <<getCertificationCodeReceiver>>。
     * 確認驗證碼
     * */
    public BroadcastReceiver getCertificationCodeReceiver = new BroadcastReceiver() {
        /**
         * onReceive。
         * @param intent 廣播回傳的訊息
         * */
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The button is re-enabled first so that the screen is usable again if it stays open.
            if (bt_certification_send == null) {
                return;
            } else {
                bt_certification_send.setOnClickListener(new MyOnClickListener(context));
            }

            // The loading dialog is closed before leaving, so it does not outlive the activity.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // A successful request opens the code-entry screen and closes this one.
            Intent intent1 = new Intent(context, GetCertificationCodeActivity.class);
            startActivity(intent1);
            finish();
        }
    };

    /**
     <<apiResponseCodeFailed>>。
     * 返回錯誤碼
     * */
    public BroadcastReceiver apiResponseCodeFailed = new BroadcastReceiver() {
        /**
         * onReceive。
         * @param intent 廣播回傳的訊息
         * */
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (bt_certification_send == null) {
                return;
            } else {
                // Same re-enable and dismiss steps as the success receiver, so the user can send
                // again after an error.
                bt_certification_send.setOnClickListener(new MyOnClickListener(context));
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Unlike the about screen, there is no "00" check here: every broadcast shows an
            // error. A missing message becomes an empty string before the text is built.
            String ErrorCode = intent.getStringExtra("ApiResponseCode");
            String ErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            if (ErrorMsg == null || ErrorMsg.equals(""))
                ErrorMsg = "";
            String msg = ErrorData.buildErrorMsg(ErrorCode, ErrorMsg);
            // The alert leaves the user on this screen to correct the number and retry.
            AlertDialogUtils.alertDialogNotCustomView(context,
                    getResources().getString(R.string.text_error_happen),
                    msg,
                    getResources().getString(R.string.text_sure));
        }
    };

}
