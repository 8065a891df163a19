/*
 * Gives SectionTitleListAdapter the e-wallet usage history header layout and its title view id;
 * all section and row handling is inherited from it.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;

import com.selnetix.chiefpos_trk.R;

/**
 * Sectioned list of e-wallet, coin and voucher usage history;
 * each section's header row shows its title.
 */
public class EWalletUsageHistoryListAdapter extends SectionTitleListAdapter
{
    public EWalletUsageHistoryListAdapter(Context context)
    {
        super(context, R.layout.item_ewallet_usage_history_header, R.id.tv_ewallet_usage_history_header_title);
    }
}
