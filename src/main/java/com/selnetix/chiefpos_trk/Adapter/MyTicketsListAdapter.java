/*
 * Shows the user's tickets, each row with a title, an expiry date, a draw date, a counter name, a
 * quantity with a localized unit and an image, from a list of DiscountCouponItem. The unit text is
 * read once in the constructor, while the date titles are read on every bind. Rows are recycled
 * through a ViewHolder in the view tag, so each bind rewrites every view, including clearing the
 * counter name when it is empty.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.InfoItem.DiscountCouponItem;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

/**
 * <pre>
 *     module     : 自訂Adapter (我的票券)。
 * </pre>
 */
public class MyTicketsListAdapter extends BaseAdapter{

    public Context mContext;
    public LayoutInflater inflater;
    public ArrayList<DiscountCouponItem> data;

    /**
     * Localized unit appended after each quantity; it is read once, so a later language change is
     * not picked up by this adapter.
     */
    public String stringCouponUnit;

    public MyTicketsListAdapter(Context context, ArrayList<DiscountCouponItem> data) {
        this.mContext = context;
        inflater = LayoutInflater.from(context);

        this.data = data;
        this.stringCouponUnit = mContext.getResources().getString(
                SwitchLanguage.SwitchLanguage(mContext,"string","text_unit_discount"));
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
        // convertView為null的時候初始化convertView。
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_my_tickets_row, parent, false);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_discount_coupon_title);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_discount_coupon_date);
            holder.numberView = (TextView) convertView.findViewById(R.id.tv_discount_coupon_number);
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv_discount_coupon_img);
            holder.drawDateView = (TextView) convertView.findViewById(R.id.tv_discount_coupon_draw_date);
            holder.drawCounterNameView = (TextView) convertView.findViewById(R.id.tv_discount_coupon_draw_counter_name);

            // The holder is kept in the tag so recycled views skip the findViewById lookups.
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }


        String titleStr = data.get(position).getT554913();
        String expDateStr = data.get(position).getT554902();
        String drawDateStr = data.get(position).getT554930();
        String qtyStr = data.get(position).getT554905();
        String imageUrl = data.get(position).getT554910();
        String draw_counter_nameStr = data.get(position).getT554937();

        //--- 預設值 ---
        if (imageUrl == null || imageUrl.equals("")){
            imageUrl = "http://";
        }

        //--- 圖片 ---
        Glide.with(mContext).load(imageUrl).into(holder.imageView);

        //--- 領取處所 (空值濾除) ---
        String draw_counter_name = "";
        // A null or empty counter name becomes "" so a recycled row does not keep the previous
        // name.
        if (!(draw_counter_nameStr == null || draw_counter_nameStr.equals(""))) {
            draw_counter_name = draw_counter_nameStr;
        }

        //--- 整理資料 ---
        if (expDateStr.length() >= 8){
            expDateStr = expDateStr.substring(0,8); // 截取8碼
        }

        //--- 日期顯示文字 ---
        String drawCounterNameTitle = mContext.getResources().getString(
                SwitchLanguage.SwitchLanguage(mContext,"string","text_counter_name_title"));

        String expDateTitle = mContext.getResources().getString(
                SwitchLanguage.SwitchLanguage(mContext,"string","text_exp_date_title"));

        String drawDateTitle = mContext.getResources().getString(
                SwitchLanguage.SwitchLanguage(mContext,"string","text_draw_date_title"));

        String expDate = expDateTitle + "："+ StringParser.getDateFormat(expDateStr); // 日期
        // The draw date is passed to StringParser as it comes, without the 8-character cut used
        // for the expiry date.
        String drawDate = drawDateTitle + "："+ StringParser.getDateFormat(drawDateStr); // 日期


        //--- 票券張數 ---
        if (qtyStr.equals("000")){
            // Only the exact string "000" becomes "0"; other padded values such as "005" are kept
            // as is, and a null quantity throws here.
            qtyStr = "0";
        }

        // The quantity and the unit are joined directly, e.g. "0" followed by the unit text.
        qtyStr = qtyStr + stringCouponUnit;

        holder.titleView.setText(titleStr);

        //--- 資料顯示 ---
        holder.dateView.setText(expDate);
        holder.numberView.setText(qtyStr);
        holder.drawDateView.setText(drawDate);
        // Always set, possibly to "", so a recycled row never shows another ticket's counter.
        holder.drawCounterNameView.setText(draw_counter_name);

        return convertView;
    }

    //產生畫面物件
    public class ViewHolder {
        public TextView titleView;
        public TextView dateView;
        public TextView numberView;
        public TextView drawDateView;
        public TextView drawCounterNameView;
        public ImageView imageView;

        private ViewHolder() {}
    }

}
