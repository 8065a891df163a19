/*
 * Gives SectionTitleListAdapter the e-wallet obtain history header layout and its title view id;
 * all section and row handling is inherited from it.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;

import com.selnetix.chiefpos_trk.R;

/**
 * Sectioned list of e-wallet, coin and voucher obtain history;
 * each section's header row shows its title.
 */
public class EWalletObtainHistoryListAdapter extends SectionTitleListAdapter
{
    public EWalletObtainHistoryListAdapter(Context context)
    {
        super(context, R.layout.item_ewallet_obtain_history_header, R.id.tv_ewallet_obtain_history_header_title);
    }
}
