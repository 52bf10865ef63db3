/*
 * A SeekBar that first paints an extra background drawable stretched over its padded content area
 * and then draws the normal bar on top. It can optionally refuse touch-downs that land away from
 * the thumb, within a touch-slop margin, so the bar only starts dragging from the thumb. Every
 * constructor reads the scaled touch slop, and setThumb keeps the thumb drawable so onTouchEvent
 * can test against its bounds.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;

/**
 * 拖动条
 */
public class IreaderSeekBar extends SeekBar
{
	/**
	 * 滚动条滑块
	 */
	public Drawable thumbDrawable;
	/**
	 * 滑条第二背景图片
	 */
	public Drawable mBackgroundDrawable = APP.getResources().getDrawable(R.drawable.seek_bar_second_loading);
	/**
	 * 是否只响应按在滑块上的按下事件
	 */
	public boolean isJustDownThumb = false;
	/**
	 * 滑动值
	 */
	public int touchSlop;

	public IreaderSeekBar(Context context)
	{
		super(context);
		initTouchSlop(context);
	}

	public IreaderSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initTouchSlop(context);
	}

	public IreaderSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initTouchSlop(context);
	}

	private void initTouchSlop(Context context)
	{
		// Scaled for screen density, in pixels; used as a tolerance on both sides of the thumb.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	synchronized public void onDraw(Canvas canvas)
	{
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		// Moves the origin to the centre of the content area; for width 300 with 10 padding on
		// each side the content is 280 wide, so the shift is 140.
		canvas.translate(((getWidth() - getPaddingLeft() - getPaddingRight()) >> 1), ((getHeight() - getPaddingTop() - getPaddingBottom()) >> 1)); // 画到组件的中心
		// Bounds run from minus half to plus half of the content size; for 280 that is -140 to
		// 140, while an odd 281 gives -141 to 140, since the shift rounds down, so the span still
		// equals the content size.
		mBackgroundDrawable.setBounds((-(getWidth() - getPaddingLeft() - getPaddingRight()) >> 1), (-(getHeight() - getPaddingTop() - getPaddingBottom()) >> 1), ((getWidth() - getPaddingLeft() - getPaddingRight()) >> 1), ((getHeight() - getPaddingTop() - getPaddingBottom()) >> 1)); // 在中心处画一个组件的背景图片
		mBackgroundDrawable.draw(canvas);
		// Restoring before super.onDraw lets the bar draw in the untranslated coordinates.
		canvas.restore();
		super.onDraw(canvas);
	}

	public void setIsJustDownThumb(boolean isJustDownOther)
	{
		isJustDownThumb = isJustDownOther;
	}

	public void setmBackgroundDrawable(Drawable mBackgroundDrawable)
	{
		this.mBackgroundDrawable = mBackgroundDrawable;
	}

	@Override
	public void setThumb(Drawable thumb)
	{
		thumbDrawable = thumb;
		// A null thumb is not passed on, so the old thumb stays drawn, while the null
		// thumbDrawable turns off the thumb-only check.
		if (thumb != null)
		{
			super.setThumb(thumb);
		}
	}

	/**
	 * 优先 thumb 响应
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final float x = event.getX();
		// Example: thumb bounds 100 to 140, thumb offset 8 and slop 16 accept a press with x from
		// 92 to 164; a press outside that returns false, so the view does not take the gesture and
		// receives none of its later events.
		if (isJustDownThumb && MotionEvent.ACTION_DOWN == event.getAction() && thumbDrawable != null && (x > thumbDrawable.getBounds().right + this.getThumbOffset() + touchSlop || x < thumbDrawable.getBounds().left + this.getThumbOffset() - touchSlop))
		{
			return false;
		}
		else
		{
			// All other events, and presses near the thumb, get the normal SeekBar handling.
			return super.onTouchEvent(event);
		}
	}
}
