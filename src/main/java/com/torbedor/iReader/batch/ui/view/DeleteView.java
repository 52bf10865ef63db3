/*
 * A TextView used as the delete bar; its label, color and enabled state all follow the single
 * count passed to setCount.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 管理模式下的底部删除栏，显示已选数量；未选中任何项时不可点。
 */
public class DeleteView extends TextView {
    private int mCount;

    public DeleteView(Context context) {
        this(context, null);
    }

    public DeleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        setBackgroundColor(0xFFFFFFFF);
        setCount(0);
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        // Negative counts are clamped to 0. A count of 3 gives "删除(3)" in red and enabled; 0 or -2
        // gives "删除", dimmed and disabled.
        mCount = Math.max(0, count);
        setText(mCount > 0 ? "删除(" + mCount + ")" : "删除");
        setTextColor(mCount > 0 ? 0xFFE8554D : 0x59222222);
        setEnabled(mCount > 0);
    }
}
