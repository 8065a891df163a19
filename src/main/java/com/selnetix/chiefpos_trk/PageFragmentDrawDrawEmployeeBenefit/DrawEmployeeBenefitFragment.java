/*
 * Collects a name and an ID number, sends them through DrawStockholderCouponAsync with the flag
 * "E", and reports the outcome in dialogs. A click on bt_send goes through MyOnClickListener to
 * the static sendFromListener and then to sendData. sendData validates the input, starts the task,
 * and waits for the result on a separate thread before returning to the UI thread. A broadcast
 * receiver, registered in onResume and unregistered in onStop, shows an alert for any non-"00"
 * ApiResponseCode it receives, while sendData shows the success dialog for "00". mContext is
 * filled from getContext() in several lifecycle methods and cleared in onDestroy, and the result
 * callback checks it before doing anything.
 */
package com.selnetix.chiefpos_trk.PageFragmentDrawDrawEmployeeBenefit;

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
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.DrawStockholderCouponAsync;
import com.selnetix.chiefpos_trk.R;
import com.selnetix.chiefpos_trk.TabFragment.HomeFragment;

public class DrawEmployeeBenefitFragment extends BaseFragment {
    /**
     * Set from getContext() in onCreateView, onResume and onViewCreated, and set to null in
     * onDestroy; the UI-thread callback in sendData returns early when it is null, so no dialog is
     * built for a destroyed fragment.
     */
    public Context mContext;
    public Activity mActivity;
    /**
     * Created only while this field is null and never reset to null, so later sends reuse the
     * stored dialog and do not call setLoadingDialog again; it is dismissed in onStop and after
     * each result.
     */
    public ProgressDialog progressDialog;

    public EditText ed_name, ed_id_nbr;
    public Button bt_send;


