/*
 * Lists the recommended coupons of a batch, each row with a title, an expiry line and an image,
 * using a caller-supplied row layout that must contain the ids looked up here. It extends
 * ArrayAdapter with the same list, but count, item and view all read its own moreCouponArrayList
 * reference. Rows are recycled through a ViewHolder stored as the view tag, so every bind sets
 * every view again.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.InfoItem.MoreCouponItem;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

/**
 * <pre>
 *     module     : 自訂Adapter (批次-本週推薦優惠券)。
 * </pre>
 */
public class MoreCouponBatchListAdapter extends ArrayAdapter<MoreCouponItem>{

    public Context mContext;
    /**
     * Row layout inflated for each new row; it must define the title, image, counter-name and
     * use-date ids.
     */
    public int layoutId;
    public ArrayList<MoreCouponItem> moreCouponArrayList ;
    public LayoutInflater inflater;


    public MoreCouponBatchListAdapter(Context context, ArrayList<MoreCouponItem> moreCouponArrayList, int layoutId) {
        super(context, layoutId, moreCouponArrayList);

        this.mContext = context;
        inflater = LayoutInflater.from(context);
        this.moreCouponArrayList = moreCouponArrayList;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return moreCouponArrayList.size();
    }

    @Override
    public long getItemId(int position) {
        // getItemId 必須是固定值
        return moreCouponArrayList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A new view is inflated and its child views cached only when there is no recycled view to
        // reuse.
        if(convertView == null){
            holder = new ViewHolder();

            //--- 確認使用版型 (Start) ---
            convertView = inflater.inflate(layoutId,parent,false);

            holder.titleView = (TextView) convertView.findViewById(R.id.tv_more_coupon_title);
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv_img);
            holder.counterNameView = (TextView) convertView.findViewById(R.id.tv_more_coupon_counter_name);
            holder.useDateView = (TextView) convertView.findViewById(R.id.tv_more_coupon_use_date);


            convertView.setTag(holder);
            //--- 確認使用版型 (End) ---
        }
        else{
            // A recycled view carries its holder in its tag, set when it was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        //--- 取出資料 ---
        String titleStr = moreCouponArrayList.get(position).getT554913();
        String couponTypeStr = moreCouponArrayList.get(position).getT554937();
        // The expiry string must not be null, since its length is read below.
        String expDateStr = moreCouponArrayList.get(position).getT554902();
        String imageUrl = moreCouponArrayList.get(position).getT554910();

        //--- 整理資料 ---
        if (expDateStr.length() >= 8){
            // Keeps only the first 8 characters, e.g. a 14-character value becomes its first 8
            // before StringParser formats it; shorter values pass through unchanged.
            expDateStr = expDateStr.substring(0,8); // 截取8碼
        }

        //--- 日期顯示文字 ---
        String expDateTitle = mContext.getResources().getString(
                SwitchLanguage.SwitchLanguage(mContext,"string","text_exp_date_title"));

        // Joins the localized title, a full-width colon and the formatted date.
        String tmpMenu = expDateTitle + "："+ StringParser.getDateFormat(expDateStr); // 日期

        //--- 預設值 ---
        if (imageUrl == null || imageUrl.equals("")){
            // An empty URL is replaced so Glide always runs a load, which replaces any image left
            // from a recycled row.
            imageUrl = "http://";
        }


        //--- 顯示 ---
        holder.titleView.setText(titleStr);
        // The counter name is always cleared, so recycled rows show no earlier text there.
        holder.counterNameView.setText("");
        holder.useDateView.setText(tmpMenu);

        //--- 圖片 ---
        Glide.with(mContext).load(imageUrl).into(holder.imageView);



        return convertView;
    }

    @Override
    public MoreCouponItem getItem(int position) {
        // Returns the typed coupon at this position from the adapter's own list.
        return moreCouponArrayList.get(position);
    }

    //產生畫面物件
    public class ViewHolder {
        public TextView titleView;
        public TextView counterNameView;
        public TextView useDateView;
        public ImageView imageView;

        private ViewHolder() {}
    }


}
