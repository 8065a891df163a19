/*
 * Shows one discount coupon's detail page, filled from the fragment arguments, and lets the user
 * redeem it in the way the arguments select: an on-screen QR code with a countdown, a camera scan,
 * or a typed code. onCreateView binds the views, then onViewCreated calls findViews, which fills
 * the page and attaches the button listeners. Those listeners open dialogs, start ScannerActivity
 * through handler, or start ChequeScanWriteOffAsync. Write-off results arrive through the
 * chequeWriteOff receiver, which onStart registers and onStop unregisters. Several exits pop the
 * back stack and open DiscountCouponFragment, passing the coupon type from the arguments.
 */
package com.selnetix.chiefpos_trk.PageFragmentDiscountCoupon;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.BarcodeUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.DynamicCardNumberUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GAUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.TimeParser;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.DiscountCouponItem;
import com.selnetix.chiefpos_trk.PostAsync.ChequeScanWriteOffAsync;
import com.selnetix.chiefpos_trk.R;
import com.selnetix.chiefpos_trk.ScannerUtils.ScannerActivity;

import java.util.concurrent.TimeUnit;

public class DiscountCouponItemFragment extends BaseFragment {

    /**
     * Filled from getContext in onCreateView, onViewCreated and onResume when it is null, and
     * cleared in onDestroy. Many methods below return early when it is null.
     */
    public Context mContext;
    /**
     * Used to get the layout inflater for the dialogs. The dialog paths return early when it is
     * null.
     */
    public Activity mActivity;
    /**
     * Created by connectApiNDo only when it is null and the activity is not finishing. It is
     * dismissed there and again in onStop.
     */
    public ProgressDialog progressDialog;
    /**
     * The handler sets this just before ScannerActivity starts. The next onResume sees it, clears
     * it and navigates to the coupon list once.
     */
    public boolean isBackFromQRWriteOff = false;

    public ImageView iv_img;
    public TextView tv_date;
    public TextView tv_description;
    public Button bt_use;
    public Button btn_scan;
    public Button btn_key_in;
    public Button btn_give_to_frend;
    /**
     * The full coupon ID from the "IDNumber" argument. connectApiNDo shows a toast instead of the
     * QR dialog when it is null or empty.
     */
    public String idNumber;
    /**
     * Read from the "map" serializable argument. Its T5549 value is sent to both the scanner and
     * the write-off task.
     */
    public DiscountCouponItem discountCouponItem;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int SCAN_PERMISSION = 0;

    /**
     * What 1 is the only case handled. It is sent by the scan button, either directly or after
     * camera permission is granted.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // These static ViewControl flags are set before ScannerActivity starts, so it
                    // runs with scanComeFromChequeWriteOff true and the other two false.
                    ViewControl.scanComeFromScanActivity = false;
                    ViewControl.scanComeFromQRcodeOrNot = false;
                    ViewControl.scanComeFromChequeWriteOff = true;
                    // Set before the context check, so even when mContext is null the next
                    // onResume still pops back to the coupon list.
                    isBackFromQRWriteOff = true;
                    if (mContext == null) return;
                    Intent i = new Intent();
                    i.setClass(mContext, ScannerActivity.class);
                    // The coupon's T5549 goes to the scanner under the key "T5549".
                    // discountCouponItem comes from the arguments read in findViews.
                    i.putExtra("T5549", discountCouponItem.getT5549());
                    startActivity(i);
                    break;
            }
        }
    };

    /**
     * Starts ChequeScanWriteOffAsync with the coupon's T5549 and the typed code. Nothing is
     * returned here; the page reacts only through the chequeWriteOff receiver.
     */
    private void connectApiChequeScanQrWiteOff(DiscountCouponItem discountCouponItem, String stringQrCode) {
        if (mContext == null) return;
        String stLoginPassword = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
        String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
        String t5549 = discountCouponItem.getT5549();
        new ChequeScanWriteOffAsync(mContext, t5549, stringQrCode).execute();
    }

