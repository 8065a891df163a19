/*
 * Shows the pages of one EDMInfoItem as a swipeable ViewPager, one EDMDetailChildFragment per
 * entry in the item's page list. onCreateView only finds the pager. onResume fills the context and
 * activity, marks the screen visible and calls loadingEDMDetailPageData. That method reads the
 * item from the arguments and, when the page list is non-empty, attaches a new
 * ScreenSlidePagerAdapter on the UI thread.
 */
package com.selnetix.chiefpos_trk.TabFragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.InfoItem.EDMInfoItem;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

public class EDMDetailFragment extends BaseFragment {
    /**
     * Static, so it is shared by all instances: onResume sets it true, and onDestroyView sets it
     * false.
     */
    public static boolean isVisibleToUser = false;
    public Context mContext;
    public Activity mActivity;
    public ViewPager viewPager;

    private static ViewPager getViewPager(EDMDetailFragment eDMDetailFragment) {
        return eDMDetailFragment.viewPager;
    }

    /**
     * Needs the "EdmItemBundle" argument and a non-null mActivity; if the page list is null or
     * empty, the pager gets no adapter.
     */
    private void loadingEDMDetailPageData() {
        if (getArguments() != null) {
            final EDMInfoItem edmInfoItem = (EDMInfoItem) getArguments().getSerializable("EdmItemBundle");
            if (edmInfoItem.getT555302() != null && edmInfoItem.getT555302().size() > 0) {
                Activity activity = this.mActivity;
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter is built on this fragment's own child fragment manager.
                            ScreenSlidePagerAdapter screenSlidePagerAdapter = new ScreenSlidePagerAdapter(EDMDetailFragment.this.getChildFragmentManager(), edmInfoItem);
                            // The view pager may already be cleared by onDestroy when the posted
                            // task runs, so it is checked before use.
                            if (getViewPager(EDMDetailFragment.this) != null) {
                                getViewPager(EDMDetailFragment.this).setAdapter(screenSlidePagerAdapter);
                            }
                        }
                    });
                    return;
                }
                return;
            }
            return;
        }
    }

    public static EDMDetailFragment newInstance(EDMInfoItem edmInfoItem) {
        EDMDetailFragment eDMDetailFragment = new EDMDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("EdmItemBundle", edmInfoItem);
        eDMDetailFragment.setArguments(bundle);
        return eDMDetailFragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_edm_detail, null);
        this.viewPager = (ViewPager) inflate.findViewById(R.id.edm_detail_pager);
        return inflate;
    }

    /**
     * Keeps a reference to the item and derives the page count and each page from its page list
     * when the pager asks.
     */
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public EDMInfoItem item = null;

        public ScreenSlidePagerAdapter(FragmentManager fragmentManager, EDMInfoItem item) {
            super(fragmentManager);
            this.item = item;
        }

        @Override
        public int getCount() {
            // For example, a page list of three entries gives three pages.
            return this.item.getT555302().size();
        }

        @Override
        public Fragment getItem(int position) {
            ArrayList<String> t555302 = this.item.getT555302();
            // Each page gets the item, the URL that StringParser takes out of its own entry, and
            // the whole list for the zoom screen; for position 1, that is the entry at index 1.
            return EDMDetailChildFragment.newInstance(this.item, StringParser.getSubstringEDMPageString(t555302.get(position), false), t555302);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.mContext = null;
        this.mActivity = null;
        this.viewPager = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isVisibleToUser = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.mContext == null) {
            this.mContext = getContext();
        }
        if (this.mActivity == null) {
            this.mActivity = getActivity();
        }
        isVisibleToUser = true;
        // Called on every resume, so each return to this screen attaches a new adapter to the
        // pager.
        loadingEDMDetailPageData();
    }


}
