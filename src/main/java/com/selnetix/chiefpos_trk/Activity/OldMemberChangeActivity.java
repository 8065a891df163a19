/*
 * Shows an old member's card number, phone and name from the "OldMemberData" extra and asks for a
 * new password twice and a ticked read-the-rules box. It then runs OldMemberChangeAsync off the
 * click and, on response code "00", starts MemberLoginAsync. The login outcome comes back as the
 * "LOGIN_STATUS" and "API_RESPONSE_CODE_FAILED" broadcasts, whose receivers are registered in
 * onResume and unregistered in onStop. The progressDialog field is shared by Change, the failure
 * receiver and the handler, and any of them may dismiss it. Back press clears the login status and
 * returns to OldMemberInquiryActivity.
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
import android.widget.CheckBox;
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
import com.selnetix.chiefpos_trk.PostAsync.MemberLoginAsync;
import com.selnetix.chiefpos_trk.PostAsync.OldMemberChangeAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class OldMemberChangeActivity extends AppCompatActivity
{

    //Context
    public Context mContext;

    //元件
    public TextView text_title, tv_card_nbr, tv_phone, tv_name;
    public Button bt_confirm;
    public CheckBox cb_already_read;

    /**
     * Password fields read by Change; they are bound to the add-member layout ids, and onDestroy
     * sets them to null.
     */
    public EditText ed_pw, ed_confirm_pw;
    //Dialog
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_old_member_change);

        // Set only when still null; onDestroy puts it back to null.
        if (mContext == null)
        {
            mContext = this;
        }

        findViews(mContext);
    }

    private void findViews(final Context context)
    {
        //Intent
        HashMap<String, String> dicOldMemberInquiryResult = (HashMap<String, String>) getIntent().getExtras().getSerializable("OldMemberData");


        tv_card_nbr = (TextView) findViewById(R.id.tv_card_nbr);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_name = (TextView) findViewById(R.id.tv_name);
        bt_confirm = (Button) findViewById(R.id.bt_confirm);

        TextView tv_old_member_change_rule = (TextView) findViewById(R.id.tv_old_member_change_rule);

        // Each text is a fixed label prefix plus the value; Change strips these same prefixes to
        // get the raw values back, so the prefixes here and in Change must stay identical.
        tv_card_nbr.setText("卡號：" + dicOldMemberInquiryResult.get("cardNbr"));
        tv_phone.setText("手機：" + dicOldMemberInquiryResult.get("phone"));
        tv_name.setText("姓名：" + dicOldMemberInquiryResult.get("name"));

        cb_already_read = (CheckBox) findViewById(R.id.cb_already_read);

        ed_pw = (EditText) findViewById(R.id.ed_add_member_pw);
        // Hints are looked up by resource name through SwitchLanguage rather than by R id.
        ed_pw.setHint(SwitchLanguage.SwitchLanguage(context,"string","text_password"));

        ed_confirm_pw = (EditText) findViewById(R.id.ed_add_member_confirm_pw);
        ed_confirm_pw.setHint(SwitchLanguage.SwitchLanguage(context,"string","text_confirm_pw"));

        // One listener serves both the confirm button and the rule text, and dispatches on the
        // clicked view's id.
        MyOnClickListener myOnClickListener = new MyOnClickListener(context);

        bt_confirm.setOnClickListener(myOnClickListener);

        // The rule text is optional in the layout, so it only gets a listener when findViewById
        // found it.
        if (tv_old_member_change_rule != null)
        {
            tv_old_member_change_rule.setOnClickListener(myOnClickListener);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Login status is reset to false before going back; finish() keeps this screen off the
        // back stack.
        SharePreferencesUtility.setLoginStatus(OldMemberChangeActivity.this, SharedFunctions.mLoginStatus, false);
        startActivity(new Intent(this,OldMemberInquiryActivity.class));
        OldMemberChangeActivity.this.finish();
    }

    @Override
    public void onResume()
    {
        // Every onResume registers both receivers again, and onStop unregisters them, so they only
        // react while the screen is in front.
        super.onResume();
        //註冊登入Result的broadcast
        BroadcastMSG.registerAppReceiver(this, getLoginStatus_BS, new IntentFilter("LOGIN_STATUS"));

        //註冊FAILED的broadcast
        BroadcastMSG.registerAppReceiver(this, getLoginFailed_BS, new IntentFilter("API_RESPONSE_CODE_FAILED"));

    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (getLoginStatus_BS != null)
        {
            unregisterReceiver(getLoginStatus_BS);
        }

        if (getLoginFailed_BS != null)
        {
            unregisterReceiver(getLoginFailed_BS);
        }
    }


    /**
     * Keeps the Context it is built with and passes it to Change and to the rule screen's Intent.
     */
    public class MyOnClickListener implements View.OnClickListener
    {
        public Context context;

        public MyOnClickListener(Context context)
        {
            this.context = context;
        }

        @Override
        public void onClick(View view)
        {
            //取得被點選元件的id
            final int mId = view.getId();

            switch (mId)
            {
                case R.id.bt_confirm:
                    Change(context);
                    break;
                case R.id.tv_old_member_change_rule:
                    Intent intent_rule = new Intent(context, OldMemberChangeRuleActivity.class);
                    startActivity(intent_rule);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Stops silently, with no message, if a view reference was cleared by onDestroy or the box is
     * not ticked. Only a password mismatch gets a toast: "abc" against "abd" shows it and returns,
     * while two empty fields are equal and go on to the request.
     */
    private void Change(Context mContext)
    {
        if (tv_card_nbr == null)
        {
            return;
        }

        if (tv_phone == null)
        {
            return;
        }

        if (tv_name == null)
        {
            return;
        }

        if (cb_already_read == null || !cb_already_read.isChecked())
        {
            return;
        }

        if (ed_pw == null)
        {
            return;
        }

        if (ed_confirm_pw == null)
        {
            return;
        }
        String mPW = ed_pw.getText().toString();
        String mConfirmPW = ed_confirm_pw.getText().toString();
        // For a card text made of the prefix plus " 1234 ", the prefix is removed and trim()
        // leaves "1234".
        String mCardNbr = tv_card_nbr.getText().toString().replace("卡號：", "").trim();
        String mPhone = tv_phone.getText().toString().replace("手機：", "").trim();
        String mName = tv_name.getText().toString().replace("姓名：", "").trim();


        //判斷密碼欄位值是否相同，若不相同則提示
        if (!mPW.equals(mConfirmPW))
        {
            Toast.makeText(this, SwitchLanguage.SwitchLanguage(mContext,"string","send_add_member_pw_not_the_same_toast"), Toast.LENGTH_SHORT).show();
            return;
        }

        //判斷是否有網際網路，若有則執行異步請求API，若沒有則提示
        if (CheckUtils.checkInternetConnection(mContext))
        {
            //確認有網路，則new出一個ProgressDialog
            if ((progressDialog == null) && (!((Activity) mContext).isFinishing()))
            {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            final OldMemberChangeAsync oldMemberChangeAsync = new OldMemberChangeAsync(mContext, mCardNbr, mPhone, mName, mPW);
            oldMemberChangeAsync.execute();
            // The click thread does not wait: a worker thread waits for the task to finish, then
            // the answer is handled on the UI thread.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Blocks only this worker thread until the request task ends.
                        oldMemberChangeAsync.get();
                    }
                    catch (Exception e)
                    {
                        // get() on the UI thread below throws it again and reports it.
                    }
                    // The toasts and the login task start are done on the main thread through
                    // runOnUiThread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
            //取得POST API Result
            HashMap<String, String> results;

            try
            {
                // The task has finished, so get() returns at once.
                results = (HashMap<String, String>) oldMemberChangeAsync.get();

                //把ProgressDialog消滅
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }

                //成功則執行Login，否則提示錯誤訊息
                String responseCode = results.get("responseCode");
                // A results map without "responseCode" throws here and lands in the generic catch,
                // which shows the error toast.
                if (responseCode.equals("00"))
                {
                    // Login uses the phone returned by the server as the device ID and the new
                    // password as the POS ID, with an empty charge type. Its outcome arrives
                    // through the LOGIN_STATUS or API_RESPONSE_CODE_FAILED broadcasts, not here.
                    String mDeviceID = results.get("phone");
                    String mPOSID = mPW;
                    String mChargeTypeCode = "";

                    MemberLoginAsync memberLoginAsync = new MemberLoginAsync(mContext, mDeviceID, mPOSID, mChargeTypeCode);
                    memberLoginAsync.execute();
                }
                else
                {
                    Toast.makeText(OldMemberChangeActivity.this,results.get("errorMsg"),Toast.LENGTH_LONG).show();
                }
            }
            catch (InterruptedException | ExecutionException e)
            {
                e.printStackTrace();
                Toast.makeText(OldMemberChangeActivity.this,"發生錯誤",Toast.LENGTH_LONG).show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Toast.makeText(OldMemberChangeActivity.this,"發生錯誤",Toast.LENGTH_LONG).show();
            }

            // Runs after success, server error and exception alike; the field is not cleared, so
            // the next Change reuses the same dialog object.
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
                        }
                    });
                }
            }).start();
        }
        else
        {
            //提示需要打開網路
            new AlertDialog.Builder(mContext)
                    .setMessage(SwitchLanguage.SwitchLanguage(mContext,"string","dialog_not_connect_network_msg"))
                    .setPositiveButton(SwitchLanguage.SwitchLanguage(mContext,"string","text_understand"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }


    }

    //Login成功後的BroadcastReceiver
    public BroadcastReceiver getLoginStatus_BS = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //把ProgressDialog消滅
            handler.sendEmptyMessage(1);

            //intent到MainActivity
            Intent intent_main = new Intent(OldMemberChangeActivity.this, MainActivity.class);
            startActivity(intent_main);
            OldMemberChangeActivity.this.finish();
        }
    };

    public BroadcastReceiver getLoginFailed_BS = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //還原Button的Onclick Listener
            if (bt_confirm == null)
            {
                return;
            }

            // A fresh listener is attached so the confirm button responds again after the failure.
            bt_confirm.setOnClickListener(new MyOnClickListener(mContext));

            //來自API的api_response_code
            String api_response_code = intent.getStringExtra("ApiResponseCode");

            //if non-null then dismiss it
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }

            //如果api_response_errorMsg是null或是為空，則使用空字串
            String api_response_errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            // The body text comes from ErrorData.buildErrorMsg with the response code and the
            // error message, where a null or empty message is passed as "".
            AlertDialogUtils.alertDialogNotCustomView(context,
                    getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_error_happen")),
                    ErrorData.buildErrorMsg(api_response_code, (api_response_errorMsg == null || api_response_errorMsg.equals("")) ? "" : api_response_errorMsg),
                    getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_sure")));
        }
    };

    /**
     * Acts only on message 1; other message codes are ignored.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 1)
            {
                //Loading Dialog dismiss
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }

                //還原btn的on-click listener
                if (bt_confirm == null)
                {
                    return;
                }

                bt_confirm.setOnClickListener(new MyOnClickListener(mContext));

                //跳回到MainActivity
                Intent intent = new Intent(OldMemberChangeActivity.this, MainActivity.class);
                startActivity(intent);
                OldMemberChangeActivity.this.finish();
            }
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // After these references are cleared, Change's null checks make later clicks return at
        // once.
        mContext = null;
        tv_card_nbr = null;
        tv_phone = null;
        tv_name = null;
        bt_confirm = null;

        cb_already_read = null;

        ed_pw = null;
        ed_confirm_pw = null;
    }

}
