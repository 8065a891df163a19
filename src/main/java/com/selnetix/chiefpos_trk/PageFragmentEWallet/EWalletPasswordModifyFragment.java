/*
 * Lets a member change the e-wallet pay password. The confirm button checks the old, new and
 * repeated passwords in a fixed order, and only when every check passes does it start
 * EWalletPasswordModifyAsync with the member ID number and login password read from shared
 * preferences. Between onResume and onStop a receiver listens for the
 * "GET_EWALLET_PASSWORD_ERROR_CODE" action and turns its response code into an error dialog or a
 * success dialog. The click handler and onStop use the context cached in mContext by onViewCreated
 * and onResume. The forget-password link swaps in EWalletRequestPasswordFragment.
 */
package com.selnetix.chiefpos_trk.PageFragmentEWallet;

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

public class EWalletPasswordModifyFragment extends BaseFragment{

    /**
     * Host context, filled only while null by onViewCreated or onResume and cleared in onDestroy;
     * toasts, preference reads and receiver registration all go through it.
     */
    public Context mContext;
    public Activity mActivity;
    /**
     * Within this class it is only dismissed and set to null in onStop.
     */
    public ProgressDialog progressDialog;

    public EditText ed_old_password,ed_new_password,ed_re_new_password;
    public Button bt_confirm;
    public TextView tv_forget_pw;

    /**
     * One instance is attached to each clickable view, and onClick chooses the action by view id;
     * the private constructor limits creation to this fragment.
     */
    public class MyOnClickListener implements View.OnClickListener{
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.bt_ewallet_pay_password_modify_confirm:
                    // The fields are read through the static accessors, which return the EditTexts
                    // assigned in onCreateView, so this relies on the view having been created.
                    String mOldPw    = getEdOldPassword(EWalletPasswordModifyFragment.this).getText().toString();
                    String mNewPw    = getEdNewPassword(EWalletPasswordModifyFragment.this).getText().toString();
                    String mReNewPw  = getEdReNewPassword(EWalletPasswordModifyFragment.this).getText().toString();

                    // The checks run in order and stop at the first failure, which shows a toast:
                    // old password empty, then new or repeated password empty, then the length of
                    // each, then whether they match.
                    if(mOldPw.equals("")||mOldPw == null) {
                        Toast.makeText(getHostContext(EWalletPasswordModifyFragment.this), R.string.send_add_member_pw_not_the_same_toast_n3, Toast.LENGTH_SHORT).show();
                    }else{
                        if(mNewPw.equals("") || mNewPw == null || mReNewPw.equals("") || mReNewPw == null){
                            Toast.makeText(getHostContext(EWalletPasswordModifyFragment.this), R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();
                        }else{
                            // The allowed length is 6 to 14 characters inclusive, so "123456"
                            // passes and "12345" or a 15-character entry shows the 6–14 hint and
                            // sends nothing.
                            if(mNewPw.length()<6 || mNewPw.length()>14) {
                                Toast.makeText(getHostContext(EWalletPasswordModifyFragment.this), R.string.hint_ewallet_password_6_14, Toast.LENGTH_SHORT).show();
                            } else{
                                if(mReNewPw.length()<6 || mReNewPw.length()>14) {
                                    Toast.makeText(getHostContext(EWalletPasswordModifyFragment.this), R.string.hint_ewallet_password_6_14, Toast.LENGTH_SHORT).show();
                                }else{
                                    // Equality is tested only after both lengths pass, so "abcdef"
                                    // and "abcdeg" reach this point and get the mismatch toast.
                                    if(!mNewPw.equals(mReNewPw)){
                                        Toast.makeText(getHostContext(EWalletPasswordModifyFragment.this), R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();
                                    }else{
                                        // The request carries the member ID number, the stored
                                        // login password, the old password and the new password,
                                        // in that order.
                                        String loginPw    = SharePreferencesUtility.getMemberLoginPw(getHostContext(EWalletPasswordModifyFragment.this),SharedFunctions.mMemberLoginPw);
                                        String memberNum  = SharePreferencesUtility.getMemberIdNumber(getHostContext(EWalletPasswordModifyFragment.this),SharedFunctions.mMemberIdNumber);
                                        new EWalletPasswordModifyAsync(getHostContext(EWalletPasswordModifyFragment.this),memberNum,loginPw,mOldPw ,mNewPw).execute();
                                    }
                                }
                            }
                        }
                    }
                break;

                case R.id.tv_ewallet_pay_password_modify_forget_pw:
                    // Passes no argument bundle to the replacement fragment.
                    changeFragment(new EWalletRequestPasswordFragment(),null);
                    break;
            }
        }
    }