    /**
     * Shows the use-coupon dialog: a QR code of the full ID, the ID as text, and a countdown of
     * AppData.app01 milliseconds. Any exception is caught and printed, so a failure leaves no
     * dialog on screen.
     */
    private void connectApiNDo(DiscountCouponItem discountCouponItem) {
        if (discountCouponItem == null) return;
        try {
            if (mContext == null) return;
            // The cast requires mContext to be an Activity. The loading dialog is created only if
            // none exists yet.
            if (progressDialog == null && !((Activity) mContext).isFinishing())
                progressDialog = ViewControl.setLoadingDialog(mContext);

            discountCouponItem.getT554901();

            if (progressDialog != null) progressDialog.dismiss();
            // With no ID the user sees the text_nothing_to_show toast, and neither the analytics
            // event nor the dialog happens.
            if (idNumber == null || idNumber.equals("")) {
                Toast.makeText(mContext, mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_nothing_to_show")), Toast.LENGTH_SHORT).show();
                return;
            }


            //GA
            sendGAMsg();
            //GA

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // If mActivity is null at this point, the analytics event has already been sent but no
            // dialog is shown.
            if (mActivity == null) return;
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View alertview = inflater.inflate(R.layout.item_discount_coupon_item_use_coupon_dialog, null);
            builder.setView(alertview);

            TextView tv_title = (TextView) alertview.findViewById(R.id.tv_discount_coupon_item_title);
            ImageView iv_qrCode = (ImageView) alertview.findViewById(R.id.iv_discount_coupon_item_qrcode);
            TextView tv_barcode_number = (TextView) alertview.findViewById(R.id.tv_discount_coupon_item_barcode_number);
            final TextView tv_timer = (TextView) alertview.findViewById(R.id.tv_discount_coupon_item_barcode_timer);
            TextView tv_btn_pos = (TextView) alertview.findViewById(R.id.tv_discount_coupon_item_dialog_pos_btn);
            tv_btn_pos.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_close")));

            final AlertDialog alertDialog;
            alertDialog = builder.create();
            // The dialog is not cancelable, so only the close button, through its confirmation
            // dialog, can take the user off it.
            alertDialog.setCancelable(false);

            // QR code and number show the full ID; the field keeps only its first 12 characters
            String stringQRCode = idNumber;

            // An ID shorter than 12 characters makes substring throw. The catch at the end handles
            // it, and no dialog appears.
            idNumber = idNumber.substring(0, 12);
            tv_title.setText(discountCouponItem.getT554913());

            String stringDynamicCardNumber = DynamicCardNumberUtils.getDynamicCardNumbr(idNumber);
            // The QR bitmap encodes the full ID captured before truncation, not the 12-character
            // prefix.
            Bitmap bitmapQR = BarcodeUtils.buildQRcode(mContext, stringQRCode);

            iv_qrCode.setImageBitmap(bitmapQR);

            tv_barcode_number.setText(stringQRCode);

            // The close button does not dismiss at once. It opens a confirmation dialog, and only
            // its positive button leaves the page.
            tv_btn_pos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View alertview = inflater.inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
                    builder.setView(alertview);

                    TextView tv_pos_btn = (TextView) alertview.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
                    TextView tv_neg_btn = (TextView) alertview.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
                    TextView tv_msg1 = (TextView) alertview.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
                    TextView tv_msg2 = (TextView) alertview.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
                    TextView tv_title = (TextView) alertview.findViewById(R.id.tv_alertdialog_customview_havetitle_title);
                    final AlertDialog dialog = builder.create();

                    String title = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_remind"));
                    String msg1 = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "hint_discount_coupon_finish_and_back"));

                    tv_pos_btn.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_sure")));
                    tv_neg_btn.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_cancel")));

                    tv_title.setText(title);
                    tv_msg1.setText(msg1);
                    tv_msg2.setVisibility(View.GONE);

                    tv_pos_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both the confirmation and the QR dialog are dismissed before the
                            // back stack is popped and DiscountCouponFragment replaces this page.
                            alertDialog.dismiss();
                            dialog.dismiss();
                            ViewControl.popBackFragment(0);
                            Bundle bundle1 = getArguments();
                            // The "type" argument is forwarded as "DiscountCouponType". Without
                            // arguments it stays an empty string.
                            String Type = "";
                            if (bundle1 != null) Type = bundle1.getString("type");
                            Bundle bundle = new Bundle();
                            bundle.putString("DiscountCouponType", Type);
                            changeFragmentWithTag(new DiscountCouponFragment(), bundle, "DiscountCouponFragment");
                        }
                    });

                    tv_neg_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel closes only the confirmation. The QR dialog and its countdown
                            // stay up.
                            dialog.dismiss();
                        }
                    });


                    dialog.show();
                }
            });

            alertDialog.show();

            final String msg2 = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "discount_alert_use_msg2_4"));
            final String stringTimeOut = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "barcode_timeout"));
            // Counts down AppData.app01 milliseconds and ticks every 1000 ms, rewriting tv_timer
            // on each tick.
            new CountDownTimer(AppData.app01, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Minutes and the remaining seconds. For example, 125000 ms gives 2 minutes
                    // and 125 − 120 = 5 seconds, shown as "02 : 05 " followed by msg2.
                    String stringTimer = String.format("%02d : %02d ",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                    tv_timer.setText(stringTimer + " " + msg2);
                }

                @Override
                public void onFinish() {
                    // When time runs out, the countdown text is replaced by the barcode_timeout
                    // string. The QR code itself stays shown.
                    tv_timer.setText(stringTimeOut);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the arguments into the views and wires every button. It needs the views bound in
     * onCreateView and mContext set, and returns silently when the arguments are missing.
     */
    private void findViews() {
        Bundle bundle = getArguments();
        if (bundle == null) return;
        String date = bundle.getString("date");
        String urlImageItem = bundle.getString("urlImageBig");
        String description = bundle.getString("description");
        String canGiveToFriend = bundle.getString("canGiveToFriend");
        // Only the exact string "1" shows the give-to-friend button. Null or any other value hides
        // it.
        boolean boolCanGiveToFriend = canGiveToFriend != null && canGiveToFriend.equals("1");
        String redeemOption = bundle.getString("redeemOption");  // 1:立即使用 2:掃碼使用 3:鍵入條碼
        idNumber = bundle.getString("IDNumber");

        discountCouponItem = (DiscountCouponItem) bundle.getSerializable("map");


        String stringNewDate = StringParser.getCompleteDate(mContext, date);
        String stringPic = null;
        // Takes the last four characters as the image extension. URLs shorter than four characters
        // leave stringPic null.
        if (urlImageItem != null && urlImageItem.length() >= 4)
            stringPic = urlImageItem.substring(urlImageItem.length() - 4, urlImageItem.length());
        if (mContext == null || iv_img == null) return;
        if (urlImageItem != null && !urlImageItem.equals("")) {
            // The comparison ignores case. For example, "a.PNG" loads with Glide, while "a.jpeg"
            // yields "jpeg" and no image is loaded.
            if (stringPic.equalsIgnoreCase(".jpg") || stringPic.equalsIgnoreCase(".png") || stringPic.equalsIgnoreCase(".gif")) {
                Glide.with(mContext).load(urlImageItem).into(iv_img);
            }
        }
        if (tv_date == null || tv_description == null) return;

        tv_date.setText(stringNewDate);
        tv_description.setText(description);

        if (btn_give_to_frend == null) return;
        if (boolCanGiveToFriend) btn_give_to_frend.setVisibility(View.VISIBLE);
        else btn_give_to_frend.setVisibility(View.GONE);

        // All three redeem buttons are hidden first, so at most one becomes visible. An unmatched
        // option leaves all of them hidden.
        bt_use.setVisibility(View.GONE);
        btn_scan.setVisibility(View.GONE);
        btn_key_in.setVisibility(View.GONE);

        switch (redeemOption) {
            case "1":
                bt_use.setVisibility(View.VISIBLE);
                break;
            case "2":
                btn_scan.setVisibility(View.VISIBLE);
                break;
            case "3":
                btn_key_in.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // Each early return below also skips wiring every button after it, so a missing view
        // leaves the later buttons without listeners.
        if (bt_use == null) return;
        bt_use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                if (mActivity == null) return;
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View alertview = inflater.inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
                builder.setView(alertview);

                TextView tv_pos_btn = (TextView) alertview.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
                TextView tv_neg_btn = (TextView) alertview.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
                TextView tv_msg1 = (TextView) alertview.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
                TextView tv_msg2 = (TextView) alertview.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
                TextView tv_title = (TextView) alertview.findViewById(R.id.tv_alertdialog_customview_havetitle_title);
                final AlertDialog alertDialog = builder.create();

                String title = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_remind"));
                String msg1 = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "discount_alert_use_msg1"));
                // The int that TimeParser.millisToMin returns for the same AppData.app01 used by
                // the countdown goes into the warning text.
                int num = TimeParser.millisToMin(AppData.app01);
                String msg2_1 = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "discount_alert_use_msg2_1"));
                String msg2_2 = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "discount_alert_use_msg2_2"));
                String msg2_3 = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "discount_alert_use_msg2_3"));
                String msg2_4 = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "discount_alert_use_msg2_4"));

                tv_pos_btn.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_sure")));
                tv_neg_btn.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_cancel")));

                // Builds three lines with num in the middle. For example, with num 5 it reads
                // msg2_1, then msg2_2 " 5 " msg2_3, then msg2_4. The result is shown in red.
                String msg2 = String.format(msg2_1 + "\n" + msg2_2 + " %s " + msg2_3 + "\n" + msg2_4, num);

                tv_title.setText(title);
                tv_msg1.setText(msg1);
                tv_msg2.setText(msg2);
                tv_msg2.setTextColor(Color.RED);

                tv_pos_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming opens the QR dialog through connectApiNDo first; this warning
                        // dialog is dismissed afterwards.
                        connectApiNDo(discountCouponItem);
                        alertDialog.dismiss();
                    }
                });

                tv_neg_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });


                alertDialog.show();
            }
        });

        if (btn_give_to_frend == null) return;
        btn_give_to_frend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The friend fragment gets this fragment's own arguments bundle. It is added to
                // the back stack under its class name, so back returns here.
                Bundle args = getArguments();
                FragmentTransaction ft = GlobalData.fm.beginTransaction();
                DiscountCouponItemToFriendFragment discountCouponItemToFriendFragment = new DiscountCouponItemToFriendFragment();
                discountCouponItemToFriendFragment.setArguments(args);
                ft.replace(R.id.frame_fragment_contain, discountCouponItemToFriendFragment);
                ft.addToBackStack(DiscountCouponItemToFriendFragment.class.getName());
                ft.commit();
            }
        });

        if (btn_scan == null) return;
        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mContext == null) return;
                // The scanner starts only when the camera permission is already granted, or when
                // the API level is below M, which has no runtime request.
                int checkCameraPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
                if (checkCameraPermission != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From M onward the result arrives in onRequestPermissionsResult with code
                        // SCAN_PERMISSION.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, SCAN_PERMISSION);
                    } else {
                        handler.sendEmptyMessage(1);
                    }

                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        });

        if (btn_key_in == null) return;
        btn_key_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                if (mActivity == null) return;
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Opens a dialog where the code is typed by hand instead of scanned.
                View alertview = inflater.inflate(R.layout.item_discount_coupon_key_in_qrcode, null);
                builder.setView(alertview);
                TextView tv_pos_btn = (TextView) alertview.findViewById(R.id.tv_pos_btn);
                TextView tv_neg_btn = (TextView) alertview.findViewById(R.id.tv_neg_btn);
                final EditText ed_qrcode = (EditText) alertview.findViewById(R.id.ed_qrcode);
                final AlertDialog alertDialog = builder.create();

                tv_pos_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The text is trimmed and sent as it is. An empty field is passed on as an
                        // empty string.
                        String stringQrCode = ed_qrcode.getText().toString().trim();
                        connectApiChequeScanQrWiteOff(discountCouponItem, stringQrCode);
                        alertDialog.dismiss();
                    }
                });

                tv_neg_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });


                alertDialog.show();
            }
        });
    }

    /**
     * Sends an analytics event named after the "type" argument: "N" becomes ticket_sale, "S"
     * becomes shareholder_ticket, and anything else sends an empty name.
     */
    private void sendGAMsg() {
        Bundle bundle = getArguments();
        String type = "";
        if (bundle == null) type = "";
        else type = bundle.getString("type");
        switch (type) {
            case "N":
                type = "ticket_sale";
                break;
            case "S":
                type = "shareholder_ticket";
                break;
            default:
                type = "";
                break;
        }
        GAUtils.sendGAEvent(mContext, type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views into the fields that findViews later fills. mContext and mActivity are
        // set here first, since the bt_use label needs mContext.
        View view = inflater.inflate(R.layout.fragment_discount_coupon_item, null);
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
        ViewControl.setIsDiscountCoupon(true);

        tv_date = (TextView) view.findViewById(R.id.tv_discount_coupon_item_date);
        tv_description = (TextView) view.findViewById(R.id.tv_discount_coupon_item_description);
        iv_img = (ImageView) view.findViewById(R.id.iv_discount_coupon_item_img);
        bt_use = (Button) view.findViewById(R.id.bt_discount_coupon_item_use);
        btn_scan = (Button) view.findViewById(R.id.bt_discount_coupon_scan);
        btn_key_in = (Button) view.findViewById(R.id.bt_discount_coupon_key_in);
        btn_give_to_frend = (Button) view.findViewById(R.id.bt_discount_coupon_item_to_friend);

        // The use button's label comes from the language-switched text_use_immediately string.
        bt_use.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_use_immediately")));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once these are cleared, later handler messages and the coupon methods return early on
        // their null checks.
        mContext = null;
        mActivity = null;
        iv_img = null;
        tv_date = null;
        tv_description = null;
        bt_use = null;
        btn_give_to_frend = null;
        idNumber = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case SCAN_PERMISSION:
                // On a grant, message 1 is posted after a 700 ms delay rather than sent at once.
                // On a denial or an empty result, a fixed toast is shown and the scanner does not
                // start.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(1);
                        }
                    }, 700);

                } else {
                    if (mContext == null) return;
                    Toast.makeText(mContext, "\u70ba\u65b9\u4fbf\u60a8\u4f7f\u7528\u6383\u63cf\u529f\u80fd, \u8acb\u540c\u610f\u76f8\u6a5f\u4f7f\u7528\u6b0a\u9650!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
        // The flag is cleared before navigating, so a later resume does not repeat the pop and
        // replace.
        if (isBackFromQRWriteOff) {
            isBackFromQRWriteOff = false;
            ViewControl.popBackFragment(0);
            Bundle bundle1 = getArguments();
            String Type = "";
            if (bundle1 != null) Type = bundle1.getString("type");
            Bundle bundle = new Bundle();
            bundle.putString("DiscountCouponType", Type);
            changeFragmentWithTag(new DiscountCouponFragment(), bundle, "DiscountCouponFragment");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only intents whose action is "GET_CHEQUE_WRITEOFF_RESULT" reach chequeWriteOff while the
        // fragment is started.
        IntentFilter chequeWriteOffFilter = new IntentFilter("GET_CHEQUE_WRITEOFF_RESULT");
        BroadcastMSG.registerAppReceiver(mContext, chequeWriteOff, chequeWriteOffFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any loading dialog left by connectApiNDo when the fragment stops.
        if (progressDialog != null) progressDialog.dismiss();
        // This pairs with the registration in onStart. Each onStart registers again, so every
        // start must be matched by this onStop.
        if (chequeWriteOff != null) mContext.unregisterReceiver(chequeWriteOff);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        // Sets the page title through ViewControl, then hides the shared page-name view and shows
        // the small logo, both held statically in GlobalData.
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "page_discount_coupon")));
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);
        // Runs after onCreateView has bound the views and mContext has been set just above, which
        // findViews relies on.
        findViews();
    }

    /******************************************Broadcast*******************************************/

    public BroadcastReceiver chequeWriteOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles a write-off result. Code "00" shows a success dialog that leads back to the
            // coupon list; any other code shows an error dialog and stays on this page.
            String apiResponseCodeKey = "ApiResponseCode";
            String apiResponseErrorMsgKey = "ApiResponseErrorMsg";

            String rtnCode = intent.getStringExtra(apiResponseCodeKey);
            // An intent without the ApiResponseCode extra is ignored.
            if (rtnCode == null) return;
            if (rtnCode.equals("00")) {
                String title = getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_remind"));
                // A fixed success text, not taken from the language-switched resources.
                String msg = "\u6838\u92b7\u6210\u529f";
                String btn_pos = getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_sure"));

                new AlertDialog.Builder(mContext)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(btn_pos,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Confirming success pops back and opens
                                        // DiscountCouponFragment with the stored type, the same
                                        // way the QR dialog's close path does.
                                        ViewControl.popBackFragment(0);
                                        Bundle bundle1 = getArguments();
                                        String Type = "";
                                        if (bundle1 != null) Type = bundle1.getString("type");
                                        Bundle bundle = new Bundle();
                                        bundle.putString("DiscountCouponType", Type);
                                        changeFragmentWithTag(new DiscountCouponFragment(), bundle, "DiscountCouponFragment");
                                    }
                                }).show();
            } else {
                String message = intent.getStringExtra(apiResponseErrorMsgKey);
                // A missing error text is turned into an empty string before it is combined with
                // the code.
                if (message == null || message.equals("")) message = "";
                String title = getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_error_happen"));
                String pos_btn = getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_sure"));
                // ErrorData.buildErrorMsg builds the shown text from the return code and the
                // server message. Its only button just closes the dialog.
                String finalMessage = ErrorData.buildErrorMsg(rtnCode, message);
                new AlertDialog.Builder(mContext)
                        .setTitle(title)
                        .setMessage(finalMessage)
                        .setPositiveButton(pos_btn,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        }
    };
}
