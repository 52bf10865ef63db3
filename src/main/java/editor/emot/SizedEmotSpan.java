/*
 * Lets an emoticon be measured and drawn at a fixed pixel text size. When size is positive, both
 * getSize and draw hand the parent a copy of the incoming paint with that text size, so width,
 * font metrics and glyphs agree. With a size of 0 or less, the text's own paint is used unchanged.
 */
package editor.emot;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * An emoticon drawn at a fixed size (text size in pixels) instead of the text's size.
 */
public class SizedEmotSpan extends EmotSpan {
    public int size;

    public SizedEmotSpan(String source) {
        super(source);
    }

    public void setSize(int size) {
        this.size = size;
    }

    private Paint sized(Paint paint) {
        if (size <= 0) return paint;
        // Copies the paint rather than changing it, so the paint passed in keeps its own text size
        // for the rest of the line.
        Paint p = new Paint(paint);
        p.setTextSize(size);
        return p;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return super.getSize(sized(paint), text, start, end, fm);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        super.draw(canvas, text, start, end, x, top, y, bottom, sized(paint));
    }
}
