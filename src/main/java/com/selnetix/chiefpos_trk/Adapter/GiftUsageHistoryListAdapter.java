/*
 * Gives SectionTitleListAdapter the gift usage history header layout and its title view id; all
 * section and row handling is inherited from it.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;

import com.selnetix.chiefpos_trk.R;

/**
 * Sectioned list of gift usage history (GiftUsageHistoryFragment);
 * each section's header row shows its title.
 */
public class GiftUsageHistoryListAdapter extends SectionTitleListAdapter
{
    public GiftUsageHistoryListAdapter(Context context)
    {
        super(context, R.layout.item_gift_usage_history_header, R.id.tv_gift_usage_history_header_title);
    }
}
