/*
 * ListView that pages in more rows as the user scrolls to the end. When the last row comes into
 * view, onScroll adds a loading footer and sets isloading. It then asks the BatchListListener to
 * fetch the next batch. The caller passes the batch to addNewData, which removes the footer,
 * appends the rows to the ArrayAdapter given to setAdapter, and clears isloading so the next page
 * can be requested.
 */
package com.selnetix.chiefpos_trk.BaseView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.InfoItem.CountItem;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

/**
 * <p>Base BatchListView
 */

public class BatchListView extends ListView implements AbsListView.OnScrollListener {
    public View footer;
    /**
     * Guards against asking for the same page twice while a load is running. Only addNewData
     * clears it.
     */
    public boolean isloading = false;
    public ArrayAdapter adapter;
    public BatchListListener listener;

    @Override
    public void onScrollStateChanged(AbsListView arg0, int arg1) {
    }

    public BatchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public BatchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public BatchListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public void addNewData(ArrayList arraylist) {
        removeFooterView(footer);
        adapter.addAll(arraylist);
        adapter.notifyDataSetChanged();
        isloading = false;
    }

    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (getAdapter() == null)
            return;

        if (getAdapter().getCount() == 0)
            return;

        // The request fires once the last visible position reaches the total, which includes
        // header and footer views. With 12 rows scrolled past and 8 visible out of 20, the sum is
        // 20 and loading starts.
        int i = firstVisibleItem + visibleItemCount;
        if ((i >= totalItemCount) && (isloading == false)) {
            int newlist_count = CountItem.getSent_count();
            setLoadingView(R.layout.item_loading_row, newlist_count);
            isloading = true;
            if (listener != null)
                listener.loadData();
        }
    }

    public void removeLastFooter() {
        removeFooterView(footer);
    }

    /**
     * Keeps a typed reference so addNewData can call addAll on the adapter, and drops any footer
     * left over from an earlier load.
     */
    public void setAdapter(ArrayAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
        removeFooterView(footer);
    }

    public void setLoadingView(int resId, int newlist_count) {
        LayoutInflater li = (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = li.inflate(resId, null);
        TextView loadCountTV = (TextView) footer.findViewById(R.id.tv_loading_count);
        String count_str = "資料取得中.....";
        // A count of zero shows only the base loading text. A count of 40 appends "(第40筆)".
        if (newlist_count != 0) {
            count_str = count_str + "(第" + newlist_count + "筆)";
        }
        loadCountTV.setText(count_str);
        addFooterView(footer);
    }

    public interface BatchListListener {
        void loadData();
    }

    public void setListener(BatchListListener listener) {
        this.listener = listener;
    }

    /**
     * Despite its name, this overload takes no argument and returns the current listener, or null
     * if none was set.
     */
    public BatchListListener setListener() {
        return listener;
    }
}
