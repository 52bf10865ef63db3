/*
 * Horizontal bar that drives an editor. initControlBar binds a ZyEditText, applies the length cap,
 * and wires a tap-outside view and an optional submit button that is enabled only while there is
 * non-blank text. submit converts the text to html, logs a BEvent and hands the content to the
 * IInteractListener. Visibility changes are reported to the IUIListener. onPause, onResume and
 * onMultiWindowModeChanged are not framework callbacks on a View, so the host must call them.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**
 * 发布器的操作条: 绑定一个 ZyEditText(外部传入, 或弹幕模式下自建), 负责字数上限、发布按钮、
 * 软键盘的收起与恢复, 并把面板的显示/隐藏告诉 IUIListener.
 * type: 3 弹幕, 4 想法.
 */
public class ZyEditorView extends LinearLayout {

    /**
     * 3 or 4, as in the class comment. It is also sent with submit events, and type 3 leaves the
     * line limit unchanged.
     */
    public int mType;
    public int mMaxLength;
    public ZyEditText mEditText;
    public View mTintView;
    public TextView mSubmitView;
    public ZyEditorHelper.IInteractListener mInteractListener;
    public ZyEditorHelper.IUIListener mUIListener;
    public String mBookId;
    public String mBookName;
    /** onPause 时键盘是否开着, onResume 时据此恢复 */
    public boolean mKeyboardWasShown;
    /**
     * Set only through onMultiWindowModeChanged, and it lowers the line limit.
     */
    public boolean mInMultiWindow;

    public ZyEditorView(Context context) {
        super(context);
        init();
    }

    public ZyEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /** 弹幕模式: 操作条自带输入框 */
    public void initControlBar(int type, int maxLength, ZyEditorHelper.IInteractListener listener) {
        // The new field is single-line and has width 0 with weight 1, so it fills whatever space
        // the submit button, added later, leaves.
        ZyEditText editText = new ZyEditText(getContext());
        editText.setSingleLine(true);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        initControlBar(type, editText, maxLength, null, listener, true);
    }

    public void initControlBar(int type, ZyEditText editText, int maxLength, View tintView,
                               ZyEditorHelper.IInteractListener listener, boolean showSubmit) {
        mType = type;
        mEditText = editText;
        mMaxLength = maxLength;
        mTintView = tintView;
        mInteractListener = listener;
        // A non-positive maxLength leaves the field's filters untouched; a positive one replaces
        // them.
        if (mEditText != null && maxLength > 0) {
            mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        if (mTintView != null) {
            // 点击编辑器外的蒙层收起编辑器
            mTintView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    disapear();
                }
            });
        }
        // mSubmitView is created only once, so a second init does not add another button. Its
        // padding is Util.dipToPixel2(12) on the sides and half that on top and bottom.
        if (showSubmit && mSubmitView == null) {
            mSubmitView = new TextView(getContext());
            mSubmitView.setText(R.string.editor_submit);
            int pad = Util.dipToPixel2(12);
            mSubmitView.setPadding(pad, pad / 2, pad, pad / 2);
            mSubmitView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    submit();
                }
            });
            addView(mSubmitView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        if (mEditText != null) {
            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateSubmitState();
                }
            });
        }
        // Sets the starting state: the button is disabled for an empty field, and the line limit
        // matches the current orientation.
        updateSubmitState();
        updateLines();
    }

    public void updateSubmitState() {
        if (mSubmitView != null) {
            // Checks the raw text after trimming, so a field holding only whitespace keeps the
            // button disabled.
            mSubmitView.setEnabled(mEditText != null && mEditText.getText().toString().trim().length() > 0);
        }
    }

    public void submit() {
        if (mEditText == null || mInteractListener == null) {
            return;
        }
        // Sends the trimmed html form. Blank content sends nothing and logs no event.
        String content = mEditText.getTextFormated().trim();
        if (content.length() == 0) {
            return;
        }
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("type", String.valueOf(mType));
        // A missing book id or name, which initBEvent sets, is logged as an empty string.
        params.put("bid", mBookId == null ? "" : mBookId);
        params.put("bn", mBookName == null ? "" : mBookName);
        BEvent.event("editor_submit", params);
        mInteractListener.submit(this, content);
    }

    public void updateEditTextHint(String text, String hint) {
        if (mEditText == null) {
            return;
        }
        mEditText.setHint(hint);
        // Replaces the whole text with the parsed html and puts the cursor at its end.
        mEditText.setTextFormated(text);
    }

    public void setUIListener(ZyEditorHelper.IUIListener listener) {
        mUIListener = listener;
    }

    public void initBEvent(String bookId, String bookName, int type) {
        mBookId = bookId;
        mBookName = bookName;
        mType = type;
    }

    @Override
    public void setVisibility(int visibility) {
        // Compared before super changes it, so only real changes reach the listener. INVISIBLE to
        // VISIBLE calls show(top, height) with bounds from the last layout, VISIBLE to GONE calls
        // hide, and VISIBLE to VISIBLE calls nothing.
        boolean changed = getVisibility() != visibility;
        super.setVisibility(visibility);
        if (!changed || mUIListener == null) {
            return;
        }
        if (visibility == VISIBLE) {
            mUIListener.show(getTop(), getHeight());
        } else {
            mUIListener.hide();
        }
    }

    /** 发布完成或点击外部: 清空、收起键盘并隐藏 */
    public void disapear() {
        // Hides the keyboard first, while the field still has its window token. Clearing the text
        // then disables submit through the watcher, and INVISIBLE triggers hide.
        hideSoftInput();
        if (mEditText != null) {
            mEditText.setText("");
        }
        setVisibility(INVISIBLE);
    }

    public void onPause() {
        // A focused field in a visible bar is taken to mean the keyboard is open.
        mKeyboardWasShown = mEditText != null && mEditText.hasFocus() && getVisibility() == VISIBLE;
        hideSoftInput();
    }

    public void onResume() {
        if (mKeyboardWasShown && mEditText != null && getVisibility() == VISIBLE) {
            mEditText.requestFocus();
            InputMethodManager imm = getInputMethodManager();
            if (imm != null) {
                imm.showSoftInput(mEditText, 0);
            }
        }
        // Reset so that a resume without a preceding pause never reopens the keyboard.
        mKeyboardWasShown = false;
    }

    /**
     * Matches View.onConfigurationChanged, so the framework also calls it while the view is
     * attached.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        updateLines();
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        mInMultiWindow = isInMultiWindowMode;
        updateLines();
    }

    /** 横屏或分屏时输入框高度受限, 少显示几行 */
    private void updateLines() {
        // Type 3 is skipped. For the others, landscape or multi-window gives 3 lines, and
        // otherwise 8.
        if (mEditText == null || mType == 3) {
            return;
        }
        mEditText.setMaxLines(ZyEditorHelper.isLandscape() || mInMultiWindow ? 3 : 8);
    }

    private void hideSoftInput() {
        InputMethodManager imm = getInputMethodManager();
        if (imm != null && mEditText != null) {
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    private InputMethodManager getInputMethodManager() {
        // Falls back to the application context when the view has none. A null result makes
        // callers skip the keyboard call.
        Context context = getContext() != null ? getContext() : APP.getAppContext();
        return context == null ? null : (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
