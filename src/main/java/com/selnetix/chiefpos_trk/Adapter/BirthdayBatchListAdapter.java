/*
 * Binds a list of BirthdayItem records into rows of a caller-chosen layout. Each row gets a title,
 * an image loaded through Glide, an optional counter-name line and an expiry line. The list handed
 * to the constructor is both the ArrayAdapter's backing list and the field that getCount, getItem
 * and getView read, so the two always agree. Label prefixes come from SwitchLanguage lookups on
 * each bind, so they follow whatever language that lookup resolves at that moment.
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
import com.selnetix.chiefpos_trk.InfoItem.BirthdayItem;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

public class BirthdayBatchListAdapter extends ArrayAdapter<BirthdayItem> {

    public Context mContext;
    public ArrayList<BirthdayItem> birthdayItemArrayList; // 바인딩할 데이터
    /**
     * The layout must contain the four view ids that getView looks up; they are read into the
     * holder once per inflated row.
     */
    public int layoutId; // 어댑터가 사용할 레이아웃 Id
    public LayoutInflater inflater;

    public BirthdayBatchListAdapter(Context context, ArrayList<BirthdayItem> arrayList, int resourceId) {
        super(context, resourceId, arrayList);
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        birthdayItemArrayList = arrayList;
        layoutId = resourceId;
    }

    @Override
    public int getCount() {
        return birthdayItemArrayList.size();
    }

    @Override
    public long getItemId(int i) {
        // Ids come from the item's hashCode, so items with the same hash share an id.
        return birthdayItemArrayList.get(i).hashCode();
    }

    @Override
    public BirthdayItem getItem(int i) {
        return birthdayItemArrayList.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // 특정 위치의 데이터를 현재 보이는 레이아웃에 출력한다.
        ViewHolder holder = null;
        // A null recycled view means a fresh inflation, and the holder stored in the tag spares
        // repeated findViewById calls when the view is reused.
        if (view == null){
            holder = new ViewHolder();
            view = inflater.inflate(layoutId, viewGroup, false);
            holder.tvTitle = (TextView) view.findViewById(R.id.tv_more_coupon_title);
            holder.ivImage = (ImageView)view.findViewById(R.id.iv_img);
            holder.tvCounterName = (TextView)view.findViewById(R.id.tv_more_coupon_counter_name); // 리미티드
            holder.tvUseDate = (TextView)view.findViewById(R.id.tv_more_coupon_use_date); // 기한
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        String strCouponName = birthdayItemArrayList.get(i).getT554913();
        String strCounterName = birthdayItemArrayList.get(i).getT554937();
        String strUseDate = birthdayItemArrayList.get(i).getT554902();
        String strCouponImage = birthdayItemArrayList.get(i).getT554910(); // 쿠폰 이미지
        String strLimitedCounter = birthdayItemArrayList.get(i).getT554914(); // 리미티드 카운터
        String strCurrentCounterSN = birthdayItemArrayList.get(i).getT554917();

        String strText_counter_name_title = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_counter_name_title"));
        String strText_exp_date_title = mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_exp_date_title"));

        String strLimitedText = "";
        String strExpiry = "";

        // The counter line is left empty only when the getT554914 value is non-empty, is not the
        // literal text "null", and equals getT554917; e.g. both "A1" gives an empty line, while an
        // empty getT554914 gives the prefix plus getT554937, or nothing after the colon when that
        // is null or empty.
        if((strLimitedCounter != null && !strLimitedCounter.isEmpty() && !strLimitedCounter.equals("null") && strCurrentCounterSN.equals(strLimitedCounter)) == false){
            strLimitedText = strText_counter_name_title + "：" + (strCounterName == null || strCounterName.equals("") ? "":strCounterName);
        }

        // Only the first 8 characters are formatted, so a yyyyMMddHHmmss value is cut to its
        // yyyyMMdd part; shorter values go to getDateFormat whole.
        if(strUseDate.length() >= 8)
            strExpiry = strText_exp_date_title + "：" + StringParser.getDateFormat(strUseDate.substring(0, 8));
        else
            strExpiry = strText_exp_date_title + "：" + StringParser.getDateFormat(strUseDate);

        // Glide always gets a non-empty string, so every bind issues a load into this row's image
        // view, which matters because a recycled view still holds the previous row's image.
        if(strCouponImage == null || strCouponImage.equals(""))
            strCouponImage = "http://";

        holder.tvTitle.setText(strCouponName);//쿠폰 명
        // Every text is set on every bind, including empty ones, so a recycled row never keeps a
        // previous row's counter line.
        holder.tvCounterName.setText(strLimitedText);//센터 명
        holder.tvUseDate.setText(strExpiry);
        Glide.with(mContext).load(strCouponImage).into(holder.ivImage);

        return view;
    }

    private class ViewHolder {
        public TextView tvTitle;
        public TextView tvCounterName;
        public TextView tvUseDate;
        public ImageView ivImage;
    }
}
