/*
 * Sets a member's first e-wallet pay password. It checks that two entered passwords are 6 to 14
 * characters long and match, then starts EWalletPasswordSettingAsync with the stored member card
 * number, login password and the new password. The outcome returns as a
 * GET_EWALLET_PASSWORD_ERROR_CODE broadcast. The receiver field shows an error dialog, or a
 * success dialog that marks the pay password as present and replaces the back stack with
 * EWalletCoinFragment. Receiver registration follows onResume and onStop, and mContext, captured
 * in onViewCreated or onResume, supplies the context for toasts, preferences and the task.
 */
package com.selnetix.chiefpos_trk.PageFragmentEWalletCoin;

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

/**
 * 初始化支付密碼設置
 */

public class EWalletCoinPasswordSettingFragment extends BaseFragment {
    /* initial components */
    public Button bt_confirm;
    /**
     * Bound in onCreateView, cleared in onDestroy, and read only when confirm is pressed.
     */
    public EditText ed_password;
    public EditText ed_re_password;

    /* temp save */
    public Context mContext;
    /**
     * Set only while null, alongside mContext; onDestroy resets both.
     */
    public Activity mActivity;
    /**
     * Dismissed and cleared in onStop whenever it is set.
     */
    public ProgressDialog progressDialog;

    /* setOnClickListener */
    public class MyOnClickListener implements View.OnClickListener {
        /**
         * Private, so only this fragment creates the listener; onClick picks the action by view
         * id.
         */
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_ewallet_pay_password_setting_confirm:
                    String password = ed_password.getText().toString();
                    String reNewPw = ed_re_password.getText().toString();

                    // Checks stop at the first failure: either field empty, first entry length out
                    // of range, second entry length out of range, then the entries differing. For
                    // instance, "pass1234" against "pass123" fails at the mismatch step, since
                    // both lengths fall within 6 to 14.
                    if (password.equals("") || password == null || reNewPw.equals("") || reNewPw == null) {
                        Toast.makeText(getFragmentContext(EWalletCoinPasswordSettingFragment.this), R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();

                    } else if (password.length() < 6 || password.length() > 14) {
                        Toast.makeText(getFragmentContext(EWalletCoinPasswordSettingFragment.this), R.string.hint_ewallet_password_6_14, Toast.LENGTH_SHORT).show();

                    } else if (reNewPw.length() < 6 || reNewPw.length() > 14) {
                        Toast.makeText(getFragmentContext(EWalletCoinPasswordSettingFragment.this), R.string.hint_ewallet_password_6_14, Toast.LENGTH_SHORT).show();

                    } else if (!password.equals(reNewPw)) {
                        Toast.makeText(getFragmentContext(EWalletCoinPasswordSettingFragment.this), R.string.send_add_member_pw_not_the_same_toast, Toast.LENGTH_SHORT).show();

                    } else {
                        // Only reached after every check passes; unlike the modify screen, the ID
                        // sent is the stored member card number, and only one copy of the password
                        // is sent.
                        String loginPw = SharePreferencesUtility.getMemberLoginPw(getFragmentContext(EWalletCoinPasswordSettingFragment.this), SharedFunctions.mMemberLoginPw);
                        String hashUserID = SharePreferencesUtility.getMemberCardNumber(getFragmentContext(EWalletCoinPasswordSettingFragment.this), SharedFunctions.mMemberCardNumber);
                        // Runs in the background; the result is delivered through the broadcast
                        // handled by the receiver below.
                        new EWalletPasswordSettingAsync(getFragmentContext(EWalletCoinPasswordSettingFragment.this), hashUserID, loginPw, password).execute();
                    }
                    break;
            }
        }
    }

    /* Tools */
    public static EditText getPassword(EWalletCoinPasswordSettingFragment fragment) {
        return fragment.ed_password;
    }
    public static EditText getRePassword(EWalletCoinPasswordSettingFragment fragment) {
        return fragment.ed_re_password;
    }
    public static Context getFragmentContext(EWalletCoinPasswordSettingFragment fragment) {
        // Returns the cached mContext, which is null before onViewCreated or onResume and after
        // onDestroy.
        return fragment.mContext;
    }

    /* Broadcast Receiver */
    public BroadcastReceiver getEWalletPasswordErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "00" means success; every other code is shown as an error.
            String errorCode = intent.getStringExtra("ApiResponseCode");

            //設置錯誤返回
            if (!errorCode.equals("00")) {
                String errorMessage = intent.getStringExtra("ApiResponseErrorMsg");

                // Normalises a missing or empty server message to an empty string before
                // ErrorData.buildErrorMsg combines it with the code.
                if (errorMessage == null || errorMessage.equals("")) {
                    errorMessage = "";
                }

                errorMessage = ErrorData.buildErrorMsg(errorCode, errorMessage);

                Dialog errorDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen) // 错误提示
                        .setMessage(errorMessage)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                // Treats the receiving context as an Activity and skips the dialog while it is
                // finishing.
                if (!((Activity) context).isFinishing()) {
                    if (!errorDialog.isShowing()) {
                        errorDialog.show();
                    }
                }
            } else {
                Dialog errorDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.text_remind)
                        .setMessage(R.string.text_ewallet_password_setting_success)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Records that a pay password now exists, then pops the back stack
                                // to the given index before opening the e-wallet screen, so this
                                // setup page is not left behind it.
                                MemberInfoData.isMemberHasEWalletPayPassword = "1";
                                ViewControl.popBackFragment(0);
                                changeFragment(new EWalletCoinFragment(), null);
                            }
                        })
                        .create();
                if (!((Activity) context).isFinishing()) {
                    if (!errorDialog.isShowing()) {
                        errorDialog.show();
                    }
                }
            }
        }
    };

    /* Life Cycle */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent view; the container decides layout parameters.
        View view = inflater.inflate(R.layout.fragment_ewallet_coin_password_setting, null);

        bt_confirm = (Button) view.findViewById(R.id.bt_ewallet_pay_password_setting_confirm);

        // The click listener is attached before the password fields are bound, which works because
        // they are read only on click.
        bt_confirm.setOnClickListener(new MyOnClickListener());

        ed_password = (EditText) view.findViewById(R.id.ed_ewallet_pay_password_setting_pw);
        ed_re_password = (EditText) view.findViewById(R.id.ed_ewallet_pay_password_setting_comfirm_pw);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing mContext makes getFragmentContext return null until a context is captured
        // again.
        mContext = null;
        mActivity = null;
        ed_password = null;
        ed_re_password = null;
        bt_confirm = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps an existing reference and fills it only when empty.
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        // Registered on each resume and unregistered in onStop, so the broadcast is handled only
        // between those calls.
        BroadcastMSG.registerAppReceiver(mContext, getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (getEWalletPasswordErrorCodeReturn != null) {
            // Uses mContext, the same context passed to registration in onResume.
            mContext.unregisterReceiver(getEWalletPasswordErrorCodeReturn);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle b) {
        super.onViewCreated(view, b);
        // Earliest capture of the context and activity, ready before onResume uses mContext for
        // registration.
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
    }
}
