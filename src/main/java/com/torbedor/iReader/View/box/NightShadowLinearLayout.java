/*
 * A themed LinearLayout that draws a 60% black overlay over its children while night mode is on.
 * The overlay can have rounded corners set through setCornerRadius. Like the other night-shadow
 * layouts, each draw compares the night flag with lastNightMode and updates the navigation bar
 * colour only when it has changed.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.extension.view.ThemeLinearLayout;

/**
 * 带夜间模式阴影蒙层的绘制，只支持夜间模式的切换，不支持动画。
 */
public class NightShadowLinearLayout extends ThemeLinearLayout {
	public Paint shadowPaint;
    public RectF shadowRect;
	public float cornerRadiusX;
	public float cornerRadiusY;
    public PaintFlagsDrawFilter drawFilter;
    public Boolean lastNightMode = null;

	public NightShadowLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        // The filter adds anti-aliasing and bitmap filtering to drawing on the canvas it is set
        // on, which smooths the rounded overlay's edges.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		initPaint();
	}

	public NightShadowLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		initPaint();
	}

	public NightShadowLinearLayout(Context context) {
		super(context);
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		initPaint();
	}

	private void initPaint() {
        lastNightMode = null;
		shadowPaint = new Paint();
		shadowPaint.setColor(Color.argb(Math.round(255 * 0.6f), 0, 0, 0));
        shadowRect = new RectF();
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
        // Set after the children draw, so it applies to the overlay drawn below.
        canvas.setDrawFilter(drawFilter);
		if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            shadowRect.set(0, 0, getWidth(), getHeight());
            // Zero radii on both axes draw a plain rectangle; any other value rounds the corners
            // with the radii from setCornerRadius.
            if (cornerRadiusX == 0 && cornerRadiusY == 0) {
                canvas.drawRect(shadowRect, shadowPaint);
            } else {
                canvas.drawRoundRect(shadowRect, cornerRadiusX, cornerRadiusY, shadowPaint);
            }
		}
        // Reference comparison of shared Boolean instances, with null before the first draw, so
        // the navigation bar is adjusted on the first draw and on each later change.
        if (lastNightMode != Boolean.valueOf(ConfigMgr.getInstance().getGeneralConfig().mEnableNight)) {
            SystemBarUtil.adjustNavigationBarColorForDayOrNightMode(this);
            lastNightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        }
	}

	/**
	 * Also turns on anti-aliasing and bitmap filtering on the overlay paint so the rounded edges
	 * are smooth.
	 */
	public void setCornerRadius(float rx, float ry) {
        cornerRadiusX = rx;
        cornerRadiusY = ry;
        if (shadowPaint != null) {
            shadowPaint.setAntiAlias(true);
            shadowPaint.setFilterBitmap(true);
        }
	}
}
