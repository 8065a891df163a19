/*
 * Date picker whose three addView overloads let the superclass add each child first and then hand
 * that same child to updateView. updateView only checks whether the child is an EditText, so any
 * per-field change to the picker's inner text fields belongs in that method.
 */
package com.selnetix.chiefpos_trk.BaseView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

/**
 * <p> Base Date Picker
 * <p> 顯示日期選擇器.
 */

///////////////// 顯自定義timewheel
public class BaseDatePicker extends DatePicker {

    public BaseDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateView(View view) {
        if (view instanceof EditText) {

        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        updateView(child);
    }

    @Override
    public void addView(View child, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, params);
        updateView(child);
    }

    @Override
    public void addView(View child, int index,
                        android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        updateView(child);
    }
}
