/*
 * A clickable row with a subject text on the left and an optional value text on the right, each of
 * which can carry an icon. init inflates the row layout into this view and takes the first two
 * children as the subject and value TextViews, applying any text colors set in XML. Every text
 * setter first runs applyLayout, which attaches the click listener and applies the stored
 * background and left padding, so those have to be configured before the text is set. A click is
 * passed to the ListenerSlideText with this row as its argument.
 */
package com.torbedor.iReader.setting.ui.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.View.box.ABSPluginView;
import com.torbedor.iReader.View.box.listener.ListenerSlideText;
import com.torbedor.iReader.cache.VolleyLoader;

/**
 * 包含一行文字，使用点击来处理事件
 */
public class Line_SlideText extends ABSPluginView {
	public TextView subjectView;

	public TextView valueView;

	public ListenerSlideText slideListener;

	/**
	 * Applied only by applyLayout, so it has to be set before setTexts or setSubjectText; zero
	 * means no padding is applied.
	 */
	public int subjectPadding;

	/**
	 * 设置内容字符
	 * 
	 * @param subject
	 * @param value
	 */
	public void setTexts(String subject, String value) {
		applyLayout();
		subjectView.setText(subject);
		valueView.setText(value);
	}

	/**
	 * 设置文字的左边icon
	 * 
	 * @param id
	 */
	public void setSubjectDrawable(int id) {
		if (id != 0) {
			// A zero id is skipped; otherwise the bitmap's own size becomes the drawable bounds,
			// because setCompoundDrawables needs explicit bounds.
			Bitmap bmp = VolleyLoader.getInstance().get(getContext(), id);
			BitmapDrawable iconLeft = new BitmapDrawable(bmp);
			iconLeft.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
			subjectView.setCompoundDrawables(iconLeft, null, null, null);
		}
	}

	/**
	 * 内容文字的左边icon和文字间隔
	 * 
	 * @param padding
	 */
	public void setSubjectDrawablePadding(int padding) {
		subjectView.setCompoundDrawablePadding(padding);
	}

	/**
	 * 文字左边padding
	 * 
	 * @param padding
	 */
	public void setSubjectPadding(int padding) {
		subjectPadding = padding;
	}

	/**
	 * 设置文字的右边icon
	 * 
	 * @param id
	 */
	public void setValueDrawable(int id) {
		if (id != 0) {
			Bitmap bmp = VolleyLoader.getInstance().get(getContext(), id);
			BitmapDrawable iconRight = new BitmapDrawable(bmp);
			iconRight.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
			valueView.setCompoundDrawables(null, null, iconRight, null);
		}
	}

	/**
	 * 数值的左右padding
	 */
	public void setValuePadding(int padding) {
		// Only takes effect while the value view is visible, so calling it after setSubjectText,
		// which hides that view, does nothing.
		if (valueView.getVisibility() == VISIBLE) {
			valueView.setPadding(padding, 0, padding, 0);
		}
	}

	/**
	 * 点击触发事件
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (slideListener != null) {
				slideListener.onSlideClick(Line_SlideText.this);
			}
		}
	};

	public Line_SlideText(Context context) {
		this(context, null);
	}

	public Line_SlideText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 加载布局并初始化文字颜色
	 */
	@Override
	public void init(Context context, AttributeSet attrs, int defStyle) {
		// The layout is inflated before super.init and before the child lookups, because
		// getChildAt(0) and getChildAt(1) must be the layout's two TextViews.
		LayoutInflater.from(context).inflate(R.layout.plugin_view_slide_text_free, this, true);
		super.init(context, attrs, defStyle);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.plugin_attr);
		if (ta.hasValue(R.styleable.plugin_attr_ireader_v1_plugin_color_Subject_Value)) {
			mValueColor = ta.getColor(R.styleable.plugin_attr_ireader_v1_plugin_color_Subject_Value, 0);
		}
		subjectView = (TextView) getChildAt(0);
		valueView = (TextView) getChildAt(1);

		// A color of zero counts as not set and leaves the layout's color in place.
		if (mSubjectColor != 0) {
			subjectView.setTextColor(mSubjectColor);
		}

		if (mValueColor != 0) {
			valueView.setTextColor(mValueColor);
		}
		ta.recycle();
	}

	@Override
	public void setBackgroundResource(int id) {
		super.setBackgroundResource(id);
	}

	/**
	 * 设置内容文字颜色
	 */
	@Override
	public void setSubjectColor(int color) {
		super.setSubjectColor(color);
		if (mSubjectColor != 0 && subjectView != null) {
			subjectView.setTextColor(mSubjectColor);
		}
	}

	private void applyLayout() {
		if (mBackgroundId != 0) {
			setBackgroundResource(mBackgroundId);
		}
		setOnClickListener(clickListener);

		if (subjectPadding != 0) {
			// Only the left padding is set; the other three sides are reset to zero.
			subjectView.setPadding(subjectPadding, 0, 0, 0);
		}
	}

	public void setSubjectText(String subject) {
		applyLayout();
		subjectView.setText(subject);
		// Hides the value view, whereas setSubjectTextOnly leaves it as it was.
		valueView.setVisibility(GONE);
	}

	public void setSubjectTextOnly(String subject, boolean changeLayout) {
		applyLayout();
		subjectView.setText(subject);
	}

	/**
	 * 设置内容文字位置
	 * 
	 * @param gravity
	 */
	public void setSubjectGravity(int gravity) {
		subjectView.setGravity(gravity);
	}

	/**
	 * 设置相应事件监听
	 * 
	 * @param l
	 */
	public void setSlideListener(ListenerSlideText l) {
		this.slideListener = l;
	}

}
