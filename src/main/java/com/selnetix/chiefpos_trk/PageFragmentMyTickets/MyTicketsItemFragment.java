/*
 * Shows one owned ticket from the fragment's argument Bundle, lets the user pick how many to use,
 * and then shows a QR code for scanning. onCreateView binds the views and the plus and minus
 * listeners. onViewCreated sets the shared page header and then calls findViews, which fills in
 * the date, image and description and wires up the use and give-to-friend buttons. Using a ticket
 * goes through a confirmation dialog into connectApiNDo, which puts the chosen count into the
 * ticket's code string, draws it as a QR code and starts a countdown. Closing that dialog leads
 * back to the ticket list, and the qty argument sets the upper bound for the count picker.
 */
package com.selnetix.chiefpos_trk.PageFragmentMyTickets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTransaction;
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
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.BarcodeUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GAUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.TimeParser;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.DiscountCouponItem;
import com.selnetix.chiefpos_trk.PageFragmentDiscountCoupon.DiscountCouponItemToFriendFragment;
import com.selnetix.chiefpos_trk.R;

import java.util.concurrent.TimeUnit;

public class MyTicketsItemFragment extends BaseFragment {
    /**
     * Taken from getContext() and getActivity() when still null, and cleared in onDestroy.
     * Listeners check these before building dialogs, so a click after destruction does nothing.
     */
    public Context mContext;
    public Activity mActivity;

    public ImageView iv_img;

    public TextView tv_date,tv_description;
    public Button bt_use,btn_give_to_frend,bt_number_minus,bt_number_plus;
    public EditText et_number;

    /**
     * qty is the largest count the user may choose, kept as the string from the arguments.
     * idNumber is the "="-separated code that becomes the QR content. choosedQty is read from
     * et_number when a use is confirmed.
     */
    public String idNumber,qty,choosedQty;

