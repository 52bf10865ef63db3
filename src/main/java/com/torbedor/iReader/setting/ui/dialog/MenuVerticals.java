/*
 * A vertical list of Line_SlideText rows built from a list of Aliquot items. addItems copies the
 * padding, the drawable padding and the click listener into each row as it creates it, so these
 * must be set before addItems; later changes do not reach rows that were already added. Each row
 * is tagged with its Aliquot so the click listener can find the item that was tapped.
 */
package com.torbedor.iReader.setting.ui.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.torbedor.iReader.View.box.ABSPluginView;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.listener.ListenerSlideText;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * 由多个Line_SlideText构成的，可垂直排列的图标、文字组合列表，使用点击来处理事件
 */
public class MenuVerticals extends ABSPluginView {
	public ListenerSlideText slideListener;

	public int itemPadding;

	public int drawablePadding = 0;

	public MenuVerticals(Context context) {
		this(context, null);
	}

	public void setDrawablePadding(int padding) {
		drawablePadding = padding;
	}

	public void setItemPadding(int padding) {
		itemPadding = padding;
	}

	public MenuVerticals(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void init(Context context, AttributeSet attrs, int defStyle) {
		super.init(context, attrs, defStyle);
		setOrientation(VERTICAL);
	}

	public void addItems(ArrayList<Aliquot> spinnerItems, int align) {
		// A null list adds nothing, and repeated calls append new rows after the existing ones.
		int size = spinnerItems == null ? 0 : spinnerItems.size();
		setOrientation(VERTICAL);
		for (int i = 0; i < size; ++i) {
			Aliquot item = spinnerItems.get(i);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param.gravity = Gravity.CENTER;

			Line_SlideText text = new Line_SlideText(this.getContext());
			text.setSubjectPadding(itemPadding);
			text.setTexts(item.mContent, "");
			if (item.mSrcRightDrawableId != 0) {
				// The value text is empty, so this 20 dip padding on both sides only spaces the
				// right icon; it works because setTexts has left the value view visible.
				text.setValuePadding(Util.dipToPixel(this.getContext(), 20));
				if (drawablePadding > 0) {
					text.setSubjectDrawablePadding(drawablePadding);
				}

				text.setValueDrawable(item.mSrcRightDrawableId);
			}

			if (item.mSrcLeftDrawableId != 0) {
				text.setValuePadding(Util.dipToPixel(this.getContext(), 20));
				if (drawablePadding > 0) {
					text.setSubjectDrawablePadding(drawablePadding);
				}

				text.setSubjectDrawable(item.mSrcLeftDrawableId);
			}

			if (item.mTextColor != 0) {
				text.setSubjectColor(item.mTextColor);
			}
			text.setSubjectGravity(align);
			text.setSlideListener(slideListener);
			// The tag lets the shared listener tell rows apart, since onSlideClick receives only
			// the row view.
			text.setTag(item);
			if (item.mBackgroundId != 0) {
				// An item background replaces the one that applyLayout applied during setTexts.
				text.setBackgroundResource(item.mBackgroundId);
			}
			this.addView(text, param);
		}
	}

	/**
	 * 设置点击监听
	 * 
	 * @param l
	 */
	public void setSlideListener(ListenerSlideText l) {
		this.slideListener = l;
	}
}
