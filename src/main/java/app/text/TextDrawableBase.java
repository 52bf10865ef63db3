/*
 * Base Drawable for text: it holds the host View as callback, a Paint and a size, and converts
 * text sizes given in sp, dp or other units with the View's display metrics. Once onBoundsChange
 * has fired, a size change calls the subclass's layout with the current bounds and invalidates.
 * With the one-argument constructor paint stays null; EllipsizedTextDrawable uses that constructor
 * and overrides setColorFilter, getTextSize, setTextSize and setPaint to work on its own
 * textPaint.
 */
package app.text;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

/**
 * 文字drawable基类
 */
abstract public class TextDrawableBase extends Drawable {
    public Paint paint;
    public int height, width;
    /**
     * Set on the first bounds change and never cleared; before then, setTextSize skips layout and
     * invalidation.
     */
    public boolean boundsChanged = false;
    
    private void onTextMetricsChanged() {
        // 这里可以添加文本度量改变时的处理
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        boundsChanged = true;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    public TextDrawableBase(View view) {
        setCallback(view);
    }

    public TextDrawableBase(View view, Paint paint) {
        setCallback(view);
        if (paint == null) {
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
        } else {
            this.paint = paint;
        }
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public Paint getPaint() {
        return this.paint;
    }

    public float getTextSize() {
        return this.paint.getTextSize();
    }

    public int measureText(String text) {
        return TextUtils.isEmpty(text) ? 0 : (int) paint.measureText(text);
    }

    public abstract void layout(Rect r);

    /**
     * Without a View callback the call is ignored, and a View without a context falls back to
     * system resources. Layout and invalidation follow only when the converted size differs from
     * the current one.
     */
    public void setTextSize(int dimension, final float size) {
        final View v = (View) getCallback();
        if (v == null) {
            return;
        }
        Context context = v.getContext();
        Resources r = context == null ? Resources.getSystem() : context.getResources();
        float _size = TypedValue.applyDimension(
                dimension, size, r.getDisplayMetrics());
        if (_size != paint.getTextSize()) {
            paint.setTextSize(_size);
            onTextMetricsChanged();
            if (boundsChanged) {
                // 可能也要重新布局
                layout(getBounds());
                invalidateSelf();
            }
        }
    }

    /**
     * 设置sp大小的文本大小
     */
    public void setTextSizeSp(float spSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize);
    }
    
    /**
     * 设置dp大小的文本大小
     */
    public void setTextSizeDp(float dpSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
    }

    /**
     * 设置画笔
     */
    public void setPaint(Paint src) {
        // Copies src's attributes into the existing paint, keeping this drawable's own Paint
        // instance.
        this.paint.set(src);
    }
}
