/*
 * Supplies a grid of labels read from a string array that SwitchLanguage picks by type and name.
 * There is one item_choose_not_free_discount_coupon cell per entry, with alternating background
 * shades.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.R;

public class ChooseNotFreeDiscountCouponGridAdapter extends BaseAdapter {
    public Context mContext;
    public LayoutInflater layoutInflater;
    public String[] pageNameArray;

    public ChooseNotFreeDiscountCouponGridAdapter(Context context) {
        initAdapter(context);
    }

    private void initAdapter(Context context) {
        mContext = context;
        layoutInflater = LayoutInflater.from(mContext);
        // The array is read once, so the labels follow the language resolved when the adapter is
        // built.
        pageNameArray = mContext.getResources().getStringArray(SwitchLanguage.SwitchLanguage(mContext, "array", "choose_not_free_discount_coupon_array"));
    }

    @Override
    public int getCount() {
        return pageNameArray.length;
    }

    @Override
    public Object getItem(int position) {
        // No data object is exposed, so click handlers have to work from the position and the same
        // array.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = layoutInflater.inflate(R.layout.item_choose_not_free_discount_coupon, parent, false);
            viewHolder.tvItem = (TextView) view.findViewById(R.id.tv_item_choose_not_free_discount_coupon);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.tvItem.setText(pageNameArray[position]);

        // Both branches set the background on every bind because a recycled view keeps the
        // previous cell's colour; even positions get the grey shade and odd ones white.
        if (position % 2 == 0)
            view.setBackgroundColor(Color.parseColor("#EBEBEB"));
        else
            view.setBackgroundColor(Color.parseColor("#FFFFFF"));

        return view;
    }

    private class ViewHolder {
        public TextView tvItem;
    }
}
