/*
 * Shows the member's available tickets or balances in a list, or an empty-state panel when there
 * are none. onViewCreated wires two tab buttons. When online, it simulates a tap on one of them,
 * chosen by ViewControl.getIsDiscountCoupon(). When offline, it shows a dialog that leaves the
 * page. The ticket tab loads on a background thread: it reads the stored card number and password,
 * blocks on CheckBalanceAmountAsync, then fills lv_list on the UI thread or posts NOTHING_TO_SHOW
 * to the handler. The handler decides which of three layouts is visible, and isFragmentNotStop
 * decides whether a queued load still runs.
 */
package com.selnetix.chiefpos_trk.PageFragmentMyTickets;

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

import com.selnetix.chiefpos_trk.Adapter.MoreCouponBatchListAdapter;
import com.selnetix.chiefpos_trk.Adapter.MyTicketsListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.BaseView.BatchListView;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.ListenerUtils.MyTicketsOnItemClickListener;
import com.selnetix.chiefpos_trk.PageFragmentDiscountCoupon.DiscountCouponMoreFragment;
import com.selnetix.chiefpos_trk.PostAsync.CheckBalanceAmountAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class MyTicketsFragment extends BaseFragment {

    public Activity mActivity;
    public Context mContext;
    public ListView lv_list;
    public BatchListView lv_more;
    public Button bt_discount,bt_more;
    public TextView text_nothing_to_show;
    public LinearLayout ll_nothing_to_show ,ll_show_more ,ll_show_list;
    public MoreCouponBatchListAdapter moreCouponBatchListAdapter;
    public ArrayList moreCouponArrayList;
    /**
     * Message codes for handler; each one makes exactly one of the three layouts visible and hides
     * the other two.
     */
    public static final int NOTHING_TO_SHOW = 1;
    public static final int MY_TICKETS_SHOW = 2;
    public static final int MORE_COUPON_SHOW = 3;
    public ProgressDialog progressDialog1 ,progressDialog2;
    /**
     * Set true in onResume and before each ticket load, false in onStop and after each load
     * finishes, so a worker that starts running after the fragment stopped does nothing.
     */
    public boolean isFragmentNotStop = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing null as the parent means the XML root's layout parameters are not resolved
        // against container.
        View view = inflater.inflate(R.layout.fragment_my_tickets, null);

        // Context and activity are only filled when still null, so the same cached references
        // serve the later lifecycle callbacks and the worker thread.
        if(mContext == null){
            mContext = getContext();
        }

        if(mActivity == null){
            mActivity = getActivity();
        }

        bt_discount = (Button)view.findViewById(R.id.bt_discount_coupon_discount);
        bt_more = (Button)view.findViewById(R.id.bt_discount_coupon_more);
        text_nothing_to_show = (TextView)view.findViewById(R.id.text_nothing_to_show);
        ll_nothing_to_show = (LinearLayout)view.findViewById(R.id.ll_discount_coupon_nothing_to_show);
        ll_show_list = (LinearLayout)view.findViewById(R.id.ll_discount_coupon_list);
        ll_show_more = (LinearLayout)view.findViewById(R.id.ll_discount_coupon_more);
        lv_list = (ListView)view.findViewById(R.id.lv_discount_coupon);
        lv_more = (BatchListView)view.findViewById(R.id.lv_more_coupon);
        // SwitchLanguage yields a string resource id looked up by type and name, so labels follow
        // the chosen language.
        bt_discount.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(
                mContext ,"string","text_gain_discount_coupon")));
        bt_more.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(
                mContext ,"string","text_more_discount_coupon")));
        text_nothing_to_show.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(
                mContext ,"string" ,"text_nothing_to_show")));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling these lets the worker thread and handler detect a destroyed fragment through
        // their null checks and drop late results instead of touching dead views.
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

    @Override
    public void onResume() {
        super.onResume();
        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }
        // Re-arms the load flag after onStop cleared it, so returning to the page can load again.
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Loading dialogs are dismissed on stop so they do not stay on screen over whatever page
        // replaces this one.
        if(progressDialog1 != null){
            progressDialog1.dismiss();
        }
        if(progressDialog2 != null){
            progressDialog2.dismiss();
        }
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null){
            mContext = getContext();
        }

        if(mActivity == null){
            mActivity = getActivity();
        }

        ViewControl.setPageName_string(mContext.getResources().getString(
                SwitchLanguage.SwitchLanguage(
                        mContext ,"string" ,"page_my_ticket")));
        // These are shared global header views; this page hides the title text and shows the small
        // logo instead.
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);
        bt_discount.setOnClickListener(new MyOnClickListener());
        bt_more.setOnClickListener(new MyOnClickListener());

        // performClick goes through MyOnClickListener, so button selection and the chosen action
        // happen exactly as if the user had tapped.
        if (CheckUtils.checkInternetConnection(mContext)) {
            if(ViewControl.getIsDiscountCoupon()){
                bt_discount.performClick();
            } else {
                bt_more.performClick();
            }
        } else {
            // Not cancelable, so the user must press the button, which pops the back stack and
            // leaves this page.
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

    /**
     * A Handler built without a Looper binds to the thread that creates the fragment, which is
     * what lets the worker thread post visibility changes that run there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NOTHING_TO_SHOW:
                {
                    // Each view is null-checked because messages can arrive after onDestroy
                    // cleared the fields; visibility is compared first to skip redundant updates.
                    if(ll_show_more != null &&
                            ll_show_more.getVisibility() != View.GONE) {
                        ll_show_more.setVisibility(View.GONE);
                    }
                    if(ll_show_list != null &&
                            ll_show_list.getVisibility() != View.GONE) {
                        ll_show_list.setVisibility(View.GONE);
                    }
                    if(ll_nothing_to_show != null &&
                            ll_nothing_to_show.getVisibility() != View.VISIBLE) {
                        ll_nothing_to_show.setVisibility(View.VISIBLE);
                    }
                }
                break;
                case MY_TICKETS_SHOW:
                {
                    // Switched to before data arrives, so the list area is visible while loading.
                    if(ll_show_more != null &&
                            ll_show_more.getVisibility() != View.GONE) {
                        ll_show_more.setVisibility(View.GONE);
                    }
                    if(ll_nothing_to_show != null &&
                            ll_nothing_to_show.getVisibility() != View.GONE) {
                        ll_nothing_to_show.setVisibility(View.GONE);
                    }
                    if(ll_show_list != null &&
                            ll_show_list.getVisibility() != View.VISIBLE) {
                        ll_show_list.setVisibility(View.VISIBLE);
                    }
                }
                break;
                case MORE_COUPON_SHOW:
                {
                    if(ll_nothing_to_show != null &&
                            ll_nothing_to_show.getVisibility() != View.GONE) {
                        ll_nothing_to_show.setVisibility(View.GONE);
                    }
                    if(ll_show_list != null &&
                            ll_show_list.getVisibility() != View.GONE) {
                        ll_show_list.setVisibility(View.GONE);
                    }
                    if(ll_show_more != null &&
                            ll_show_more.getVisibility() != View.VISIBLE) {
                        ll_show_more.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
        }
    };

    public class MyOnClickListener implements View.OnClickListener {

        /**
         * Private constructor: only this fragment creates the listener.
         */
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            // Selection is updated before dispatching, so the tapped tab looks active even when
            // the action is to leave the page.
            setBtnSelected(v);
            switch (v.getId()){
                case R.id.bt_discount_coupon_discount:
                    // The previous load ends by setting the flag false, so without resetting it
                    // here a second tap would start a thread that skips loading.
                    isFragmentNotStop = true;
                    getMyTicketsView();
                    break;
                case R.id.bt_discount_coupon_more:
                    DiscountCouponMoreFragment discountCouponMoreFragment = new DiscountCouponMoreFragment();
                    // Hands a new fragment to the base class with the tag
                    // "DiscountCouponMoreFragment"; no list is loaded on this tab.
                    changeFragmentWithTag(discountCouponMoreFragment, null ,"DiscountCouponMoreFragment");
                    break;
            }
        }

        /**
         * Clears both buttons and then marks the tapped view, so exactly one tab appears selected;
         * does nothing once onDestroy nulled the buttons.
         */
        private void setBtnSelected(View view){
            if (bt_discount != null && bt_more != null) {
                bt_discount.setSelected(false);
                bt_more.setSelected(false);
                view.setSelected(true);
            }
        }
    }

    private void getMyTicketsView(){
        handler.sendEmptyMessage(MY_TICKETS_SHOW);
        if(mContext == null){
            return;
        }
        // The loading dialog is built only once, and not for an activity that is finishing;
        // mContext is cast to Activity for that check.
        if(progressDialog1 == null &&
                !((Activity) mContext).isFinishing()){
            progressDialog1 = ViewControl.setLoadingDialog(mContext);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked when the thread actually runs, not when it was queued, so a stop in
                // between cancels the load.
                if(isFragmentNotStop) {
                    try {
                        if(mContext == null){
                            return;
                        }
                        // Credentials come from shared preferences; the second argument is the
                        // preference key.
                        String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(
                                mContext, SharedFunctions.mMemberLoginPw);
                        String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(
                                mContext ,SharedFunctions.mMemberCardNumber);
                        // With no arguments the type stays empty; if arguments exist but lack
                        // "TicketsType", Bundle.getString returns null and that is passed on.
                        String ticketsType = "";
                        if(getArguments() != null){
                            ticketsType = getArguments().getString("TicketsType");
                        }

                        CheckBalanceAmountAsync checkBalanceAmountAsync =
                                new CheckBalanceAmountAsync(mContext, memberCardNumber, memberLoginPw, false ,ticketsType);
                        // get() blocks this worker thread until the task's result is ready, which
                        // is why the call runs off the UI thread.
                        final ArrayList ticketArrayList =
                                (ArrayList) checkBalanceAmountAsync.execute().get();
                        // A null result and an empty list both lead to the empty-state panel.
                        if (ticketArrayList != null && ticketArrayList.size() > 0) {
                            if(mActivity == null){
                                return;
                            }
                            // Views may only be changed on the UI thread, so the adapter is set
                            // through runOnUiThread.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // lv_list can be nulled by onDestroy while the request was
                                    // running; the result is then discarded.
                                    if (lv_list == null){
                                        return;
                                    }
                                    lv_list.setAdapter(new MyTicketsListAdapter(mContext,
                                            ticketArrayList));

                                    // The listener receives the same list as the adapter, so a
                                    // clicked position maps to the same ticket.
                                    lv_list.setOnItemClickListener(
                                            new MyTicketsOnItemClickListener(ticketArrayList));
                                }
                            });
                        } else {
                            //會員沒有可用的餘額/票券
                            handler.sendEmptyMessage(NOTHING_TO_SHOW);
                        }
                        if(progressDialog1 != null){
                            progressDialog1.dismiss();
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        // Any failure, interruption included, falls back to the empty state and
                        // closes the loading dialog, so the spinner never stays up after an error.
                        e.printStackTrace();
                        handler.sendEmptyMessage(NOTHING_TO_SHOW);
                        if(progressDialog1 != null){
                            progressDialog1.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(NOTHING_TO_SHOW);
                        if(progressDialog1 != null){
                            progressDialog1.dismiss();
                        }
                    }
                    // Cleared after every completed attempt; the next tap on the ticket button
                    // re-arms it before starting another thread.
                    isFragmentNotStop = false;
                }
            }
        }).start();
    }
}