    /**
     * Response code "00" means success; any other code becomes an error dialog whose text comes
     * from ErrorData.buildErrorMsg, using the code and the extra message.
     */
    public BroadcastReceiver getEWalletPasswordErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorCode = intent.getStringExtra("ApiResponseCode");
            if(!errorCode.equals("00")){
                String errorMessage = intent.getStringExtra("ApiResponseErrorMsg");
                // A missing or empty message becomes "" before it is passed on, so buildErrorMsg
                // never receives null here.
                if(errorMessage==null|| errorMessage.equals(""))
                    errorMessage ="";
                errorMessage = ErrorData.buildErrorMsg(errorCode,errorMessage);
                AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(errorMessage)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog mAlertDialog ;
                mAlertDialog = dialog.create();
                // The context is cast to Activity and the dialog is skipped when that activity is
                // finishing, so the receiver has to run with an Activity context.
                if (!((Activity) context).isFinishing()) {
                    if(!mAlertDialog.isShowing()){
                        mAlertDialog.show();
                    }
                }
            }else{
                AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.text_remind)
                        .setMessage(R.string.text_ewallet_password_modify_success)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Records in shared static state that the member now has a pay
                                // password, and only then leaves this screen through the
                                // activity's back handling.
                                MemberInfoData.isMemberHasEWalletPayPassword = "1";
                                getActivity().onBackPressed();
                            }
                        });
                AlertDialog mAlertDialog ;
                mAlertDialog = dialog.create();
                if (!((Activity) context).isFinishing()) {
                    if(!mAlertDialog.isShowing()){
                        mAlertDialog.show();
                    }
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root view is not attached here and the fragment
        // framework adds it.
        View rootView = inflater.inflate(com.selnetix.chiefpos_trk.R.layout.fragment_ewallet_password_modify, null);

        bt_confirm = (Button) rootView.findViewById(R.id.bt_ewallet_pay_password_modify_confirm);
        tv_forget_pw  = (TextView) rootView.findViewById(R.id.tv_ewallet_pay_password_modify_forget_pw);

        // Both views share one handler class; the switch in onClick tells them apart by id.
        bt_confirm.setOnClickListener(new MyOnClickListener());
        tv_forget_pw.setOnClickListener(new MyOnClickListener());

        ed_old_password   = (EditText) rootView.findViewById(R.id.ed_ewallet_pay_password_modify_old_pw);
        ed_new_password   = (EditText) rootView.findViewById(R.id.ed_ewallet_pay_password_modify_new_pw);
        ed_re_new_password= (EditText) rootView.findViewById(R.id.ed_ewallet_pay_password_modify_comfirm_new_pw);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;

        // Drops the view references when the fragment is destroyed.
        ed_new_password = null;
        ed_re_new_password = null;
        bt_confirm = null;
        ed_old_password = null;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Filled only when null, so a value cached in onViewCreated is kept across resume cycles
        // until onDestroy clears it.
        if(mContext==null)
            mContext = getContext();
        if(mActivity==null)
            mActivity = getActivity();

        // Registered on every resume and paired with the unregister in onStop, so replies are
        // handled only while this screen is started.
        BroadcastMSG.registerAppReceiver(mContext, getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"));

    }

    @Override
    public void onStop() {
        super.onStop();
        if(progressDialog!=null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        if(getEWalletPasswordErrorCodeReturn!=null)
            mContext.unregisterReceiver(getEWalletPasswordErrorCodeReturn);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext==null)
            mContext = getContext();
        if(mActivity==null)
            mActivity = getActivity();
    }

    /**
     * Static accessors that the inner listener uses to reach the fragment's fields.
     */
    public static Context getHostContext(EWalletPasswordModifyFragment fragment){
        return fragment.mContext;
    }
    public static EditText getEdOldPassword(EWalletPasswordModifyFragment fragment) {
        return fragment.ed_old_password;
    }
    public static EditText getEdNewPassword(EWalletPasswordModifyFragment fragment) {
        return fragment.ed_new_password;
    }
    public static EditText getEdReNewPassword(EWalletPasswordModifyFragment fragment){
        return fragment.ed_re_new_password;
    }
}
