/*
 * Shows one birthday gift, passed in the fragment arguments under "BirthdayItem", as an image and
 * description, and lets the member exchange it through a confirmation dialog. onViewCreated caches
 * the context and activity, then initData fills the views and wires the use button. onResume
 * refills those cached references when null, and onDestroy clears them along with the views.
 * Confirming calls requestExchange, which runs SendExchangeGiftRequestAsync with the stored card
 * number and password, waits for it off the UI thread, and on "00" shows a success dialog that
 * pops up to three back stack entries from GlobalData.fm.
 */
package com.selnetix.chiefpos_trk.PageFragmentBirthdayGift;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.BirthdayItem;
import com.selnetix.chiefpos_trk.PostAsync.SendExchangeGiftRequestAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.concurrent.ExecutionException;

/**
 * Fields are public and read from anonymous listeners, partly through the static helpers below;
 * mContext and mActivity are null before onViewCreated and after onDestroy.
 */
public class BirthdayDetailFragment extends BaseFragment {

    public Context mContext;
    public Activity mActivity;

    /**
     * progressDialog spans initData and progressDialog1 spans an exchange request; each is created
     * only while its field is null, so later calls keep the first instance.
     */
    public ProgressDialog progressDialog, progressDialog1;

    public ImageView iv_item_img;
    public TextView tv_description;
    public Button btn_use;

    public BirthdayDetailFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null parent the root view's layout parameters from the XML are not resolved
        // against container.
        View view = inflater.inflate(R.layout.fragment_birthday_detail, null);

        init(view);

