/*
 * Feeds a ListView from a list of ReceiptDetailItem, one item_receipt_detail_row per receipt,
 * showing the date and time merged by StringParser.getDateTime, the invoice number and the amount.
 * Items are the ReceiptDetailItem objects and ids are positions, so a click position indexes the
 * same list the adapter shows. Recycled rows keep a ViewHolder in the view tag, so the three
 * TextViews are looked up only once per row view.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.InfoItem.ReceiptDetailItem;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

/**
 * <pre>
 *     module     : 自訂Adapter (消費明細)。
 * </pre>
 * One row per receipt (trade date and time, invoice number, amount); positions are the list
 * indices, as ReceiptDetailOnItemClickListener reads the same list by position.
 */
public class ReceiptDetailListAdapter extends BaseAdapter {

    public Context mContext;
    public LayoutInflater inflater;
    public ArrayList<ReceiptDetailItem> data;

    /**
     * The list is kept by reference; any change to it needs notifyDataSetChanged before the rows
     * match again.
     */
    public ReceiptDetailListAdapter(Context context, ArrayList<ReceiptDetailItem> data) {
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
            convertView = inflater.inflate(R.layout.item_receipt_detail_row, parent, false);
            holder.tradeTimeView = (TextView) convertView.findViewById(R.id.tv_receipt_detail_trade_time);
            holder.invoiceNumberView = (TextView) convertView.findViewById(R.id.tv_receipt_detail_invoice_number);
            holder.amountView = (TextView) convertView.findViewById(R.id.tv_receipt_detail_amount);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // All three fields are set on every call, because a recycled view still shows the values
        // of the receipt it last displayed.
        ReceiptDetailItem item = data.get(position);

        //--- 交易時間 ---
        // ReceiptDetailAsync turns a missing date or time into "", so getDateTime gets no null.
        holder.tradeTimeView.setText(StringParser.getDateTime(item.getT554202(), item.getT554203()));
        //--- 發票號碼 ---
        holder.invoiceNumberView.setText(item.getT554209());
        //--- 金額 ---
        holder.amountView.setText(item.getT554201());

        return convertView;
    }

    //產生畫面物件
    public class ViewHolder {
        /**
         * Holds the row's date-and-time, invoice number and amount views, in the order getView
         * fills them.
         */
        public TextView tradeTimeView;
        public TextView invoiceNumberView;
        public TextView amountView;

        private ViewHolder() {}
    }
}
