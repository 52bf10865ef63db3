/*
 * Paints a 60% black overlay over its children while night mode is on. fadeShadow can fade that
 * overlay in or out over 200 ms. While a fade runs, the animated shadowAlpha sets the overlay's
 * strength in place of the night mode flag, and animationSeq lets only the latest fade end the
 * animating state. Each draw also compares the night flag with lastNightMode and updates the
 * navigation bar colour when it has changed.
 */
package com.torbedor.iReader.View.box;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;

import callback.ShadowFadeable;

import invalidate.InvalidateBlocker;

public class NightShadowFrameLayout extends FrameLayout implements InvalidateBlocker, ShadowFadeable{
	public Paint shadowPaint;

	public float shadowAlpha;

	public boolean fadeIn = true;

	public boolean animating = false;//动画正在进行，会取消夜间模式影响

	/**
	 * Incremented by each fadeShadow; an older animator's end callback sees a stale sequence
	 * number and so cannot clear animating while a newer fade runs.
	 */
	public int animationSeq;

    /**
     * Null until the first draw, so the first draw always adjusts the navigation bar.
     */
    public Boolean lastNightMode = null;

	public boolean shadowEnabled;

	public boolean invalidateBlocked = false;

	public NightShadowFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDefaults();
	}

	public NightShadowFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDefaults();
	}

	public NightShadowFrameLayout(Context context) {
		super(context);
		initDefaults();
	}
	
	public void setShadowEnabled(boolean enabled) {
        shadowEnabled = enabled;
    }

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadowEnabled
				&& (animating || ConfigMgr.getInstance().getGeneralConfig().mEnableNight)) {
			// Example: fading in at animated value 0.5 gives an alpha of round(0.5 * 255 * 0.6) =
			// 77; when not animating with night on, it is 153.
			shadowPaint.setColor(Color.argb(Math.round((animating ? shadowAlpha : ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? 1 : 0)
					* 255 * 0.6f), 0, 0, 0));
			canvas.drawRect(0, 0, getWidth(), getHeight(), shadowPaint);
		}
        // Boolean.valueOf returns the shared TRUE or FALSE instance and the assignment below
        // autoboxes the same way, so this reference comparison detects a change, and null always
        // differs.
        if (lastNightMode != Boolean.valueOf(ConfigMgr.getInstance().getGeneralConfig().mEnableNight)) {
            SystemBarUtil.adjustNavigationBarColorForDayOrNightMode(this);
            lastNightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        }
	}

	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
		if (invalidateBlocked) {
			return null;
		}
		return super.invalidateChildInParent(location, dirty);
	}

	@Override
	public void setInvalidateBlocked(boolean blocked) {
		invalidateBlocked = blocked;
		if (!blocked) {
			if (getChildCount() > 0) {
				ViewCompat.postInvalidateOnAnimation(getChildAt(0));
			}
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	public void fadeShadow(boolean fadeIn) {
		// Captured per call so the end listener below can tell whether a newer fade has started
		// since.
		final int seq = ++animationSeq;
		animating = true;
		this.fadeIn = fadeIn;
		clearAnimation();
		// Runs from 0 to 1 either way; the update listener flips it to 1 to 0 for a fade out.
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(200);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (seq == animationSeq) {
					animating = false;
				}
			}
		});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (NightShadowFrameLayout.this.fadeIn) {
					shadowAlpha = ((float) animation.getAnimatedValue());
				} else {
					shadowAlpha = (1 - (float) animation.getAnimatedValue());
				}
				// Each frame requests a redraw, so dispatchDraw picks up the new shadowAlpha.
				postInvalidate();
			}
		});
		animator.start();
	}

	private void initDefaults() {
        lastNightMode = null;
		shadowEnabled = true;
		shadowPaint = new Paint();
		shadowPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setColor(Color.argb(Math.round(255 * 0.6f), 0, 0, 0));//nightmode 的阴影
		shadowAlpha = 1f;
		fadeIn = true;
		animating = false;
	}

}
