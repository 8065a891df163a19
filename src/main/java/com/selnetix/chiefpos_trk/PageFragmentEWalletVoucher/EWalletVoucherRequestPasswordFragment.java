/*
 * Lets a member reset the e-wallet payment password by phone verification. The send button posts
 * the phone number through GetCertificationCodeForRequestPasswordAsync. The confirm button checks
 * the four input fields, then posts them with the login password and card number from shared
 * preferences through EWalletRequestPasswordAsync. Replies arrive as broadcasts to two receivers,
 * which are registered in onResume and unregistered in onStop. Each receiver dismisses the shared
 * progressDialog, re-attaches the click listener that was removed while the request was in flight,
 * and shows a result dialog.
 */
package com.selnetix.chiefpos_trk.PageFragmentEWalletVoucher;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.EWalletRequestPasswordAsync;
import com.selnetix.chiefpos_trk.PostAsync.GetCertificationCodeForRequestPasswordAsync;
import com.selnetix.chiefpos_trk.R;

public class EWalletVoucherRequestPasswordFragment extends BaseFragment{

    // context.
    public Context mContext;

    public Activity mActivity;

    public EditText ed_phone;

    public EditText ed_certification_code;

    public EditText ed_new_pw;

    public EditText ed_confirm_new_pw;

    public Button bt_confirm;

    public Button bt_send_certification_code;

    public TextView tv_modify_pw;

    /**
     * Shared loading dialog. Both request paths create it only when it is null, so repeated taps
     * do not stack dialogs; the receivers and onStop dismiss it.
     */
    public ProgressDialog progressDialog;

    /**
     * Loaded from shared preferences in onViewCreated once mContext is available.
     */
    public String memberGrade;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A null root means the layout's root layout params are not applied against a parent here.
        View v = inflater.inflate(R.layout.fragment_ewallet_voucher_request_password, null);

        // Each clickable view gets its own MyOnClickListener, which dispatches by view id.
        bt_send_certification_code = (Button) v.findViewById(R.id.bt_send_certification_code);

        bt_confirm = (Button) v.findViewById(R.id.bt_ewallet_pay_request_password_confirm);

        tv_modify_pw = (TextView) v.findViewById(R.id.tv_ewallet_pay_password_modify_pw);

        /**
         * 設定監聽.
         */
        bt_send_certification_code.setOnClickListener(new MyOnClickListener());

        bt_confirm.setOnClickListener(new MyOnClickListener());

        tv_modify_pw.setOnClickListener(new MyOnClickListener());

        ed_phone = (EditText) v.findViewById(R.id.ed_request_pw_phone);

        ed_certification_code = (EditText) v.findViewById(R.id.ed_certification_code);

        ed_new_pw = (EditText) v.findViewById(R.id.ed_new_pw);

        ed_confirm_new_pw = (EditText) v.findViewById(R.id.ed_confirm_new_pw);

        return v;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Filled only when null, so a context that was already assigned is kept; onDestroy clears
        // it.
        if(mContext == null)
            mContext = getContext();

        if(mActivity == null)
            mActivity = getActivity();

