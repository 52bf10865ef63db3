/*
 * Keeps single-line text within the view's width by shrinking its size. Both a width change and a
 * text change call refit, which measures the text on a copy of the paint, stepping down 1px at a
 * time from the starting size until the text fits or half that size is reached.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Single-line text that shrinks its text size until the text fits the view's width.
 */
public class TextViewAutoSize extends TextView {
    public float mMaxTextSize;
    public float mMinTextSize;

    public TextViewAutoSize(Context context) {
        this(context, null);
    }

    public TextViewAutoSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size from XML or the theme becomes the upper bound, and half of it becomes the lower
        // bound.
        mMaxTextSize = getTextSize();
        mMinTextSize = mMaxTextSize / 2;
        setSingleLine(true);
    }

    private void refit(CharSequence text, int width) {
        int avail = width - getPaddingLeft() - getPaddingRight();
        if (avail <= 0 || text == null) return;
        // Trial sizes are measured on a copy, so the view's own paint only changes once, through
        // the final setTextSize.
        Paint paint = new Paint(getPaint());
        float size = mMaxTextSize;
        paint.setTextSize(size);
        // For example, with max 40, min 20 and text 300px wide at size 40 in a 250px space, the
        // loop lowers the size 1px per pass; it stops at 20 even if the text is still too wide.
        while (size > mMinTextSize && paint.measureText(text.toString()) > avail) {
            size -= 1;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) refit(getText(), w);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // getWidth() is 0 before the first layout, so refit returns early here, and onSizeChanged
        // performs the fit once a width exists.
        refit(text, getWidth());
    }
}
