/*
 * An ImageView that tints itself while pressed. A touch down sets the pressed state and a touch up
 * clears it; setPressed then applies the colour-matrix filter only when filterEnabled is true, and
 * removes it otherwise.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageViewSelector extends ImageView {
    public boolean filterEnabled = true;

    public void setFilterEnabled(boolean filterEnabled) {
        // This also enables or disables the view itself, so turning the filter off turns off
        // clicks as well.
        setEnabled(filterEnabled);
        this.filterEnabled = filterEnabled;
    }

    public ColorMatrixColorFilter colorFilter;

    public ImageViewSelector(Context context) {
        // Each constructor chains to the next and also calls initColorFilter, so the filter may be
        // rebuilt several times; each build gives the same matrix.
        this(context, null);
        initColorFilter();
    }

    public ImageViewSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initColorFilter();
    }

    public ImageViewSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initColorFilter();
    }

    private final void initColorFilter() {
        ColorMatrix cm = new ColorMatrix();
        final float dstR = 0.7f;
        final float dstG = 0.7f;
        final float dstB = 0.7f;
        final float mainColor = 0.8f;
        // Each RGB channel is scaled by 0.8, and an offset of 0.7 is added on the 0–255 scale,
        // which barely matters; alpha is unchanged. For example, a channel of 200 becomes 160.7,
        // so pressed images look about 20% darker.
        float[] array = new float[]{
                mainColor, 0, 0, 0, dstR,
                0, mainColor, 0, 0, dstG,
                0, 0, mainColor, 0, dstB,
                0, 0, 0, 1, 0
        };
        cm.set(array);
        colorFilter = new ColorMatrixColorFilter(cm);
    }

    public void setColorMatrix(ColorMatrix colorMatrix) {
        // This replaces the pressed-state filter; it takes effect on the next press.
        colorFilter = new ColorMatrixColorFilter(colorMatrix);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event is dispatched to super first; only ACTION_DOWN and ACTION_UP then change the
        // pressed state, and other actions leave it as it is.
        boolean ret = super.dispatchTouchEvent(event);
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP: {
                setPressed(false);
            }
            break;
            case MotionEvent.ACTION_DOWN: {
                setPressed(true);
            }
            break;
        }
        return ret;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (filterEnabled && pressed) {
            setColorFilter(colorFilter);
        } else {
            // Clearing removes any colour filter on the view, not just the one set here.
            clearColorFilter();
        }
    }
}
