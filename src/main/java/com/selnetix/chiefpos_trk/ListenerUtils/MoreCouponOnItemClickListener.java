/*
 * Opens a detail page for a tapped coupon row. onItemClick takes the row's object from the list's
 * own adapter and stores it in a Bundle under "moreCouponItem". It then replaces
 * frame_fragment_contain with a new MoreCouponItemFragment and adds the step to the back stack
 * under that class's name.
 */
package com.selnetix.chiefpos_trk.ListenerUtils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.InfoItem.MoreCouponItem;
import com.selnetix.chiefpos_trk.PageFragmentDiscountCoupon.MoreCouponItemFragment;
import com.selnetix.chiefpos_trk.R;

public class MoreCouponOnItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No list is held here; the cast throws ClassCastException if the adapter's item at this
        // position is not a MoreCouponItem.
        MoreCouponItem moreCouponItem = (MoreCouponItem) parent.getItemAtPosition(position);
        Bundle bundle = new Bundle();
        bundle.putSerializable("moreCouponItem", moreCouponItem);
        FragmentTransaction fragmentTransaction = GlobalData.fm.beginTransaction();
        Fragment moreCouponItemFragment = new MoreCouponItemFragment();
        moreCouponItemFragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.frame_fragment_contain, moreCouponItemFragment);
        fragmentTransaction.addToBackStack(MoreCouponItemFragment.class.getName());
        fragmentTransaction.commit();
    }
}
