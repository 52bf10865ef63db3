/*
 * Draws a divider across the bottom pixel row of the view, starting after a fixed left indent.
 */
package com.torbedor.iReader.mine.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

/**
 * "我的"页各组之间的分隔线：在底部画一条 1px 的线，左侧留出与行内容对齐的缩进
 */
public class LineView extends View {
    public Paint linePaint;
    public int indent;

    public LineView(Context context) {
        this(context, null);
    }

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.mine_divider_line));
        indent = Util.dipToPixel(context, 16);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int y = getHeight() - 1;
        // The rect spans from y = height-1 to height, for example rows 47 to 48 in a 48px view, so
        // the line is always 1px tall whatever the view's height.
        canvas.drawRect(indent, y, getWidth(), getHeight(), linePaint);
    }
}
