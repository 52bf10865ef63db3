/*
 * Draws progress for a pull-to-close gesture as a ring arc: setRate clamps the value to 0..1 and
 * requests a redraw, and onDraw sweeps a stroked arc in proportion to that rate.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The "pull to close the book" hint: an arc that fills up as the page is pulled (rate 0..1).
 */
public class ReadCloseAnimView extends View {
    public float mRate;
    public Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ReadCloseAnimView(Context context) {
        this(context, null);
    }

    public ReadCloseAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 4dp in pixels, so the ring is equally thick at every screen density.
        mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        mPaint.setColor(0x99888888);
    }

    public void setRate(float rate) {
        mRate = Math.max(0f, Math.min(1f, rate));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRate <= 0) return;
        float stroke = mPaint.getStrokeWidth();
        // Subtracting a full stroke width leaves a margin around the ring, since half of the
        // stroke lies outside the path; for example, a 100x80 view with an 8px stroke gives r = 40
        // - 8 = 32.
        float r = Math.min(getWidth(), getHeight()) / 2f - stroke;
        if (r <= 0) return;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The arc starts at -90 degrees, which is the top of the circle, and sweeps clockwise; a
        // rate of 0.25 draws a 90-degree quarter.
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, -90, 360 * mRate, false, mPaint);
    }
}
