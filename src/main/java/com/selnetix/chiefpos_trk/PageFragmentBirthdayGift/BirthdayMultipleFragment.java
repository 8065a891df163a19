/*
 * Shows the items of one group chosen in the birthday gift list, each opening a detail page when
 * tapped. Its arguments carry the full item list, a tag and a title. initData shows a loading
 * dialog, then starts a thread that only posts work to the UI thread, where the list is narrowed
 * by tag through BirthdayItemFilter.filterMultipleItem and bound to a BirthdayBatchListAdapter.
 * Tapping a row passes that item to BirthdayDetailFragment.
 */
package com.selnetix.chiefpos_trk.PageFragmentBirthdayGift;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Adapter.BirthdayBatchListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.BirthdayItem;
import com.selnetix.chiefpos_trk.InfoItem.BirthdayItemFilter;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

public class BirthdayMultipleFragment extends BaseFragment {
    public Context mContext;
    public Activity mActivity;

    /**
     * Lets initData's thread skip its work when it starts after onStop; the UI runnable clears it
     * once the list is bound.
     */
    public boolean isFragmentNotStop = true;

    public ListView lv_multiple;

    public TextView tv_title;
    public TextView tv_birthday_gift;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_birthday_multiple, null);

        lv_multiple = (ListView) v.findViewById(R.id.lv_birthday_gift);

        tv_title = (TextView) v.findViewById(R.id.tv_title);
        tv_birthday_gift = (TextView) v.findViewById(R.id.tv_birthday_gift);
        // onCreateView runs before onViewCreated and onResume, so the context is fetched here,
        // ahead of the resource lookup on the next line.
        if (mContext == null)
            mContext = getContext();
        tv_birthday_gift.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_nothing_to_show")));

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        lv_multiple = null;
        tv_title = null;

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
        if (progressDialog != null)
            progressDialog.dismiss();

        // A thread that reaches its check after this returns without posting the list build.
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
        // Runs only from onViewCreated, so the list is built once for each view creation and not
        // again on resume.
        initData();
    }

    public ProgressDialog progressDialog;

    private void initData() {

        // mContext must be an Activity for this cast to succeed; the dialog is created only while
        // the activity is not finishing.
        if (progressDialog == null && !((Activity) mContext).isFinishing()) {
            progressDialog = ViewControl.setLoadingDialog(mContext);
        }


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isFragmentNotStop)
                    return;

                if (mActivity == null)
                    return;

                // The worker thread does nothing but post this runnable, so reading the arguments,
                // filtering and binding all happen on the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Bundle bundle = getArguments();
                        // Without arguments the runnable returns before any title or list is set.
                        if (bundle == null) return;
                        else {

                            String title = bundle.getString("BirthdayMultipleItemTitle");
                            if (tv_title == null)
                                return;
                            tv_title.setText(title);

                            String tag = bundle.getString("BirthdayMultipleItemTag");
                            // Unchecked cast of the list that BirthdayGiftFragment stored under
                            // "BirthdayMultipleItem".
                            ArrayList<BirthdayItem> birthdayItems = (ArrayList<BirthdayItem>) bundle.getSerializable("BirthdayMultipleItem");

                            // Narrows the full list to the items matching the tag of the row that
                            // was tapped.
                            ArrayList<BirthdayItem> allBirthdayItemArrayList = BirthdayItemFilter.filterMultipleItem(tag, birthdayItems);

                            if (mContext == null)
                                return;

                            BirthdayBatchListAdapter adapter = new BirthdayBatchListAdapter(mContext, allBirthdayItemArrayList, R.layout.item_discount_coupon_more_row);
                            if (lv_multiple == null)
                                return;

                            lv_multiple.setAdapter(adapter);
                            lv_multiple.setOnItemClickListener(new MyOnItemClickListener());

                            if (progressDialog != null)
                                progressDialog.dismiss();

                            // Clearing the flag here means a thread started after this point
                            // returns at once.
                            isFragmentNotStop = false;
                        }
                    }
                });

            }
        });
        thread.start();
    }


    public class MyOnItemClickListener implements AdapterView.OnItemClickListener {

        private MyOnItemClickListener() {}

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BirthdayItem birthdayItem = (BirthdayItem) parent.getItemAtPosition(position);

            Bundle bundle = new Bundle();
            // Uses the same "BirthdayItem" key that BirthdayGiftFragment uses when it opens a
            // single item.
            bundle.putSerializable("BirthdayItem", birthdayItem);
            changeFragment(new BirthdayDetailFragment(), bundle);
        }
    }


}
