/*
 * Lists the friend candidates passed in through the fragment arguments and, once the user confirms
 * one, sends a give-to-friend request for the coupon. onViewCreated fills mContext and mActivity,
 * sets the page header and calls findViews, which reads the "GiveToFriendItemList" and
 * "DiscountCouponItem" arguments and hands the list to showFriendListView. That method binds an
 * adapter and a GiveToFriendChooseOnItemClickListener. A click opens a two-button dialog whose
 * positive button calls connectApiNDoGiveToFriend with the chosen friend's member card number. The
 * code returned by GiveToFriendAsync decides how many entries are popped from the shared
 * GlobalData.fm back stack.
 */
package com.selnetix.chiefpos_trk.PageFragmentDiscountCoupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Adapter.GiveToFriendChooseListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.DiscountCouponItem;
import com.selnetix.chiefpos_trk.InfoItem.GiveToFriendItem;
import com.selnetix.chiefpos_trk.PostAsync.GiveToFriendAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

public class DiscountCouponItemToFriendChooseFragment extends BaseFragment {
    /**
     * Cached in onViewCreated or onResume and cleared in onDestroy; the helper methods return
     * early when it is null.
     */
    public Context mContext;
    public Activity mActivity;

    public ListView lv_friendList;

    /**
     * Set from the arguments in findViews; connectApiNDoGiveToFriend changes this same object in
     * place before sending it.
     */
    public DiscountCouponItem discountCouponItem;

    /**
     * Created lazily by ViewControl.setLoadingDialog and reused; onStop dismisses it so it does
     * not outlive the visible fragment.
     */
    public ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;

        rootView = inflater.inflate(R.layout.fragment_discount_coupon_item_to_friend_choose, null);

        // Sets the shared discount-coupon flag as soon as the view exists; the success handler
        // below restores it too before leaving.
        ViewControl.setIsDiscountCoupon(true);

        lv_friendList = rootView.findViewById(R.id.lv_friendList);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After these are cleared, a late dialog callback reaches the null checks and returns
        // instead of using a destroyed fragment's context.
        mContext = null;
        mActivity = null;

