/*
 * Lists CounterInfoItem records as item_counter_info_row rows with an image, a name, a phone
 * number and three more text fields. A tap on the image becomes a broadcast carrying the item.
 * Each optional text is set only when non-empty; otherwise the layout's own text stays. The static
 * getContext helper lets the anonymous click listener reach the adapter's context to send that
 * broadcast.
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
import com.selnetix.chiefpos_trk.InfoItem.CounterInfoItem;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

public class CounterInfoListAdapter extends BaseAdapter {

    public Context mContext;
    public LayoutInflater inflater;
    public ArrayList<CounterInfoItem> arrayList;

    public CounterInfoListAdapter(Context context, ArrayList<CounterInfoItem> data){
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        arrayList = data;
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
        ViewHolder holder = new ViewHolder();
        View view;
        // A fresh row is inflated on every call and convertView is ignored, which is why the
        // conditional setText calls and the conditional listener cannot leak a previous row's
        // values into this one.
        view = inflater.inflate(R.layout.item_counter_info_row, parent, false);
        holder.ivImage = (ImageView)view.findViewById(R.id.iv_counter_info_image);
        holder.tvTitle = (TextView)view.findViewById(R.id.tv_counter_info_title);
        holder.tvTel = (TextView)view.findViewById(R.id.tv_counter_info_tel);
        holder.tvAddress = (TextView)view.findViewById(R.id.tv_counter_info_address);
        holder.tvBusinessTime = (TextView)view.findViewById(R.id.tv_counter_info_business_time);
        holder.tvOtherInfo = (TextView)view.findViewById(R.id.tv_counter_info_other_info);
        holder.btGuide = (Button)view.findViewById(R.id.bt_counter_info_guide);

        // The guide button is hidden on every row, and no listener is attached to it.
        holder.btGuide.setVisibility(View.INVISIBLE);

        // The item is final so the anonymous listener can capture it and send this row's own item
        // when tapped.
        final CounterInfoItem item = arrayList.get(position);

         final String saleCounterImagePath = item.getT421405();
         final String saleCounterName = item.getT421403();
         final String saleCounterTel = item.getT421409();
         final String saleCounterBusinessTime = item.getT421410();
         final String saleCounter_t421415 = item.getT421415();
         final String saleCounter_t421416 = item.getT421416();
         final String saleCounter_t421417 = item.getT421417();

        if(saleCounterImagePath != null && !saleCounterImagePath.equals(""))
            Glide.with(mContext).load(saleCounterImagePath).into(holder.ivImage);

        // The tap listener depends on the getT421410 value being non-empty, not on the image path,
        // so a row can be tappable without a loaded image; the item is put in the intent under
        // "CounterInfoUrl" for any receiver registered for the "GO_TO_COUNTER_URL_BS" action.
        if(saleCounterBusinessTime != null && !saleCounterBusinessTime.equals("")) {
            holder.ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent broadcastIntent = new Intent("GO_TO_COUNTER_URL_BS");
                    broadcastIntent.putExtra("CounterInfoUrl", item);
                    getContext(CounterInfoListAdapter.this).sendBroadcast(broadcastIntent);
                }
            });
        }

        holder.tvTitle.setText(saleCounterName); // Counter Name

        if(saleCounterTel != null && !saleCounterTel.equals("")) // Tel
            holder.tvTel.setText(saleCounterTel);

        if(saleCounter_t421415 != null && !saleCounter_t421415.equals("")) // Address
            holder.tvAddress.setText(saleCounter_t421415);

        if(saleCounter_t421416 != null && !saleCounter_t421416.equals("")) // Business Hours
            holder.tvBusinessTime.setText(saleCounter_t421416);

        if(saleCounter_t421417 != null && !saleCounter_t421417.equals("")) // Other
            holder.tvOtherInfo.setText(saleCounter_t421417);

        view.setTag(holder);

        return view;
    }

    /**
     * It is static so it can be called with CounterInfoListAdapter.this from inside the anonymous
     * listener, where plain this refers to the listener.
     */
    public static Context getContext(CounterInfoListAdapter CounterInfoAdapter) {
        return CounterInfoAdapter.mContext;
    }

    public class ViewHolder{
        public ImageView ivImage;
        public TextView tvTitle;
        public TextView tvTel;
        public TextView tvAddress;
        public TextView tvBusinessTime;
        public TextView tvOtherInfo;
        public Button btGuide;
    }
}
