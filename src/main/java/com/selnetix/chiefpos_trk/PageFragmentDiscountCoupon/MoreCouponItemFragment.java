/*
 * Shows one coupon from the MoreCouponItem passed in the arguments under "moreCouponItem" and lets
 * the member redeem it. onCreateView inflates the layout, hides the date and wires the count
 * buttons, which keep the count in et_number between 1 and 9; onViewCreated then fills the image,
 * description and redeem button through findViews. Pressing redeem opens a confirm dialog, and its
 * confirm button sends the coupon id with the stored card number and password through
 * SendExchangeGiftRequestAsync. A worker thread waits for the result, then on the UI thread closes
 * the loading dialog and, for a "00" result, shows a dialog whose close button returns to
 * DiscountCouponFragment. mContext and mActivity are cached from the fragment and cleared in
 * onDestroy, so later steps check them for null.
 */
package com.selnetix.chiefpos_trk.PageFragmentDiscountCoupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.MoreCouponItem;
import com.selnetix.chiefpos_trk.PostAsync.SendExchangeGiftRequestAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.concurrent.ExecutionException;

public class MoreCouponItemFragment extends BaseFragment{
    public Button bt_use,bt_number_minus,bt_number_plus;
    public TextView tv_date,tv_description,text_number;
    public EditText et_number;
    public ImageView iv_img;
    public Context mContext;
    public Activity mActivity;
    /**
     * Loading dialog created in connectApiNDo only while this field is null; it is dismissed in
     * onStop and when the request returns, but never reset to null, so it is built at most once
     * per fragment instance.
     */
    public ProgressDialog progressDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discount_coupon_item_exchange, null);
        // Clears the discount-coupon flag while this page is shown; the success dialog's close
        // button sets it back to true before leaving.
        ViewControl.setIsDiscountCoupon(false);
        // Context and activity are cached here and refreshed in onResume and onViewCreated,
        // because onDestroy sets them to null and the static accessors read these fields rather
        // than calling getContext().
        if(mContext == null){
            mContext = this.getContext();
        }
        if(mActivity == null){
            mActivity  = this.getActivity();
        }
        tv_date = view.findViewById(R.id.tv_discount_coupon_item_exchange_date);
        if(tv_date.getVisibility() != View.GONE){
            tv_date.setVisibility(View.GONE);
        }
        tv_description = view.findViewById(R.id.tv_discount_coupon_item_exchange_description);
        text_number = view.findViewById(R.id.text_number);
        iv_img = view.findViewById(R.id.iv_discount_coupon_item_exchange_img);
        bt_number_minus = view.findViewById(R.id.bt_discount_coupon_item_exchange_number_minus);
        bt_number_plus = view.findViewById(R.id.bt_discount_coupon_item_exchange_number_plus);
        // Each count button gets its own listener instance; the listener tells them apart by view
        // id.
        bt_number_minus.setOnClickListener(new NumberChangeOnClickListener());
        bt_number_plus.setOnClickListener(new NumberChangeOnClickListener());
        et_number = view.findViewById(R.id.ed_discount_coupon_item_exchange_number);

        bt_use = view.findViewById(R.id.bt_discount_coupon_item_exchange);
        // SwitchLanguage turns the type and resource name into a resource id, which getString then
        // resolves to the label text.
        String exchange = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_exchange_coupon"));
        bt_use.setText(exchange);
        String number_ = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_number"));
        text_number.setText(number_);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the cached context, activity and views lets findViews and connectApiNDo detect
        // a destroyed fragment through their null checks.
        mContext = null;
        mActivity= null;
        iv_img = null;
        tv_date = null;
        tv_description = null;
        bt_use= null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mContext == null){
            mContext = this.getContext();
        }
        if(mActivity == null){
            mActivity  = this.getActivity();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the loading dialog when the page stops; the field stays set, so a later
        // connectApiNDo will not build a new one.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null){
            mContext = this.getContext();
        }
        if(mActivity == null){
            mActivity  = this.getActivity();
        }
        // Sets the page title text, then hides the shared title view and shows the small logo,
        // both held in GlobalData.
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "page_discount_coupon")));
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);
        // findViews must run after onCreateView because it writes to the widgets assigned there.
        findViews();
    }

    private void findViews() {

        // Without arguments nothing is filled in and the redeem button gets no click listener.
        Bundle getbundle = getArguments();
        if (getbundle == null) {
            return;
        }
        MoreCouponItem mci = (MoreCouponItem) getbundle.getSerializable("moreCouponItem");
        final MoreCouponItem couponItem = mci;

        // The values from getT554909, getT554908 and getT554922 are used as the image URL, the
        // description text and the required points.
        String imgUrl = mci.getT554909();
        final String description = mci.getT554908();
        final String points = mci.getT554922();
        int needPoint = 0;
        // A null or empty points value hides the redeem button and needPoint is parsed from "000"
        // instead; the parsed value only selects which confirmation message is shown.
        if (points == null || points.equals("")){
            bt_use.setVisibility(View.INVISIBLE);
            needPoint = Integer.valueOf(StringParser.formatTheNumber("000"));
        }else {
            needPoint = Integer.valueOf(StringParser.formatTheNumber(points));
        }

        if (imgUrl == null || imgUrl.equals("")) {
            imgUrl = "http://";
        }
        // Each null check stops here if onDestroy already cleared the field, leaving the remaining
        // widgets unfilled and the redeem button without a listener.
        if(mContext == null || iv_img == null){
            return;
        }
        Glide.with(mContext).load(imgUrl).into(iv_img);
        if(tv_description == null) return;
        tv_description.setText(description);
        if(bt_use == null) return;
        // Copied into a final local so the anonymous listener can capture it.
        final int finalNeedPoint = needPoint;
        bt_use.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentContext(MoreCouponItemFragment.this));
                if(getFragmentActivity(MoreCouponItemFragment.this) == null){return;}
                View customView = ((LayoutInflater)getFragmentActivity(MoreCouponItemFragment.this).getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
                builder.setView(customView);
                TextView tv_pos = customView.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
                TextView tv_neg = customView.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
                TextView tv_content1 = customView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
                TextView tv_content2 = customView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
                TextView tv_title = customView.findViewById(R.id.tv_alertdialog_customview_havetitle_title);

                // These are resource ids; TextView.setText(int) loads the string for them.
                int string_sure = SwitchLanguage.SwitchLanguage(getFragmentContext(MoreCouponItemFragment.this), "string", "text_sure");
                int string_cancel = SwitchLanguage.SwitchLanguage(getFragmentContext(MoreCouponItemFragment.this), "string", "text_cancel");
                tv_pos.setText(string_sure);
                tv_neg.setText(string_cancel);
                // The count is read when redeem is pressed, not when the dialog is confirmed;
                // count 3 becomes "300" in setT554903 and "3" after the redeem label in the
                // message. Only couponId is sent by connectApi.
                final String number = getEtNumber(MoreCouponItemFragment.this).getText().toString();
                couponItem.setT554903(number + "00");
                final String couponId = couponItem.getT5549();
                final AlertDialog dialog = builder.create();

                String remind = getFragmentContext(MoreCouponItemFragment.this).getResources().getString(SwitchLanguage.SwitchLanguage(getFragmentContext(MoreCouponItemFragment.this), "string", "text_remind"));
                String redeem =  getFragmentContext(MoreCouponItemFragment.this).getResources().getString(SwitchLanguage.SwitchLanguage(getFragmentContext(MoreCouponItemFragment.this), "string", "text_redeem_value"));
                String message = "";
                // A positive point requirement picks the message that mentions points; zero or
                // less picks the plain one.
                if (finalNeedPoint > 0){
                     message = getFragmentContext(MoreCouponItemFragment.this).getResources().getString(SwitchLanguage.SwitchLanguage(getFragmentContext(MoreCouponItemFragment.this), "string", "string_ask_for_exchanging_coupon_need_point"));
                }else {
                    message = getFragmentContext(MoreCouponItemFragment.this).getResources().getString(SwitchLanguage.SwitchLanguage(getFragmentContext(MoreCouponItemFragment.this), "string", "string_ask_for_exchanging_coupon"));
                }
                // The message ends with a blank line, then the redeem label, a full-width colon
                // and the count.
                message = message +"\n\n"+redeem+"："+number;

                // Only the first content line is used in this two-button layout.
                tv_content2.setVisibility(View.GONE);
                tv_title.setText(remind);
                tv_content1.setText(message);

                tv_pos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request is started before the confirm dialog is dismissed.
                        connectApi(MoreCouponItemFragment.this,couponId);
                        dialog.dismiss();
                    }
                });
                tv_neg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

    public class NumberChangeOnClickListener implements View.OnClickListener{
        private NumberChangeOnClickListener() {}

        @Override
        public void onClick(View v) {
            // The field text must parse as an int; the current value is stepped by one according
            // to the button pressed.
            final int numberInt = Integer.parseInt(getEtNumber(MoreCouponItemFragment.this).getText().toString());
            int newNumber = 0;
            // An unmatched view id leaves newNumber at 0, which falls outside the range below and
            // keeps the old count.
            switch (v.getId()){
                case R.id.bt_discount_coupon_item_exchange_number_minus:
                    newNumber = numberInt - 1;
                    break;
                case R.id.bt_discount_coupon_item_exchange_number_plus:
                    newNumber = numberInt + 1;
                    break;
            }
            // Keeps the count within 1 to 9: 9 with plus gives 10, so 9 stays; 1 with minus gives
            // 0, so 1 stays; 4 with plus becomes 5.
            final int number = (newNumber > 9 || newNumber < 1)? numberInt : newNumber;

            // The update is posted through the cached activity; any error from setText is only
            // printed.
            getFragmentActivity(MoreCouponItemFragment.this).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getEtNumber(MoreCouponItemFragment.this).setText(String.valueOf(number));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * These static accessors read fields of the given instance, so the anonymous listeners get the
     * cached values that onDestroy may have cleared.
     */
    public static Context getFragmentContext(MoreCouponItemFragment moreCouponItemFragment) {
        return moreCouponItemFragment.mContext;
    }

    public static Activity getFragmentActivity(MoreCouponItemFragment moreCouponItemFragment) {
        return moreCouponItemFragment.mActivity;
    }

    public static EditText getEtNumber(MoreCouponItemFragment moreCouponItemFragment) {
        return moreCouponItemFragment.et_number;
    }

    /**
     * Static entry used by the confirm button; it forwards to the instance's connectApiNDo.
     */
    public static void connectApi(MoreCouponItemFragment moreCouponItemFragment, String couponId) {
        moreCouponItemFragment.connectApiNDo(couponId);
    }

    private void connectApiNDo(final String couponId){
        // Stops when the fragment has been destroyed. The loading dialog is built only when none
        // exists and the context, cast to Activity, is not finishing.
        if(mContext==null){return;}
        if (progressDialog == null && !((Activity)mContext).isFinishing()){
            progressDialog = ViewControl.setLoadingDialog(mContext);
        }
        try {
            // The stored member password and card number are passed to the request together with
            // the coupon id.
            String temp_pp = SharePreferencesUtility.getMemberLoginPw(mContext,SharedFunctions.mMemberLoginPw);
            String mCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext,SharedFunctions.mMemberCardNumber);

            // get() waits for the request to finish on a worker thread, not the click thread, and
            // the result is used on the UI thread. The loading dialog is dismissed only after that.
            final SendExchangeGiftRequestAsync sendExchangeGiftRequestAsync = new SendExchangeGiftRequestAsync(mContext,mCardNumber,temp_pp,couponId);
            sendExchangeGiftRequestAsync.execute();
            new Thread(new Runnable() {
                @Override
                public void run() {
        try {
            // If waiting is interrupted or the task fails, the exception is printed and this path
            // does not dismiss the loading dialog.
            String result = sendExchangeGiftRequestAsync.get();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
            if (progressDialog != null){
                progressDialog.dismiss();
            }
            // Only a result equal to "00" shows the follow-up dialog; any other result just closes
            // the loading dialog.
            if (result.equals("00")){
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                if(mActivity == null){
                    return;
                }
                View customView = ((LayoutInflater)mActivity.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_birthday_gift_exchange_dialog, null);
                builder.setView(customView);
                final TextView tv_pos = customView.findViewById(R.id.tv_birthday_gift_exchange_pos_btn);
                TextView tv_content1 = customView.findViewById(R.id.birthday_gift_exchange_dialog_text_1);
                TextView tv_content2 = customView.findViewById(R.id.birthday_gift_exchange_dialog_text_2);
                tv_pos.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_close")));
                tv_content1.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "birthday_gift_exchange_dialog_text_1")));
                tv_content2.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "birthday_gift_exchange_dialog_text_2")));

                final AlertDialog dialog = builder.create();
                tv_pos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Closing pops the back stack, sets both coupon flags to true and then
                        // calls changeFragment with a new DiscountCouponFragment and null.
                        ViewControl.popBackFragment(0);
                        ViewControl.setIsDiscountCoupon(true);
                        ViewControl.setIsFreeDiscountCoupon(true);
                        changeFragment(new DiscountCouponFragment(),null);
                    }
                });
                dialog.show();

            }
                    }catch(Exception e){
                        // Any exception while building or showing the result dialog is printed and
                        // the UI runnable ends.
                        e.printStackTrace();
                    }
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
                }
            }).start();
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
