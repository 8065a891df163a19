/*
 * Shows one coupon's date, image and description from the fragment arguments and lets the user
 * enter a friend's phone number to give the coupon to. The yes button checks that the field is
 * filled, then on a worker thread calls doMemberInquiryForGiveToFriend, which waits on
 * EWalletMemberInquiryForTransferAsync. Back on the UI thread, a non-empty result opens
 * DiscountCouponItemToFriendChooseFragment with the friend list and the coupon, and an empty or
 * null one shows a not-found alert. The no button goes back. View references and the cached
 * context are set when the view is created and cleared in onDestroy.
 */
package com.selnetix.chiefpos_trk.PageFragmentDiscountCoupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.DiscountCouponItem;
import com.selnetix.chiefpos_trk.InfoItem.GiveToFriendItem;
import com.selnetix.chiefpos_trk.PostAsync.EWalletMemberInquiryForTransferAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

public class DiscountCouponItemToFriendFragment extends BaseFragment {
    /**
     * Cached in onViewCreated or onResume and read by the click handlers; cleared in onDestroy.
     */
    public Context mContext;
    public Activity mActivity;

    /**
     * Shared by the click handler and doMemberInquiryForGiveToFriend; each creates it only when it
     * is null.
     */
    public ProgressDialog progressDialog;

    public ImageView iv_img;
    public TextView tv_date;
    public TextView tv_description;
    public Button bt_yes_to_friend;
    public Button bt_no_to_friend;
    public EditText ed_to_friend_phone;

    public String idNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;

        rootView = inflater.inflate(R.layout.fragment_discount_coupon_item_to_friend, null);

        // Sets the shared discount-coupon flag that the choose page also sets.
        ViewControl.setIsDiscountCoupon(true);

        tv_date = rootView.findViewById(R.id.tv_discount_coupon_item_to_friend_date);
        tv_description = rootView.findViewById(R.id.tv_discount_coupon_item_to_friend_description);
        iv_img = rootView.findViewById(R.id.iv_discount_coupon_item_to_friend_img);
        bt_yes_to_friend = rootView.findViewById(R.id.bt_discount_coupon_item_yes_to_friend);
        bt_no_to_friend = rootView.findViewById(R.id.bt_discount_coupon_item_no_to_friend);
        ed_to_friend_phone = rootView.findViewById(R.id.ed_to_friend_phone);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared so the worker's UI callback, which checks mContext, returns instead of using a
        // destroyed fragment.
        mContext = null;
        mActivity = null;

        iv_img = null;
        tv_date = null;
        tv_description = null;
        bt_yes_to_friend = null;
        bt_no_to_friend = null;
        ed_to_friend_phone = null;

