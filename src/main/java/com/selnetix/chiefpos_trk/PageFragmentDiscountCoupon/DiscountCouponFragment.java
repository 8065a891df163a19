/*
 * Shows a member's discount coupons, with two buttons that either load the coupon list here or
 * switch to DiscountCouponMoreFragment. Once the view exists, it checks connectivity and then
 * either clicks one of the buttons in code or shows a blocking dialog that pops the back stack. A
 * list load runs on a worker thread that waits on CheckBalanceAmountAsync. It then fills the list
 * on the UI thread or messages the handler, which picks which of three panels is visible. The flag
 * isFragmentNotStop is set by onResume and by the discount click, and cleared by onStop and at the
 * end of a load; it decides whether a started worker does anything.
 */
package com.selnetix.chiefpos_trk.PageFragmentDiscountCoupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Adapter.DiscountCouponListAdapter;
import com.selnetix.chiefpos_trk.Adapter.MoreCouponBatchListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.BaseView.BatchListView;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.ListenerUtils.DiscountCouponOnItemClickListener;
import com.selnetix.chiefpos_trk.PostAsync.CheckBalanceAmountAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class DiscountCouponFragment extends BaseFragment {

    /**
     * Filled only when null, in onCreateView, onViewCreated and onResume, and cleared in
     * onDestroy; the worker checks them for null to stop early.
     */
    public Context mContext;
    public Activity mActivity;
    public ListView lv_list;
    public BatchListView lv_more;
    public Button bt_discount, bt_more;
    public LinearLayout ll_nothing_to_show, ll_show_list, ll_show_more;
    public TextView text_nothing_to_show;
    public MoreCouponBatchListAdapter moreCouponBatchListAdapter;
    public ArrayList moreCouponArrayList;
    /**
     * progressDialog1 is the loading dialog for the coupon-list load; onStop dismisses both fields
     * when set.
     */
    public ProgressDialog progressDialog1, progressDialog2;

    /**
     * Message codes for handler; each one keeps exactly one of the three panels visible and hides
     * the other two.
     */
    public static final int NOTHING_TO_SHOW = 1;
    public static final int DISCOUNT_COUPON_SHOW = 2;
    public static final int MORE_COUPON_SHOW = 3;
    /**
     * Read once at the start of each worker run: if false, the worker skips the request entirely.
     */
    public boolean isFragmentNotStop = true;

    /**
     * Lets background code ask for panel changes by message instead of touching the views from its
     * own thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Null checks cover messages that arrive after onDestroy has cleared the panels, and
            // each visibility is compared first so a panel already in the wanted state is not set
            // again.
            switch (msg.what) {
                case NOTHING_TO_SHOW:
                    if (ll_show_more != null) {
                        if (ll_show_more.getVisibility() != View.GONE) {
                            ll_show_more.setVisibility(View.GONE);
                        }
                    }
                    if (ll_show_list != null) {
                        if (ll_show_list.getVisibility() != View.GONE) {
                            ll_show_list.setVisibility(View.GONE);
                        }
                    }
                    if (ll_nothing_to_show != null) {
                        if (ll_nothing_to_show.getVisibility() != View.VISIBLE) {
                            ll_nothing_to_show.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case DISCOUNT_COUPON_SHOW:
                    if (ll_show_more != null) {
                        if (ll_show_more.getVisibility() != View.GONE) {
                            ll_show_more.setVisibility(View.GONE);
                        }
                    }
                    if (ll_nothing_to_show != null) {
                        if (ll_nothing_to_show.getVisibility() != View.GONE) {
                            ll_nothing_to_show.setVisibility(View.GONE);
                        }
                    }
                    if (ll_show_list != null) {
                        if (ll_show_list.getVisibility() != View.VISIBLE) {
                            ll_show_list.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case MORE_COUPON_SHOW:
                    if (ll_nothing_to_show != null) {
                        if (ll_nothing_to_show.getVisibility() != View.GONE) {
                            ll_nothing_to_show.setVisibility(View.GONE);
                        }
                    }
                    if (ll_show_list != null) {
                        if (ll_show_list.getVisibility() != View.GONE) {
                            ll_show_list.setVisibility(View.GONE);
                        }
                    }
                    if (ll_show_more != null) {
                        if (ll_show_more.getVisibility() != View.VISIBLE) {
                            ll_show_more.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_discount_coupon_new, null);
        // An earlier lifecycle call may already have set these, so they are only filled when still
        // null.
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        bt_discount = (Button) v.findViewById(R.id.bt_discount_coupon_discount);
        bt_more = (Button) v.findViewById(R.id.bt_discount_coupon_more);
        text_nothing_to_show = (TextView) v.findViewById(R.id.text_nothing_to_show);
        ll_nothing_to_show = (LinearLayout) v.findViewById(R.id.ll_discount_coupon_nothing_to_show);
        ll_show_list = (LinearLayout) v.findViewById(R.id.ll_discount_coupon_list);
        ll_show_more = (LinearLayout) v.findViewById(R.id.ll_discount_coupon_more);
        lv_list = (ListView) v.findViewById(R.id.lv_discount_coupon);
        lv_more = (BatchListView) v.findViewById(R.id.lv_more_coupon);

        // SwitchLanguage returns the id of the named string resource, which getString turns into
        // the label text.
        bt_discount.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_gain_discount_coupon")));
        bt_more.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_more_discount_coupon")));
        text_nothing_to_show.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_nothing_to_show")));

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // Updates the shared header: it stores the page name, hides the global page-name text and
        // shows the small logo instead.
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "page_discount_coupon")));
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        bt_discount.setOnClickListener(new MyOnClickListener());
        bt_more.setOnClickListener(new MyOnClickListener());

        // A programmatic click goes through the same listener as a tap, so the button selection
        // and the load both happen; getIsDiscountCoupon chooses which button. Without a
        // connection, the dialog cannot be cancelled, so its button is the only way out, and it
        // pops the shared back stack.
        if (CheckUtils.checkInternetConnection(mContext)) {
            if (ViewControl.getIsDiscountCoupon()) {
                bt_discount.performClick();
            } else {
                bt_more.performClick();
            }
        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(SwitchLanguage.SwitchLanguage(mContext, "string", "dialog_not_connect_network_msg"))
                    .setPositiveButton(SwitchLanguage.SwitchLanguage(mContext, "string", "text_understand"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag stops a worker that has not yet reached its check; a worker already
        // past the check still runs to its end.
        if (progressDialog1 != null) {
            progressDialog1.dismiss();
        }
        if (progressDialog2 != null) {
            progressDialog2.dismiss();
        }
        isFragmentNotStop = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // Allows loads again after a stop, so a worker started from now on does its request.
        isFragmentNotStop = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After this, the worker and handler find these fields null and discard a late result
        // instead of applying it to dead views.
        mContext = null;
        mActivity = null;
        lv_list = null;
        lv_more = null;
        bt_discount = null;
        bt_more = null;
        ll_nothing_to_show = null;
        moreCouponArrayList = null;
        ll_show_more = null;
        ll_show_list = null;
        moreCouponBatchListAdapter = null;
    }

    /**
     * One instance per button, dispatched by view id; the constructor is private, but the outer
     * fragment can still create it.
     */
    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {
        }

        /**
         * Leaves only the clicked button selected by clearing both first; nothing changes once
         * onDestroy has cleared the buttons.
         */
        private void setBtnSelected(View v) {
            if (bt_discount != null && bt_more != null) {
                bt_discount.setSelected(false);
                bt_more.setSelected(false);
                v.setSelected(true);
            }
        }

        @Override
        public void onClick(View v) {
            setBtnSelected(v);
            switch (v.getId()) {
                case R.id.bt_discount_coupon_discount:
                    // The previous load clears the flag when it ends, so without re-arming it here
                    // a second tap would start a worker that does nothing.
                    isFragmentNotStop = true;
                    getDiscountCouponView();
                    break;
                case R.id.bt_discount_coupon_more:
                    // Hands a new DiscountCouponMoreFragment and its tag to BaseFragment's
                    // changeFragmentWithTag, with no arguments.
                    changeFragmentWithTag(new DiscountCouponMoreFragment(), null, "DiscountCouponMoreFragment");
                    break;
            }
        }
    }

    private void getDiscountCouponView() {
        // Shows the list panel first, so an earlier nothing-to-show panel is hidden while the new
        // request runs.
        handler.sendEmptyMessage(DISCOUNT_COUPON_SHOW);
        if (mContext == null) {
            return;
        }

        // The dialog is only created while the field is null, so later loads reuse the first
        // instance. This relies on mContext being the hosting Activity and skips creation if it is
        // finishing.
        if (progressDialog1 == null) {
            if (!((Activity) mContext).isFinishing()) {
                progressDialog1 = ViewControl.setLoadingDialog(mContext);
            }
        }

        // Needs its own thread because the request below is awaited with a blocking get.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isFragmentNotStop) {
                    try {
                        ArrayList result;
                        String discountCouponType = "";
                        if (mContext == null) {
                            return;
                        }

                        // The type stays an empty string only when there are no arguments; a
                        // bundle without the key yields null.
                        if (getArguments() != null) {
                            discountCouponType = getArguments().getString("DiscountCouponType");
                        }
                        // The stored member password and card number are read fresh on each load
                        // and passed to the request.
                        String pw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                        // execute().get() blocks this worker until the task finishes and returns
                        // its result as a raw list.
                        result = (ArrayList) new CheckBalanceAmountAsync(
                                mContext, memberCardNumber, pw, false, discountCouponType).execute().get();

                        // A list of size 0 or a null result sends NOTHING_TO_SHOW; otherwise the
                        // list is bound on the UI thread.
                        if (result != null && result.size() > 0) {
                            if (mActivity == null) {
                                return;
                            }

                            // Final copy so the UI-thread runnable can capture it.
                            final ArrayList couponList = result;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The list view may already be cleared by onDestroy by the
                                    // time this runs.
                                    if (lv_list == null) {
                                        return;
                                    }

                                    lv_list.setAdapter(new DiscountCouponListAdapter(mContext, couponList));
                                    // The click listener gets the same list as the adapter, so a
                                    // clicked position maps to the displayed coupon.
                                    lv_list.setOnItemClickListener(new DiscountCouponOnItemClickListener(couponList));
                                }
                            });
                        } else {
                            handler.sendEmptyMessage(NOTHING_TO_SHOW);
                        }

                        // Runs after either branch. An early return or an exception skips it, and
                        // then only onStop dismisses the dialog.
                        if (progressDialog1 != null) {
                            progressDialog1.dismiss();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Ends this run's permission, so only a new discount click or onResume lets
                    // another worker do a request.
                    isFragmentNotStop = false;
                }
            }
        }).start();
    }
}
