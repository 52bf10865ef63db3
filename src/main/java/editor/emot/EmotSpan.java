package editor.emot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * An emoticon in an idea text. It keeps its source markup (e.g. "[smile]") so the text converts
 * back to html unchanged, and is drawn as that markup in the text's own paint.
 */
public class EmotSpan extends ReplacementSpan {
    public String source;

    public EmotSpan(String source) {
        this.source = source == null ? "" : source;
    }

    public String getSource() {
        return source;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return (int) Math.ceil(paint.measureText(source));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawText(source, x, y, paint);
    }
}
