/*
 * Reuses GiveToFriendChooseListAdapter unchanged: the given list goes straight to it, so rows,
 * count, items and ids for the found members behave exactly as they do for friends.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;

import com.selnetix.chiefpos_trk.InfoItem.GiveToFriendItem;

import java.util.ArrayList;

/**
 * The members found for an e-wallet transfer, shown with the same friend rows as
 * GiveToFriendChooseListAdapter.
 */
public class EWalletMemberInquiryForTransferListAdapter extends GiveToFriendChooseListAdapter {

    public EWalletMemberInquiryForTransferListAdapter(Context context, ArrayList<GiveToFriendItem> data) {
        super(context, data);
    }
}
