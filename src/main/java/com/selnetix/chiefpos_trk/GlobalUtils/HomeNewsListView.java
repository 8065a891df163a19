/*
 * A ListView that measures itself tall enough to show every row at once instead of a scrolling
 * window of rows. Its three constructors only pass through to ListView.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class HomeNewsListView extends ListView {

    public HomeNewsListView(Context context) {
        super(context);
    }

    public HomeNewsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeNewsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Measure with an unbounded height so the list shows all its rows
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the mode in the top two bits of the int, so the size must fit in the
        // remaining 30. Integer.MAX_VALUE >> 2 is the largest value that fits, and AT_MOST lets
        // the list take as much height as its rows need.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
