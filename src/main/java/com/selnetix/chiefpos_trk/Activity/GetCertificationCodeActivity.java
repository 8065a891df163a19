/*
 * Verifies the member's phone number with a code. The user types the code, or an incoming SMS from
 * one of two sender numbers fills it in. A match against MemberInfoData.certificationCode clears
 * the first-time flag and opens MemberLoginActivity. The resend button checks connectivity,
 * detaches its own click listener and starts AppCertificationAsync for the stored phone number. A
 * RESEND_APP_CERTIFICATION broadcast puts the listener back, and API_RESPONSE_CODE_FAILED shows a
 * built error message. All three receivers are registered in onResume and unregistered in onStop,
 * and onDestroy nulls the view fields that the callbacks check first.
 */
package com.selnetix.chiefpos_trk.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.AlertDialogUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.PostAsync.AppCertificationAsync;
import com.selnetix.chiefpos_trk.R;

public class GetCertificationCodeActivity extends AppCompatActivity {

    /**
     * Set in findViews and nulled in onDestroy; receivers and the click handler return early when
     * it is null, so callbacks arriving after destruction do nothing.
     */
    public EditText ed_get_certification_code;
    /**
     * Kept as a field because the resend flow removes its click listener while a request runs and
     * the resend receiver restores it.
     */
    public Button bt_get_certification_resend;
    /**
     * Created fresh on every onResume, so each resume registers a new instance that onStop then
     * unregisters.
     */
    public MySmsReceiver smsReceiver;

    /**
     * Runs after a resend request reports success. It re-enables the resend button, whose listener
     * was cleared in onClick to block duplicate requests, then shows the send-success dialog.
     */
    public BroadcastReceiver getResendCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (ed_get_certification_code == null){
                return;
            }

            bt_get_certification_resend.setOnClickListener(new MyOnClickListener(context));