        idNumber = null;
    }

    @Override
    public void onResume() {
        super.onResume();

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

        // Title id is resolved by name through SwitchLanguage; mContext is used here without a
        // null check.
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "page_give_to_friend")));
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        findViews();
    }

    private void findViews() {
        Bundle bundle = getArguments();
        if (bundle == null)
            return;

        String date = bundle.getString("date");
        String urlImageBig = bundle.getString("urlImageBig");
        String description = bundle.getString("description");

        idNumber = bundle.getString("IDNumber");

        // Read under the key "map" and passed on unchanged to the choose page under
        // "DiscountCouponItem".
        final DiscountCouponItem discountCouponItem = (DiscountCouponItem) bundle.getSerializable("map");

        // Formatted by StringParser before the mContext null check below runs.
        date = StringParser.getCompleteDate(mContext, date);

        String imgType = null;
        // Takes the last four characters as the extension, e.g. ".../a.PNG" gives ".PNG"; a URL
        // shorter than four characters leaves imgType null and no image loads.
        if(urlImageBig!=null && urlImageBig.length()>=4){
            imgType = urlImageBig.substring(urlImageBig.length() - 4, urlImageBig.length());
        }

        if (mContext == null || iv_img == null)
            return;

        // 圖片
        if (urlImageBig != null && !urlImageBig.equals("") && imgType != null && (imgType.equalsIgnoreCase(".jpg") || imgType.equalsIgnoreCase(".png") || imgType.equalsIgnoreCase(".gif"))) {
            // Glide loads the image in the background and sets it into iv_img when ready.
            Glide.with(mContext).load(urlImageBig).into(iv_img);
        }

        if (tv_date == null || tv_description == null)
            return;

        tv_date.setText(date);
        tv_description.setText(description);

        if (bt_yes_to_friend == null)
            return;
        bt_yes_to_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time; the worker Runnable captures this value, so later edits do
                // not affect the running lookup.
                String phoneNumber = ed_to_friend_phone.getText().toString();

                if (mActivity == null)
                    return;

                String remind = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_remind"));
                String phoneInput = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "hint_please_input_friends_phine"));
                String sure = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_sure"));

                // An empty field only shows a reminder; no lookup is started.
                if (phoneNumber == null || phoneNumber.equals("")) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(remind)
                            .setMessage(phoneInput)
                            .setPositiveButton(sure, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .show();
                }
                else {
                    // The loading dialog is made on the UI thread before the worker starts, so the
                    // helper's own create-if-null check finds it already set.
                    if (progressDialog == null) {
                        if (!((Activity)mContext).isFinishing())
                            progressDialog = ViewControl.setLoadingDialog(mContext);
                    }
                    // The lookup waits on a worker thread, not the click thread, and its answer is
                    // used on the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                    // 查出好友
                    ArrayList<GiveToFriendItem> friendItems = doMemberInquiryForGiveToFriend(phoneNumber);

                    // A local copy, so a later onDestroy that clears mActivity cannot null it
                    // between the check and the call.
                    final Activity activity = mActivity;
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    // Checked again because the fragment may be destroyed while the lookup runs.
                    if (mContext == null) return;
                    // A null result, from a missing context, and an empty one both end in the
                    // not-found alert.
                    if (friendItems != null && friendItems.size() > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("GiveToFriendItemList", friendItems);
                        bundle.putSerializable("DiscountCouponItem", discountCouponItem);

                        // Replaces the container content and adds a back stack entry named after
                        // the choose class, so back returns here; the choose page's pops of two or
                        // three entries count from this stack.
                        FragmentTransaction ft = GlobalData.fm.beginTransaction();
                        Fragment fragment = new DiscountCouponItemToFriendChooseFragment();
                        fragment.setArguments(bundle);
                        ft.replace(R.id.frame_fragment_contain, fragment);
                        ft.addToBackStack(DiscountCouponItemToFriendChooseFragment.class.getName());
                        ft.commit();
                    } else {// 無該手機
                        String noPhone = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "hint_no_phone_please_check"));

                        new AlertDialog.Builder(mContext)
                                .setTitle(remind)
                                .setMessage(noPhone)
                                .setPositiveButton(sure, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .show();
                    }
                        }
                    });
                        }
                    }).start();
                }
            }
        });

        if (bt_no_to_friend == null)
            return;
        bt_no_to_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses getActivity directly, without the cached mActivity.
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Looks up friends by phone number and blocks the calling thread until the task returns. It
     * returns null when mContext is null, the task's list on success, and the empty list it starts
     * with when get throws, because the assignment is then skipped.
     */
    private ArrayList<GiveToFriendItem> doMemberInquiryForGiveToFriend(String phoneNumberForSearch) {
        ArrayList<GiveToFriendItem> giveToFriendItems = new ArrayList<>();

        try {
            if (mContext == null)
                return null;

            if (progressDialog == null) {
                if (!((Activity)mContext).isFinishing())
                    progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            // 取得好友資訊
            EWalletMemberInquiryForTransferAsync eWalletMemberInquiryForTransferAsync = new EWalletMemberInquiryForTransferAsync(mContext, phoneNumberForSearch);
            // Waits on the calling thread; here that is the worker thread started by the yes
            // button.
            giveToFriendItems = eWalletMemberInquiryForTransferAsync.execute().get();

            // Closes the dialog the click handler opened; if get throws, this line is skipped and
            // onStop closes it later.
            if (progressDialog != null)
                progressDialog.dismiss();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return giveToFriendItems;
    }
}
