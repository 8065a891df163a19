/*
 * Sets the e-wallet pay password for the first time. The confirm button checks two entries and,
 * only when both pass, starts EWalletPasswordSettingAsync with the member card number and login
 * password from shared preferences plus the new password. A receiver registered in onResume and
 * unregistered in onStop for the "GET_EWALLET_PASSWORD_ERROR_CODE" action shows an error dialog
 * for a non-"00" code. On success the dialog's button marks the member as having a pay password,
 * calls ViewControl.popBackFragment(0) and opens EWalletFragment.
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
import android.widget.Toast;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.EWalletPasswordSettingAsync;
import com.selnetix.chiefpos_trk.R;

public class EWalletPasswordSettingFragment extends BaseFragment{

    /**
     * Host context cached while null by onViewCreated or onResume and cleared in onDestroy; the
     * click handler and onStop read it.
     */
    public Context mContext;
    public Activity mActivity;
    public ProgressDialog progressDialog;

    public EditText ed_password,ed_re_password;
    public Button bt_confirm;

    /**
     * Handles only the confirm button; any other view id falls through the switch and does
     * nothing.
     */
    public class MyOnClickListener implements View.OnClickListener{
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.bt_ewallet_pay_password_setting_confirm:
                    String mPw    = getEdPassword(EWalletPasswordSettingFragment.this).getText().toString();
                    String mRePw  = getEdRePassword(EWalletPasswordSettingFragment.this).getText().toString();

                    // Checks run in order and stop at the first failing one with a toast: first
                    // entry empty, repeated entry empty, first length outside 6–14, repeated
                    // length outside 6–14, and finally a mismatch.
                    if(mPw.equals("")||mPw == null) {
                        Toast.makeText(getHostContext(EWalletPasswordSettingFragment.this), R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();
                    }else{
                        if(mRePw.equals("") || mRePw == null ){
                            Toast.makeText(getHostContext(EWalletPasswordSettingFragment.this), R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();
                        }else{
                            // Bounds are inclusive, so a 14-character password passes and a
                            // 15-character one gets the 6–14 hint.
                            if(mPw.length()<6 || mPw.length()>14) {
                                Toast.makeText(getHostContext(EWalletPasswordSettingFragment.this), R.string.hint_ewallet_password_6_14, Toast.LENGTH_SHORT).show();
                            } else{
                                if(mRePw.length()<6 || mRePw.length()>14) {
                                    Toast.makeText(getHostContext(EWalletPasswordSettingFragment.this), R.string.hint_ewallet_password_6_14, Toast.LENGTH_SHORT).show();
                                }else{
                                    // For example "1234567" and "1234576" both pass the length
                                    // checks, differ here, and get the mismatch toast, so no
                                    // request is sent.
                                    if(!mPw.equals(mRePw)){
                                        Toast.makeText(getHostContext(EWalletPasswordSettingFragment.this), R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();
                                    }else{
                                        // This request is keyed by card number, read from
                                        // preferences under SharedFunctions.mMemberCardNumber,
                                        // rather than by ID number.
                                        String loginPw = SharePreferencesUtility.getMemberLoginPw(getHostContext(EWalletPasswordSettingFragment.this),SharedFunctions.mMemberLoginPw);
                                        String cardNum = SharePreferencesUtility.getMemberCardNumber(getHostContext(EWalletPasswordSettingFragment.this),SharedFunctions.mMemberCardNumber);
                                        new EWalletPasswordSettingAsync(getHostContext(EWalletPasswordSettingFragment.this),cardNum,loginPw,mPw).execute();
                                    }
                                }
                            }
                        }
                    }
                break;
            }
        }
    }


    public BroadcastReceiver getEWalletPasswordErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorCode = intent.getStringExtra("ApiResponseCode");
            // Any code other than "00" is an error, and its text is built by
            // ErrorData.buildErrorMsg from the code and the extra message, which is set to "" when
            // missing.
            if(!errorCode.equals("00")){
                String errorMessage = intent.getStringExtra("ApiResponseErrorMsg");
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
                // The cast requires an Activity context; the dialog is not shown once that
                // activity is finishing.
                if (!((Activity) context).isFinishing()) {
                    if(!mAlertDialog.isShowing()){
                        mAlertDialog.show();
                    }
                }
            }else{
                AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.text_remind)
                        .setMessage(R.string.text_ewallet_password_setting_success)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Sets the shared flag before changing screens, so the screen
                                // opened next can see that a pay password exists.
                                MemberInfoData.isMemberHasEWalletPayPassword = "1";
                                // Runs ViewControl.popBackFragment(0) and then opens
                                // EWalletFragment with no arguments, instead of simply going back
                                // as the modify screen does.
                                ViewControl.popBackFragment(0);
                                changeFragment(new EWalletFragment(),null);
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
        // Inflated without a parent; the fragment framework attaches the returned view.
        View rootView = inflater.inflate(com.selnetix.chiefpos_trk.R.layout.fragment_ewallet_password_setting, null);

        bt_confirm = (Button) rootView.findViewById(R.id.bt_ewallet_pay_password_setting_confirm);
        bt_confirm.setOnClickListener(new MyOnClickListener());

        // Both password fields are assigned here, and the click handler reads them through the
        // static accessors.
        ed_password   = (EditText) rootView.findViewById(R.id.ed_ewallet_pay_password_setting_pw);
        ed_re_password= (EditText) rootView.findViewById(R.id.ed_ewallet_pay_password_setting_comfirm_pw);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the cached context, activity and view references when the fragment is destroyed.
        mContext = null;
        mActivity = null;

        ed_password = null;
        ed_re_password = null;
        bt_confirm = null;

    }

    @Override
    public void onResume() {
        super.onResume();

        if(mContext==null)
            mContext = getContext();
        if(mActivity==null)
            mActivity = getActivity();

        // Registration happens on every resume, and the unregister in onStop balances it.
        BroadcastMSG.registerAppReceiver(mContext, getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"));

    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any progress dialog still held before the receiver is removed.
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
     * Static accessors that give the inner listener the fragment's context and fields.
     */
    public static Context getHostContext(EWalletPasswordSettingFragment fragment){
        return fragment.mContext;
    }
    public static EditText getEdPassword(EWalletPasswordSettingFragment fragment) {
        return fragment.ed_password;
    }
    public static EditText getEdRePassword(EWalletPasswordSettingFragment fragment) {
        return fragment.ed_re_password;
    }
}
