/*
 * Shows a grid of six stockholder coupon buttons and opens DiscountCouponFragment with the code of
 * the tapped one. onCreateView attaches a MyOnClickListener to every button. On a tap, the
 * listener turns the view id into a one-letter code, sets the shared discount-coupon flag and
 * swaps fragments through BaseFragment. onViewCreated fills the context, sets the page title from
 * the "text_discount" string and switches the global header to show the logo.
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
import com.selnetix.chiefpos_trk.R;

public class DiscountCouponStockholderFragment extends BaseFragment {

    /**
     * Set by onViewCreated or onResume and cleared in onDestroy.
     */
    public Context mContext;
    public Activity mActivity;

    public DiscountCouponStockholderFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_discount_coupon_stockholder, null);

        final ImageView iv_discount_coupon_stockholder_0 = (ImageView) v.findViewById(R.id.iv_discount_coupon_stockholder_0);
        final ImageView iv_discount_coupon_stockholder_1 = (ImageView) v.findViewById(R.id.iv_discount_coupon_stockholder_1);
        final ImageView iv_discount_coupon_stockholder_2 = (ImageView) v.findViewById(R.id.iv_discount_coupon_stockholder_2);
        final ImageView iv_discount_coupon_stockholder_3 = (ImageView) v.findViewById(R.id.iv_discount_coupon_stockholder_3);
        final ImageView iv_discount_coupon_stockholder_4 = (ImageView) v.findViewById(R.id.iv_discount_coupon_stockholder_4);
        final ImageView iv_discount_coupon_stockholder_5 = (ImageView) v.findViewById(R.id.iv_discount_coupon_stockholder_5);

        iv_discount_coupon_stockholder_0.setOnClickListener(new MyOnClickListener());
        iv_discount_coupon_stockholder_1.setOnClickListener(new MyOnClickListener());
        iv_discount_coupon_stockholder_2.setOnClickListener(new MyOnClickListener());
        iv_discount_coupon_stockholder_3.setOnClickListener(new MyOnClickListener());
        iv_discount_coupon_stockholder_4.setOnClickListener(new MyOnClickListener());
        iv_discount_coupon_stockholder_5.setOnClickListener(new MyOnClickListener());

        return v;
    }

    /**
     * Tells the six buttons apart only by view id, so all six instances behave the same.
     */
    public class MyOnClickListener implements View.OnClickListener {

        private MyOnClickListener() {}

        @Override
        public void onClick(View view) {
            // Each of the six attached buttons has its own case, so the empty start value is
            // always replaced; for example, button 3 yields "C".
            String str_DiscountType = "";
            switch (view.getId()) {
                case R.id.iv_discount_coupon_stockholder_0: {
                    str_DiscountType = "B";
                    break;
                }
                case R.id.iv_discount_coupon_stockholder_1: {
                    str_DiscountType = "P";
                    break;
                }
                case R.id.iv_discount_coupon_stockholder_2: {
                    str_DiscountType = "K";
                    break;
                }
                case R.id.iv_discount_coupon_stockholder_3: {
                    str_DiscountType = "C";
                    break;
                }
                case R.id.iv_discount_coupon_stockholder_4: {
                    str_DiscountType = "R";
                    break;
                }
                case R.id.iv_discount_coupon_stockholder_5: {
                    str_DiscountType = "S";
                    break;
                }
            }

            // Uses the same "DiscountCouponType" key and fragment tag as
            // DiscountAndTicketChooseFragment, so DiscountCouponFragment reads the code the same
            // way from either menu.
            Bundle bundle = new Bundle();
            bundle.putString("DiscountCouponType", str_DiscountType);

            // Sets the shared flag to true before the switch, so the flag already holds when
            // DiscountCouponFragment starts.
            if (!ViewControl.getIsDiscountCoupon()) {
                ViewControl.setIsDiscountCoupon(true);
            }

            changeFragmentWithTag(new DiscountCouponFragment(),
                    bundle,
                    "DiscountCouponFragment");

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

        // The title text is looked up by resource name through SwitchLanguage and kept in
        // ViewControl as the page name.
        String pageName = mContext.getResources()
                .getString(SwitchLanguage.SwitchLanguage(mContext,"string", "text_discount"));
        ViewControl.setPageName_string(pageName);

        // Hides the header's text title and shows the small logo while this grid is on screen.
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);
    }


}
