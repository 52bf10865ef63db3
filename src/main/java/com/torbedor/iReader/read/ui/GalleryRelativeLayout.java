/*
 * Root layout of the gallery. When its indicator flag is set, it draws a rounded box with "current
 * / total" page text near the bottom-left, over its children. GalleryManager turns the indicator
 * on in slide mode, updates the page info on each page change and invalidates. All sizes are
 * converted from dp or sp when the view is constructed.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

public class GalleryRelativeLayout extends RelativeLayout {
    public boolean showIndicator;//是否展示 指示框 和文字
    public Paint indicatorPaint;
    public int currentPage;//当前页 序号
    public int pageTotal;//总页码
    /**
     * The box spans x from boxInset to boxRight and y from height − boxTopOffset to height −
     * boxInset.
     */
    public int boxRight=Util.dipToPixel(getContext(),50);//指示器右侧
    public int boxTopOffset=Util.dipToPixel(getContext(),30);//距离底部的距离
    public int textBottomMargin=Util.dipToPixel(getContext(),20);//距离底部的距离
    public int boxInset=Util.dipToPixel(getContext(),10);
    public int textSize=Util.sp2px(getContext(),12);

    public GalleryRelativeLayout(Context context) {
        super(context);
        initPaint();
    }

    public GalleryRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public GalleryRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        indicatorPaint = new Paint();
    }


    @Override
    public void dispatchDraw(Canvas canvas) {
        // The indicator is drawn after the children so it sits on top of the page image.
        super.dispatchDraw(canvas);
        if (showIndicator) {
            indicatorPaint.setColor(0x55000000);
            RectF rectF = new RectF(boxInset, getHeight() - boxTopOffset, boxRight, getHeight() - boxInset);
            canvas.drawRoundRect(rectF, boxInset, boxInset, indicatorPaint);
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(getResources().getColor(R.color.white));
            textPaint.setTextSize(textSize);
            String pageText=currentPage+" / "+pageTotal;//页信息
            float[] widths = new float[pageText.length()];
            textPaint.getTextWidths(pageText, widths);
            // The summed glyph widths centre the text horizontally on x = boxTopOffset.
            float textWidth =0;
            for (float w : widths) {
                textWidth += w;
            }
            // The baseline is the bottom minus textBottomMargin, minus half the text height, plus
            // the ascent, which centres the text's vertical extent at textBottomMargin above the
            // bottom.
            float textHeight = Math.abs(textPaint.ascent()) + textPaint.descent();
            //Y轴位置=控件底部-字体外接矩形高度/2 +基线到矩形顶部的高度
            canvas.drawText(pageText, boxTopOffset-textWidth/2,
                    getHeight() -textBottomMargin-textHeight/2+ Math.abs(textPaint.ascent()), textPaint);
        }
    }

    public void setShowIndicator(boolean show) {
        showIndicator = show;
    }

    /**
     * Only stores the values; the caller must invalidate the view to redraw, as GalleryManager
     * does with postInvalidate.
     */
    public void setPageInfo(final int index, final int count) {
        this.currentPage = index;
        this.pageTotal = count;
    }
}