        memberGrade = SharePreferencesUtility.getMemberGrade(mContext, SharedFunctions.mMemberGrade);

    }

    @Override
    public void onDestroy() {
        // Drops view and context references after destruction; requestCertificateCode, setPW and
        // getResponseCodeReceiver check these fields for null before using them.
        super.onDestroy();

        mContext = null;

        mActivity = null;

        bt_confirm = null;

        ed_phone = null;

        ed_certification_code = null;

        ed_new_pw = null;

        ed_confirm_new_pw = null;

        bt_send_certification_code = null;

    }

    @Override
    public void onResume() {
        super.onResume();

        if(mContext == null)
            mContext = getContext();

        if(mActivity == null)
            mActivity = getActivity();

        // The action strings are the contract with whatever broadcasts the request results; each
        // registration here is paired with an unregisterReceiver call in onStop.
        BroadcastMSG.registerAppReceiver(mContext, getEWalletPasswordErrorCodeReturn,
                new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"));

        BroadcastMSG.registerAppReceiver(mContext, getResponseCodeReceiver,
                new IntentFilter("GET_APP_CERTIFICATION_CODE_FOR_REQUEST_PASSWORD"));

    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissing here keeps a loading dialog from outliving the visible fragment when a reply
        // never arrives.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if(getEWalletPasswordErrorCodeReturn != null)
            mContext.unregisterReceiver(getEWalletPasswordErrorCodeReturn);

        if(getResponseCodeReceiver != null)
            mContext.unregisterReceiver(getResponseCodeReceiver);

    }

    /**
     * 取得申請密碼回送的代碼（多語系）.
     */
    public BroadcastReceiver getEWalletPasswordErrorCodeReturn = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // "00" is treated as success and any other code as an error; the sender must supply
            // this extra, because returnCode is dereferenced without a null check.
            String returnCode = intent.getStringExtra("ApiResponseCode");

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Restores the confirm button listener that setPW removed, so the user can submit
            // again after either outcome.
            bt_confirm.setOnClickListener(new MyOnClickListener());

            if(!returnCode.equals("00")) {

                String str_msg = intent.getStringExtra("ApiResponseErrorMsg");

                // Turns a missing message into an empty string, so buildErrorMsg always receives a
                // non-null text alongside the code.
                if(str_msg == null || str_msg.equals(""))
                    str_msg = "";

                String str = ErrorData.buildErrorMsg(returnCode, str_msg);

                // Not cancelable, so the user has to press the button to close the error.
                Dialog dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(str)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }

                        })
                        .create();

                // Casting context requires the receiver to be registered with an Activity context;
                // the isFinishing check avoids adding a window to an activity that is closing.
                if(!((Activity) context).isFinishing() && !dialog.isShowing())
                    dialog.show();


            } else {

                Dialog dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.text_remind)
                        .setMessage(R.string.text_ewallet_request_password_success)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // On success, the back stack is popped through ViewControl before
                                // the voucher screen is opened.
                                ViewControl.popBackFragment(0);

                                changeFragment(new EWalletVoucherFragment(),null);

                            }

                        })
                        .create();

                if(!((Activity) context).isFinishing() && !dialog.isShowing())
                    dialog.show();

            }

        }

    };

    /**
     * The private constructor still lets the enclosing fragment create instances.
     */
    public class MyOnClickListener implements View.OnClickListener {

        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                // Sends the verification code request for the entered phone.
                case R.id.bt_send_certification_code:
                    requestCertificateCode(mContext);
                    break;

                // Validates the form and submits the new password.
                case R.id.bt_ewallet_pay_request_password_confirm:
                    setPW(mContext);
                    break;

                // The modify link switches to the password modification screen instead of
                // resetting.
                case R.id.tv_ewallet_pay_password_modify_pw:
                    changeFragment(new EWalletVoucherPasswordModifyFragment(), null);
                    break;

            }

        }

    }

    /**
     * 送出驗證碼.
     *
     * @param context Context
     */
    private void requestCertificateCode(Context context) {

        // Returns silently once onDestroy has cleared the field.
        if (ed_phone == null)
            return;

        String r_phone = ed_phone.getText().toString();

        // Only an empty string is rejected; a phone made of spaces is sent as entered.
        if (r_phone == null || (r_phone.equals(""))) {
            Toast.makeText(context,
                    SwitchLanguage.SwitchLanguage(context, "string", "request_pw_failed_toast"), Toast.LENGTH_SHORT).show();

        } else {

            // show dialog.
            if (progressDialog == null && !((Activity) context).isFinishing())
                progressDialog = ViewControl.setLoadingDialog(context);

            // set onClick to null.
            bt_send_certification_code.setOnClickListener(null);

            // send certification code request.
            new GetCertificationCodeForRequestPasswordAsync(context, r_phone).execute();

        }

    }

    /**
     * 發送申請.
     *
     * @param context Context
     */
    private void setPW(Context context) {

        if (ed_phone == null)
            return;

        String r_phone = ed_phone.getText().toString();

        String certification_code = ed_certification_code.getText().toString();

        String new_pw = ed_new_pw.getText().toString();

        String confirm_new_pw = ed_confirm_new_pw.getText().toString();

        // Fields are checked in order: phone, verification code, new password, confirmation, then
        // match. Only the first failure shows a toast, and nothing is sent. For example, phone
        // "0912" with an empty code shows the code hint.
        if (r_phone == null || (r_phone.equals(""))) {

            Toast.makeText(context, R.string.request_pw_failed_toast, Toast.LENGTH_SHORT).show();

        } else {

            // 驗證碼.
            if (certification_code == null || (certification_code.equals(""))) {

                Toast.makeText(context, R.string.hint_typing_certifiCode,
                        Toast.LENGTH_SHORT).show();

            } else {

                if (new_pw == null || (new_pw.equals(""))) {

                    Toast.makeText(context, R.string.hint_please_typing_new_pw,
                            Toast.LENGTH_SHORT).show();

                } else {

                    if (confirm_new_pw == null || (confirm_new_pw.equals(""))) {

                        Toast.makeText(context, R.string.hint_please_typing_confirm_new_pw,
                                Toast.LENGTH_SHORT).show();

                    } else {

                        // check new password and confirm password are the same or not.
                        if (!new_pw.equals(confirm_new_pw)) {

                            Toast.makeText(context, R.string.modify_member_info_new_pw_n_confirm_not_the_same_msg,
                                    Toast.LENGTH_SHORT).show();

                        } else {

                            // show dialog.
                            if (progressDialog == null && !((Activity) context).isFinishing())
                                progressDialog = ViewControl.setLoadingDialog(context);

                            // set onClick to null.
                            bt_confirm.setOnClickListener(null);

                            // The stored login password and card number travel with the request
                            // alongside the phone, code and new password.
                            String password = SharePreferencesUtility.getMemberLoginPw(context,
                                    SharedFunctions.mMemberLoginPw);

                            String member_card =
                                    SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);

                            // send request.
                            new EWalletRequestPasswordAsync(context, member_card,
                                    password, r_phone, certification_code, new_pw).execute();

                        }

                    }

                }

            }

        }

    }

    /**
     * 取得申請驗證碼 回送代碼（多語系）.
     */
    public BroadcastReceiver getResponseCodeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String returnCode = intent.getStringExtra("ApiResponseCode");

            // Unlike the other receiver, this one dismisses the dialog but leaves the field set.
            if (progressDialog != null)
                progressDialog.dismiss();

            // Returns without showing a dialog if the fragment has already been destroyed.
            if (bt_send_certification_code == null)
                return;

            bt_send_certification_code.setOnClickListener(new MyOnClickListener());

            // Success gets a cancelable dialog, while failure below uses a non-cancelable one.
            if (returnCode.equals("00")) {

                // Title and button text are looked up by resource name through SwitchLanguage;
                // getResources needs the fragment to be attached when the broadcast arrives.
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(getResources().
                                getString(SwitchLanguage.SwitchLanguage
                                        (mContext, "string", "text_remind")))
                        .setMessage(getResources().
                                getString(R.string.text_certification_code_send_success))
                        .setPositiveButton(getResources().
                                getString(SwitchLanguage.SwitchLanguage
                                        (mContext, "string", "text_understand")),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }

                                })
                        .create();

                dialog.show();

            } else {

                // Same normalization as the password receiver: a null or empty message becomes ""
                // before it is combined with the code.
                String str_msg = intent.getStringExtra("ApiResponseErrorMsg");

                if (str_msg == null || str_msg.equals(""))
                    str_msg = "";

                // ErrorData builds the shown text from the response code and the server message.
                String str = ErrorData.buildErrorMsg(returnCode, str_msg);

                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(SwitchLanguage.SwitchLanguage
                                (mContext, "string", "text_error_happen"))
                        .setMessage(str)
                        .setCancelable(false)
                        .setPositiveButton(SwitchLanguage.SwitchLanguage
                                (mContext, "string", "text_sure"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }

                        })
                        .create();

                dialog.show();

            }

        }

    };

}
