/*
 * A themed RelativeLayout that draws a 60% black overlay over its children while night mode is on
 * and shadowEnabled is true. Each draw also updates the navigation bar colour when the night flag
 * differs from lastNightMode.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.ThemeRelativeLayout;

public class NightShadowRelativeLayout extends ThemeRelativeLayout {
    public Paint shadowPaint;
    public boolean shadowEnabled;
    public Boolean lastNightMode = null;

    public NightShadowRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public NightShadowRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public NightShadowRelativeLayout(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        lastNightMode = null;
        shadowEnabled = true;
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.argb(Math.round(255 * 0.6f), 0, 0, 0));//nightmode 的阴影
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Anything thrown while drawing the children is logged and swallowed, so the overlay and
        // the navigation bar update below still run.
        try {
            super.dispatchDraw(canvas);
        } catch (Throwable e) {
            LOG.e(e);
        }
        if (shadowEnabled && ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), shadowPaint);
        }
        // Null before the first draw, so the first draw always adjusts the navigation bar; after
        // that, only a change of the night flag does.
        if (lastNightMode != Boolean.valueOf(ConfigMgr.getInstance().getGeneralConfig().mEnableNight)) {
            SystemBarUtil.adjustNavigationBarColorForDayOrNightMode(this);
            lastNightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        }
    }
    
    public void setShadowEnabled(boolean enabled) {
        shadowEnabled = enabled;
    }
}
