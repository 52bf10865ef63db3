/*
 * Draws a two-part label such as "12 / 30" on one line. The first part uses the primary text
 * color, and the separator and second part use the tertiary color. The label is centered on the
 * full display width, not on the view's own width. setTexts must supply a two-element array before
 * the view draws, because it stores the strings and precomputes the x positions and baseline that
 * onDraw reads. initPaints runs from every constructor.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

public class PagerTextView extends View {

    public Paint primaryPaint;
    public Paint tertiaryPaint;

    public static final int TEXT_SIZE_SP = 14;
    public static final String SEPARATOR = " / ";

    public float totalWidth;

    public int screenWidth;

    public float firstX;
    public float secondX;
    public float baseline;

    /**
     * Index 0 is drawn in the primary color, and index 1 is drawn after SEPARATOR in the tertiary
     * color.
     */
    public String[] texts;

    public PagerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public PagerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    public PagerTextView(Context context) {
        super(context);
        initPaints(context);
    }

    private void initPaints(Context mContext){
        texts = new String[2];
        // The display width is captured once at construction. Centering is correct on screen only
        // when the view spans the whole display.
        screenWidth = DeviceInfor.DisplayWidth();

        primaryPaint = new Paint();
        primaryPaint.setAntiAlias(true);
        primaryPaint.setStyle(Paint.Style.FILL);
        primaryPaint.setColor(getResources().getColor(R.color.color_common_text_primary));
        // Both paints share one text size, so widths measured with primaryPaint also fit the
        // tertiary text.
        primaryPaint.setTextSize(Util.sp2px(mContext, TEXT_SIZE_SP));

        tertiaryPaint = new Paint();
        tertiaryPaint.setAntiAlias(true);
        tertiaryPaint.setStyle(Paint.Style.FILL);
        tertiaryPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
        tertiaryPaint.setTextSize(Util.sp2px(mContext, TEXT_SIZE_SP));
    }

    @Override
    public void onDraw(Canvas canvas) {
        // baseline holds Paint.ascent(), which is negative, so -baseline is the distance from the
        // top to the baseline. This puts the top of the tallest glyphs at y 0.
        canvas.drawText(texts[0],firstX,-baseline,primaryPaint);
        canvas.drawText(SEPARATOR+texts[1],secondX,-baseline,tertiaryPaint);
    }

    public void setTexts(String[] strings) {
        this.texts = strings;
        // center the combined text horizontally on the screen
        totalWidth = primaryPaint.measureText(texts[0]+SEPARATOR+texts[1]);
        // With screenWidth 1080 and a total width of 200, firstX is 440. If texts[0] measures 60,
        // secondX is 500, where the tertiary part starts.
        firstX = (screenWidth-totalWidth)/2;
        secondX = firstX + primaryPaint.measureText(texts[0]);
        baseline = primaryPaint.ascent();
    }
}
