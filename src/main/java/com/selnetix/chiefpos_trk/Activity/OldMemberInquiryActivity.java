/*
 * Lets a returning member look up an existing card by card number, phone and name, but only after
 * both terms boxes are ticked, and then passes the found record to AddMemberCardActivity. The
 * SOURCE extra read in findViews sets the title text and is forwarded to the rule screen and the
 * next screen. It also decides the data source code sent to OldMemberInquiryAsync. A click on
 * confirm runs Inquiry, which starts the async task and handles its HashMap result on the UI
 * thread once a helper thread has seen it finish. While the screen is resumed, a receiver for API
 * failures closes the loading dialog and shows the built error message.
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
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.selnetix.chiefpos_trk.PostAsync.OldMemberInquiryAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class OldMemberInquiryActivity extends AppCompatActivity {

    public Context     mContext;
    public EditText    ed_card_nbr, ed_phone, ed_name;
    public Button      bt_confirm;
    public TextView    text_login_1;
    public CheckBox    cb_already_read, cb_already_read_2;
    public ProgressDialog progressDialog;
    /**
     * Holds the SOURCE extra from the launching intent; findViews, the click listener and Inquiry
     * each compare it to TRK_BASEBALL and TRK_KART.
     */
    public String  ruleSource;                             // 版本

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_member_inquiry);

        // Set to the activity itself and cleared in onDestroy; the listener and the failure
        // receiver use it as the context for dialogs, toasts and intents.
        if (mContext == null)
            mContext = OldMemberInquiryActivity.this;

        findViews(mContext);
    }

    private void findViews(Context context) {

        // 版本
        Bundle bundle = getIntent().getExtras();
        // Callers are expected to pass SOURCE, because the comparisons below call equals on
        // ruleSource directly.
        if (bundle != null)
            ruleSource = (String) bundle.getSerializable("SOURCE");

        TextView loginTitle = (TextView) findViewById(R.id.text_login_1);
        // Only the two known sources change the title; any other value keeps the text the layout
        // defines.
        if (ruleSource.equals("TRK_BASEBALL")){
            loginTitle.setText(R.string.zht_text_old_member_login_baseball);
        } else if (ruleSource.equals("TRK_KART")) {
            loginTitle.setText(R.string.zht_text_old_member_login_kart);
        }

        ed_card_nbr = (EditText) findViewById(R.id.ed_card_nbr);
        ed_phone    = (EditText) findViewById(R.id.ed_phone);
        ed_name     = (EditText) findViewById(R.id.ed_name);
        bt_confirm  = (Button) findViewById(R.id.bt_confirm);

        cb_already_read = (CheckBox) findViewById(R.id.cb_already_read);
        cb_already_read_2 = (CheckBox) findViewById(R.id.cb_already_read_2);

        TextView go_old_member_change_rule = (TextView) findViewById(R.id.tv_old_member_change_rule);


        // One listener instance serves both the confirm button and the rule link, and onClick
        // tells them apart by view id.
        MyOnClickListener listener = new MyOnClickListener(context);
        bt_confirm.setOnClickListener(listener);
        // The rule link may be absent from the layout, so it is wired only when found.
        if (go_old_member_change_rule != null)
            go_old_member_change_rule.setOnClickListener(listener);
    }

    public class MyOnClickListener implements View.OnClickListener {

        public Context hostContext;

        public MyOnClickListener(Context hostContext) {
            this.hostContext = hostContext;
        }

        @Override
        public void onClick(View v) {
            // Each click on either view first stores an empty string as the EC token, before the
            // view id is checked.
            SharePreferencesUtility.setEcToken(hostContext, SharedFunctions.mEcToken, "");


            Intent intent;
            switch (v.getId()) {

                // 查詢資料
                case R.id.bt_confirm:
                    Inquiry(hostContext);

                    break;
                // 無法查詢理由
                case R.id.tv_old_member_change_rule:
                    // Forwards ruleSource under the same SOURCE key that findViews read, so the
                    // rule screen sees the same version.
                    intent = new Intent(hostContext, OldMemberChangeRuleActivity.class);

                    // 版本
                    intent.putExtra("SOURCE", ruleSource);

                    startActivity(intent);
            }
        }
    }

    private void Inquiry(Context context) {
        // onDestroy nulls these fields, so a click that arrives after destruction returns here
        // without touching the views or the network.
        if (ed_card_nbr == null || ed_phone == null || ed_name == null) return;
        if (cb_already_read == null || cb_already_read_2 == null) return;

        String cardRealNbr      = ed_card_nbr.getText().toString().trim();
        String phone            = ed_phone.getText().toString().trim();
        String name             = ed_name.getText().toString().trim();

        // Both terms boxes must be ticked; each failed check shows the same toast and stops before
        // any network work starts.
        if (!cb_already_read.isChecked()){
            Toast.makeText(context, "請先閱讀並了解會員條款", Toast.LENGTH_LONG).show();
            return;
        }

        if (!cb_already_read_2.isChecked()){
            Toast.makeText(context, "請先閱讀並了解會員條款", Toast.LENGTH_LONG).show();
            return;
        }

        if (CheckUtils.checkInternetConnection(context)){
            // The loading dialog is only created when none exists yet and the activity is not
            // finishing, so it is never attached to a closing window.
            if (progressDialog == null && !((Activity) context).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(context);
            }

                String dataSource = "";

                // Both known sources map to the same data source code; any other source sends an
                // empty string to the task.
                if (ruleSource.equals("TRK_BASEBALL") || ruleSource.equals("TRK_KART")) {

                    dataSource = "A0000001";
                }

            final OldMemberInquiryAsync oldMemberInquiryAsync = new OldMemberInquiryAsync(context, cardRealNbr, phone, name, dataSource);
            oldMemberInquiryAsync.execute();
            // The click thread does not wait: a worker thread waits for the task to finish, then
            // the answer is handled on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        oldMemberInquiryAsync.get();
                    } catch (Exception e) {
                        // get() on the UI thread below throws it again and reports it.
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
            HashMap<String, String> result;
            try {
                // The task has finished, so get() returns at once. Interruption and task failure
                // are caught below.
                result = oldMemberInquiryAsync.get();

                if (progressDialog != null)
                    progressDialog.dismiss();


                // The code "00" means the member was found. If the map has no responseCode entry,
                // equals throws, and the general catch shows the generic error toast.
                if (result.get("responseCode").equals("00")){
                    GAUtils.sendGAEvent(context, "vip_login");

                    // SOURCE is written into the same map, so AddMemberCardActivity receives the
                    // version together with the member data under OldMemberData.
                    result.put("SOURCE", ruleSource);

                    Intent intent = new Intent(context, AddMemberCardActivity.class);
                    intent.putExtra("OldMemberData", result);
                    startActivity(intent);

                } else
                    Toast.makeText(OldMemberInquiryActivity.this, result.get("errorMsg"), Toast.LENGTH_LONG).show();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                Toast.makeText(OldMemberInquiryActivity.this, "發生錯誤", Toast.LENGTH_LONG).show();

            } catch (Exception e){
                e.printStackTrace();
                Toast.makeText(OldMemberInquiryActivity.this, "發生錯誤", Toast.LENGTH_LONG).show();
            }

            // A second dismiss after the catch blocks closes the dialog even when get() throws
            // before the first dismiss is reached.
            if (progressDialog != null) progressDialog.dismiss();
                        }
                    });
                }
            }).start();

        }else {
            new AlertDialog.Builder(context).setMessage(SwitchLanguage.SwitchLanguage(context,"string","dialog_not_connect_network_msg"))
                    .setPositiveButton(SwitchLanguage.SwitchLanguage(context,"string","text_understand"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back clears the stored login status and opens the member login screen explicitly, then
        // finishes this screen instead of returning through the back stack.
        SharePreferencesUtility.setLoginStatus(this, SharedFunctions.mLoginStatus, false);
        Intent memberLoginActivity = new Intent(OldMemberInquiryActivity.this, MemberLoginActivity.class);
        startActivity(memberLoginActivity);
        finish();
    }

    /**
     * Registered in onResume and unregistered in onStop for the API_RESPONSE_CODE_FAILED action.
     */
    public BroadcastReceiver getLoginFailed_BS = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (bt_confirm == null) return;
            // Replaces the confirm button's listener with a new one built on mContext, which
            // behaves like the one set in findViews.
            bt_confirm.setOnClickListener(new MyOnClickListener(OldMemberInquiryActivity.this.mContext));

                // 拿到錯誤訊息
                String ApiResponseCode = intent.getStringExtra("ApiResponseCode");
            if (progressDialog != null) progressDialog.dismiss();
                String response = intent.getStringExtra("ApiResponseErrorMsg");
                // A null message becomes an empty string before ErrorData.buildErrorMsg combines
                // it with the response code.
                response = response == null || response.equals("") ? "" : response;
                String msg = ErrorData.buildErrorMsg(ApiResponseCode, response);

                // 跳出錯誤訊息
                AlertDialogUtils.alertDialogNotCustomView(
                        context,
                        getResources().getString(SwitchLanguage.SwitchLanguage(OldMemberInquiryActivity.this.mContext,
                                "string","text_error_happen")),
                        msg,
                        getResources().getString(SwitchLanguage.SwitchLanguage(OldMemberInquiryActivity.this.mContext,
                                "string","text_sure"))
                );
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // With the view fields cleared, Inquiry and the receiver's bt_confirm check both return
        // early if they run after destruction.
        mContext        = null;
        ed_card_nbr     = null;
        ed_phone        = null;
        ed_name         = null;
        bt_confirm      = null;
        cb_already_read = null;
        cb_already_read_2 = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        BroadcastMSG.registerAppReceiver(this, getLoginFailed_BS, new IntentFilter("API_RESPONSE_CODE_FAILED"));
    }

    @Override
    public void onStop() {
        super.onStop();

        if (getLoginFailed_BS != null)
            this.unregisterReceiver(getLoginFailed_BS);
    }
}
