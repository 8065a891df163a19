/*
 * Shows the member's birthday gift list, fetched from the server page by page. When the view is
 * created it checks for a network connection; without one, a dialog that cannot be cancelled sends
 * the user back. With one, initListView starts a worker thread that reads the stored member
 * credentials, runs GetBirthdayGiftListAsync and waits for its result, then either binds the list
 * on the UI thread or posts a message to the handler, which swaps the list for a "nothing to show"
 * text. MyBatchListListener fetches later pages using the counts held by CountItem and appends
 * them. allBirthdayItemArrayList gathers every fetched item, so a tap on an item with a multiple
 * marker can pass the whole set to BirthdayMultipleFragment, while other taps open
 * BirthdayDetailFragment.
 */
package com.selnetix.chiefpos_trk.PageFragmentBirthdayGift;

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
import android.widget.AdapterView;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Adapter.BirthdayBatchListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.BaseView.BatchListView;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.BirthdayItem;
import com.selnetix.chiefpos_trk.InfoItem.BirthdayItemFilter;
import com.selnetix.chiefpos_trk.InfoItem.CountItem;
import com.selnetix.chiefpos_trk.PostAsync.GetBirthdayGiftListAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class BirthdayGiftFragment extends BaseFragment {
    public Context mContext;
    public Activity mActivity;

    /**
     * True from view creation or resume until onStop; a load thread that starts while it is false
     * returns at once, and the load thread itself clears it when it finishes.
     */
    public boolean isFragmentNotStop = true;
    /**
     * Set once the total and sent counts match; from then on loadData threads return without
     * fetching, and nothing in this class sets it back to false.
     */
    public boolean isBirthdayThreadStop = false;

    public TextView tv_page_not_show;
    public BatchListView lv_birthday;

    /**
     * Holds the latest page returned by the server; each fetch overwrites it.
     */
    public ArrayList<BirthdayItem> birthdayItemArrayList;
    /**
     * Starts as the same list object as the first page, not a copy, and grows through addAll as
     * later pages arrive.
     */
    public ArrayList<BirthdayItem> allBirthdayItemArrayList;

    /**
     * Message codes for the handler: LISTVIEW_VISIT shows the list, and the other two codes both
     * hide it and show the "nothing to show" text.
     */
    public static final int LISTVIEW_VISIT = 1;
    public static final int LISTVIEW_NONE_INFO = 2;
    public static final int NOT_BORN_THIS_MONTH = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_birthday_gift_new, null);

        tv_page_not_show = (TextView) v.findViewById(R.id.tv_birthday_gift);
        lv_birthday = (BatchListView) v.findViewById(R.id.lv_birthday_gift);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these references makes the worker threads and UI runnables, which null-check
        // them, stop before touching a destroyed view.
        mContext = null;
        mActivity = null;
        tv_page_not_show = null;
        lv_birthday = null;

        birthdayItemArrayList = null;
        allBirthdayItemArrayList = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null)
            mContext = getContext();

        if (mActivity == null)
            mActivity = getActivity();

        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the loading dialog and clears the flag, so a load thread that has not yet
        // reached its check returns without fetching.
        if (progressDialog != null)
            progressDialog.dismiss();

        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null)
            mContext = getContext();

        if (mActivity == null)
            mActivity = getActivity();

        isFragmentNotStop = true;

        // Without a connection no fetch is started at all.
        if (CheckUtils.checkInternetConnection(mContext)){
            initListView();
        } else{
            new AlertDialog.Builder(mContext).setMessage(SwitchLanguage.SwitchLanguage(mContext,"string","dialog_not_connect_network_msg")).setPositiveButton(SwitchLanguage.SwitchLanguage(mContext,"string","text_understand"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                    // The dialog cannot be cancelled, so this button, which pops the back stack
                    // through GlobalData.fm, is the only way to close it.
                    GlobalData.fm.popBackStack();
                }
            }).setCancelable(false).show();
        }

    }

    public ProgressDialog progressDialog;

    private void initListView() {
        // Shows the list and hides the text before the fetch starts, clearing any earlier "nothing
        // to show" state.
        handler.sendEmptyMessage(LISTVIEW_VISIT);

        // mContext must be an Activity for this cast to succeed; the dialog is created only once
        // and only while the activity is not finishing.
        if (progressDialog == null && !((Activity) mContext).isFinishing()) {
            progressDialog = ViewControl.setLoadingDialog(mContext);
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isFragmentNotStop)
                    return;

                try {

                    if (mContext == null)
                        return;

                    String tPostPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String tMemberId = SharePreferencesUtility.getMemberCardNumber(mContext,SharedFunctions.mMemberCardNumber);

                    // Empty strings for the last two arguments mark a first-page request; loadData
                    // passes the total and sent counts in their place.
                    GetBirthdayGiftListAsync getBirthdayGiftListAsync = new GetBirthdayGiftListAsync(mContext, tMemberId, tPostPw, "", "");
                    // get() blocks this worker thread until the task finishes, so the result is
                    // ready to inspect on the next line.
                    birthdayItemArrayList = getBirthdayGiftListAsync.execute().get();

                    // Three outcomes: an empty list posts NOT_BORN_THIS_MONTH, a non-empty list is
                    // bound on the UI thread, and null posts LISTVIEW_NONE_INFO.
                    if (birthdayItemArrayList != null && birthdayItemArrayList.size() == 0) {
                        handler.sendEmptyMessage(NOT_BORN_THIS_MONTH);
                    } else if (birthdayItemArrayList != null && birthdayItemArrayList.size() > 0) {

                        if (mActivity == null)
                            return;

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Assigns the reference, so the first-page list and the full list
                                // are the same object and later addAll calls grow both.
                                allBirthdayItemArrayList = birthdayItemArrayList;

                                // Only the filtered items go to the adapter, while the full list
                                // keeps every fetched item for the multiple page.
                                ArrayList<BirthdayItem> mainBirthdayItemArrayList = BirthdayItemFilter.filterMainItem(birthdayItemArrayList);

                                if (mContext == null)
                                    return;

                                BirthdayBatchListAdapter adapter = new BirthdayBatchListAdapter(mContext, mainBirthdayItemArrayList, R.layout.item_discount_coupon_more_row);
                                if (lv_birthday == null)
                                    return;

                                lv_birthday.setLoadingView(R.layout.item_loading_row, 0);
                                lv_birthday.setAdapter(adapter);
                                // The batch listener is what fetches further pages as the list
                                // requests them.
                                lv_birthday.setListener(new MyBatchListListener());
                                lv_birthday.setOnItemClickListener(new MyOnItemClickListener());


                            }
                        });
                    } else {
                        handler.sendEmptyMessage(LISTVIEW_NONE_INFO);
                    }

                    if (progressDialog != null)
                        progressDialog.dismiss();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    handler.sendEmptyMessage(LISTVIEW_NONE_INFO);
                }
                catch (Exception e){
                    e.printStackTrace();
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    handler.sendEmptyMessage(LISTVIEW_NONE_INFO);
                }
                // The flag is cleared after the load, whether it succeeded or failed. onViewCreated
                // and onResume set it back to true.
                isFragmentNotStop = false;
            }
        });
        thread.start();
    }


    public class MyOnItemClickListener implements AdapterView.OnItemClickListener {

        private MyOnItemClickListener() {}

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the adapter, which holds only the items that passed
            // filterMainItem.
            BirthdayItem birthdayItem = (BirthdayItem) parent.getItemAtPosition(position);

            String itemName = birthdayItem.getT554913();
            String multiple = birthdayItem.getT554914();
            String itemTag = birthdayItem.getT554917();
            boolean isMultiple = false;
            // A marker counts only when it is non-null, non-empty and not the literal text "null";
            // for example, "null" leads to the detail page.
            if (multiple != null && !multiple.isEmpty() && !multiple.equals("null")) {
                isMultiple = true;
            }

            if (isMultiple) {
                Bundle bundle = new Bundle();
                // Passes the whole fetched list rather than the tapped item, together with its
                // tag, so the next page can pick out the items that match.
                bundle.putSerializable("BirthdayMultipleItem", allBirthdayItemArrayList);
                bundle.putString("BirthdayMultipleItemTag", itemTag);
                bundle.putString("BirthdayMultipleItemTitle", itemName);
                changeFragment(new BirthdayMultipleFragment(), bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putSerializable("BirthdayItem", birthdayItem);
                changeFragment(new BirthdayDetailFragment(), bundle);
            }
        }
    }

    // Switches between the list and the "nothing to show" text
    public Handler handler = new Handler() {
        // A Handler built with no Looper argument uses the Looper of the thread that creates it,
        // so messages sent from the worker threads are handled on that thread.
        @Override
        public void handleMessage(Message msg) {
            // Each message looks the text up again through mContext, so the handler does
            // nothing once mContext is cleared.
            if (mContext == null)
                return;
            final String text_nothing_to_show = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_nothing_to_show"));
            switch (msg.what) {
                case LISTVIEW_VISIT:
                    // Visibility is changed only when it differs from the target, and each view is
                    // null-checked because onDestroy clears them.
                    if (tv_page_not_show != null && tv_page_not_show.getVisibility() != View.GONE)
                        tv_page_not_show.setVisibility(View.GONE);

                    if (lv_birthday != null && lv_birthday.getVisibility() != View.VISIBLE)
                        lv_birthday.setVisibility(View.VISIBLE);

                    break;
                case LISTVIEW_NONE_INFO:
                    if (lv_birthday != null && lv_birthday.getVisibility() != View.GONE)
                        lv_birthday.setVisibility(View.GONE);

                    if (tv_page_not_show != null && tv_page_not_show.getVisibility() != View.VISIBLE)
                        tv_page_not_show.setVisibility(View.VISIBLE);

                    tv_page_not_show.setText(text_nothing_to_show);

                    break;
                case NOT_BORN_THIS_MONTH:
                    if (lv_birthday != null && lv_birthday.getVisibility() != View.GONE)
                        lv_birthday.setVisibility(View.GONE);

                    if (tv_page_not_show != null && tv_page_not_show.getVisibility() != View.VISIBLE)
                        tv_page_not_show.setVisibility(View.VISIBLE);

                    tv_page_not_show.setText(text_nothing_to_show);
                    break;
            }
        }
    };


    public class MyBatchListListener implements BatchListView.BatchListListener {

        private MyBatchListListener() {}

        @Override
        public void loadData() {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    if (isBirthdayThreadStop)
                        return;

                    try {

                        // Both counts are compared as strings; with a total of 30 and 30 sent,
                        // "30".equals("30") ends paging.
                        String tTotalCount = String.valueOf(CountItem.getTotal_count());
                        String tSentCount = String.valueOf(CountItem.getSent_count());

                        // Everything has been loaded: stop paging and drop the loading footer
                        if (tTotalCount.equals(tSentCount)) {
                            // Set before anything else, so any loadData call that follows returns
                            // without starting a request.
                            isBirthdayThreadStop = true;

                            if (mActivity == null)
                                return;

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (lv_birthday == null)
                                        return;

                                    // Removes the loading footer now that no further page will
                                    // arrive.
                                    lv_birthday.removeLastFooter();
                                }
                            });

                        } else {

                            if (mContext == null)
                                return;

                            String tPostPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                            String tMemberId = SharePreferencesUtility.getMemberCardNumber(mContext,SharedFunctions.mMemberCardNumber);

                            // Sends the current counts instead of the empty strings that the
                            // first-page request uses.
                            GetBirthdayGiftListAsync getBirthdayGiftListAsync = new GetBirthdayGiftListAsync(mContext, tMemberId, tPostPw, tTotalCount, tSentCount);
                            // Overwrites the shared field; the UI runnable below reads the field
                            // when it runs, not a copy taken now.
                            birthdayItemArrayList = getBirthdayGiftListAsync.execute().get();


                            if (mActivity == null)
                                return;

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (lv_birthday == null || birthdayItemArrayList == null)
                                        return;
                                    // The page is added unfiltered to the full list, and only its
                                    // filtered items are added to the list view.
                                    allBirthdayItemArrayList.addAll(birthdayItemArrayList);
                                    lv_birthday.addNewData(BirthdayItemFilter.filterMainItem(birthdayItemArrayList));

                                }
                            });
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        // Failures are only printed; no message reaches the handler, so the list
                        // stays as it was.
                        e.printStackTrace();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });

            thread.start();
        }
    }


}
