/*
 * Lists DiscountCouponItem records as item_discount_coupon_row rows. Each row shows a title, an
 * image loaded with Glide, an expiry line, a draw-date line, a discount amount with a unit suffix
 * and a counter name. The unit suffix is looked up once through SwitchLanguage in the constructor,
 * while the three label prefixes are looked up on every bind. Rows are recycled through a
 * ViewHolder held in the view tag.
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

public class DiscountCouponListAdapter extends BaseAdapter {

    public Context mContext;
    public LayoutInflater inflater;
    public ArrayList<DiscountCouponItem> data;

    public String stringCouponUnit;

    public DiscountCouponListAdapter(Context context, ArrayList<DiscountCouponItem> arrayList){
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        data = arrayList;

        // Resolved once here, so rows bound later keep the unit text of the language in effect at
        // construction.
        stringCouponUnit = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_unit_discount"));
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
        ViewHolder holder;
        View view;

        // A recycled convertView already carries its holder in the tag, so the six findViewById
        // lookups happen only when a row is first inflated.
        if(convertView == null){
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_discount_coupon_row, parent, false);
            holder.tvTitle = (TextView)view.findViewById(R.id.tv_discount_coupon_title);
            holder.tvDate = (TextView)view.findViewById(R.id.tv_discount_coupon_date);
            holder.tvNumber = (TextView)view.findViewById(R.id.tv_discount_coupon_number);
            holder.ivImage = (ImageView)view.findViewById(R.id.iv_discount_coupon_img);
            holder.tvDrawDate = (TextView)view.findViewById(R.id.tv_discount_coupon_draw_date);
            holder.tvDrawCounterName = (TextView)view.findViewById(R.id.tv_discount_coupon_draw_counter_name);
            view.setTag(holder);

        } else {
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }

        String couponName = data.get(position).getT554913();
        String couponExpDate = data.get(position).getT554902();
        String couponDrawDate = data.get(position).getT554930();
        String couponDiscount = data.get(position).getT554905(); //할인율   
        String couponImagePath = data.get(position).getT554910(); //쿠폰 이미지
        String saleCounterName = data.get(position).getT554937();

        // Glide always receives a non-empty string, so each bind starts a load into this row's
        // image view even when the item has no path.
        if (couponImagePath == null || couponImagePath.equals("")) {
            couponImagePath = "http://";
        }
        Glide.with(mContext).load(couponImagePath).into(holder.ivImage);

        if (saleCounterName == null || saleCounterName.equals("")) {
            saleCounterName = "";
        }

        // Only the expiry is cut to its first 8 characters before formatting; the draw date from
        // getT554930 is passed to getDateFormat whole.
        if(couponExpDate.length() >= 8)
            couponExpDate = couponExpDate.substring(0, 8);

        String strText_counter_name_title = (mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_counter_name_title")));
        String strText_exp_date_title = (mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_exp_date_title")));
        String strText_draw_date_title = (mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_draw_date_title")));

        couponExpDate = (strText_exp_date_title + "：" + StringParser.getDateFormat(couponExpDate));
        couponDrawDate = (strText_draw_date_title + "：" + StringParser.getDateFormat(couponDrawDate));

        // The exact value "000" is shown as "0"; any other value, such as "010", is kept as given
        // before the unit suffix is appended.
        if(couponDiscount.equals("000"))
            couponDiscount = "0";

        couponDiscount = couponDiscount + stringCouponUnit;

        // Every field is set on each bind, so a recycled row shows nothing of the previous coupon.
        holder.tvTitle.setText(couponName);//쿠폰 명
        holder.tvDate.setText(couponExpDate);
        holder.tvNumber.setText(couponDiscount);
        holder.tvDrawDate.setText(couponDrawDate);
        holder.tvDrawCounterName.setText(saleCounterName); // 대상매장

        return view;
    }


    private class ViewHolder{
        public TextView tvTitle;
        public TextView tvDate;
        public TextView tvNumber;
        public TextView tvDrawDate;
        public TextView tvDrawCounterName;
        public ImageView ivImage;
    }
}
