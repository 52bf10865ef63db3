/*
 * Builds its children in code and maps the SeekBar's zero-based progress onto the caller's range
 * mMin..mMax. Callers set it up with build or initProgress, then read and write values through
 * getProgress and setProgress, which handle the offset. Listener calls come only from user drags
 * and button steps. Calls from setProgress itself never reach the listener.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.tools.Util;

/**
 * 两端带步进按钮的进度条(亮度、跳页): [左按钮][进度条][右按钮], 进度在 min..max 之间.
 * 按钮每次按 Aliquot.mAliquotValue 步进. 拖动中回调 adjust; 调节模式(setAdjustMode)下
 * 松手或按按钮才回调 onSeek, 否则每次变化都回调 onSeek.
 */
public class Line_SeekBar extends LinearLayout {
    public ImageView mLeftButton;
    public ImageView mRightButton;
    public SeekBar mSeekBar;
    public TextView mValueView;
    public Aliquot mLeftAliquot;
    public Aliquot mRightAliquot;
    /**
     * Bounds in the caller's units. The inner SeekBar holds values from 0 to mMax minus mMin.
     */
    public int mMax;
    public int mMin;
    public boolean mAdjustMode;
    public ListenerSeek mListenerSeek;
    public ListenerSeekBtnClick mListenerSeekBtnClick;

    public Line_SeekBar(Context context) {
        super(context);
        init(context);
    }

    public Line_SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The buttons are 36dp squares, and the bar takes the remaining width through weight 1.
        int size = Util.dipToPixel2(36);
        mLeftButton = new ImageView(context);
        mRightButton = new ImageView(context);
        mSeekBar = new SeekBar(context);
        addView(mLeftButton, new LayoutParams(size, size));
        addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mRightButton, new LayoutParams(size, size));
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs for changes made in code as well, so the value label follows
                // setProgress.
                updateValueText();
                // setProgress and step change the bar with fromUser false. step reports to the
                // listener itself, so a button press is not reported twice.
                if (!fromUser) {
                    return;
                }
                if (mListenerSeek != null) {
                    mListenerSeek.adjust(Line_SeekBar.this, getProgress(), mMax);
                    if (!mAdjustMode) {
                        mListenerSeek.onSeek(Line_SeekBar.this, getProgress(), mMax);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // In adjust mode a drag reports only adjust, and this single onSeek runs when the
                // finger lifts.
                if (mAdjustMode && mListenerSeek != null) {
                    mListenerSeek.onSeek(Line_SeekBar.this, getProgress(), mMax);
                }
            }
        });
        mLeftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(v, mLeftAliquot, false);
            }
        });
        mRightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(v, mRightAliquot, true);
            }
        });
    }

    /**
     * Adds the item's mAliquotValue to the current value, and setProgress clamps the result.
     * Example: range 0..255 at 250 with a step of 10 ends at 255. adjust and onSeek both fire even
     * in adjust mode and even when clamping left the value unchanged. A null item or a disabled
     * row does nothing.
     */
    private void step(View v, Aliquot aliquot, boolean isRight) {
        if (!isEnabled() || aliquot == null) {
            return;
        }
        setProgress(getProgress() + aliquot.mAliquotValue);
        if (mListenerSeek != null) {
            mListenerSeek.adjust(this, getProgress(), mMax);
            mListenerSeek.onSeek(this, getProgress(), mMax);
        }
        if (mListenerSeekBtnClick != null) {
            mListenerSeekBtnClick.onClick(v, isRight);
        }
    }

    /** showValue: 在进度条右边显示当前值 */
    public void build(int max, int min, int cur, Aliquot left, Aliquot right, boolean showValue) {
        mLeftAliquot = left;
        mRightAliquot = right;
        // Both buttons take their image from mSrcLeftDrawableId, and 0 keeps the button's current
        // background.
        if (left != null && left.mSrcLeftDrawableId != 0) {
            mLeftButton.setBackgroundResource(left.mSrcLeftDrawableId);
        }
        if (right != null && right.mSrcLeftDrawableId != 0) {
            mRightButton.setBackgroundResource(right.mSrcLeftDrawableId);
        }
        // The label is created only once and inserted right after the bar, before the right
        // button. A later call with showValue false leaves an existing label in place.
        if (showValue && mValueView == null) {
            mValueView = new TextView(getContext());
            addView(mValueView, indexOfChild(mSeekBar) + 1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        updateProgress(max, min, cur);
    }

    public void initProgress(int max, int min, int cur, Aliquot left, Aliquot right, boolean showValue) {
        build(max, min, cur, left, right, showValue);
    }

    public void updateProgress(int max, int min, int cur) {
        mMax = max;
        mMin = min;
        // mMin is stored before setProgress because setProgress clamps and offsets with it.
        // Example: max 100, min 10, cur 5 gives a bar max of 90, a clamped value of 10, bar
        // progress 0 and getProgress 10. If max is below min, the bar max is 0 and the value is
        // pinned to mMin.
        mSeekBar.setMax(Math.max(0, max - min));
        setProgress(cur);
    }

    public void setProgress(int progress) {
        int p = Math.max(mMin, Math.min(mMax, progress));
        // The value is stored as an offset from mMin. getProgress adds mMin back.
        mSeekBar.setProgress(p - mMin);
        updateValueText();
    }

    public int getProgress() {
        return mSeekBar.getProgress() + mMin;
    }

    private void updateValueText() {
        if (mValueView != null) {
            mValueView.setText(String.valueOf(getProgress()));
        }
    }

    public void setAdjustMode(boolean adjustMode) {
        mAdjustMode = adjustMode;
    }

    public void setListenerSeek(ListenerSeek listener) {
        mListenerSeek = listener;
    }

    public void setListenerSeekBtnClick(ListenerSeekBtnClick listener) {
        mListenerSeekBtnClick = listener;
    }

    public View getLeftButton() {
        return mLeftButton;
    }

    public View getRightButton() {
        return mRightButton;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The children are disabled as well, so dragging stops. step also checks this row's own
        // enabled state.
        mSeekBar.setEnabled(enabled);
        mLeftButton.setEnabled(enabled);
        mRightButton.setEnabled(enabled);
    }
}
