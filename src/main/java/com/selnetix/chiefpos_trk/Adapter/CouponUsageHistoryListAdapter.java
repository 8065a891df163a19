/*
 * Gives SectionTitleListAdapter the coupon usage history header layout and its title view id; all
 * section and row handling is inherited from it.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;

import com.selnetix.chiefpos_trk.R;

/**
 * Sectioned list of coupon usage history (CouponUsageHistoryFragment);
 * each section's header row shows its title.
 */
public class CouponUsageHistoryListAdapter extends SectionTitleListAdapter
{
    public CouponUsageHistoryListAdapter(Context context)
    {
        super(context, R.layout.item_coupon_usage_history_header, R.id.tv_coupon_usage_history_header_title);
    }
}
