/*
 * Feeds a ListView from a list of title strings, one item_home_news_row per entry. Items are the
 * strings themselves and ids are positions, so the position of a tapped row indexes both this list
 * and any parallel list of links built in the same order. Recycled rows keep their ViewHolder in
 * the view tag, so the title TextView is looked up only once per row view.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

/**
 * <pre>
 *     module     : 自訂Adapter (首頁最新消息標題)。
 * </pre>
 * One row per title; positions are the list indices, matching the link list HomeFragment keeps.
 */
public class HomeNewsListAdapter extends BaseAdapter {

    public Context mContext;
    public LayoutInflater inflater;
    public ArrayList<String> data;

    /**
     * The list is kept by reference; any change to it needs notifyDataSetChanged before the
     * ListView shows it.
     */
    public HomeNewsListAdapter(Context context, ArrayList<String> data) {
        this.mContext = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_home_news_row, parent, false);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_home_news_title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every call sets the title again, because a recycled view still shows the text of the row
        // it was last used for.
        holder.titleView.setText(data.get(position));

        return convertView;
    }

    //產生畫面物件
    public class ViewHolder {
        public TextView titleView;

        private ViewHolder() {}
    }
}
