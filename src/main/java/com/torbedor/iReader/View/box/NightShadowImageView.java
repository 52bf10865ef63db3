/*
 * An ImageView that draws a 60% black rectangle over its whole area whenever the night mode
 * setting is on. The setting is read on every draw and nothing is cached here, so a change shows
 * at the next redraw.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * 带夜间模式阴影的ImageView
 */
public class NightShadowImageView extends ImageView {
    public Paint shadowPaint;

    public NightShadowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public NightShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public NightShadowImageView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        // Alpha round(255 * 0.6) = 153.
        shadowPaint.setColor(Color.argb(Math.round(255 * 0.6f), 0, 0, 0));
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after super, so the dark layer sits over the image.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), shadowPaint);
        }
    }
}
