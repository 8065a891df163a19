/*
 * Shows a menu of image buttons and opens the matching coupon or ticket page when one is tapped.
 * onCreateView attaches MyOnClickListener to the two discount buttons and MyTicketsOnClickListener
 * to the six ticket buttons. Each listener maps the tapped view's id to a fixed code string, puts
 * it in a Bundle and has BaseFragment swap in DiscountCouponFragment or MyTicketsFragment.
 * onViewCreated fills the context and activity fields, then uses the context to set the shared
 * page name and to toggle the global header views.
 */
package com.selnetix.chiefpos_trk.TabFragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PageFragmentDiscountCoupon.DiscountCouponFragment;
import com.selnetix.chiefpos_trk.PageFragmentMyTickets.MyTicketsFragment;
import com.selnetix.chiefpos_trk.R;

public class DiscountAndTicketChooseFragment extends BaseFragment{

    /**
     * Filled lazily in onViewCreated or onResume and cleared in onDestroy, so it holds a value
     * only between those calls.
     */
    public Context mContext;
    public Activity mActivity;

    public DiscountAndTicketChooseFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_discount_and_ticket_choose, null);

        final ImageView iv_stockholder_discount = (ImageView) v.findViewById(R.id.iv_stockholder_discount);
        final ImageView iv_discount = (ImageView) v.findViewById(R.id.iv_discount);

        final ImageView iv_tickets_1 = (ImageView) v.findViewById(R.id.iv_tickets_1);
        final ImageView iv_tickets_2 = (ImageView) v.findViewById(R.id.iv_tickets_2);
        final ImageView iv_tickets_3 = (ImageView) v.findViewById(R.id.iv_tickets_3);
        final ImageView iv_tickets_4 = (ImageView) v.findViewById(R.id.iv_tickets_4);
        final ImageView iv_tickets_5 = (ImageView) v.findViewById(R.id.iv_tickets_5);
        final ImageView iv_tickets_6 = (ImageView) v.findViewById(R.id.iv_tickets_6);

        iv_stockholder_discount.setOnClickListener(new MyOnClickListener());
        iv_discount.setOnClickListener(new MyOnClickListener());

        iv_tickets_1.setOnClickListener(new MyTicketsOnClickListener());
        iv_tickets_2.setOnClickListener(new MyTicketsOnClickListener());
        iv_tickets_3.setOnClickListener(new MyTicketsOnClickListener());
        iv_tickets_4.setOnClickListener(new MyTicketsOnClickListener());
        iv_tickets_5.setOnClickListener(new MyTicketsOnClickListener());
        iv_tickets_6.setOnClickListener(new MyTicketsOnClickListener());

        return v;
    }


    public class MyOnClickListener implements View.OnClickListener{

        private MyOnClickListener() {}

        @Override
        public void onClick(View view) {
            // Only the two discount buttons get this listener, so one of the two cases always
            // replaces the empty starting value.
            String str_DiscountType = "";
            switch (view.getId()) {
                case R.id.iv_stockholder_discount: {
                    str_DiscountType = "S";
                    break;
                }
                case R.id.iv_discount: {
                    str_DiscountType = "N";
                    break;
                }
            }

            // DiscountCouponFragment reads the code under "DiscountCouponType", the same key the
            // stockholder menu sends, so it receives a one-letter type from either screen.
            Bundle bundle = new Bundle();
            bundle.putString("DiscountCouponType", str_DiscountType);

            // The shared flag ends up true whatever its earlier state, and it is set before the
            // switch so it already holds when the new page starts.
            if (!ViewControl.getIsDiscountCoupon()) {
                ViewControl.setIsDiscountCoupon(true);
            }

            changeFragmentWithTag(new DiscountCouponFragment(),
                    bundle,
                    "DiscountCouponFragment");

        }
    }

    public class MyTicketsOnClickListener implements View.OnClickListener {

        private MyTicketsOnClickListener() {}

        @Override
        public void onClick(View view) {
            // For example, tapping iv_tickets_4 yields "YU001", which MyTicketsFragment gets under
            // the key "TicketsType".
            String str_TicketsType = "";
            switch (view.getId()) {
                case R.id.iv_tickets_1: {
                    str_TicketsType = "GY002";
                    break;
                }
                case R.id.iv_tickets_2: {
                    str_TicketsType = "GY009";
                    break;
                }
                case R.id.iv_tickets_3: {
                    str_TicketsType = "GY010";
                    break;
                }
                case R.id.iv_tickets_4: {
                    str_TicketsType = "YU001";
                    break;
                }
                case R.id.iv_tickets_5: {
                    str_TicketsType = "GY012";
                    break;
                }
                case R.id.iv_tickets_6: {
                    str_TicketsType = "GY013";
                    break;
                }
            }

            Bundle bundle = new Bundle();
            bundle.putString("TicketsType", str_TicketsType);
            // Uses changeFragment with no tag, unlike the discount path.
            changeFragment(new MyTicketsFragment(), bundle);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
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

        // SwitchLanguage resolves the id of the "text_discount" string by type and name, and its
        // text becomes the page name held by ViewControl.
        String pageName = mContext.getResources()
                .getString(SwitchLanguage.SwitchLanguage(mContext,"string", "text_discount"));
        ViewControl.setPageName_string(pageName);

        // While this menu is shown, the global header hides its text title and shows the small
        // logo instead.
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);
    }





}
