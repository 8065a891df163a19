/*
 * Shows merchant rows, each with an image, a title, a phone number, an address and a guide button,
 * built from a list of MerchantInfoItem. Clicks do no navigation themselves: the image and the
 * guide button send app-wide broadcasts carrying the whole item, and a receiver elsewhere handles
 * them. The static getContext lets the anonymous click listeners reach the adapter's context
 * through MerchantInfoListAdapter.this.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.InfoItem.MerchantInfoItem;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

public class MerchantInfoListAdapter extends BaseAdapter{
    public Context mContext;
    public LayoutInflater inflater;
    /**
     * Backing rows; size and order give the list's count and positions.
     */
    public ArrayList<MerchantInfoItem> arrayList;


    public MerchantInfoListAdapter(Context context, ArrayList<MerchantInfoItem> arrayList) {
		this.mContext = context;
        inflater = LayoutInflater.from(context);
        this.arrayList = arrayList;
	}

    /**
     * Static accessor used by the click listeners to get the context that sends their broadcasts.
     */
    public static Context getContext(MerchantInfoListAdapter adapter) {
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
		final ViewHolder holder = new ViewHolder();

		// Every row is inflated fresh and convertView is ignored, so fields left unset keep the
		// layout's default text rather than a previous row's values.
		convertView = inflater.inflate(R.layout.item_merchant_info_row, parent, false);
		holder.imageView = (ImageView)convertView.findViewById(R.id.iv_merchant_info_image);
		holder.titleView = (TextView)convertView.findViewById(R.id.tv_merchant_info_title);
		holder.telView = (TextView)convertView.findViewById(R.id.tv_merchant_info_tel);
		holder.addressView = (TextView)convertView.findViewById(R.id.tv_merchant_info_address);
		holder.businessTimeView = (TextView)convertView.findViewById(R.id.tv_merchant_info_business_time);
        holder.otherInfoView = (TextView)convertView.findViewById(R.id.tv_merchant_info_other_info);
        holder.guideButton = (Button)convertView.findViewById(R.id.bt_merchant_info_guide);

		// Final so the click listeners can capture this row's item and send it in their
		// broadcasts.
		final MerchantInfoItem item = arrayList.get(position);

        String imageUrl = item.getT421112();
        String title = item.getT421102();
        String tel = item.getT421103();
        String address = item.getT421105();
        String info_url = item.getT421110();

        //--- 圖片 & 連結 ---
        if (imageUrl != null && !imageUrl.equals("")){
            // Glide loads the image only when a non-empty URL is present; otherwise the layout's
            // own image stays.
            Glide.with(mContext).load(imageUrl).into(holder.imageView);
        }

        // Clears the image click listener first, so a row without a detail URL has no click
        // action.
        holder.imageView.setOnClickListener(null);
        if (info_url != null && !info_url.equals("")){
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The image click broadcasts "GO_TO_MERCHANT_URL_BS" with the item under
                    // "MerchantInfoUrl"; putting the item as an extra requires MerchantInfoItem to
                    // be serializable or parcelable.
                    Intent onMerchantInfoDetailBSintent = new Intent("GO_TO_MERCHANT_URL_BS");
                    onMerchantInfoDetailBSintent.putExtra("MerchantInfoUrl",item);
                    getContext(MerchantInfoListAdapter.this).sendBroadcast(onMerchantInfoDetailBSintent);
                }
            });
        }

        //--- 標題 ---
        holder.titleView.setText(title);

        //---營業資訊 ---
        if (tel != null && !tel.equals("")){
            // Phone is set only when non-empty; because the row is freshly inflated, an empty
            // value shows the layout default.
            holder.telView.setText(tel);
        }

        if (address != null && !address.equals("")){
            // Address follows the same non-empty rule as the phone number.
            holder.addressView.setText(address);
        }

        //--- 引導 ---
        String guideStr = mContext.getResources().getString(
                SwitchLanguage.SwitchLanguage(mContext,"string","string_guide"));

        // Button text comes from the language-selected "string_guide" resource.
        holder.guideButton.setText(guideStr);
        holder.guideButton.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Unlike the image, the guide button always gets a listener, broadcasting
                    // "GO_TO_GUIDE_BS" with the item under "MerchantInfoGuide".
                    Intent onGuideBSintent = new Intent("GO_TO_GUIDE_BS");
                    onGuideBSintent.putExtra("MerchantInfoGuide",item);
                    getContext(MerchantInfoListAdapter.this).sendBroadcast(onGuideBSintent);
                }
            }
        );

        convertView.setTag(holder);

        return convertView;
    }

    //產生畫面物件
    public class ViewHolder {
        public ImageView imageView;
        public TextView titleView;
        public TextView addressView;
        public TextView telView;
        public TextView businessTimeView;
        public TextView otherInfoView;
        public Button guideButton;
    }

}