        return view;
    }

    /**
     * Binds the image, description and use button that initData fills.
     */
    private void init(View view) {
        iv_item_img = view.findViewById(R.id.iv_birthday_detail_item_img);
        tv_description = view.findViewById(R.id.tv_birthday_detail_item_description);
        btn_use = view.findViewById(R.id.bt_birthday_item_use);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refills the cached context and activity only when null, so the static helpers and
        // connectToDo have them after a resume.
        if (mContext == null)
            mContext = getContext();

        if (mActivity == null)
            mActivity = getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once these are cleared, connectToDo returns early and getFragmentActivity gives null,
        // which the click handler checks before building its dialog.
        mContext = null;
        mActivity = null;
        iv_item_img = null;
        tv_description = null;
        btn_use = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the setup loading dialog if initData left it open.
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null)
            mContext = getContext();

        if (mActivity == null)
            mActivity = getActivity();

        // initData needs mContext set just above, since it casts it to Activity to check
        // isFinishing.
        initData();
    }

    private void initData() {
        // Loading讀取中dialog
        if (progressDialog == null && !((Activity) mContext).isFinishing())
            progressDialog = ViewControl.setLoadingDialog(mContext);

        // With no arguments the method returns before the dismissal at its end; with arguments but
        // no BirthdayItem it falls through to that dismissal.
        Bundle args = getArguments();

        if(args == null )
            return;

        final BirthdayItem item = (BirthdayItem) args.getSerializable("BirthdayItem");

        if(item != null ) {
            // getT554909 supplies the address Glide loads into the image, and getT554908 the text
            // for the description.
            String couponImg = item.getT554909();
            final String description = item.getT554908();

            // A null or empty address becomes the scheme-only string before loading.
            if(couponImg == null || couponImg.equals(""))
                couponImg = "http://";

            // Each early return from here on skips the final dismissal of progressDialog.
            if(mContext == null || iv_item_img == null)
                return;

            Glide.with(mContext).load(couponImg).into(iv_item_img);

            if(tv_description == null)
                return;

            tv_description.setText(description);


            // getT554922 is the point figure that picks the confirmation message; when missing,
            // the use button is hidden and "000" is used instead.
            String pointString = item.getT554922();



            if(pointString == null || pointString.equals(""))
            {
                btn_use.setVisibility(View.INVISIBLE);
                pointString = "000";
            }


            // The formatted string must parse as a decimal int, or Integer.valueOf throws
            // NumberFormatException.
            String formatPointString= StringParser.formatTheNumber(pointString);
            final int point = Integer.valueOf(formatPointString);

            if(btn_use == null)
                return;

            // Each click builds a fresh confirmation dialog from the two-button layout, and the
            // coupon number from getT5549 is read at click time.
            btn_use.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String lock_couponNo = item.getT5549();
                    // UseGift UseGiftCoupon AlertDialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentContext(BirthdayDetailFragment.this));

                    // Returns without a dialog when onDestroy has cleared the activity reference.
                    if(getFragmentActivity(BirthdayDetailFragment.this) == null)
                        return;

                    LayoutInflater inflater = (LayoutInflater) getFragmentActivity(BirthdayDetailFragment.this).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogLayout = inflater.inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
                    builder.setView(dialogLayout);

                    // 設定客製化內容開始==============================================================
                    final TextView tv_pos_btn, tv_neg_btn, tv_useing_free_use_coupon_title, tv_useing_free_use_coupon_msg1, tv_useing_free_use_coupon_msg2;
                    tv_useing_free_use_coupon_title = dialogLayout.findViewById(R.id.tv_alertdialog_customview_havetitle_title);
                    tv_useing_free_use_coupon_msg1 = dialogLayout.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
                    tv_useing_free_use_coupon_msg2 = dialogLayout.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
                    tv_pos_btn = dialogLayout.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
                    tv_neg_btn = dialogLayout.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);

                    final AlertDialog dialogs = builder.create();


                    String title = getFragmentContext(BirthdayDetailFragment.this).getResources().getString(R.string.text_remind);
                    String msg;

                    // Example: point 50 shows the message that asks to exchange for points, while
                    // point 0 shows the plain exchange question.
                    if(point > 0)
                        msg = getFragmentContext(BirthdayDetailFragment.this).getString(R.string.string_ask_for_exchanging_coupon_need_point);
                    else
                        msg = getFragmentContext(BirthdayDetailFragment.this).getResources().getString(R.string.string_ask_for_exchanging_coupon);


                    // The layout's second message line is hidden because only one message is set.
                    tv_useing_free_use_coupon_msg2.setVisibility(View.GONE);
                    tv_useing_free_use_coupon_title.setText(title);
                    tv_useing_free_use_coupon_msg1.setText(msg);



                    // Confirm passes the coupon number through the static requestExchange into
                    // this fragment's connectToDo.
                    tv_pos_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The request is started before this confirmation is dismissed.
                            requestExchange(BirthdayDetailFragment.this, lock_couponNo);
                            dialogs.dismiss();
                        }
                    });

                    // Cancel only closes the dialog, so no request is sent.
                    tv_neg_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogs.dismiss();
                        }
                    });

                    // 設定客製化內容結束==============================================================

                    dialogs.show();


                }
            });



        }


        if (progressDialog != null)
            progressDialog.dismiss();
    }



    /**
     * These accessors return the cached fields as they are, so they give null before onViewCreated
     * and after onDestroy.
     */
    public static Context getFragmentContext(BirthdayDetailFragment f) {
        return f.mContext;
    }


    public static Activity getFragmentActivity(BirthdayDetailFragment f) {
        return f.mActivity;
    }



    /**
     * Delegates to the private connectToDo of the given fragment.
     */
    public static void requestExchange(BirthdayDetailFragment f, String couponNo) {
        f.connectToDo(couponNo);
    }


    private void connectToDo(String couponNo) {
        // Without a context, no loading dialog or request is made, so a confirm after onDestroy
        // does nothing.
        if(mContext ==null)
            return;

        if(progressDialog1 == null)
            if(!((Activity)mContext).isFinishing())  //在這設立旋轉中提示
                progressDialog1 = ViewControl.setLoadingDialog(mContext);
        try {
            // Credentials are read from shared preferences when the request is made, keyed by the
            // SharedFunctions constants.
            String loginPassword = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
            String cardNo = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
            // Runs the exchange request and waits for its result on a worker thread, not the click
            // thread, before any dialog is shown on the UI thread. The result decides what follows:
            // an empty result or any code other than "00" ends silently.
            final SendExchangeGiftRequestAsync sendExchangeGiftRequestAsync = new SendExchangeGiftRequestAsync(mContext, cardNo, loginPassword, couponNo);
            // execute starts the request, and the thread below blocks on get() until the result
            // string arrives.
            sendExchangeGiftRequestAsync.execute(new String[0]);
            new Thread(new Runnable() {
                @Override
                public void run() {
        try {
            String result = sendExchangeGiftRequestAsync.get();
            // mActivity is read when the result arrives, not when the request starts.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

            // The request's loading dialog is dismissed before the result is checked, whatever
            // that result is.
            if(progressDialog1 != null)
                progressDialog1.dismiss();

            if (!result.equals("")) {
                // Only "00" leads to the success dialog.
                if (result.equals("00")) {
                    // Exchange AlertDialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                    // Returning here leaves the success dialog unshown when the activity reference
                    // is gone.
                    if(mActivity == null)
                        return;

                    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogLayout = inflater.inflate(R.layout.item_birthday_gift_exchange_dialog, null);
                    builder.setView(dialogLayout);


                    // 設定客製化內容開始==============================================================
                    TextView tv_pos_btn;

                    tv_pos_btn = dialogLayout.findViewById(R.id.tv_birthday_gift_exchange_pos_btn);


                    final AlertDialog dialog = builder.create();

                    tv_pos_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            int popCount;
                            // Pops at most three entries: with 5 entries it pops 3, with 2 it pops
                            // 2, and with none nothing. popBackStack only queues each pop, so the
                            // pops run after this listener returns.
                            if(GlobalData.fm.getBackStackEntryCount() < 3)
                                popCount = GlobalData.fm.getBackStackEntryCount();
                            else
                                popCount = 3;

                            for(int i=popCount; i>0; i--)
                                GlobalData.fm.popBackStack();
                        }
                    });

                    // 設定客製化內容結束==============================================================

                    dialog.show();
                }
            }

                    } catch (Exception e) {
                        // Any exception while checking the result or building and showing the
                        // success dialog is printed and dropped.
                        e.printStackTrace();
                    }
                }
            });
        } catch (InterruptedException e) {
            // If the wait is interrupted or the request fails, the worker thread prints the error
            // and ends; the UI runnable never runs, so progressDialog1 is not dismissed.
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
                }
            }).start();
        } catch (Exception e) {
            // Catches failures in reading credentials or in starting the request and the worker
            // thread.
            e.printStackTrace();
        }
    }
}
