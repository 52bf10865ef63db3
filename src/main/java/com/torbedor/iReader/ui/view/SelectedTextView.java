/*
 * Text view that is its own click listener and flips its selected state on each click; setSelected
 * is overridden so the text colour follows the state whether a click or other code changes it.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 可多选的选项文字: 点击切换选中状态(isSelected), 选中时文字用强调色。
 */
public class SelectedTextView extends TextView implements View.OnClickListener {
    public static final int COLOR_NORMAL = 0xFF666666;
    public static final int COLOR_SELECTED = 0xFFE8554D;

    public SelectedTextView(Context context) {
        this(context, null);
    }

    public SelectedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        // A new view starts unselected, so it starts in the normal colour.
        setTextColor(COLOR_NORMAL);
    }

    @Override
    public void onClick(View v) {
        setSelected(!isSelected());
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
    }
}
