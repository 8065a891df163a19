/*
 * Button that draws a bitmap icon centered near its top, with its text shifted below the icon.
 * When notReadPushCnt is positive it also draws a red rounded marker near the top right. setIcon
 * replaces the icon and the count together and then forces a redraw.
 */
package com.selnetix.chiefpos_trk.BaseView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.Button;

import com.selnetix.chiefpos_trk.R;

/**
 * <p>Base Image + Text Button
 */

public class BaseImageTextButton extends Button {

    public Bitmap bitmap;
    public int notReadPushCnt = 0;

    public BaseImageTextButton(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Centers the icon horizontally. A 200-pixel-wide button with an 85-pixel icon gives x =
        // 57, drawn 15 pixels from the top. When the one-argument constructor is used, bitmap
        // stays unset until setIcon is called.
        int x = (getMeasuredWidth() - bitmap.getWidth()) / 2;
        int y = 15;
        canvas.drawBitmap(bitmap, x, y, null);
        //這邊控制字的高度
        canvas.translate(0, (getMeasuredHeight() * 2 / 5) - (int) getTextSize());

        if (notReadPushCnt > 0) {
            // The marker is drawn after the canvas translation, so it sits below the top edge by
            // that offset. On a 200-pixel-wide button it spans x 155 to 185, and its 15-pixel
            // corner radius on a 30-pixel square makes it a circle.
            RectF rect = new RectF(getWidth() - 45, -15 , getWidth() - 15, 15);
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.color_home_value_red));
            canvas.drawRoundRect(rect, 15, 15, paint);
        }

        super.onDraw(canvas);
    }

    public void setIcon(int resId, int notReadPushCnt){
        this.notReadPushCnt = notReadPushCnt;

        //設定圖案
        bitmap = BitmapFactory.decodeResource(getResources(),resId);
        // Shrinks the decoded icon to 85 percent, so a 100x80 image becomes 85x68 after the int
        // casts truncate.
        bitmap = Bitmap.createScaledBitmap(bitmap ,
                (int)(bitmap.getWidth() * 0.85), (int)(bitmap.getHeight() * 0.85), true);
        invalidate();
    }

    /**
     * Layout-inflated buttons start with the home tab icon and a zero count until setIcon supplies
     * both.
     */
    public BaseImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        //預設的圖
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tabbar_home_light);
    }
}
