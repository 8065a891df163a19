/*
 * Shows the member's scannable card: QR code, barcode and card number from MemberInfoData, a
 * countdown of MemberInfoData.dynamicMillis, a hint text fetched by GetSweetMessageAsync, and
 * three icons sharing one MemberBarcodeOnClickListener. onCreateView binds the views and starts
 * the hint fetch. onViewCreated raises the window brightness to full, picks the online or offline
 * layout, fills the card through findViews, starts the tick loop and broadcasts RESET_TIMER_BS.
 * While the fragment is resumed, a GET_RETURN_RESET_TIMER_BS broadcast reloads the card and
 * restarts the countdown through handler message 2. onStop unregisters that receiver and restores
 * the saved brightness, and onDestroy nulls the views so the tick loop stops at its next null
 * check.
 */
package com.selnetix.chiefpos_trk.TabFragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.ListenerUtils.MemberBarcodeOnClickListener;
import com.selnetix.chiefpos_trk.PostAsync.GetSweetMessageAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.concurrent.TimeUnit;

public class MemberBarcodeFragment extends BaseFragment {

    public Context mContext;
    public Activity mActivity;

    public ImageView iv_QRCode;
    public ImageView iv_barcode;

    public TextView tv_cardNumber;
    public TextView tv_timer;

    public TextView tv_hint;

    public ImageView iv_point;
    public ImageView iv_trk_coin;
    public ImageView iv_discount_coupon;
    public TextView page_check_point;
    public TextView page_trk_coin;
    public TextView page_discount_coupon;
    public LinearLayout ll_with_network;
    public LinearLayout ll_no_network;

    /**
     * Holds the system brightness read in onViewCreated, which onStop writes back. It stays 0 if
     * that read threw.
     */
    public int curBrightnessValue;

