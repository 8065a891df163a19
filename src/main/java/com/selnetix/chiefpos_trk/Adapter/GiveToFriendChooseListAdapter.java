/*
 * Feeds a ListView from a list of GiveToFriendItem, one item_give_to_friend_row per entry.
 * getCount, getItem and getView all index the same list, and getItemId is just the position, so a
 * position from a click maps straight back to the item. getView reuses recycled rows through a
 * ViewHolder kept in the view's tag, so each row view looks up its three TextViews only once.
 * EWalletMemberInquiryForTransferListAdapter relies on this behaviour unchanged.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.InfoItem.GiveToFriendItem;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

/**
 * One row per friend (name, phone, gender); positions are the list indices, so click listeners
 * can read the same list by position.
 */
public class GiveToFriendChooseListAdapter extends BaseAdapter {

    public Context mContext;
    public LayoutInflater inflater;
    public ArrayList<GiveToFriendItem> data;

    /**
     * The list is kept by reference, so when its owner changes it the list must be told through
     * notifyDataSetChanged before the count and rows match again.
     */
    public GiveToFriendChooseListAdapter(Context context, ArrayList<GiveToFriendItem> data) {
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

        // A new row is inflated only when the ListView has no recycled view to offer; the holder
        // stored in the tag lets a recycled view skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            // Passing parent with attachToRoot false applies the parent's layout params while
            // leaving it to the ListView to add the row.
            convertView = inflater.inflate(R.layout.item_give_to_friend_row, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_give_to_friend_name);
            holder.phoneView = (TextView) convertView.findViewById(R.id.tv_give_to_friend_phone);
            holder.genderView = (TextView) convertView.findViewById(R.id.tv_give_to_friend_gender);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GiveToFriendItem item = data.get(position);

        // GiveToFriendItem already turns "M"/"F" into the gender text.
        holder.nameView.setText(item.getFriendName());
        holder.phoneView.setText(item.getFriendPhoneNbr());
        holder.genderView.setText(item.getFriendGender());

        return convertView;
    }

    //產生畫面物件
    public class ViewHolder {
        public TextView nameView;
        public TextView phoneView;
        public TextView genderView;

        private ViewHolder() {}
    }
}
