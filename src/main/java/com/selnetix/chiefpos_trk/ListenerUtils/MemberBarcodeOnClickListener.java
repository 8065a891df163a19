/*
 * Routes taps on three shortcut views to their pages. onClick switches on the clicked view's id.
 * For each known id it records a page name through ViewControl.setPageName_id, then replaces the
 * content of frame_fragment_contain with a new fragment under a string tag and pushes the change
 * onto the back stack. Ids outside the three cases do nothing.
 */
package com.selnetix.chiefpos_trk.ListenerUtils;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PageFragmentCheckPoint.CheckPointFragment;
import com.selnetix.chiefpos_trk.PageFragmentEWalletVoucher.EWalletVoucherFragment;
import com.selnetix.chiefpos_trk.R;
import com.selnetix.chiefpos_trk.TabFragment.DiscountAndTicketChooseFragment;

public class MemberBarcodeOnClickListener implements View.OnClickListener {
    /**
     * Supplied by the caller; every transaction in onClick is begun on it.
     */
    public FragmentManager fragmentManager;
    public Context mContext;

    public MemberBarcodeOnClickListener(Context context,FragmentManager fragmentManager){
        mContext = context;
        this.fragmentManager = fragmentManager;
    }
    @Override
    public void onClick(View v) {
        // SwitchLanguage.SwitchLanguage returns an int that getString accepts as a string resource
        // id, found here by the resource name "text_developing".
        String text_developing = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_developing"));
        switch (v.getId()){
            case R.id.iv_member_barcode_check_discount_coupon:
                ViewControl.setPageName_id(mContext,R.string.page_discount_coupon);
                // The flag is written only when it is false, so it is true after this step either
                // way.
                if(!ViewControl.getIsDiscountCoupon()){
                    ViewControl.setIsDiscountCoupon(true);
                }

                // fragment and transaction are declared here and reused by the later cases,
                // because all cases share one switch-block scope; each case assigns both before
                // use.
                Fragment fragment = new DiscountAndTicketChooseFragment();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame_fragment_contain,fragment,"DiscountAndTicketChooseFragment");
                transaction.addToBackStack(null);
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                transaction.commit();
                break;
            case R.id.iv_member_barcode_trk_coin:
                ViewControl.setPageName_id(mContext,R.string.zht_text_voucher);
                fragment = new EWalletVoucherFragment();
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame_fragment_contain,fragment,"EWalletVoucherFragment");
                transaction.addToBackStack(null);
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                transaction.commit();
                break;
            case R.id.iv_member_barcode_check_point:
                // Unlike the other two cases, this page name id is resolved by resource name
                // through SwitchLanguage instead of being taken from R.string.
                int id = SwitchLanguage.SwitchLanguage(mContext, "string", "page_check_point");
                ViewControl.setPageName_id(mContext,id);

                fragment = new CheckPointFragment();
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame_fragment_contain,fragment,"CheckPointFragment");
                transaction.addToBackStack(null);
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                transaction.commit();
                break;

        }
    }
}
