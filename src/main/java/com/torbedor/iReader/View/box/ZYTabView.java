/*
 * Builds one equal-width text tab per title resource and draws a bottom divider and a moving
 * indicator line over the children. A click selects the tab, recolours the text and notifies the
 * listener. While pages scroll, updateSelectDive moves only the line. Text colours change only
 * through setIndexSelected.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

/**
 * 一排等宽的标签, 选中的标签下面画一条指示线, 翻页时指示线跟着滑动(updateSelectDive).
 */
public class ZYTabView extends LinearLayout {

    public interface OnHeadTabClickedListener {
        void onTabClicked(int index, View v);
    }

    /**
     * Size in sp. It applies to tabs built later and to those already present through
     * setTabTextSize.
     */
    public int mTextSize = 16;
    public int mUnSelectedColor = 0xFF999999;
    /**
     * Read from the theme font colour resource in init. Used for both the selected text and the
     * indicator line.
     */
    public int mSelectedColor;
    /**
     * 0 means no divider line is drawn.
     */
    public int mDivColor;
    public int mSelectedIndex;
    /**
     * Position of the line in tab units. Example: 1.5 puts it halfway between tab 1 and tab 2.
     */
    public float mIndicatorPosition;
    public int mIndicatorHeight = Util.dipToPixel2(2);
    public final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public OnHeadTabClickedListener mListener;

    public ZYTabView(Context context) {
        super(context);
        init();
    }

    public ZYTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        mSelectedColor = getResources().getColor(R.color.theme_color_font);
    }

    public void setTabTextSize(int sp) {
        mTextSize = sp;
        // Every child is cast to TextView, which holds as long as children come only from
        // buildTab.
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
    }

    public void setUnSelectedTabColor(int color) {
        mUnSelectedColor = color;
        updateColors();
    }

    public void setDivColor(int color) {
        mDivColor = color;
        invalidate();
    }

    /**
     * Replaces all tabs. A null array leaves the row empty.
     */
    public void buildTab(int[] titleRes) {
        removeAllViews();
        if (titleRes == null) {
            return;
        }
        for (int i = 0; i < titleRes.length; i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            // Each entry is a string resource id, not text.
            tab.setText(titleRes[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The line jumps straight to the clicked tab before the listener is told.
                    setIndexSelected(index);
                    if (mListener != null) {
                        mListener.onTabClicked(index, v);
                    }
                }
            });
            // Width 0 with weight 1 gives each tab an equal share of the row.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Tabs are coloured by the current mSelectedIndex, which buildTab does not reset.
        updateColors();
    }

    public void setIndexSelected(int index) {
        mSelectedIndex = index;
        mIndicatorPosition = index;
        updateColors();
        invalidate();
    }

    /** 翻页时: position 页向后偏了 offset(0-1) */
    public void updateSelectDive(int position, float offset) {
        // The text colours are left alone here, so the highlighted tab only changes when
        // setIndexSelected is called.
        mIndicatorPosition = position + offset;
        invalidate();
    }

    public void setOnTabClickedListener(OnHeadTabClickedListener listener) {
        mListener = listener;
    }

    private void updateColors() {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == mSelectedIndex ? mSelectedColor : mUnSelectedColor);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first, so the divider and indicator sit on top of the tab text.
        super.dispatchDraw(canvas);
        if (mDivColor != 0) {
            mPaint.setColor(mDivColor);
            // A one-pixel line along the bottom edge.
            canvas.drawRect(0, getHeight() - 1, getWidth(), getHeight(), mPaint);
        }
        int count = getChildCount();
        // With no tabs there is no tab width to place the line against.
        if (count == 0) {
            return;
        }
        float tabWidth = (float) getWidth() / count;
        float lineWidth = tabWidth / 3;
        // The line is one third of a tab wide and centred in its slot. Example: width 300 with 3
        // tabs gives a tab width of 100 and a line of about 33.3; at position 1.5 the line's left
        // edge is 150 + 33.3 = 183.3.
        float left = tabWidth * mIndicatorPosition + (tabWidth - lineWidth) / 2;
        mPaint.setColor(mSelectedColor);
        canvas.drawRect(left, getHeight() - mIndicatorHeight, left + lineWidth, getHeight(), mPaint);
    }
}
