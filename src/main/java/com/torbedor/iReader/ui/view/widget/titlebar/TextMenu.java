/*
 * Menu whose view is a centered single-line TextView; build copies the Builder's text, color and
 * size, and they are applied when TitleBar creates the view.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 文字菜单
 */
public class TextMenu extends Menu<TextView> {

    public CharSequence mText;
    public ColorStateList mTextColor;
    public float mTextSize;

    @Override
    public TextView onCreateView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine();
        textView.setText(mText);
        // A null color keeps the TextView's default.
        if (mTextColor != null) {
            textView.setTextColor(mTextColor);
        }
        // The size is in dip and is applied only when positive, so the 0 left by an unset builder
        // keeps the default size.
        if (mTextSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
        }
        return textView;
    }

    public static class Builder extends Menu.Builder<Builder, TextMenu> {
        public CharSequence mText;
        public ColorStateList mTextColor;
        public float mTextSize;

        public Builder setText(CharSequence text) {
            mText = text;
            return this;
        }

        public Builder setTextColor(ColorStateList color) {
            mTextColor = color;
            return this;
        }

        /**
         * Stored as given and read as dip in onCreateView.
         */
        public Builder setTextSize(float sizeDip) {
            mTextSize = sizeDip;
            return this;
        }

        @Override
        public TextMenu build() {
            TextMenu menu = apply(new TextMenu());
            menu.mText = mText;
            menu.mTextColor = mTextColor;
            menu.mTextSize = mTextSize;
            return menu;
        }
    }
}
