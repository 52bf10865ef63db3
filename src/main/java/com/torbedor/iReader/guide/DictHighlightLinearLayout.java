/*
 * A LinearLayout that paints its own dark rounded-rectangle background, with a triangular arrow
 * pointing at a highlighted text range. The arrow's x position is the midpoint of highlightRange
 * shifted left by offsetX, then clamped so the triangle stays inside the edges. arrowMode picks
 * the layout: 1 puts the arrow on top, 0 puts it at the bottom, and 2 draws no arrow.
 * highlightRange must be set before the first draw because drawHighlight reads it directly.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.Util;

public class DictHighlightLinearLayout extends LinearLayout {
    public Context context;
    public Paint paint;
    public Path path;
    public TwoPointF highlightRange;
    public int edgePadding;
    public int arrowSize;
    public int cornerRadius;
    public int arrowPaddingBottom;
    public int arrowMode = 1;
    public int offsetX;

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public DictHighlightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Alpha 232 of 255 gives a nearly opaque dark grey. The background is painted before the
        // children and the night overlay after them, so night mode dims the children too.
        paint.setARGB(232, 10, 10, 10);
        //背景
        drawHighlight(canvas);
        super.dispatchDraw(canvas);
        //夜间
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            // A 153 of 255 alpha black (about 60%), drawn over the same shape to darken it at
            // night.
            paint.setColor(Color.argb(Math.round(153.0F),
                    0, 0, 0));
            drawHighlight(canvas);
        }

    }

    private void init(Context context) {
        this.context = context;
        cornerRadius = Util.dipToPixel(context, 4);
        edgePadding = Util.dipToPixel(context, 5);
        arrowSize = Util.dipToPixel(context, 10);
        arrowPaddingBottom = Util.dipToPixel(context, 15);
        paint = new Paint();
        paint.setAntiAlias(true);
        path = new Path();
        setWillNotDraw(false);
    }

    public DictHighlightLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public void setHighlightRange(TwoPointF highlightRange) {
        this.highlightRange = highlightRange;
    }

    public void setArrowMode(int mode) {
        this.arrowMode = mode;
    }

    private void drawHighlight(Canvas canvas) {


        // Worked example: with range x values 100 and 300 and offsetX 50, the arrow is centred at
        // 100 + 100 - 50 = 150.
        float arrowX = (highlightRange.mPoint1.x + ((highlightRange.mPoint2.x - highlightRange.mPoint1.x) / 2) - offsetX);//箭头x轴位置(居中)


        // With edgePadding 5 and arrowSize 10 in pixels, on a width of 400, a computed 8 becomes
        // 15 and a computed 390 becomes 385, so the triangle's base stays 5 px inside the sides.
        if (arrowX - arrowSize < edgePadding) { //超过左边界,箭头调整到左边
            arrowX = edgePadding + arrowSize;
        } else if (arrowX + arrowSize > getWidth() - edgePadding) { //超过右边界,箭头调整到右边
            arrowX = getWidth() - edgePadding - arrowSize;
        }

        // The Path is reused on every draw, so it must be cleared before new segments are added.
        path.reset();

        switch (arrowMode) {
            //箭头在上方,传值1
            case 1:

                // Top padding of arrowSize keeps the children below the arrow, which takes up the
                // top arrowSize pixels.
                setPadding(0, arrowSize, 0, edgePadding);
                //draw arrow
                path.moveTo(arrowX, 0);
                path.lineTo(arrowX - arrowSize, arrowSize);
                path.lineTo(arrowX + arrowSize, arrowSize);
                path.close();
                canvas.drawPath(path, paint);

                //draw popup body

                RectF rectTop = new RectF(0, arrowSize, getWidth(),
                        getHeight());
                canvas.drawRoundRect(rectTop, cornerRadius, cornerRadius,
                        paint);
                break;

            //箭头在下方,传值0
            case 0:

                // The larger bottom padding keeps the children clear of the arrow drawn along the
                // bottom edge.
                setPadding(0, 0, 0, arrowPaddingBottom);
                //draw arrow
                path.moveTo(arrowX, getHeight());
                path.lineTo(arrowX - arrowSize, getHeight() - arrowSize);
                path.lineTo(arrowX + arrowSize, getHeight() - arrowSize);
                path.close();
                canvas.drawPath(path, paint);

                RectF rectBottom = new RectF(0, 0, getWidth(), getHeight()
                        - arrowSize);
                canvas.drawRoundRect(rectBottom, cornerRadius, cornerRadius,
                        paint);

                break;

            //去箭头,传值2
            case 2:

                setPadding(0, 0, 0, edgePadding);

                RectF rectSide = new RectF(0, 0, getWidth(), getHeight()
                        - arrowSize);
                canvas.drawRoundRect(rectSide, cornerRadius, cornerRadius,
                        paint);
                break;
        }

    }


}