        lv_friendList = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refills only when null, so the references stored in onViewCreated are kept.
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        // The title string is found by resource name through SwitchLanguage, whose result is the
        // id passed to getString; mContext is used here without a null check.
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "page_give_to_friend_choose")));
        // Hides the shared title text view and shows the small logo in its place.
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        findViews();
    }

    private void findViews() {
        Bundle bundle = getArguments();
        // Without arguments nothing is bound, so the list stays empty and has no click listener.
        if (bundle == null)
            return;

        // Unchecked cast; the caller must put a serializable ArrayList of GiveToFriendItem under
        // this exact key.
        final ArrayList<GiveToFriendItem> giveToFriendItems = (ArrayList<GiveToFriendItem>) bundle.getSerializable("GiveToFriendItemList");
        discountCouponItem = (DiscountCouponItem) bundle.getSerializable("DiscountCouponItem");

        // Show ListView
        showFriendListView(giveToFriendItems);
    }

    private void showFriendListView(final ArrayList<GiveToFriendItem> giveToFriendItems) {
        if (mContext == null)
            return;
        if (progressDialog == null) {
            // The cast assumes the fragment's context is its Activity; no dialog is made while the
            // activity is finishing.
            if (!((Activity)mContext).isFinishing())
                progressDialog = ViewControl.setLoadingDialog(mContext);
        }

        // A null or empty list leaves the ListView without an adapter, but the loading dialog is
        // still dismissed below.
        if (giveToFriendItems != null && giveToFriendItems.size() > 0) {
            if (mActivity == null)
                return;

            // 方法做完後，會再呼叫使程式在系统的任務佇列裡等待排程執行下面的 Runnable()。
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (lv_friendList == null)
                        return;

                    // The adapter and the listener share one list, so a clicked position indexes
                    // the same row that is shown.
                    lv_friendList.setAdapter(new GiveToFriendChooseListAdapter(mContext, giveToFriendItems));
                    lv_friendList.setOnItemClickListener(new GiveToFriendChooseOnItemClickListener(giveToFriendItems));
                }
            });
        }

        // findViews is reached from onViewCreated on the UI thread, where runOnUiThread runs the
        // Runnable at once, so the adapter is already set when the dialog closes.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Holds the list shown in the ListView and turns a row click into a confirmation dialog for
     * that friend.
     */
    public class GiveToFriendChooseOnItemClickListener implements AdapterView.OnItemClickListener {
        public ArrayList<GiveToFriendItem> friendItems;

        public GiveToFriendChooseOnItemClickListener(ArrayList<GiveToFriendItem> friendItems) {
            this.friendItems = friendItems;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Position comes from the adapter built on this list, so it is within range.
            GiveToFriendItem friendItem = friendItems.get(position);

            final String friendPhone = friendItem.getFriendPhoneNbr();
            final String friendMemberId = friendItem.getFriendMemberCardNbr();
            final String friendName = friendItem.getFriendName();
            final String gender = friendItem.getFriendGender();

            if (mContext == null)
                return;

            // 客製化的popup UI
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            if (mActivity == null)
                return;
            LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
            builder.setView(layout);

            // item_alertdialog_customvitw_havetitle_two_btn btn
            TextView tv_pos_btn = layout.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
            TextView tv_neg_btn = layout.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);

            TextView tv_msg1 = layout.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
            TextView tv_msg2 = layout.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
            TextView tv_title = layout.findViewById(R.id.tv_alertdialog_customview_havetitle_title);

            // Created before the button listeners are attached so that both can capture and
            // dismiss it.
            final AlertDialog alertDialog = builder.create();

            // 參數
            String remind = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_remind"));
            String repeatPhoneInput = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "discount_alert_to_friend_msg1"));

            String phones = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "friends_phone"));
            String names = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "friends_name"));
            String phoneNumber = phones + "：" + friendPhone;
            // Builds two lines, for example "<phone label>：0912345678\n<name label>：Amy", using a
            // full-width colon.
            String name = phoneNumber + "\n" + names + "：" + friendName;

            tv_title.setText(remind);
            tv_msg1.setText(repeatPhoneInput);
            tv_msg2.setText(name);

            tv_pos_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Runs the request first; that call blocks on the task result, so the dialog
                    // is dismissed only after it returns.
                    connectApiNDoGiveToFriend(discountCouponItem, friendMemberId);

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
    }

    /**
     * Sends the give request for the coupon and waits for its result on the calling thread, which
     * here is the UI thread of a button click; returns silently when the coupon or context is
     * null.
     */
    private void connectApiNDoGiveToFriend(DiscountCouponItem discountCouponItem, String friendMemberId) {
        if (discountCouponItem == null)
            return;
        if (mContext == null)
            return;

        try {
            if (progressDialog == null) {
                if (!((Activity)mContext).isFinishing())
                    progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            // 參數
            discountCouponItem.setT554929(friendMemberId);
            discountCouponItem.setT554903(discountCouponItem.getT554903() + "00");
            discountCouponItem.setT554904(discountCouponItem.getT554904() + "00");
            discountCouponItem.setT554905(discountCouponItem.getT554905() + "00");

            // Read after the setters above; this string and the context are all GiveToFriendAsync
            // receives.
            String T5549 = discountCouponItem.getT5549();

            GiveToFriendAsync myAsync = new GiveToFriendAsync(mContext, T5549);
            // get() waits for the task; an interruption or execution failure goes to the catch
            // below, which only prints the trace, so the loading dialog stays up until onStop.
            String returnCode = myAsync.execute().get();

            if (progressDialog != null)
                progressDialog.dismiss();

            String confirm = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "congratulation"));
            String giveToFriendDoing = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "give_success"));

            String sure = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_sure"));

            // Every code other than "00", including the empty one, takes this branch and leaves
            // without a message; a null code would throw into the catch.
            if (returnCode.equals("") || !returnCode.equals("00")) {
                int backCount = 2;
                // Pops at most two entries, capped at the stack size, e.g. a stack of one entry
                // gives one pop.
                if (GlobalData.fm.getBackStackEntryCount() < 2)
                    backCount = GlobalData.fm.getBackStackEntryCount();
                for (int i = 0; i < backCount; i++)
                    GlobalData.fm.popBackStack();
            }
            else {
                new AlertDialog.Builder(mContext)
                        .setTitle(confirm)
                        .setMessage(giveToFriendDoing)
                        .setPositiveButton(sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                // Restores the shared flag before returning to earlier pages.
                                if (!ViewControl.getIsDiscountCoupon())
                                    ViewControl.setIsDiscountCoupon(true);

                                int backCount = 3;
                                // Pops up to three entries after OK; with only two on the stack,
                                // backCount becomes two.
                                if (GlobalData.fm.getBackStackEntryCount() < 3)
                                    backCount = GlobalData.fm.getBackStackEntryCount();
                                for (int i1 = 0; i1 < backCount; i1++)
                                    GlobalData.fm.popBackStack();
                            }
                        })
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
