/*
 * Edit text that shows a clear icon in its right compound-drawable slot only while it is focused,
 * enabled and non-empty, and rechecks this after every text change and focus change. Lifting a
 * finger over the icon's strip at the right edge empties the text. The other public methods are
 * thin wrappers around EditText setters and getters.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.chaozh.iReaderFree.R;

/**
 * 带清除按钮的输入框: 有焦点且有内容时右侧显示清除图标, 点击图标清空输入。
 */
public class DeleteEditText extends EditText {
    private Drawable mClearDrawable;

    public DeleteEditText(Context context) {
        super(context);
        init();
    }

    public DeleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Bounds are required because setCompoundDrawables draws with the drawable's bounds as
        // they are; without them the icon would have no size.
        mClearDrawable = getResources().getDrawable(R.drawable.delete_edit_clear, getContext().getTheme());
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
        // Text set from XML in the super constructor arrived before the watcher was added, so the
        // initial state is applied here.
        updateClearIcon();
    }

    private void updateClearIcon() {
        boolean show = isFocused() && isEnabled() && length() > 0;
        Drawable[] drawables = getCompoundDrawables();
        // Slots 0, 1 and 3 keep whatever was set; only the right slot is replaced.
        setCompoundDrawables(drawables[0], drawables[1], show ? mClearDrawable : null, drawables[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only while the icon is showing; with width 300, right padding 20 and icon width 40, an
        // up event at x of 240 or more clears the text. Down and move events still go to super.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - mClearDrawable.getBounds().width()) {
            // Clearing triggers afterTextChanged, which hides the icon again.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setInputHint(CharSequence hint) {
        setHint(hint);
    }

    public void setEditInputType(int type) {
        setInputType(type);
    }

    public void setMaxInputLength(int length) {
        // Replaces every existing filter with just this length filter.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    public void addInputWatcher(TextWatcher watcher) {
        addTextChangedListener(watcher);
    }

    public Editable getInputText() {
        return getText();
    }

    public void setInputText(CharSequence text) {
        setText(text);
    }

    /** 越界的位置取到文本末尾 */
    public void setInputSelection(int index) {
        // Negative positions become 0; with 5 characters, 9 becomes 5.
        setSelection(Math.max(0, Math.min(index, length())));
    }
}