    /**
     * Created lazily in connectApiNDo and reused after that. onStop dismisses it so it does not
     * outlive the visible fragment.
     */
    public ProgressDialog progressDialog;
    /**
     * Runs from onViewCreated, after onCreateView has bound the view fields. Each null check
     * returns early, so a missing view also leaves every listener after it unset.
     */
    private void findViews() {
        Bundle bundle = this.getArguments();
        if (bundle == null) {
            return;
        }
        String date = bundle.getString("date");
        String urlImageBig = bundle.getString("urlImageBig");
        String description = bundle.getString("description");
        qty = bundle.getString("qty");
        String canGiveToFriend = bundle.getString("canGiveToFriend");
        // Only the exact string "1" enables sending. A missing value or any other value hides the
        // button.
        boolean enableSend = canGiveToFriend != null && canGiveToFriend.equals("1");
        idNumber = bundle.getString("IDNumber");
        // The coupon object travels under the key "map" and is passed on to connectApiNDo when the
        // use is confirmed.
        final DiscountCouponItem discountCouponItem = (DiscountCouponItem) bundle.getSerializable("map");


        String strippedDate_day = StringParser.getCompleteDate(mContext, date);

        String tempPic = null;
        // Keeps the last four characters as the file extension. For example, "banner.PNG" gives
        // ".PNG", which the case-insensitive check below accepts.
        if (urlImageBig != null && urlImageBig.length() >= 4) {
            tempPic = urlImageBig.substring(urlImageBig.length() - 4, urlImageBig.length());
        }

        if (mContext != null && iv_img != null) {
            // Glide loads only URLs ending in .jpg, .png or .gif. Any other URL leaves the
            // ImageView showing whatever the layout sets.
            if (urlImageBig != null && urlImageBig.equals("") == false
                    && (tempPic.equalsIgnoreCase(".jpg")
                    || tempPic.equalsIgnoreCase(".png")
                    || tempPic.equalsIgnoreCase(".gif"))) {
                Glide.with(mContext).load(urlImageBig).into(iv_img);
            }

            if (tv_date != null && tv_description != null) {
                tv_date.setText(strippedDate_day);
                tv_description.setText(description);

                // This check comes before the bt_use listener, so a missing give-to-friend button
                // also leaves the use button without a click handler.
                if(btn_give_to_frend == null) return;
                if(enableSend){
                    btn_give_to_frend.setVisibility(View.VISIBLE);
                }else{
                    btn_give_to_frend.setVisibility(View.GONE);
                }

                if(bt_use == null) return;
                bt_use.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //programmer set the dialog to some customized setting done as below
                        AlertDialog.Builder mBulider = new AlertDialog.Builder(mContext);

                        if (mActivity == null) {
                            return;
                        }

                        //programmer will set customized layout to the dialog
                        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View myView = inflater.inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn,null);
                        mBulider.setView(myView);

                        final TextView alert_btn_pos = (TextView) myView.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
                        final TextView alert_btn_neg = (TextView) myView.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
                        TextView alert_message_1 = (TextView) myView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
                        final TextView alert_message_2 = (TextView) myView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
                        TextView alert_title = (TextView) myView.findViewById(R.id.tv_alertdialog_customview_havetitle_title);
                        final AlertDialog mAlertDialog = mBulider.create();

                        String text_remind = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_remind"));
                        String my_tickets_alert_use_msg1 = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "my_tickets_alert_use_msg1"));
                        // The same duration later drives the QR countdown, so the minutes shown in
                        // this warning match the timer length.
                        int dddd = TimeParser.millisToMin(AppData.app01);
                        String discount_alert_use_msg2_1 = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "discount_alert_use_msg2_1"));
                        String discount_alert_use_msg2_2 = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "discount_alert_use_msg2_2"));
                        String discount_alert_use_msg2_3 = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "discount_alert_use_msg2_3"));
                        String discount_alert_use_msg2_4 = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "discount_alert_use_msg2_4"));

                        alert_btn_pos.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_sure")));
                        alert_btn_neg.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_cancel")));

                        // Joins the localized pieces into three lines, with a %s slot for the
                        // minute count. For example, if dddd is 5, the second line reads msg2_2,
                        // then " 5 ", then msg2_3.
                        String cacatencateString =discount_alert_use_msg2_1+"\n"+discount_alert_use_msg2_2+" %s "+discount_alert_use_msg2_3+"\n"+discount_alert_use_msg2_4;
                        String clllllStr=String.format(cacatencateString,dddd);

                        alert_title.setText(text_remind);
                        alert_message_1.setText(my_tickets_alert_use_msg1);
                        alert_message_2.setText(clllllStr);
                        // The red text marks the line that warns the code is only valid for a
                        // limited time.
                        alert_message_2.setTextColor(Color.RED);
                        alert_btn_pos.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Starts the QR step with the coupon captured from the arguments,
                                // then closes this confirmation dialog.
                                connectApiNDo(discountCouponItem);
                                mAlertDialog.dismiss();
                            }
                        });
                        alert_btn_neg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mAlertDialog.dismiss();
                            }
                        });
                        mAlertDialog.show();
                    }
                });

                if(btn_give_to_frend == null) return;
                btn_give_to_frend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the same argument Bundle on unchanged, so the send page receives
                        // the same coupon data this page was built from.
                        Bundle bundle = getArguments();
                        FragmentTransaction mTransaction = GlobalData.fm.beginTransaction();
                        DiscountCouponItemToFriendFragment fragment3 = new DiscountCouponItemToFriendFragment();

                        fragment3.setArguments(bundle);

                        mTransaction.replace(R.id.frame_fragment_contain, fragment3);
                        // Adding the transaction to the back stack lets the back button return to
                        // this ticket.
                        mTransaction.addToBackStack(DiscountCouponItemToFriendFragment.class.getName());
                        mTransaction.commit();
                    }
                });
            }
        }
    }

    /**
     * Each press of plus or minus changes the number in et_number by one within the allowed range.
     * The field must hold a parseable integer before the press.
     */
    public class NumberChangeOnClickListener implements View.OnClickListener{

        private NumberChangeOnClickListener() {}

        @Override
        public void onClick(View view) {
            int nowNumber = Integer.parseInt(et_number.getText().toString());
            int number = 0;
            // A view id that matches neither button leaves number at 0. The range check below then
            // restores the current value.
            switch (view.getId()){
                case R.id.bt_discount_coupon_item_exchange_number_minus:
                    number = nowNumber - 1;

                    break;
                case R.id.bt_discount_coupon_item_exchange_number_plus:
                    number = nowNumber + 1;
                    break;
            }

            //qty 為可用的最大張數，最少為1張
            int  intqty = Integer.valueOf(qty);

            // Keeps the count between 1 and qty. For example, with qty "3" and the field at 3,
            // plus gives 4, which is over 3, so the field stays 3. With the field at 1, minus
            // gives 0, which is below 1, so it stays 1.
            if(number > intqty || number<1){
                number = nowNumber;
            }

            final int finalNumber = number;
            // The field is updated on the main thread, and any exception from setText is only
            // printed.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        et_number.setText(String.valueOf(finalNumber));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Turns the ticket's "type" argument into a tag and sends it as a GA event. Without arguments,
     * or with a type not listed, the tag stays empty and the event is still sent with that empty
     * tag.
     */
    private void sendGAMsg() {
        Bundle bundle = this.getArguments();
        String s01;
        if (bundle == null) {
            s01 = "";
        } else {
            s01 = bundle.getString("type");
        }

        String tag = "";
        switch (s01){
            case "K":
                tag = "ticket_roller";
                break;
            case "N":
                tag = "ticket_bw";
                break;
            case "P":
                tag = "ticket_bld";
                break;
            case "B":
                tag = "ticket_kt";
                break;
            case "C":
                tag = "ticket_spa";
                break;
        }

        GAUtils.sendGAEvent(mContext, tag);
    }

    /**
     * 找出螢幕上的元件實體
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the container's layout params are not
        // applied to the root view.
        View view = inflater.inflate(R.layout.fragment_my_tickets_item, null);
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // Sets a global flag in ViewControl that is read outside this class.
        ViewControl.setIsDiscountCoupon(true);
        tv_date = (TextView)view.findViewById(R.id.tv_discount_coupon_item_date);
        tv_description = (TextView)view.findViewById(R.id.tv_discount_coupon_item_description);
        iv_img = (ImageView)view.findViewById(R.id.iv_discount_coupon_item_img);
        bt_use = (Button)view.findViewById(R.id.bt_discount_coupon_item_use);
        btn_give_to_frend = (Button)view.findViewById(R.id.bt_discount_coupon_item_to_friend);

        bt_number_minus = (Button)view.findViewById(R.id.bt_discount_coupon_item_exchange_number_minus);
        bt_number_plus = (Button)view.findViewById(R.id.bt_discount_coupon_item_exchange_number_plus);
        // Both buttons share the same listener class, which tells them apart by view id.
        bt_number_minus.setOnClickListener(new NumberChangeOnClickListener());
        bt_number_plus.setOnClickListener(new NumberChangeOnClickListener());
        et_number = (EditText) view.findViewById(R.id.ed_discount_coupon_item_exchange_number);

        // The label comes from SwitchLanguage, which resolves the string resource by name at
        // runtime.
        bt_use.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_use_immediately")));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the references that the listeners check, so late callbacks stop at their null
        // guards.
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
    public void onResume() {
        super.onResume();
        // Fetches the context and activity again in case they were cleared or not set yet.
        if(mContext == null){
            mContext = this.getContext();
        }
        if (mActivity == null) {
            mActivity = this.getActivity();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) {
            mContext = this.getContext();
        }

        if (mActivity == null) {
            mActivity = this.getActivity();
        }

        // Sets the shared header to this page's title, hides the global page-name view and shows
        // the small logo, and only then fills in the content.
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "page_my_ticket")));
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        findViews();
    }

    /**
     * Builds the QR redemption dialog for the chosen count. Any exception thrown inside, such as
     * from a short idNumber, is caught and printed, and no dialog is shown.
     */
    private void connectApiNDo(final DiscountCouponItem discountCouponItem) {
        try {
            if (discountCouponItem == null) {
                return;
            }

            if (mContext == null) {
                return;
            }

            if (progressDialog == null) {
                // Casting mContext to Activity assumes the context came from an Activity. The
                // loading dialog is created only while that activity is not finishing.
                if (!((Activity) mContext).isFinishing()) {
                    progressDialog = ViewControl.setLoadingDialog(mContext);
                }
            }

            discountCouponItem.getT554901();

            // The loading dialog is dismissed right after being shown, before the redemption
            // dialog is built.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // An empty or missing idNumber shows the "nothing to show" toast instead of a QR code.
            if (idNumber != null && idNumber.equals("") == false) {
                sendGAMsg();

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                if (mActivity == null) {
                    return;
                }

                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View myview = inflater.inflate(R.layout.item_discount_coupon_item_use_coupon_dialog,null);
                builder.setView(myview);

                TextView tv_title = (TextView) myview.findViewById(R.id.tv_discount_coupon_item_title);
                ImageView iv_qrcode = (ImageView) myview.findViewById(R.id.iv_discount_coupon_item_qrcode);
                TextView tv_number = (TextView) myview.findViewById(R.id.tv_discount_coupon_item_barcode_number);
                final TextView tv_time = (TextView) myview.findViewById(R.id.tv_discount_coupon_item_barcode_timer);
                TextView tv_hint = (TextView) myview.findViewById(R.id.tv_discount_coupon_item_hint);
                final TextView tv_btn_pos = (TextView) myview.findViewById(R.id.tv_discount_coupon_item_dialog_pos_btn);
                tv_btn_pos.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_close")));

                final AlertDialog alertDialog = builder.create();
                // The dialog cannot be cancelled, so the close button and its confirmation are the
                // only way out.
                alertDialog.setCancelable(false);

                tv_title.setText(discountCouponItem.getT554913());

                choosedQty = et_number.getText().toString();

                // idNumber must have at least five "="-separated fields, because indexes 0 to 4
                // are read. Any fields after the fifth are dropped.
                String[] bCodearr = idNumber.split("=");
                //第4欄換成本次使用張數
                String bCode = bCodearr[0]+"="+bCodearr[1]+"="+bCodearr[2]+"="+choosedQty+"="+bCodearr[4];

                // The remaining count is qty minus the chosen count. For example, 5 − 2 gives "3",
                // and the hint line shows both numbers.
                String u30 = String.valueOf(Integer.valueOf(qty)-Integer.valueOf(choosedQty));
                tv_hint.setText("您本次使用張數為" + choosedQty + "張\n使用後剩餘" + u30 + "張");
                // The QR image and the text under it encode the same rewritten string.
                iv_qrcode.setImageBitmap(BarcodeUtils.buildQRcode(mContext, bCode));
                tv_number.setText(bCode);

                tv_btn_pos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing asks for confirmation first, because leaving the page also
                        // discards the QR code on screen.
                        AlertDialog.Builder mBulider = new AlertDialog.Builder(mContext);

                        //programmer will set customized layout to the dialog
                        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View myView = inflater.inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn,null);
                        mBulider.setView(myView);

                        final TextView alert_btn_pos = (TextView) myView.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
                        final TextView alert_btn_neg = (TextView) myView.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
                        TextView alert_message_1 = (TextView) myView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
                        TextView alert_message_2 = (TextView) myView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
                        TextView alert_title = (TextView) myView.findViewById(R.id.tv_alertdialog_customview_havetitle_title);
                        final AlertDialog mAlertDialog = mBulider.create();

                        String text_remind = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_remind"));
                        String hint_my_tickets_finish_and_back = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "hint_my_tickets_finish_and_back"));

                        alert_btn_pos.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_sure")));
                        alert_btn_neg.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_cancel")));

                        alert_title.setText(text_remind);
                        alert_message_1.setText(hint_my_tickets_finish_and_back);
                        alert_message_2.setVisibility(View.GONE);

                        alert_btn_pos.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Closes both dialogs, pops the fragment stack with ViewControl,
                                // and then opens the ticket list again for the same ticket type.
                                alertDialog.dismiss();
                                mAlertDialog.dismiss();

                                ViewControl.popBackFragment(0);

                                Bundle bundle = getArguments();
                                String type = "";
                                if (bundle == null) {
                                    type = "";
                                } else {
                                    type = bundle.getString("type");
                                }

                                Bundle bundle2 = new Bundle();
                                // The list page reads the ticket type under the key "TicketsType".
                                // The value is an empty string when this fragment has no
                                // arguments.
                                bundle2.putString("TicketsType", type);

                                changeFragmentWithTag(new MyTicketsFragment(), bundle2, "MyTicketsFragment");
                            }
                        });
                        alert_btn_neg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mAlertDialog.dismiss();
                            }
                        });

                        mAlertDialog.show();
                    }
                });

                alertDialog.show();

                final String use_coupon = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "discount_alert_use_msg2_4"));
                final String barcode_timeout = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "barcode_timeout"));

                // Counts down over AppData.app01 milliseconds, updating once every 1000 ms. When
                // it ends, the timer line switches to the timeout message.
                new CountDownTimer(AppData.app01,1000){

                    @Override
                    public void onTick(long l) {
                        // Splits the milliseconds left into minutes and leftover seconds. For
                        // example, 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, shown as
                        // "02 : 05 ".
                        String hms = String.format("%02d : %02d ",
                                TimeUnit.MILLISECONDS.toMinutes(l),
                                TimeUnit.MILLISECONDS.toSeconds(l) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(l)));
                        tv_time.setText(hms + " " + use_coupon);
                    }

                    @Override
                    public void onFinish() {
                        tv_time.setText(barcode_timeout);
                    }
                }.start();
            } else {
                Toast.makeText(
                        mContext,
                        mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_nothing_to_show")),
                        Toast.LENGTH_SHORT
                ).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
