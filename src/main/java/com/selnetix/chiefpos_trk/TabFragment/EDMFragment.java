/*
 * Loads the EDM item list on every resume and shows it as swipeable pages with a row of dot
 * indicators. If a connection is found, a GetEDMAsync task runs and a worker thread waits for its
 * result. The UI thread then fills the ViewPager with an EDMChildFragment per item and builds one
 * dot per page. The field size is written by the worker and read later by the page listener. With
 * no connection, a dialog that cannot be cancelled pops GlobalData.fm's back stack when confirmed.
 */
package com.selnetix.chiefpos_trk.TabFragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.EDMInfoItem;
import com.selnetix.chiefpos_trk.PostAsync.GetEDMAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * EDM fragment.
 */

public class EDMFragment extends BaseFragment {
    /**
     * Rebuilt on each successful load; its count equals the number of loaded items.
     */
    public PagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public LinearLayout circles;

    /**
     * Item count from the last load, shared between the worker thread and the page-change
     * listener; reset to 0 in onDestroy.
     */
    public int size;
    public Context mContext;
    public Activity mActivity;
    /**
     * Static, so it describes whichever EDMFragment instance last resumed or destroyed its view,
     * not this instance alone.
     */
    public static boolean isVisibleToUser = false;
    public static boolean isBacked = false;

    /**
     * Kept so the next load can detach the previous listener before adding a new one.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    public EDMFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisibleToUser = true;
        // Context and activity are cached once here and cleared in onDestroy, so a reused instance
        // fetches them again on its next resume.
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mActivity, "string", "dm")));
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);
        // Data is requested on every resume, so returning to this screen reloads the pages.
        if (CheckUtils.checkInternetConnection(mContext))
            loadingEDMPageData();
        else {
            new AlertDialog.Builder(mContext)
                    .setMessage(SwitchLanguage.SwitchLanguage(mContext, "string", "dialog_not_connect_network_msg"))
                    .setPositiveButton(SwitchLanguage.SwitchLanguage(mContext, "string", "text_understand"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing the dialog leaves this screen, since the pager would
                            // otherwise stay empty.
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isVisibleToUser = false;
        // Marks that this view was torn down; only set here and never cleared in this class.
        isBacked = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        viewPager = null;
        circles = null;
        size = 0;
        pagerAdapter = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edm, null);
        viewPager = (ViewPager) view.findViewById(R.id.edm_pager);
        return view;
    }

    /**
     * Returns silently when no context is cached, for example after onDestroy.
     */
    private void loadingEDMPageData(){
        if (mContext == null){
            return;
        }
        final GetEDMAsync task = new GetEDMAsync(mContext);
        task.execute();
        new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            // get() blocks this worker thread until GetEDMAsync finishes. An interruption or task
            // failure is caught below and leaves the pager without an adapter.
            @SuppressWarnings(value = "unchecked")
            final ArrayList<EDMInfoItem> items =
                    (ArrayList<EDMInfoItem>) task.get();
            // If the list is empty, no adapter or dots are created and the pager stays blank.
            if ((size = items.size()) > 0){
                // Reads mActivity once into a local, so the null check and the call use the same
                // reference even if onDestroy clears the field meanwhile.
                final Activity activity = mActivity;
                if (activity == null){
                    return;
                }
                // This runs on a worker thread, so runOnUiThread posts this block to the main
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // By the time this block runs the view may already be destroyed; both
                        // checks skip the setup in that case.
                        if (viewPager != null && getView() != null){
                            pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), items);
                            viewPager.setAdapter(pagerAdapter);
                            // Without this removal, each reload would stack another listener and
                            // call setIndicator once per stale listener.
                            if (pageChangeListener != null)
                                viewPager.removeOnPageChangeListener(pageChangeListener);
                            pageChangeListener = new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                }

                                @Override
                                public void onPageSelected(int position) {
                                    // Keeps the highlighted dot in step with the page the user
                                    // swiped to.
                                    setIndicator(position, size);
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {

                                }
                            };
                            viewPager.addOnPageChangeListener(pageChangeListener);
                            buildCircles(size);
                        }
                    }
                });
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
            }
        }).start();
    }

    /**
     * Builds one dot per page inside edm_circles, which is looked up through the activity window
     * rather than this fragment's view.
     */
    private void buildCircles(int size) {
        if (mActivity == null){
            return;
        }
        circles = (LinearLayout) mActivity.findViewById(R.id.edm_circles);
        // Clears dots from an earlier load so a reload never adds a second row.
        circles.removeAllViews();
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels with rounding: at density 2.0 this gives (int)(10.5) = 10 px on
        // each side.
        int padding = (int) (5 * scale + 0.5f);

        ImageView circle;
        if (mContext == null){
            return;
        }
        for (int i = 0; i < size; i++) {
            circle = new ImageView(mContext);
            circle.setImageResource(R.drawable.ic_swipe_indicator_white_18dp);
            circle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            circle.setAdjustViewBounds(true);
            circle.setPadding(padding, 0, padding, 0);
            circles.addView(circle);
        }

        // Highlights the first dot, matching the pager's initial page 0.
        setIndicator(0, size);
    }

    /**
     * Colours dot index with the dark colour and all others with _9; an index outside 0..size-1
     * leaves the dots unchanged.
     */
    private void setIndicator(int index, int size) {
        if (index < size) {
            for (int i = 0; i < size; i++) {
                ImageView circle = (ImageView) circles.getChildAt(i);
                if (i == index) {
                    circle.setColorFilter(getResources().getColor(R.color.color_background_dark));
                } else {
                    circle.setColorFilter(getResources().getColor(R.color._9));
                }
            }
        }
    }

    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ArrayList<EDMInfoItem> infoItems;
        public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<EDMInfoItem> edmInfoItems) {
            super(fm);
            infoItems = edmInfoItems;
        }

        @Override
        public Fragment getItem(int position) {
            return EDMChildFragment.newInstance(infoItems.get(position));
        }

        @Override
        public int getCount() {
            return infoItems.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed, so existing child
            // fragments are recreated when the data set changes.
            return POSITION_NONE;
        }

    }
}
