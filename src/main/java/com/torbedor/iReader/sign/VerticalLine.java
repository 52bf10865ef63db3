/*
 * Draws a vertical dashed line along the view's left edge, with 2dp dashes separated by 2dp gaps
 * over the height taken from the measure spec. onMeasure stores that height for onDraw, so nothing
 * is drawn before a measure pass.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;

public class VerticalLine extends View
{
    public Paint linePaint; // 虚线画笔
    public int height;
    public int spacing;//间距
    public int lineWidth;//虚线宽度
    public int dashLength;//虚线长度

    public VerticalLine(Context context)
    {
        super(context);
        initPaint(context);
    }

    private void initPaint(Context context)
    {
        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#1A222222"));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(Util.dipToPixel2(1));
        spacing = Util.dipToPixel2(2);
        lineWidth = Util.dipToPixel2(1);
        dashLength = Util.dipToPixel2(2);
    }

    public VerticalLine(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaint(context);
    }

    public VerticalLine(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initPaint(context);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int count = 0;
        float x = 0;
        float stopX = x;
        // A dash starts every dashLength + spacing pixels; e.g. with 2px dashes and gaps and
        // height 10, segments cover y 0-2, 4-6 and 8-10, and a last dash may run past height.
        while (count < height)
        {
            float stopY = count + dashLength;
            canvas.drawLine(x, count, stopX, stopY, linePaint);
            count += dashLength + spacing;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the size from the height spec rather than the final measured height; under an
        // UNSPECIFIED spec this can be 0, and then no dash is drawn.
        height = MeasureSpec.getSize(heightMeasureSpec);
    }
}
