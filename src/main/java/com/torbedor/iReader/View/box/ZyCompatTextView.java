/*
 * A TextView whose applyTextSize takes whole sp values and skips setTextSize when the size in
 * pixels is already the same.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 字号以 sp 整数设置的 TextView；相同字号不重复触发布局
 */
public class ZyCompatTextView extends TextView {

    public ZyCompatTextView(Context context) {
        super(context);
    }

    public ZyCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZyCompatTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void applyTextSize(int sp) {
        // Converts using the display metrics, including the user's font scale. Example: a scale of
        // 2 turns 16 sp into 32 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
        // This is an exact float comparison with the current size in pixels, so only an identical
        // result skips the call.
        if (px != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        }
    }
}
