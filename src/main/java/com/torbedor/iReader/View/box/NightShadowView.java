/*
 * Covers its area with a translucent black layer while night mode is on and draws nothing
 * otherwise. The alpha is round(255 × 0.6) = 153.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * 夜间模式遮罩：盖在页面最上层，夜间时画一层 60% 的黑色（与 NightShadowFrameLayout 相同），不拦截触摸。
 */
public class NightShadowView extends View {

    public static final int NIGHT_SHADOW_COLOR = Color.argb(Math.round(255 * 0.6f), 0, 0, 0);

    public boolean mNightMode;

    public NightShadowView(Context context) {
        this(context, null);
    }

    public NightShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Not clickable or focusable, so touches and focus pass to the views underneath.
        setClickable(false);
        setFocusable(false);
        setWillNotDraw(false);
    }

    public void setNightMode(boolean night) {
        // Redraws only when the mode actually changes.
        if (mNightMode != night) {
            mNightMode = night;
            invalidate();
        }
    }

    public boolean isNightMode() {
        return mNightMode;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mNightMode) {
            canvas.drawColor(NIGHT_SHADOW_COLOR);
        }
    }
}
