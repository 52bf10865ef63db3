/*
 * Text view whose tag holds an Integer sort mode: setSortMode compares it with the active mode,
 * marks the view selected on a match and, while it matches, onDraw adds a small accent dot near
 * the right edge.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

/**
 * 书架排序弹窗的一项：tag 是它代表的排序方式，与当前排序方式相同时在文字右侧画一个圆点。
 */
public class BSCircleTagTextView extends TextView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mRadius;
    private boolean mChecked;

    public BSCircleTagTextView(Context context) {
        this(context, null);
    }

    public BSCircleTagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = Util.dipToPixel2(context, 3);
        mPaint.setColor(context.getResources().getColor(R.color.color_common_accent));
    }

    public void setSortMode(int sortMode) {
        Object tag = getTag();
        // A missing or non-Integer tag never matches, so the item stays unchecked.
        mChecked = tag instanceof Integer && (Integer) tag == sortMode;
        setSelected(mChecked);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mChecked) {
            // The centre is two radii inside the right padding, so the dot covers one to three
            // radii from it, centred vertically.
            canvas.drawCircle(getWidth() - getPaddingRight() - mRadius * 2, getHeight() / 2f, mRadius, mPaint);
        }
    }
}
