/*
 * A card-binding screen: the user types a card number and taps the bind button, and doBindCard
 * validates the input, shows a loading dialog and starts a BindCardAsync request. A background
 * thread waits for that request and then, on the UI thread, fills the card number, category and
 * expiry views before sending message 2 to the handler, which swaps the hint and input area for
 * the info panel. Error codes arrive separately through a broadcast receiver, which is registered
 * in onResume and unregistered in onStop; while registered, it shows an alert for any code other
 * than "00". Views and context fields are cleared in onDestroy, so late callbacks check them for
 * null first.
 */
package com.selnetix.chiefpos_trk.PageFragmentBindCard;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.BindCardAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.HashMap;

public class BindCardFragment extends BaseFragment {

    public LinearLayout ll_have_info;
    public LinearLayout ll_input_region;
    public TextView tv_none_info;
    public ProgressDialog progressDialog;
    public EditText ed_card_nbr;
    public Button bt_bind_card;
    public TextView tv_card_nbr;
    public TextView tv_card_category;
    public TextView tv_exp_date;
    public Context mContext;
    public Activity mActivity;

    /**
     * Set true in onResume and false in onStop, so it tracks whether the fragment is between those
     * two callbacks.
     */
    public boolean isFragmentNotStop = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bind_card, null);

        ll_have_info = (LinearLayout)view.findViewById(R.id.ll_data);
        ll_input_region = (LinearLayout)view.findViewById(R.id.ll_input_region);
        tv_none_info = (TextView)view.findViewById(R.id.tv_hint_text);
        ed_card_nbr = (EditText)view.findViewById(R.id.ed_card_nbr);
        bt_bind_card = (Button)view.findViewById(R.id.bt_bind_card);
        tv_card_nbr = (TextView)view.findViewById(R.id.tv_card_nbr);
        tv_card_category = (TextView)view.findViewById(R.id.tv_card_category);
        tv_exp_date = (TextView)view.findViewById(R.id.tv_exp_date);

        // The listener's constructor is private, but the outer class can still call it because the
        // listener is an inner class.
        bt_bind_card.setOnClickListener(new BindCardFragment.MyOnClickListener());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release memory
        ll_have_info = null;
        tv_none_info = null;
        mContext = null;
        mActivity = null;
        tv_card_nbr = null;
        tv_card_category = null;
        tv_exp_date = null;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Get Context
        if (mContext == null) {
            // onViewCreated and the click listener fill these same fields the same way, so
            // whichever of them runs first sets the value.
            mContext = getContext();
        }

        // Get Activity's Context
        if (mActivity == null) {
            mActivity = getActivity();
        }

        // 註冊 getBindCardErrorCodeReturn
        BroadcastMSG.registerAppReceiver(mContext, getBindCardErrorCodeReturn, new IntentFilter("GET_BIND_CARD_ERROR_CODE"));

        isFragmentNotStop = true;

    }

    @Override
    public void onStop() {
        super.onStop();

        // 關閉 progressDialog
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field matters because doBindCard only builds a new loading dialog when
            // this field is null.
            progressDialog = null;
        }

        if (getBindCardErrorCodeReturn != null) {
            mContext.unregisterReceiver(getBindCardErrorCodeReturn);
        }

        isFragmentNotStop = false;
    }

    /* Handler */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Message 1 shows the "no info" hint and hides the data panel. Message 2 does the
            // reverse and also hides the input region. doBindCard only ever sends 2.
            switch (msg.what) {
                // 未取得 API Data，未找到卡號
                case 1: {
                    if (ll_have_info != null) {
                        if (ll_have_info.getVisibility() != View.GONE) {
                            ll_have_info.setVisibility(View.GONE);

                        }
                    }

                    if (tv_none_info != null) {
                        if (tv_none_info.getVisibility() != View.VISIBLE) {
                            tv_none_info.setVisibility(View.VISIBLE);
                        }
                    }

                    break;
                }

                case 2: {
                    if (tv_none_info != null) {
                        if (tv_none_info.getVisibility() != View.GONE) {
                            tv_none_info.setVisibility(View.GONE);

                        }
                    }

                    if (ll_have_info != null) {
                        if (ll_have_info.getVisibility() != View.VISIBLE) {
                            ll_have_info.setVisibility(View.VISIBLE);
                        }
                    }

                    // Unlike the views above, this one is not null-checked; onDestroy never clears
                    // it.
                    ll_input_region.setVisibility(View.GONE);

                }

                default: {

                }
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) {
            mContext = getContext();
        }

        // Get Activity's Context
        if (mActivity == null) {
            mActivity = getActivity();
        }

        // 隱藏整個資訊容器
        ll_have_info.setVisibility(View.GONE);
        // 隱藏無資訊提示文字
        tv_none_info.setVisibility(View.GONE);

    }


    /* 接收綁定卡號錯誤碼的 Broadcast Receiver */
    public BroadcastReceiver getBindCardErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // "00" counts as success and is ignored here; any other code leads to an error dialog.
            final String errorCode = intent.getStringExtra("ApiResponseCode");
            if (!errorCode.equals("00")) {
                String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                // A missing or empty message is normalised to "" before it goes to
                // ErrorData.buildErrorMsg together with the code.
                if (errorMsg == null || errorMsg.equals("")) {
                    errorMsg = "";
                }
                String showErrorMsg = ErrorData.buildErrorMsg(errorCode, errorMsg);

                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(showErrorMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                // Showing a dialog on an activity that is already finishing would fail, so the
                // dialog is only shown while the activity is still alive.
                if (!((Activity)context).isFinishing()) {
                    if (!alertDialog.isShowing()) {
                        alertDialog.show();
                    }

                }
            }
        }
    };


    private void doBindCard() {

        // An empty field stops the flow here with a reminder dialog, and no request is sent.
        String card_nbr = ed_card_nbr.getText().toString();
        if (card_nbr == null || card_nbr.equals("")) {
            // 提醒使用者必須輸入卡號

            new AlertDialog.Builder(mContext)
                    .setTitle("提醒")
                    .setMessage("請輸入欲綁定卡號")
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .show();

            return;
        }

        try {
            // Without a context there is nothing to build dialogs or the request from, so the tap
            // does nothing.
            if (mContext == null) {
                // Activity not found
                return;
            }

            // 顯示資料取得中訊息
            if (progressDialog == null) {
                if (!((Activity)mContext).isFinishing()) {
                    // The dialog is only created when none exists, so repeated taps reuse a single
                    // loading dialog instead of stacking several.
                    progressDialog = ViewControl.setLoadingDialog(mContext);
                }
            }

            final BindCardAsync bindCardAsync = new BindCardAsync(mContext, card_nbr);
            bindCardAsync.execute();

            // BindCardAsync.get() blocks until the task finishes, so the wait runs on its own
            // thread; waiting on the main thread would freeze the screen.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final HashMap returnData = bindCardAsync.get();

                        // 關閉資料取得中訊息
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // A null or empty result map leaves the views untouched; the loading
                        // dialog is simply dismissed below.
                        if (returnData != null) {
                            if (!returnData.isEmpty()) {
                                // mActivity is null after onDestroy, so the update is skipped once
                                // the fragment is gone.
                                if (mActivity == null) {

                                    return;
                                }

                                // Views can only be changed on the UI thread, so the results are
                                // posted there from the worker thread.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checking one view is enough, because onDestroy clears it
                                        // together with the category and expiry views.
                                        if (tv_card_nbr == null) return;
                                        // 設定卡號
                                        tv_card_nbr.setText((CharSequence)returnData.get("T029901"));

                                        // 設定卡別
                                        tv_card_category.setText((CharSequence)returnData.get("T029902"));

                                        // 設定到期日
                                        String cardExpDate = StringParser.getDateFormat((String)returnData.get("T029905"));
                                        tv_exp_date.setText(cardExpDate + " 到期");

                                        // This switches the screen from the input state to the
                                        // filled info panel.
                                        handler.sendEmptyMessage(2);
                                    }
                                });
                            }
                        }

                        // 關閉資料取得中訊息
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception ex) {
                        // If the request fails or the wait is interrupted, the stack trace is
                        // printed and the screen is left as it was.
                        ex.printStackTrace();
                    }
                }
            }).start();

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {

            // A click can come before onResume has set the context, so it is filled here as well.
            if (mContext == null) {
                mContext = getContext();
            }

            // Only the bind button triggers a request, even though the listener could be attached
            // to other views.
            if (v.getId() == R.id.bt_bind_card) {
                // 開始執行綁定卡號
                doBindCard();
            }
        }
    }

}
