package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;

import com.selnetix.chiefpos_trk.R;

/**
 * Sectioned list of shopping point records (CheckPointFragment);
 * each section's header row shows its title (there, a date and the point-info label).
 */
public class ShoppingPointSeparatedListAdapter extends SectionTitleListAdapter
{
    /**
     * Gives SectionTitleListAdapter the shopping point header layout and its title view id; all
     * section and row handling is inherited from it.
     */
    public ShoppingPointSeparatedListAdapter(Context context)
    {
        super(context, R.layout.item_shopping_point_header, R.id.tv_shopping_point_header_title);
    }
}
