package editor.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.ReplacementSpan;

import com.torbedor.iReader.tools.Util;

/**
 * A block (card, picture) that takes a whole line in the idea editor. The span measures itself by
 * getWidth/getHeight plus vertical paddings, keeps where it was last drawn in bounds, and draws its
 * content translated to its own top-left corner.
 */
public abstract class EditorSpan extends ReplacementSpan {

    /** vertical gap between a block and the text around it */
    public static final int MARGIN = Util.dipToPixel2(8);
    public static final int SIDE_MARGIN = Util.dipToPixel2(16);
    public static final int SIDE_PADDING = Util.dipToPixel2(4);

    public interface SpanListener {
        /** the span changed its look or size; null when only a redraw is needed */
        void onSpanChanged(EditorSpan span);
    }

    public SpanListener listener;
    /** where the span was drawn last, in the text view's coordinates */
    public Rect bounds = new Rect();
    /** widest the span may be, 0 while unknown */
    public int maxWidth;

    public void setListener(SpanListener listener) {
        this.listener = listener;
    }

    public void setMaxWidth(int maxWidth) {
        if (this.maxWidth != maxWidth) {
            this.maxWidth = maxWidth;
            updateLayout();
        }
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public int getPaddingStart() {
        return MARGIN;
    }

    public int getPaddingEnd() {
        return MARGIN;
    }

    /** size inputs changed: subclasses re-measure here */
    public void updateLayout() {
    }

    public abstract void drawContent(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint);

    /** a touch went down at x,y (span coordinates); true to claim the gesture */
    public boolean handleTouch(int x, int y) {
        return false;
    }

    /** a click at x,y (span coordinates); true when consumed */
    public boolean handleClick(int x, int y) {
        return false;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        int height = getPaddingStart() + getHeight() + getPaddingEnd();
        if (fm != null) {
            fm.ascent = fm.top = -height;
            fm.descent = fm.bottom = 0;
        }
        return getWidth();
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int spanTop = bottom - getPaddingEnd() - getHeight();
        bounds.set((int) x, spanTop, (int) x + getWidth(), spanTop + getHeight());
        canvas.save();
        canvas.translate(x, spanTop);
        drawContent(canvas, text, start, end, x, top, y, bottom, paint);
        canvas.restore();
    }
}
