/*
 * An ImageView that draws a 60% black circle centred on the view whenever the night mode setting
 * is on. The setting is read on every draw, so a change shows at the next redraw.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.read.Config.ConfigMgr;

public class NightShadowRoundImageView extends ImageView {
    public Paint shadowPaint;

    public NightShadowRoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public NightShadowRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public NightShadowRoundImageView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.argb(Math.round(255 * 0.6f), 0, 0, 0));
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            // The radius is half the width in integer division, for example 101 wide gives radius
            // 50 around centre 50.5; only the width sets the size, so on a non-square view the
            // circle follows the width.
            canvas.drawCircle(getWidth() / 2.f, getHeight() / 2.f, getWidth() / 2, shadowPaint);
        }
    }
}
