/*
 * Lets a member change the e-wallet payment password. The confirm button checks the old, new and
 * repeated new password fields, and if they pass it starts EWalletPasswordModifyAsync with two
 * member values read from shared preferences. The outcome comes back as a
 * "GET_EWALLET_PASSWORD_ERROR_CODE" broadcast, whose receiver is registered in onResume and
 * unregistered in onStop, so results are only heard between those two calls. Code "00" shows a
 * success dialog that marks the member as having a pay password and goes back; any other code
 * shows an error dialog. The forget-password link opens EWalletVoucherRequestPasswordFragment
 * instead.
 */
package com.selnetix.chiefpos_trk.PageFragmentEWalletVoucher;

import android.app.Activity;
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
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.PostAsync.EWalletPasswordModifyAsync;
import com.selnetix.chiefpos_trk.R;

public class EWalletVoucherPasswordModifyFragment extends BaseFragment {
    public Button bt_confirm;
    public EditText ed_old_password,ed_new_password,ed_re_new_password;
    public TextView tv_forget_pw;
    public Context mContext;
    public Activity mActivity;
    public ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_ewallet_voucher_password_modify, null);
        bt_confirm = (Button) v.findViewById(R.id.bt_ewallet_pay_password_modify_confirm);
        tv_forget_pw = (TextView) v.findViewById(R.id.tv_ewallet_pay_password_modify_forget_pw);
        // Both clickable views get their own instance of the same listener type, and onClick picks
        // the action by switching on the view id.
        bt_confirm.setOnClickListener(new MyOnClickListener());
        tv_forget_pw.setOnClickListener(new MyOnClickListener());
        ed_old_password = (EditText) v.findViewById(R.id.ed_ewallet_pay_password_modify_old_pw);
        ed_new_password = (EditText) v.findViewById(R.id.ed_ewallet_pay_password_modify_new_pw);
        ed_re_new_password = (EditText) v.findViewById(R.id.ed_ewallet_pay_password_modify_comfirm_new_pw);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only references are dropped here; onViewCreated and onResume fill mContext and mActivity
        // again whenever they are null.
        mContext = null;
        mActivity = null;
        ed_new_password = null;
        ed_re_new_password = null;
        bt_confirm = null;
        ed_old_password = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }
        // This registration runs on every resume, so it must stay paired with the unregister in
        // onStop on the same context.
        BroadcastMSG.registerAppReceiver(mContext, getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The dialog is dismissed and the field cleared, so a later stop finds null and skips it.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if(getEWalletPasswordErrorCodeReturn != null)
            mContext.unregisterReceiver(getEWalletPasswordErrorCodeReturn);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs before onResume, so the click handler already has a context for its
        // toasts by the time the view is shown.
        if(mContext==null){
            mContext = getContext();
        }
        if(mActivity==null){
            mActivity = getActivity();
        }
    }

    public class MyOnClickListener implements View.OnClickListener {

        /**
         * The constructor is private, so only the enclosing fragment creates listeners.
         */
        private MyOnClickListener() {}

        @Override
        public void onClick(View view) {
            String oldPw,newPw,reNewPw;
            switch (view.getId()) {
                case R.id.bt_ewallet_pay_password_modify_confirm:
                    oldPw=ed_old_password.getText().toString();
                    newPw = ed_new_password.getText().toString();
                    reNewPw = ed_re_new_password.getText().toString();
                    // Checks run in a fixed order, and only the first failure shows a toast. An
                    // empty old password comes first, then either new field empty, then the length
                    // of each new field, then equality. For example, new "abc12" (5 chars) gets
                    // the length toast. New "abc123" with repeat "abc1234" passes both length
                    // checks but fails the equality check.
                    if ((oldPw.equals("") || oldPw==null)) {
                        Toast.makeText(mContext, R.string.send_add_member_pw_not_the_same_toast_n3, Toast.LENGTH_SHORT).show();
                    }else if ((newPw.equals("") || newPw==null)
                     || (reNewPw.equals("") || reNewPw==null)) {
                        Toast.makeText(mContext, R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();
                    }else if(newPw.length()<6 || newPw.length()>14){
                        Toast.makeText(mContext,R.string.hint_ewallet_password_6_14,Toast.LENGTH_SHORT).show();
                    }else if(reNewPw.length()<6 || reNewPw.length()>14){
                        Toast.makeText(mContext,R.string.hint_ewallet_password_6_14,Toast.LENGTH_SHORT).show();
                    }else if (!newPw.equals(reNewPw)) {
                        Toast.makeText(mContext, R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();
                    }else{
                        // Both values come from SharePreferencesUtility, keyed by constants in
                        // SharedFunctions; the typed passwords are sent along with them.
                        String mMid = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String mMemberIDNumber = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                        // No result is returned here. Success or failure arrives later through
                        // getEWalletPasswordErrorCodeReturn.
                        new EWalletPasswordModifyAsync(mContext,mMemberIDNumber,mMid, oldPw,newPw).execute();
                    }
                    break;

                case R.id.tv_ewallet_pay_password_modify_forget_pw:
                    changeFragment(new EWalletVoucherRequestPasswordFragment(),null);
                    break;
            }
        }
    }
    /**
     * Handles the reply to the modify request, treating only the response code "00" as success.
     */
    public BroadcastReceiver getEWalletPasswordErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String responseCode = intent.getStringExtra("ApiResponseCode");

            if (!responseCode.equals("00")) {
                String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                // A missing message is turned into an empty string before ErrorData.buildErrorMsg
                // combines it with the response code.
                if(errorMsg == null || errorMsg.equals("")){
                    errorMsg = "";
                }
                String resultErrorMsg = ErrorData.buildErrorMsg(responseCode, errorMsg);
                // Because the dialog is not cancelable, the user must press the button to close
                // it.
                final AlertDialog errorDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(resultErrorMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                // The dialog is shown only if the receiving context, cast to Activity, is not
                // finishing.
                if(!((Activity) context).isFinishing()) {
                    if (!errorDialog.isShowing()) {
                        errorDialog.show();
                    }
                }
            }else{

                final AlertDialog errorDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.text_remind)
                        .setMessage(R.string.text_ewallet_password_modify_success)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The flag is set to "1" only after the user confirms success, and
                                // then the fragment is left through the activity's back handling.
                                MemberInfoData.isMemberHasEWalletPayPassword = "1";
                                getActivity().onBackPressed();
                            }
                        }).create();
                if(!((Activity) context).isFinishing()) {
                    if (!errorDialog.isShowing()) {
                        errorDialog.show();
                    }
                }
            }
        }
    };
}
