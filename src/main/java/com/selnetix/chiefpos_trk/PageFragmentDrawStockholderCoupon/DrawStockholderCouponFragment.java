/*
 * Collects a name and an ID number, sends them through DrawStockholderCouponAsync with the flag
 * "S", and shows the outcome in dialogs. A bt_send click goes through MyOnClickListener to the
 * static sendFromListener, then to sendData. sendData checks the fields, starts the task, and
 * blocks a worker thread on its result before moving back to the UI thread. Non-"00" codes that
 * arrive by broadcast are shown by a receiver that is active from onResume to onStop, while a "00"
 * result from the task opens the success dialog. mContext is cached from getContext() and set to
 * null in onDestroy, and that null value tells late callbacks to stop.
 */
package com.selnetix.chiefpos_trk.PageFragmentDrawStockholderCoupon;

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

public class DrawStockholderCouponFragment extends BaseFragment {

    /**
     * Filled on demand in onCreateView, onResume and onViewCreated and cleared in onDestroy; the
     * result runnable in sendData treats null as a sign that the fragment is gone and returns.
     */
    public Context mContext;
    public Activity mActivity;
    /**
     * Built only while this field is null and never set back to null, so repeated sends keep the
     * first dialog reference; onStop and each result dismiss it.
     */
    public ProgressDialog progressDialog;

    public EditText ed_name, ed_id_nbr;
    public Button bt_send;

    /***********************************************************************************************
     * Override method
     **********************************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_draw_stockholder_coupon, null);

        if(mContext == null) mContext = getContext();

        ed_name = rootView.findViewById(R.id.ed_name);
        ed_id_nbr = rootView.findViewById(R.id.ed_id_nbr);
        bt_send = rootView.findViewById(R.id.bt_send);
        // The context handed to the listener is later cast to Activity in sendData, so it has to
        // be an Activity context.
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

        // Every registration here is matched by unregisterReceiver in onStop, which limits
        // delivery of the DRAW_STOCKHOLDER_COUPON_ERROR_CODE action to the resumed-to-stopped
        // span.
        BroadcastMSG.registerAppReceiver(mContext, getDrawStockholderCouponErrorCodeReturn, new IntentFilter("DRAW_STOCKHOLDER_COUPON_ERROR_CODE"));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The loading dialog is closed when the fragment stops so it is not left on screen; a
        // later result may dismiss it again.
        if(progressDialog != null) progressDialog.dismiss();
        if(getDrawStockholderCouponErrorCodeReturn != null) mContext.unregisterReceiver(getDrawStockholderCouponErrorCodeReturn);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null) mContext = getContext();
        if(mActivity == null) mActivity = getActivity();

        // Sets the header page name from R.string.page_draw_stockholder_coupon, hides the global
        // page-name view, and shows the small logo.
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
            // Only the bt_send id is matched; clicks from other views do nothing.
            switch (v.getId()){
                case R.id.bt_send :      sendFromListener(DrawStockholderCouponFragment.this, context);           break;
            }
        }
    }


    /***********************************************************************************************
     * BroadcastReceiver
     **********************************************************************************************/
    public BroadcastReceiver getDrawStockholderCouponErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // "00" is skipped, and every other code, for example "05", produces a reminder dialog.
            String errorCode = intent.getStringExtra("ApiResponseCode");
            if(!errorCode.equals("00")) {
                String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                // A missing message becomes an empty string, so buildErrorMsg receives the code
                // with either the sent message or "".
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

                // The context must be an Activity for this cast, and no dialog appears once that
                // activity is finishing.
                if(!((Activity)context).isFinishing() && !successDialog.isShowing()) successDialog.show();
            }
        }
    };


    /***********************************************************************************************
     * Method
     **********************************************************************************************/
    public static void sendFromListener(DrawStockholderCouponFragment drawStockholderCouponFragment, Context context) {
        // Static bridge from the click listener to the private instance method sendData.
        drawStockholderCouponFragment.sendData(context);
    }
    /**
     * Validation, task start and result handling are each wrapped in a try block whose catch
     * discards the exception, so any failure ends the send silently.
     */
    private void sendData(Context context) {
        try {
            String ownerName = ed_name.getText().toString();
            String ownerIdNbr = ed_id_nbr.getText().toString();

            // The name is checked first, so with both fields empty the user sees only the name
            // hint and no request is made.
            if(ownerName == null || ownerName.equals("")) {
                Toast.makeText(context, R.string.zht_hint_typing_name, Toast.LENGTH_LONG).show();
                return;
            }
            if(ownerIdNbr == null || ownerIdNbr.equals("")) {
                Toast.makeText(context, R.string.text_please_input_id_number, Toast.LENGTH_LONG).show();
                return;
            }

            if (progressDialog == null && !((Activity) context).isFinishing()) progressDialog = ViewControl.setLoadingDialog(context);

            // get() waits for the task's code string on a worker thread, not the click thread, and
            // the code is used on the UI thread.
            final DrawStockholderCouponAsync drawStockholderCouponAsync = new DrawStockholderCouponAsync(context, ownerName, ownerIdNbr, "S");
            // The flag "S" is the only difference from the call in DrawEmployeeBenefitFragment,
            // which passes "E".
            drawStockholderCouponAsync.execute();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
            // Waits on this worker thread for the task's code; if get() throws, nothing is posted
            // to the UI thread and the loading dialog stays as it is.
            String errorCode = drawStockholderCouponAsync.get();
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Once onDestroy has cleared mContext, a late result is discarded here.
                        if (mContext == null) return;

            if(progressDialog != null) progressDialog.dismiss();

            // Traced outcomes: "" ends the callback, "00" opens the congratulation dialog, and a
            // code such as "12" returns after only the loading dialog is dismissed.
            if (!errorCode.equals("")){
                if(!errorCode.equals("00")) return;

                AlertDialog successDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.text_congratulation)
                        .setMessage(R.string.hint_get_draw_stockholder_coupon)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Pops the back stack before switching to a new HomeFragment
                                // through BaseFragment's changeFragment, then closes the dialog.
                                ViewControl.popBackFragment(0);
                                changeFragment(new HomeFragment(), null);
                                dialog.dismiss();
                            }
                        })
                        .create();

                // The success dialog is shown only while the activity is not finishing and the
                // dialog is not already showing.
                if (!((Activity)context).isFinishing() && !successDialog.isShowing()) successDialog.show();
            }

                    } catch (Exception e) {
                    }
                }
            });
                    } catch (Exception e) {
                    }
                }
            }).start();
        } catch (Exception e){
        }
    }

}
