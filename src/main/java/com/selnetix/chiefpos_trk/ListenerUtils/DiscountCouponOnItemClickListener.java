/*
 * Opens a detail page for a tapped discount coupon row. onItemClick looks up the row's
 * DiscountCouponItem in the list given to the constructor and copies seven of its string fields
 * into a Bundle under fixed keys, along with the whole item under "map". It then swaps a new
 * DiscountCouponItemFragment into frame_fragment_contain through GlobalData.fm and adds the step
 * to the back stack.
 */
package com.selnetix.chiefpos_trk.ListenerUtils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.InfoItem.DiscountCouponItem;
import com.selnetix.chiefpos_trk.PageFragmentDiscountCoupon.DiscountCouponItemFragment;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

public class DiscountCouponOnItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Indexed directly by the clicked position, so it must hold the rows in the same order as the
     * list's adapter; a position past its end throws IndexOutOfBoundsException.
     */
    public ArrayList<DiscountCouponItem> data;
    public DiscountCouponOnItemClickListener(ArrayList<DiscountCouponItem> data){
        this.data = data;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String t554909 = data.get(position).getT554909();
        String t554902 = data.get(position).getT554902();
        String t554908 = data.get(position).getT554908();
        String t554938 = data.get(position).getT554938();
        String t554901 = data.get(position).getT554901();
        String t554907 = data.get(position).getT554907();
        String t554950 = data.get(position).getT554950();
        DiscountCouponItem map = data.get(position);
        Bundle bundle = new Bundle();
        bundle.putString("urlImageBig",t554909);
        bundle.putString("date",t554902);
        bundle.putString("description",t554908);
        bundle.putString("canGiveToFriend",t554938);
        bundle.putString("IDNumber",t554901);
        bundle.putString("type",t554907);
        bundle.putString("redeemOption",t554950);
        // putSerializable takes a Serializable, so DiscountCouponItem must implement it; the
        // receiving fragment gets the full item as well as the separate strings.
        bundle.putSerializable("map",map);
        FragmentTransaction fragmentTransaction = GlobalData.fm.beginTransaction();
        Fragment discountCouponItemFragment = new DiscountCouponItemFragment();
        discountCouponItemFragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.frame_fragment_contain,discountCouponItemFragment);
        // The entry is named after the fragment class, so popBackStack with that name can return
        // to it.
        fragmentTransaction.addToBackStack(DiscountCouponItemFragment.class.getName());
        fragmentTransaction.commit();
    }
}