    /***********************************************************************************************
     * Override method
     **********************************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_draw_employee_benefit, null);
        if(mContext == null) mContext = getContext();

        ed_name = rootView.findViewById(R.id.ed_name);
        ed_id_nbr = rootView.findViewById(R.id.ed_id_nbr);
        bt_send = rootView.findViewById(R.id.bt_send);
        // The listener keeps the context it is given here, and sendData later casts that context
        // to Activity, so it must be an Activity context.
        bt_send.setOnClickListener(new MyOnClickListener(mContext));

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mContext == null) mContext = getContext();
        if(mActivity == null) mActivity = getActivity();

        // Paired with unregisterReceiver in onStop, so broadcasts with the action
        // DRAW_STOCKHOLDER_COUPON_ERROR_CODE reach this fragment only between onResume and onStop.
        BroadcastMSG.registerAppReceiver(mContext, getDrawStockholderCouponErrorCodeReturn, new IntentFilter("DRAW_STOCKHOLDER_COUPON_ERROR_CODE"));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissing here stops the loading dialog from outliving the visible fragment; the result
        // callback may dismiss the same dialog again later.
        if (progressDialog != null) progressDialog.dismiss();
        if (getDrawStockholderCouponErrorCodeReturn != null) mContext.unregisterReceiver(getDrawStockholderCouponErrorCodeReturn);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null) mContext = getContext();
        if(mActivity == null) mActivity = getActivity();

        // The shared header takes R.string.page_draw_stockholder_coupon as its page name, then the
        // global page-name view is hidden and the small logo is shown in its place.
        ViewControl.setPageName_string((mContext.getResources().getString(R.string.page_draw_stockholder_coupon)));
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);
    }


    /***********************************************************************************************
     * Button Listener
     **********************************************************************************************/
    public class MyOnClickListener implements View.OnClickListener{
        public Context context;
        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            // Only bt_send is handled; a click from any other view falls through the switch and
            // does nothing.
            switch (v.getId()){
                case R.id.bt_send :      sendFromListener(DrawEmployeeBenefitFragment.this, context);     break;
            }
        }
    }


    /***********************************************************************************************
     * BroadcastReceiver
     **********************************************************************************************/
    public BroadcastReceiver getDrawStockholderCouponErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A code of "00" is ignored; any other value, for example "99", leads to a reminder
            // dialog.
            String errorCode = intent.getStringExtra("ApiResponseCode");
            if(!errorCode.equals("00")) {
                String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                // A null extra becomes an empty string before buildErrorMsg combines the message
                // with the code.
                errorMsg = (errorMsg != null && !errorMsg.equals("")) ? errorMsg : "";

                errorMsg = ErrorData.buildErrorMsg(errorCode, errorMsg);

                AlertDialog successDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.text_remind)
                        .setMessage(errorMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                // The cast requires the receiving context to be an Activity, and the dialog is not
                // shown once that activity is finishing.
                if(!((Activity)context).isFinishing() && !successDialog.isShowing()) successDialog.show();
            }
        }
    };


    /***********************************************************************************************
     * Method
     **********************************************************************************************/
    public static void sendFromListener(DrawEmployeeBenefitFragment drawEmployeeBenefitFragment, Context context) {
        // Static entry point used by the click listener; it forwards to the instance method so
        // that sendData can stay private.
        drawEmployeeBenefitFragment.sendData(context);
    }

    /**
     * Each stage sits in a try block whose catch discards the exception, so a failure during
     * validation, task start or result handling ends the send without any message.
     */
    private void sendData(Context context) {
        try {
            String ownerName = ed_name.getText().toString();
            String ownerIdNbr = ed_id_nbr.getText().toString();

            // The name is checked before the ID number, so if both fields are blank only the name
            // hint appears and nothing is sent.
            if (ownerName == null || ownerName.equals("")) {
                Toast.makeText(context, R.string.zht_hint_typing_name, Toast.LENGTH_LONG).show();
                return;
            }
            if (ownerIdNbr == null || ownerIdNbr.equals("")) {
                Toast.makeText(context, R.string.text_please_input_id_number, Toast.LENGTH_LONG).show();
                return;
            }

            if (progressDialog == null && !((Activity) context).isFinishing())
                progressDialog = ViewControl.setLoadingDialog(context);

            // get() waits for the task's result string on a worker thread, not the click thread,
            // and the result is used on the UI thread.
            final DrawStockholderCouponAsync drawStockholderCouponAsync = new DrawStockholderCouponAsync(context, ownerName, ownerIdNbr, "E");
            // The fourth argument here is "E", while DrawStockholderCouponFragment passes "S" to
            // the same task.
            drawStockholderCouponAsync.execute();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
            // Blocks this worker thread until the task finishes; if get() throws, the catch below
            // discards the exception and no UI step runs, so the loading dialog is left as it is.
            String errorCode = drawStockholderCouponAsync.get();
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // mContext is null after onDestroy, so a result that arrives after the
                        // fragment is gone is dropped.
                        if (mContext == null) return;

            if (progressDialog != null) progressDialog.dismiss();

            // Worked cases: "" stops here, "00" shows the congratulation dialog, and any other
            // code such as "12" returns with only the loading dialog dismissed.
            if (!errorCode.equals("")) {
                if (!errorCode.equals("00")) return;

                AlertDialog successDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.text_congratulation)
                        .setMessage(R.string.hint_get_draw_stockholder_coupon)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The back stack is popped first, then HomeFragment is shown
                                // through changeFragment from BaseFragment, and only after that is
                                // the dialog closed.
                                ViewControl.popBackFragment(0);
                                changeFragment(new HomeFragment(), null);
                                dialog.dismiss();
                            }
                        })
                        .create();

                if (!((Activity) context).isFinishing() && !successDialog.isShowing())
                    successDialog.show();
            }
                    } catch (Exception e) {
                    }
                }
            });
                    } catch (Exception e) {
                    }
                }
            }).start();
        } catch (Exception e) {
        }
    }
}