    // Message 1 ticks the countdown display once per second; message 2 restarts the tick loop.
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @SuppressLint("DefaultLocale")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Splits dynamicMillis into whole minutes and leftover seconds. For example,
                    // 125000 ms gives 2 minutes and 125 minus 120 = 5 seconds, shown as 02 m 05 s.
                    // The handler only reads the value, so the display changes only as
                    // MemberInfoData.dynamicMillis changes.
                    String time =
                            String.format("%02d m %02d s",
                                    TimeUnit.MILLISECONDS.toMinutes(MemberInfoData.dynamicMillis),
                                    TimeUnit.MILLISECONDS.toSeconds(MemberInfoData.dynamicMillis) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(MemberInfoData.dynamicMillis))
                            );
                    // Taken when the text holds both 00 m and 01 s, as in 00 m 01 s. One second
                    // later it shows 00 m 00 s, and after another second it reloads the card
                    // number and resumes ticking. This path stores nothing in tickRunnable.
                    if (time.contains("01 s") && time.contains("00 m")) {
                        // A null view means onDestroy has run. Breaking schedules nothing further,
                        // which ends the loop.
                        if (getTimerView() == null) {
                            break;
                        } else {
                            getTimerView().setText(time);
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getTimerView() == null) {
                                    return;
                                } else {
                                    getTimerView().setText("00 m 00 s");
                                }
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getCardNumberView() == null) {
                                            return;
                                        } else {
                                            // Reads dynamicCardNumber again here rather than
                                            // reusing the value that findViews showed.
                                            getCardNumberView().setText(MemberInfoData.dynamicCardNumber);
                                        }
                                        // Resumes the one-second ticks from whatever dynamicMillis
                                        // now holds.
                                        sendEmptyMessage(1);
                                    }
                                }, 1000);
                            }
                        }, 1000);
                    } else {
                        if (getTimerView() == null) {
                            break;
                        } else {
                            getTimerView().setText(time);
                        }
                        // Kept in a field so that message 2 can cancel this pending tick before it
                        // starts a new one. Without that, a restart would leave two tick loops
                        // running at once.
                        tickRunnable = new Runnable() {
                            @Override
                            public void run() {
                                sendEmptyMessage(1);
                            }
                        };
                        handler.postDelayed(tickRunnable, 1000);
                    }
                    break;
                }
                case 2: {
                    handler.removeCallbacks(tickRunnable);
                    sendEmptyMessage(1);
                    break;
                }
            }
        }

        // Holds the most recently scheduled regular tick. It is null until the first one is
        // posted.
        private Runnable tickRunnable;
    };

    /**
     * Must run after onCreateView has bound the fields, because it dereferences them. With no card
     * number, the images stay empty and tv_cardNumber keeps the label that onCreateView set.
     */
    private void findViews() {
        String cardNumber = MemberInfoData.dynamicCardNumber;

        if (cardNumber != null && !cardNumber.equals("")) {
            iv_QRCode.setImageBitmap(MemberInfoData.QRCode);
            iv_barcode.setImageBitmap(MemberInfoData.barcode);
            tv_cardNumber.setText(cardNumber);
        }

        MemberBarcodeOnClickListener listener = new MemberBarcodeOnClickListener(mContext, GlobalData.fm);

        iv_point.setOnClickListener(listener);
        iv_trk_coin.setOnClickListener(listener);
        iv_discount_coupon.setOnClickListener(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.fragment_member_barcode, null);

        // Context and activity are fetched again at each entry point because onDestroy clears
        // them.
        if (mContext == null){
            mContext = getContext();
        }

        if (mActivity == null){
            mActivity = getActivity();
        }

        iv_QRCode = (ImageView) view.findViewById(R.id.iv_frag_member_barcode_qrcode);
        iv_barcode = (ImageView) view.findViewById(R.id.iv_frag_member_barcode_barcode);
        tv_cardNumber = (TextView) view.findViewById(R.id.tv_member_barcode_card_number);
        tv_timer = (TextView) view.findViewById(R.id.tv_member_barcode_timer);
        tv_hint = (TextView) view.findViewById(R.id.tv_member_card_hint);
        String mobileNumber = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
        String qrcode = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
        // Started before the background thread below, so that get() has a running task to wait on.
        final GetSweetMessageAsync sweetTask = new GetSweetMessageAsync(mContext, qrcode, mobileNumber, true);
        sweetTask.execute();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // get() waits for the task's result off the UI thread, and the hint is set once it
                // arrives. Any exception leaves the hint empty.
                String result;
                try {
                    result = sweetTask.get();
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "";
                }
                final String msg = result;
                // Posts back to the handler's thread, since views must be touched on the UI
                // thread. The null check covers a result that arrives after onDestroy.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tv_hint != null) {
                            tv_hint.setText(msg);
                        }
                    }
                });
            }
        }).start();

        iv_point = (ImageView) view.findViewById(R.id.iv_member_barcode_check_point);
        iv_trk_coin = (ImageView) view.findViewById(R.id.iv_member_barcode_trk_coin);
        iv_discount_coupon = (ImageView) view.findViewById(R.id.iv_member_barcode_check_discount_coupon);
        ll_with_network = (LinearLayout) view.findViewById(R.id.ll_member_barcode_with_network);
        ll_no_network = (LinearLayout) view.findViewById(R.id.ll_member_barcode_no_network);

        page_check_point = (TextView) view.findViewById(R.id.page_check_point);
        page_trk_coin = (TextView) view.findViewById(R.id.page_trk_coin);
        page_discount_coupon = (TextView) view.findViewById(R.id.page_discount_coupon);

        // SwitchLanguage returns a resource id that it looks up by type and name, and getString
        // turns that id into the label.
        page_check_point.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "page_check_point")));
        page_trk_coin.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_voucher")));
        page_discount_coupon.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "page_my_ticket")));

        // Shows a placeholder label, which findViews later replaces with the real number when one
        // exists.
        tv_cardNumber.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_card_number")));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing these makes the handler callbacks and the receiver stop at their null checks
        // instead of touching destroyed views.
        mContext = null;
        mActivity = null;
        iv_QRCode = null;
        iv_barcode = null;
        tv_cardNumber = null;
        tv_timer = null;
        tv_hint = null;
        iv_point = null;
        iv_trk_coin = null;
        iv_discount_coupon = null;
        ll_with_network = null;
        ll_no_network = null;
        curBrightnessValue = 0;
    }

    private TextView getTimerView() {
        return tv_timer;
    }

    private TextView getCardNumberView() {
        return tv_cardNumber;
    }

    private Handler getHandler() {
        return handler;
    }

    private ImageView getQRCodeView() {
        return iv_QRCode;
    }

    private ImageView getBarcodeView() {
        return iv_barcode;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mContext == null){
            mContext = getContext();
        }

        if (mActivity == null){
            mActivity = getActivity();
        }

        // Registered on every resume and unregistered in onStop, so resets apply only while the
        // fragment is visible.
        BroadcastMSG.registerAppReceiver(mContext, getReturnResetTimer, new IntentFilter("GET_RETURN_RESET_TIMER_BS"));
    }

    public BroadcastReceiver getReturnResetTimer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no card number, nothing is refreshed and the countdown is not restarted. A null
            // view also returns early and skips the restart.
            String cardNumber = MemberInfoData.dynamicCardNumber;
            if (cardNumber == null || cardNumber.equals("")) {
                return;
            } else {
                if (getQRCodeView()==null){return;}else{
                    getQRCodeView().setImageBitmap(MemberInfoData.QRCode);
                }
                if (getBarcodeView()==null){return;}else{
                    getBarcodeView().setImageBitmap(MemberInfoData.barcode);
                }
                if (getCardNumberView() == null) {
                    return;
                } else {
                    getCardNumberView().setText(cardNumber);
                }
                // Message 2 cancels the pending tick and redraws the countdown at once from the
                // current dynamicMillis.
                getHandler().sendEmptyMessage(2);
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();

        if (getReturnResetTimer != null){
            // Pairs with the registration made in onResume.
            mContext.unregisterReceiver(getReturnResetTimer);
        }

        if (mActivity == null){
            return;
        }

        // Puts back the brightness saved in onViewCreated. If that read failed, the saved value is
        // 0 and the window gets brightness 0.
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        // Divides the saved system brightness (0 to 255) by 255. For example, 51 gives 0.2.
        lp.screenBrightness = Float.parseFloat(String.valueOf(curBrightnessValue))/ (float) 255;

        mActivity.getWindow().setAttributes(lp);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null){
            mContext = getContext();
        }

        if (mActivity == null){
            mActivity = getActivity();
        }

        try{
            // Reads the system brightness before overriding it so that onStop can restore it. If
            // this throws, the window brightness is left unchanged.
            curBrightnessValue = android.provider.Settings.System.getInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
            // Sets 1, the maximum brightness, which overrides the system value for this window
            // only.
            lp.screenBrightness = 1;
            mActivity.getWindow().setAttributes(lp);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Exactly one of the two layouts ends up visible. The visibility checks skip setVisibility
        // calls that would change nothing.
        if (CheckUtils.checkInternetConnection(mContext)) {
            if (ll_with_network.getVisibility() != View.VISIBLE) {
                ll_with_network.setVisibility(View.VISIBLE);
            }

            if (ll_no_network.getVisibility() != View.GONE) {
                ll_no_network.setVisibility(View.GONE);
            }
        } else {
            if (ll_no_network.getVisibility() != View.VISIBLE) {
                ll_no_network.setVisibility(View.VISIBLE);
            }

            if (ll_with_network.getVisibility() != View.GONE) {
                ll_with_network.setVisibility(View.GONE);
            }
        }


        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "page_member_barcode")));

        // Hides the shared page title and shows the small logo in its place. Both are global views
        // kept in GlobalData.
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        // findViews runs before the first tick, so the card number and images are in place when
        // the countdown starts.
        findViews();
        handler.sendEmptyMessage(1);

        // Sends RESET_TIMER_BS when the view opens. The receiver registered in onResume listens
        // for a different action, GET_RETURN_RESET_TIMER_BS.
        Intent resetIntent = new Intent();
        resetIntent.setAction("RESET_TIMER_BS");

        mContext.sendBroadcast(resetIntent);
    }
}
