/*
 * Shows news messages as rows with an icon, a title and a text, from a list of NewsItem. Rows are
 * recycled through a ViewHolder in the view tag. An item whose first field is "1" gets a trash
 * icon, and tapping it broadcasts the item so a receiver elsewhere can handle the delete; the
 * static getContext gives the anonymous listener the adapter's context.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.PageFragmentNews.NewsItem;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

public class NewsListAdapter extends BaseAdapter{
    public Context mContext;
    public LayoutInflater inflater;
    public ArrayList<NewsItem> arrayList;


    public NewsListAdapter(Context context, ArrayList<NewsItem> arrayList){
        this.mContext = context;
        inflater = LayoutInflater.from(context);
        this.arrayList = arrayList;
    }

    /**
     * Static accessor used by the icon listener to reach the context for sendBroadcast.
     */
    public static Context getContext(NewsListAdapter adapter) {
        return adapter.mContext;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView為null的時候初始化convertView。
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_news_row, parent, false);

            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_news_icon);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_news_title);
            holder.msgView = (TextView) convertView.findViewById(R.id.tv_news_msg);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so the delete listener can capture this row's item.
        final NewsItem item = arrayList.get(position);

        final String msgId = item.getT556202();
        final String msgTitle = item.getT556203();
        final String msgText = item.getT556204();

        // Icon and listener are reset on every bind so a recycled row from a deletable item does
        // not keep its trash icon or click action.
        holder.iconView.setImageResource(R.drawable.ic_button_red);
        holder.iconView.setOnClickListener(null);

        // Only the exact value "1" turns on the trash icon and delete action; a null value throws
        // NullPointerException here.
        if (msgId.equals("1")){
            holder.iconView.setImageResource(R.drawable.ic_button_trash_bin);

            holder.iconView.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Broadcasts "GET_DELETE_ID_BS" with the whole item under
                        // "NewsItemBundle".
                        Intent iintent = new Intent("GET_DELETE_ID_BS");
                        iintent.putExtra("NewsItemBundle",item);
                        getContext(NewsListAdapter.this).sendBroadcast(iintent);
                    }
                }
            );

        }

        holder.titleView.setText(msgTitle);
        holder.msgView.setText(msgText);


        return convertView;
    }

    //產生畫面物件
    public class ViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public TextView msgView;
    }

}
