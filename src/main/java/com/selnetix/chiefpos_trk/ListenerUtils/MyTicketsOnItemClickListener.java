/*
 * Opens a ticket detail page for a tapped row. onItemClick reads the DiscountCouponItem at the
 * clicked position from the constructor's list and copies seven string fields into a Bundle under
 * fixed keys, including getT554905 under "qty". It adds the whole item under "map", then replaces
 * frame_fragment_contain with a new MyTicketsItemFragment and pushes the step onto the back stack
 * under that class's name.
 */
package com.selnetix.chiefpos_trk.ListenerUtils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.InfoItem.DiscountCouponItem;
import com.selnetix.chiefpos_trk.PageFragmentMyTickets.MyTicketsItemFragment;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

public class MyTicketsOnItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Read by position with no bounds check, so it must mirror the adapter's rows; a shorter list
     * makes data.get throw IndexOutOfBoundsException.
     */
    public ArrayList<DiscountCouponItem> data;

    public MyTicketsOnItemClickListener(ArrayList<DiscountCouponItem> data){
        this.data = data;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String t554909 = data.get(position).getT554909();
        String t554902 = data.get(position).getT554902();
        String t554908 = data.get(position).getT554908();
        String t554938 = data.get(position).getT554938();
        String t554901 = data.get(position).getT554901();
        String t554905 = data.get(position).getT554905();
        String t554907 = data.get(position).getT554907();
        DiscountCouponItem map = data.get(position);
        Bundle bundle = new Bundle();
        bundle.putString("urlImageBig",t554909);
        bundle.putString("date",t554902);
        bundle.putString("description",t554908);
        bundle.putString("canGiveToFriend",t554938);
        bundle.putString("IDNumber",t554901);
        bundle.putString("qty",t554905);
        bundle.putString("type",t554907);
        // This key set differs from the discount coupon listener's: "qty" is sent here and
        // "redeemOption" is not, so a reader expecting "redeemOption" will not find it in this
        // bundle.
        bundle.putSerializable("map",map);
        FragmentTransaction fragmentTransaction = GlobalData.fm.beginTransaction();
        Fragment myTicketsItemFragment = new MyTicketsItemFragment();
        myTicketsItemFragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.frame_fragment_contain,myTicketsItemFragment);
        fragmentTransaction.addToBackStack(MyTicketsItemFragment.class.getName());
        fragmentTransaction.commit();
    }
}
