/*
 * Opens a receipt detail page for a tapped row. onItemClick takes the whole ReceiptDetailItem at
 * the clicked position from the constructor's list and passes it to a new
 * ReceiptDetailItemFragment under the key "ReceiptItemBundle". It then replaces
 * frame_fragment_contain with that fragment and adds the step to the back stack under the fragment
 * class's name.
 */
package com.selnetix.chiefpos_trk.ListenerUtils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.InfoItem.ReceiptDetailItem;
import com.selnetix.chiefpos_trk.PageFragmentReceiptDetail.ReceiptDetailItemFragment;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

public class ReceiptDetailOnItemClickListener implements AdapterView.OnItemClickListener {

    public ArrayList<ReceiptDetailItem> data;

    public ReceiptDetailOnItemClickListener(ArrayList<ReceiptDetailItem> data){
        this.data = data;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes data directly, so data must list the rows in adapter order, or the
        // wrong receipt is opened.
        ReceiptDetailItem map = data.get(position);
        Bundle bundle = new Bundle();
        bundle.putSerializable("ReceiptItemBundle", map);
        FragmentTransaction fragmentTransaction = GlobalData.fm.beginTransaction();
        Fragment pquanBuyTicketFragment = new ReceiptDetailItemFragment();
        pquanBuyTicketFragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.frame_fragment_contain, pquanBuyTicketFragment);
        fragmentTransaction.addToBackStack(ReceiptDetailItemFragment.class.getName());
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.commit();
    }
}
