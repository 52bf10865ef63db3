/*
 * Paints a translucent black diagonal gradient over the layout's whole area, darker toward the
 * bottom-right corner. The gradient is rebuilt at each measure pass from the measure-spec sizes
 * and applied in onDraw, after the layout's own drawing.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class LockScreenLayout extends RelativeLayout {

    public Paint paint;
    public LinearGradient gradient;

    public LockScreenLayout(Context context) {
        this(context, null);
    }

    public LockScreenLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public LockScreenLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaint(context);
    }

    private void initPaint(Context context) {

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Uses the gradient from the last measure pass, and because onDraw runs before children
        // are dispatched, the rectangle ends up beneath any children.
        paint.setShader(gradient);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Runs from the top-left to the bottom-right with the two colours spread evenly, and CLAMP
        // keeps the end colours beyond the corners.
        gradient = new LinearGradient(0, 0, width, height, new int[] {
                0x33000000, 0x59000000
        }, null, Shader.TileMode.CLAMP);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

}
