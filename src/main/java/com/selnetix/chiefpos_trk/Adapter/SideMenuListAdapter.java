/*
 * Shows the side menu titles from a localized string array, one item_side_menu_row per entry. The
 * array is loaded once in the constructor through SwitchLanguage, and the row count is simply its
 * length. Recycled rows keep a ViewHolder in the view tag, so each row view looks up its title
 * TextView only once.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.R;

/**
 * The side menu's fixed rows, in the order SideMenuOnItemClickListener handles them: about app,
 * login, draw stockholder coupon, draw employee benefit, park map, privacy, contact us, logout.
 * getItem returns null, so callers work from the position.
 */
public class SideMenuListAdapter extends BaseAdapter {
    public Context mContext;
    public LayoutInflater inflater;
    public String[] data;

    public SideMenuListAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        // The array is chosen through SwitchLanguage once, at construction; a language switch
        // restarts the activity, which builds a new adapter.
        data = mContext.getResources().getStringArray(SwitchLanguage.SwitchLanguage(mContext, "array", "side_menu_array"));
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so a caller that wants the title has to read data by
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_side_menu_row, parent, false);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_side_menu_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The title is set on every call, because a recycled view still shows the title of its
        // previous row.
        holder.titleView.setText(data[position]);

        return convertView;
    }

    /**
     * A private class, so only this adapter creates and reads the holders kept in row tags.
     */
    private class ViewHolder {
        public TextView titleView;
    }
}
