/*
 * Builds the section headers for the receipt detail screen as a SimpleAdapter, with two rows in
 * fixed order: a localized purchase-info title with the receipt time, then a localized
 * consumption-category title with an empty time.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Concatenates sections in insertion order, each shown as one header row followed by the rows of
 * that section's adapter (the section logic is in SeparatedListAdapter).
 */
public class ReceiptDetailItemSeparentedListAdapter extends SeparatedListAdapter
{
    public ReceiptDetailItemSeparentedListAdapter(Context context,String receipt_time )
    {
    	List<Map<String, String>> list = getSimpleAdapterList(context,receipt_time);
    	// Each "title" and "time" key is bound, by matching index, to the text view id in the same
    	// slot of the to array.
    	String[] from = { "title" , "time" };
    	int[] to = { R.id.tv_receipt_detail_item_title,
    				R.id.tv_receipt_detail_item_time };
    	// Assigns the inherited headers field, which the section logic in SeparatedListAdapter
    	// uses for the header rows.
    	headers = new SimpleAdapter( context , list , R.layout.item_receipt_detail_item_header, from, to);
    }

    private List<Map<String, String>> getSimpleAdapterList(Context context,
    													   String receipt_time)
    {
    	List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    	String title = "", time = "";

    	//--- 購買資訊 ---
        title = context.getResources().getString(
    			SwitchLanguage.SwitchLanguage(context,"string","receipt_detail_item_buy_info"));
        // The receipt time goes only into the first header; the second header's time is set to ""
        // below.
        time = receipt_time;
    	Map<String, String> map = new HashMap<String, String>();
    	map.put("title", title);
    	map.put("time", time);
    	data.add(map);
    	
    	//--- 消費分類 ---
        title = context.getResources().getString(
    			SwitchLanguage.SwitchLanguage(context,"string","receipt_detail_item_consume_class"));
        time = "";
    	map = new HashMap<String, String>();
    	map.put("title", title);
    	map.put("time", time);
    	data.add(map);
    	
    	return data;
    }
}
