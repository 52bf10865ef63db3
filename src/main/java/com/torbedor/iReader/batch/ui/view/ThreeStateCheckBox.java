/*
 * Draws a small circular check mark whose look follows an integer state and flips between checked
 * and unchecked on tap. The tap handler goes through setState, which repaints only on a real
 * change, and then tells the one registered listener. A setState call from code does not notify
 * it. Drawing is anchored at the top-left padding corner and never grows past 20 dp.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 三态复选框：0 未选，1 选中，2 部分选中。点击在选中与未选之间切换。
 */
public class ThreeStateCheckBox extends View {
    public static final int STATE_UNCHECKED = 0;
    public static final int STATE_CHECKED = 1;
    public static final int STATE_PARTIAL = 2;

    public interface OnStateChangedListener {
        void onStateChanged(ThreeStateCheckBox view, int state);
    }

    private int mState = STATE_UNCHECKED;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnStateChangedListener mListener;

    public ThreeStateCheckBox(Context context) {
        this(context, null);
    }

    public ThreeStateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than checked, including partial, goes to checked on tap, and
                // checked goes to unchecked.
                setState(mState == STATE_CHECKED ? STATE_UNCHECKED : STATE_CHECKED);
                if (mListener != null) {
                    mListener.onStateChanged(ThreeStateCheckBox.this, mState);
                }
            }
        });
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    public int getState() {
        return mState;
    }

    /**
     * Any int is stored without a range check, and values other than 0 and 1 draw like partial in
     * onDraw.
     */
    public void setState(int state) {
        if (mState != state) {
            mState = state;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: density 3 and a 100×100 content area give size min(100, 60) = 60, r = 30 and a
        // stroke of max(1, 3.75) = 3.75 px.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        size = Math.min(size, getResources().getDisplayMetrics().density * 20);
        float r = size / 2;
        float cx = getPaddingLeft() + r;
        float cy = getPaddingTop() + r;
        mPaint.setStrokeWidth(Math.max(1, r / 8));
        if (mState == STATE_UNCHECKED) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(0xFFCCCCCC);
            // The radius is reduced by the stroke width so the ring stays inside the square.
            canvas.drawCircle(cx, cy, r - mPaint.getStrokeWidth(), mPaint);
            return;
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFFE8554D);
        canvas.drawCircle(cx, cy, r, mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        if (mState == STATE_CHECKED) {
            canvas.drawLine(cx - r / 2, cy, cx - r / 8, cy + r / 3, mPaint);
            canvas.drawLine(cx - r / 8, cy + r / 3, cx + r / 2, cy - r / 3, mPaint);
        } else {
            canvas.drawLine(cx - r / 2, cy, cx + r / 2, cy, mPaint);
        }
    }
}
