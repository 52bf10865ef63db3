/*
 * Shows an upload status indicator. While uploading, an arrow bitmap rises through a clipped band
 * above a background bitmap. Otherwise a single status icon is drawn centred. setStatus picks the
 * mode and icon. drawContent starts the animator when it is needed. The update listener turns each
 * animated fraction into arrowOffset and invalidates, so the listener and onDraw share
 * arrowOffset, statusIcon and uploading.
 */
package com.torbedor.iReader.batch.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;

/**
 * 上传状态视图自定义view
 * 上传动画
 */
public class UploadStatusView extends View
{

	public Bitmap arrowIcon;
	public Bitmap backgroundIcon;

	public boolean enabled;
	public boolean pressed;

	public ValueAnimator animator;
	public static final int ANIMATION_DURATION = 1200;
	public boolean uploading;
	/**
	 * Y position of the arrow's top edge; only the animator update listener writes it, and
	 * drawContent reads it.
	 */
	public int arrowOffset;
	public Bitmap cachedIcon;
	public Bitmap statusIcon;
	public Bitmap spareBitmap;

	/**
	 * Last code given to setStatus; only 1, 4 and 5 get their own handling.
	 */
	public int status;

	public UploadStatusView(Context context)
	{
		super(context);
		init();
	}

	public UploadStatusView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public UploadStatusView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		arrowIcon = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.upload_run_arrow);
		backgroundIcon = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.upload_run_bg);
		animator = ValueAnimator.ofFloat(0.0f, 1.0f);
		animator.setDuration(ANIMATION_DURATION);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.RESTART);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(updateListener);
		status = 0;
	}

	public ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener()
	{
		@Override
		public void onAnimationUpdate(ValueAnimator animation)
		{
			// statusIcon stays null until setStatus runs or the first uploading draw sets it, so
			// early frames are skipped.
			if (arrowIcon == null || statusIcon == null)
			{
				return;
			}
			float fraction = animation.getAnimatedFraction();
			int startY = -arrowIcon.getHeight();
			int endY = getHeight() / 2 + arrowIcon.getHeight() + statusIcon.getHeight() / 2;
			// This works out to arrowHeight - endY * fraction. For an arrow 20 high, a view 100
			// high and a status icon 40 high, endY is 90. The offset then runs from 20 at fraction
			// 0 to -70 at fraction 1, where the arrow sits fully above the view.
			int currentY = -(int) (startY + endY * fraction);
			arrowOffset = currentY;
			invalidate();
		}
	};

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		drawContent(canvas);
	}

	private void drawContent(Canvas canvas)
	{
		if (uploading)
		{
			// Calling start on a running animator would restart it from fraction 0, so it is only
			// started when idle.
			if (!animator.isRunning())
			{
				animator.start();
			}
			// While uploading, the pause icon replaces the icon chosen in setStatus; its height
			// sets both the clip bottom and the background position.
			statusIcon = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.icon_pause);
			canvas.save();
			int l = 15;
			int t = 0 + l;
			int r = getWidth();
			// The clip bottom sits 3/8 of the icon height below centre. With a height of 100 and
			// an icon 40 high: 50 + 20 - 5 = 65. The top is fixed at 15 px.
			int b = getHeight() / 2 + statusIcon.getHeight() / 2 - statusIcon.getHeight() / 8;
			canvas.clipRect(0, t, r, b);
			canvas.drawBitmap(arrowIcon, getWidth() / 2 - arrowIcon.getWidth() / 2, arrowOffset, null);
			canvas.restore();
			// The background's bottom edge lines up with centre plus half the status icon height.
			canvas.drawBitmap(backgroundIcon, getWidth() / 2 - backgroundIcon.getWidth() / 2, getHeight() / 2 + statusIcon.getHeight() / 2 - backgroundIcon.getHeight(), null);
		}
		else
		{
			canvas.drawBitmap(statusIcon, getWidth() / 2 - statusIcon.getWidth() / 2, getHeight() / 2 - statusIcon.getHeight() / 2, null);
		}
	}

	@Override
	public void setPressed(boolean pressed)
	{
		super.setPressed(pressed);
		this.pressed = pressed;
		postInvalidate();
	}

	public void stop()
	{
		if (animator != null)
		{
			animator.cancel();
			// Clearing the flag makes the next draw show statusIcon instead of the arrow.
			uploading = false;
		}
	}

	public void start()
	{
		if (animator != null)
		{
			animator.start();
		}
	}

	public void setStatus(int status)
	{
		this.status = status;
		// Any status other than 4 or 5 keeps the wait icon; for status 1 the draw path then swaps
		// in the pause icon.
		int iconId = R.drawable.icon_wait;
		uploading = false;
		// 1: uploading, 4: error, 5: finished
		switch (status)
		{
		case 1:
			uploading = true;
			break;
		case 4:
			iconId = R.drawable.upload_error;
			break;
		case 5:
			iconId = R.drawable.upload_finish;
			break;
		default:
			break;
		}
		statusIcon = VolleyLoader.getInstance().get(PluginRely.getAppContext(), iconId);
		invalidate();
	}
}