            AlertDialogUtils.alertDialogNotCustomView(context,"",getResources().getString(SwitchLanguage.SwitchLanguage(GetCertificationCodeActivity.this,
                    "string","app_certification_send_msg_success_toast")),getResources().getString(R.string.text_sure));
        }
    };

    /**
     * Shows the error title and a message built by ErrorData from the response code and error
     * text; unlike the resend receiver it leaves the resend button's listener unchanged.
     */
    public BroadcastReceiver apiResponseCodeFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String apiResponseCode = intent.getStringExtra("ApiResponseCode");
            String apiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");

            // Turns a missing error text into an empty string so buildErrorMsg always receives a
            // non-null message.
            apiResponseErrorMsg = (apiResponseErrorMsg != null) && !(apiResponseErrorMsg.equals("")) ? apiResponseErrorMsg : "";

            AlertDialogUtils.alertDialogNotCustomView(context, getResources().getString(R.string.text_error_happen), ErrorData.buildErrorMsg(apiResponseCode, apiResponseErrorMsg), getResources().getString(R.string.text_sure));
        }
    };

    /**
     * One shared listener serves all three buttons and dispatches on view id. Hint and labels are
     * looked up through SwitchLanguage by resource name rather than fixed ids.
     */
    private void findViews(Context context){
        ed_get_certification_code = (EditText) findViewById(R.id.ed_get_certification_code);

        Button bt_get_certification_send = (Button) findViewById(R.id.bt_get_certification_send);
        bt_get_certification_resend = (Button) findViewById(R.id.bt_get_certification_resend);
        Button bt_get_certification_retype = (Button) findViewById(R.id.bt_get_certification_retype);

        MyOnClickListener myOnClickListener = new MyOnClickListener(context);
        bt_get_certification_send.setOnClickListener(myOnClickListener);
        bt_get_certification_resend.setOnClickListener(myOnClickListener);
        bt_get_certification_retype.setOnClickListener(myOnClickListener);

        ed_get_certification_code.setHint(SwitchLanguage.SwitchLanguage(context,"string","hint_typing_certifiCode"));
        bt_get_certification_resend.setText(context.getResources().getString(SwitchLanguage.SwitchLanguage(context,"string","text_resend_certifiCode")));
        bt_get_certification_send.setText(context.getResources().getString(SwitchLanguage.SwitchLanguage(context,"string","text_send")));
        bt_get_certification_retype.setText(context.getResources().getString(SwitchLanguage.SwitchLanguage(context,"string","text_retype_phone")));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_get_certification_code);

        findViews(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ed_get_certification_code = null;
        smsReceiver = null;
        bt_get_certification_resend = null;
    }

    /**
     * Registration happens here and is undone in onStop. The success dialog is shown on every
     * resume, including returns from the background, not only the first arrival.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerMySmsReceiver();
        BroadcastMSG.registerAppReceiver(this, apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"));
        BroadcastMSG.registerAppReceiver(this, getResendCodeReceiver, new IntentFilter("RESEND_APP_CERTIFICATION"));

        AlertDialogUtils.alertDialogNotCustomView(this,"",getResources().getString(SwitchLanguage.SwitchLanguage(GetCertificationCodeActivity.this,
                "string","app_certification_send_msg_success_toast")), getResources().getString(R.string.text_sure));
    }

    /**
     * Mirrors onResume: each receiver registered there is unregistered here, so the pair must stay
     * balanced or a second resume would register duplicates.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (getResendCodeReceiver != null){
            unregisterReceiver(getResendCodeReceiver);
        }
        if (apiResponseCodeFailed != null){
            unregisterReceiver(apiResponseCodeFailed);
        }
        if (smsReceiver != null){
            unregisterReceiver(smsReceiver);
        }
    }

    /**
     * Listens for the system SMS_RECEIVED broadcast so a code arriving by text can be filled in
     * automatically.
     */
    private void registerMySmsReceiver(){
        smsReceiver = new MySmsReceiver();
        IntentFilter smsIntentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(smsReceiver, smsIntentFilter);

    }

    public class MyOnClickListener implements View.OnClickListener {

        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            String certificationCode;
            Intent intent;

            // Dispatches on the clicked view's id; the same listener type is also built by the
            // resend receiver with the receiver's context.
            switch (v.getId()){

                case R.id.bt_get_certification_send:

                    if (ed_get_certification_code == null){
                        return;
                    }
                    certificationCode = ed_get_certification_code.getText().toString();

                    // An empty field shows the "type the code" toast; a non-empty one is compared
                    // exactly, case and spaces included, with the code held in MemberInfoData.
                    if ((certificationCode != null) && !(certificationCode.equals(""))){
                        if (certificationCode.equals(MemberInfoData.certificationCode)){

                            // Clearing the first-time flag before leaving means later launches are
                            // not routed back into certification.
                            SharePreferencesUtility.setGetInFirstTime(context, SharedFunctions.mGetInFirstTime, false);

                            intent = new Intent(context, MemberLoginActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(context, R.string.get_certification_wrong_msg_toast, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, R.string.get_certification_type_toast, Toast.LENGTH_SHORT).show();
                    }

                    break;

                case R.id.bt_get_certification_resend:

                    // Without a connection only a non-cancelable dialog is shown and no request is
                    // made.
                    if (CheckUtils.checkInternetConnection(context)){

                        String phoneNumber = SharePreferencesUtility.getMemberPhoneNumber(context, SharedFunctions.mMemberPhoneNumber);

                        if (ed_get_certification_code == null){
                            return;
                        }

                        // Removing the listener before execute() prevents a second request from
                        // repeated taps; getResendCodeReceiver sets a new listener once the resend
                        // succeeds.
                        bt_get_certification_resend.setOnClickListener(null);
                        new AppCertificationAsync(context, phoneNumber, false).execute();

                    } else {

                        new AlertDialog.Builder(context)
                                .setMessage(R.string.dialog_not_connect_network_msg)
                                .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setCancelable(false).show();

                    }

                    break;

                // Goes back to AppCertificationActivity so a different phone number can be
                // entered, finishing this screen.
                case R.id.bt_get_certification_retype:

                    intent = new Intent(context,AppCertificationActivity.class);
                    startActivity(intent);
                    finish();

                    break;
            }
        }
    }

    /**
     * Back marks the member as logged out in preferences and restarts MainActivity instead of
     * returning to the previous screen.
     */
    @Override
    public void onBackPressed() {

        SharePreferencesUtility.setLoginStatus(this, SharedFunctions.mLoginStatus, false);
        Intent intent = new Intent(this,MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Receives raw SMS broadcasts, joins the message parts and extracts the code by its position
     * between two marker characters.
     */
    public class MySmsReceiver extends BroadcastReceiver {

        private MySmsReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle bundle = intent.getExtras();
            SmsMessage[] msgs;
            String msg_from = "";
            String msgs_body = "";
            String certification_Code;

            if (bundle != null){
                //---retrieve the SMS message received---
                final Object[] pdus = (Object[]) bundle.get("pdus");
                // A long SMS arrives as several PDUs; each body is appended in order so the
                // markers can be found across part boundaries. The sender is read from the first
                // part only.
                msgs = new SmsMessage[pdus.length];
                for(int i=0; i<msgs.length; i++){
                    msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                    msgs_body += msgs[i].getDisplayMessageBody();
                }
                msg_from = msgs[0].getDisplayOriginatingAddress();
            }

            try{

                // The code starts two characters after the first "為" and ends two characters (the
                // length of " 輸") before the first "輸". Example: with "為" at index 5 and "輸" at
                // index 14, substring(7, 12) returns five characters.
                int startA = msgs_body.indexOf("為") + 2;
                int lastA = msgs_body.indexOf("輸") -  " 輸".length();
                // If either marker is missing, indexOf gives -1. For an empty body, startA is 1
                // and lastA is -3, so substring throws StringIndexOutOfBoundsException and the
                // catch below shows an error dialog.
                certification_Code = msgs_body.substring(startA, lastA);

                // Only messages whose sender address contains one of these two numbers fill the
                // field; other texts are parsed but ignored.
                if (msg_from.contains("900000001") || msg_from.contains("900000002")){
                    if (ed_get_certification_code == null){
                        return;
                    }
                    ed_get_certification_code.setText(certification_Code);
                }

            }catch (StringIndexOutOfBoundsException e){
                e.printStackTrace();
                AlertDialogUtils.alertDialogNotCustomView(context, getString(R.string.text_error_happen), "", getString(R.string.text_sure));
            }
        }
    }
}
