/*
 * Gives SectionTitleListAdapter the redeem usage history header layout and its title view id; all
 * section and row handling is inherited from it.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;

import com.selnetix.chiefpos_trk.R;

/**
 * Sectioned list of redeem usage history (RedeemUsageHistoryFragment);
 * each section's header row shows its title.
 */
public class RedeemUsageHistoryListAdapter extends SectionTitleListAdapter
{
    public RedeemUsageHistoryListAdapter(Context context)
    {
        super(context, R.layout.item_redeem_usage_history_header, R.id.tv_redeem_usage_history_header_title);
    }
}
