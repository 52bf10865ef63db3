/*
 * Holds the background and thumb drawables and the thumb margins for a switch-style button, and
 * works out the button and thumb sizes from them. getDefault stores the screen density in a static
 * field that every instance shares and sets a margin of 2 on all four sides. The size getters use
 * that density to scale their fallback sizes. The "WithFix" getters fall back to drawables from
 * the app's resources when no custom one is set, while the plain getters return the field as it
 * is, possibly null.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Field;

/**
 * 自定義按鈕配置
 */
public class SwitchButtonConfiguration implements Cloneable
{
	/**
	 * Set only by getDefault; until it runs, density is 0, so every density-scaled fallback size
	 * below comes out as 0.
	 */
	public static float density = 0;
	/** 默認按鈕寬度 */
	public static final int DEFAULT_BUTTON_WIDTH = 42;
	/** 默認按鈕高度 */
	public static final int DEFAULT_BUTTON_HEIGHT = 20;
	/** 默認thumb大小 */
	public static final int DEFAULT_THUMB_SIZE = 20;
	/** 默認thumb邊距 */
	public static final int DEFAULT_THUMB_MARGIN = 2;

	/** on狀態背景 */
	public Drawable onDrawable = null;
	/** off狀態背景 */
	public Drawable offDrawable = null;
	/** 按鈕 */
	public Drawable thumbDrawable = null;
	public int thumbMarginTop = 0;
	public int thumbMarginBottom = 0;
	public int thumbMarginLeft = 0;
	public int thumbMarginRight = 0;

	public SwitchButtonConfiguration()
	{
	}

	public static SwitchButtonConfiguration getDefault(Context paramContext)
	{
		density = paramContext.getResources().getDisplayMetrics().density;
		SwitchButtonConfiguration config = new SwitchButtonConfiguration();
		config.setThumbMargin(DEFAULT_THUMB_MARGIN);
		return config;
	}

	public Drawable getOnDrawable()
	{
		return onDrawable;
	}

	public Drawable getOnDrawableWithFix()
	{
		return onDrawable != null ? onDrawable : APP.getResources().getDrawable(R.drawable.switch_on_bg);
	}

	public Drawable getOffDrawableWithFix()
	{
		return offDrawable != null ? offDrawable : APP.getResources().getDrawable(R.drawable.switch_off_bg);
	}

	public Drawable getOffDrawable()
	{
		return offDrawable;
	}

	public Drawable getThumbDrawableWithFix()
	{
		if (thumbDrawable != null)
		{
			return thumbDrawable;
		}

		// With no custom thumb, this builds a selector that shows the "on" thumb image while the
		// view is pressed and enabled, and the "off" image otherwise.
		StateListDrawable state = new StateListDrawable();
		Drawable thumbFalse = APP.getResources().getDrawable(R.drawable.switch_off_thumb);
		Drawable thumbTrue = APP.getResources().getDrawable(R.drawable.switch_on_thumb);
		int[] PRESSED_ENABLED_STATE_SET = null;
		try
		{
			// 反射拿到 属性
			Field field = View.class.getDeclaredField("PRESSED_ENABLED_STATE_SET");
			field.setAccessible(true);
			PRESSED_ENABLED_STATE_SET = (int[]) field.get(null);
		} catch (Exception e)
		{
			LOG.e(e);
		}

		if (PRESSED_ENABLED_STATE_SET != null)
		{
			state.addState(PRESSED_ENABLED_STATE_SET, thumbTrue);
		}
		// An empty state set matches any state. StateListDrawable picks the first matching entry,
		// so this one must be added last or it would hide the pressed entry.
		state.addState(new int[]
		{}, thumbFalse);

		return state;
	}

	public Drawable getThumbDrawable()
	{
		return thumbDrawable;
	}

	/** thumb/button 高度 */
	public int getThumbHeight()
	{
		if (thumbDrawable != null)
		{
			int height = thumbDrawable.getIntrinsicHeight();
			if (height > 0)
			{
				return height;
			}
			// The drawable reports no intrinsic height, so the default size is scaled by density;
			// for example, at density 2.0 this is 20 * 2.0 = 40 px.
			return (int) (DEFAULT_THUMB_SIZE * density);
		}
		return 0;
	}

	/** thumb/button宽度 */
	public int getThumbWidth()
	{
		if (thumbDrawable != null)
		{
			int width = thumbDrawable.getIntrinsicWidth();
			if (width > 0)
			{
				return width;
			}
			return (int) (DEFAULT_THUMB_SIZE * density);
		}
		return 0;
	}

	public int getThumbMarginBottom()
	{
		return thumbMarginBottom;
	}

	public int getThumbMarginLeft()
	{
		return thumbMarginLeft;
	}

	public int getThumbMarginRight()
	{
		return thumbMarginRight;
	}

	public int getThumbMarginTop()
	{
		return thumbMarginTop;
	}

	/** 按鈕高度 */
	public int getButtonHeight()
	{
		if (thumbDrawable != null)
		{
			int height = thumbDrawable.getIntrinsicHeight();
			if (height > 0)
			{
				return height;
			}
			return (int) (DEFAULT_BUTTON_HEIGHT * density);
		}
		return 0;
	}

	/** 按鈕宽度 */
	public int getButtonWidth()
	{
		if (onDrawable != null)
		{
			int width = onDrawable.getIntrinsicWidth();
			if (width > 0)
			{
				return width;
			}
			return (int) (DEFAULT_BUTTON_WIDTH * density);
		}
		return 0;
	}

	/**
	 * 背景
	 * 
	 * @param off
	 *            Off(false)狀態
	 * @param on
	 *            On(True)狀態
	 */
	public void setBackDrawable(Drawable off, Drawable on)
	{
		// At least one of the two must be non-null. With only off given, both states use off. With
		// only on given, offDrawable keeps its previous value, which may still be null.
		if (on == null && off == null)
		{
			throw new IllegalArgumentException("back drawable can not be null");
		}

		if (off != null)
		{
			offDrawable = off;
			if (on != null)
			{
				onDrawable = on;
			} else
			{
				onDrawable = off;
			}
		} else
		{
			onDrawable = on;
		}
	}

	public void setOffDrawable(Drawable paramDrawable)
	{
		if (paramDrawable == null)
		{
			throw new IllegalArgumentException("off drawable can not be null");
		}

		offDrawable = paramDrawable;
	}

	public void setOnDrawable(Drawable paramDrawable)
	{
		if (paramDrawable == null)
		{
			throw new IllegalArgumentException("on drawable can not be null");
		}

		onDrawable = paramDrawable;
	}

	public void setThumbDrawable(Drawable ConfigurationThumb)
	{
		if (ConfigurationThumb == null)
		{
			throw new IllegalArgumentException("thumb drawable can not be null");
		}

		thumbDrawable = ConfigurationThumb;

	}

	/** Thumb的Margin全一样 */
	public void setThumbMargin(int margin)
	{
		setThumbMargin(margin, margin, margin, margin);
	}

	/** Thumb的Margin左右一样，上下一样 */
	public void setThumbMargin(int marginH, int marginV)
	{
		setThumbMargin(marginH, marginH, marginV, marginV);
	}

	/** Thumb的Margin左右一样 */
	public void setThumbMargin(int marginT, int marginB, int margin)
	{
		setThumbMargin(marginT, marginB, margin, margin);
	}

	/** Thumb的Margin各自定义 */
	public void setThumbMargin(int top, int bottom, int left, int right)
	{
		this.thumbMarginTop = top;
		this.thumbMarginBottom = bottom;
		this.thumbMarginLeft = left;
		this.thumbMarginRight = right;
	}
}
