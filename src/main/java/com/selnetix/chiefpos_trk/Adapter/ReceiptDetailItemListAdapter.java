/*
 * Shows receipt detail lines as name and amount pairs, each row a map read with the keys
 * "item_name" and "item_amount". Rows are recycled through a ViewHolder that also stores the text
 * colors the layout had when first inflated. The last row is drawn in the caption color and every
 * other row gets those stored colors back, so a recycled view that was once the last row returns
 * to normal.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.R;

import java.util.List;
import java.util.Map;

public class ReceiptDetailItemListAdapter extends BaseAdapter {
	public Context mContext;
    public LayoutInflater mInflater;
    /**
     * Each map is one row; an empty list shows no rows and no row gets the caption color.
     */
    public List<Map<String, String>> data;

    public ReceiptDetailItemListAdapter(Context context, List<Map<String, String>> data)
    {
    	this.mContext = context;
        this.data = data;
        mInflater = LayoutInflater.from(mContext);
    }
    @Override
    public int getCount()
    {
        return data.size();
    }
    @Override
    public Object getItem(int position)
    {
        return data.get(position);
    }
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    /**
     * ListView中的每一項顯示利用getView方法建立
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	// convertView為null的時候初始化convertView。
        final ViewHolder holder;
        if (convertView == null)
        {
        	holder = new ViewHolder();
            convertView = mInflater.inflate(
            				R.layout.item_receipt_detail_item_content, parent, false);
            holder.itemNameView = (TextView) convertView.findViewById(R.id.tv_receipt_detail_item_item_name);
            holder.itemAmountView = (TextView) convertView.findViewById(R.id.tv_receipt_detail_item_item_amount);
            // Default colors are captured once, before any row recolors the views, so they can be
            // restored later.
            holder.defaultNameColors = holder.itemNameView.getTextColors();
            holder.defaultAmountColors = holder.itemAmountView.getTextColors();
            
            convertView.setTag(holder);
        }
        else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        String item_name = data.get(position).get("item_name");
        String item_amount = data.get(position).get("item_amount");

        
        holder.itemNameView.setText(item_name);
        holder.itemAmountView.setText(item_amount);

        // Only the last position, size minus one, gets the caption color, e.g. row 4 of 5.
        if(position == (data.size() -1)){
            holder.itemNameView.setTextColor(mContext.getResources().getColor(R.color.color_text_caption));
            holder.itemAmountView.setTextColor(mContext.getResources().getColor(R.color.color_text_caption));
        } else {
            // Restoring is needed because a recycled view may still hold the caption color from an
            // earlier last row.
            holder.itemNameView.setTextColor(holder.defaultNameColors);
            holder.itemAmountView.setTextColor(holder.defaultAmountColors);
        }
		
        return convertView;
    }

    //產生畫面物件
    public class ViewHolder {
        public TextView itemNameView;
        public TextView itemAmountView;
        private ColorStateList defaultNameColors;
        private ColorStateList defaultAmountColors;

        private ViewHolder() {}
    }
}
