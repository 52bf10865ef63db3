/*
 * Shows one line of text: a hint to enable danmu while danmu is closed, or else the formatted
 * danmu count. Each setter stores its value and then redraws the text through updateText.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;

/**
 * 底部弹幕入口：关闭时提示点击开启，开启时显示本页弹幕数。
 */
public class DanmuInfoView extends TextView {

    public boolean danmuClosed;
    public int danmuCount;

    public DanmuInfoView(Context context) {
        this(context, null);
    }

    public DanmuInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        updateText();
    }

    public void setDanmuClosed(boolean closed) {
        danmuClosed = closed;
        updateText();
    }

    public void setDanmuCount(int count) {
        danmuCount = count;
        updateText();
    }

    /**
     * The count is kept while danmu is closed, so reopening shows the last count that was set.
     */
    private void updateText() {
        if (danmuClosed) {
            setText(R.string.cartoon_danmu_closed_hint);
        } else {
            setText(String.format(getResources().getString(R.string.cartoon_danmu_count), danmuCount));
        }
    }
}
