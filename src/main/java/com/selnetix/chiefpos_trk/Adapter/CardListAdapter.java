/*
 * Shows a list of CardItem records, one item_card_data row each, with the card number, the
 * category and a formatted expiry date. Rows are recycled through a ViewHolder kept in the view
 * tag, and item ids are simply positions.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.InfoItem.CardItem;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

public class CardListAdapter extends BaseAdapter {

    public Context mContext;
    public LayoutInflater inflater;
    public ArrayList<CardItem> data;

    public CardListAdapter(Context context, ArrayList<CardItem> arrayList){
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        data = arrayList;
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
        // Ids are positions, so they change when the list is reordered or items are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;

        // The holder is created only with a fresh inflation; a recycled view already carries it in
        // its tag.
        if(convertView == null){
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_card_data, parent, false);
            holder.tvCardNumber = (TextView)view.findViewById(R.id.tv_card_nbr);
            holder.tvCardCategory = (TextView)view.findViewById(R.id.tv_card_category);
            holder.tvExpDate = (TextView)view.findViewById(R.id.tv_exp_date);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }

        String strNumber = data.get(position).getT029901();
        String strCardCategory = data.get(position).getT029902();
        String strExpDate = data.get(position).getT029905();

        // getDateFormat reformats the raw getT029905 value, and its output is then followed by a
        // fixed suffix in the expiry text.
        strExpDate = StringParser.getDateFormat(strExpDate);

        // All three texts are overwritten on each bind, so a recycled row shows only the current
        // card.
        holder.tvCardNumber.setText(strNumber);
        holder.tvCardCategory.setText(strCardCategory);
        holder.tvExpDate.setText(strExpDate + "到期");

        return view;
    }


    private class ViewHolder{
        public TextView tvCardNumber;
        public TextView tvCardCategory;
        public TextView tvExpDate;
    }
}
