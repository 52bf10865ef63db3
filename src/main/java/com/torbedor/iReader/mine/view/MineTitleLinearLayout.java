/*
 * Horizontal title row that lets its first child shrink so the other visible children keep their
 * measured widths. When the Util device check returns true it uses standard LinearLayout measuring
 * instead. Otherwise it measures every visible child, sums their widths with margins and
 * horizontal padding, and if the sum exceeds the available width remeasures the first child with
 * an exact width equal to what the others leave. The row takes the resolved width and the tallest
 * child plus vertical padding.
 */
package com.torbedor.iReader.mine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.torbedor.iReader.tools.Util;

public class MineTitleLinearLayout extends LinearLayout {

    public MineTitleLinearLayout(Context context) {
        super(context);
    }

    public MineTitleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MineTitleLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
	public MineTitleLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (Util.isRunningInOppo()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        //特殊处理自适应单个子view
        int specHeight = 0;
        // resolveSize with a desired size of 0 returns the spec size under EXACTLY and 0 under
        // AT_MOST or UNSPECIFIED.
        int specWidth = LinearLayout.resolveSize(specHeight, widthMeasureSpec);

        final int widthPadding = getPaddingLeft() + getPaddingRight();
        int contentWidth = widthPadding;
        int contentHeight = 0;

        final int childCount = getChildCount();
        View firstChild = null;
        int restWidth = specWidth;
        boolean beyond = false;
        // firstChild is the child at index 0 whether or not it is visible.
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (i == 0) {
                firstChild = child;
            }

            if (child.getVisibility() != View.GONE) {
                // measureChild subtracts this layout's padding from the spec, so the widths read
                // back do not include it.
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();

                LayoutParams lap = (LayoutParams) child
                        .getLayoutParams();
                width += lap.leftMargin + lap.rightMargin;

                contentWidth += width;
                // restWidth subtracts every visible child except the first, margins included, plus
                // the first child's own margins, but not padding (measureChild removes it). For
                // example, spec 300 with others at 80 and 40 leaves 180 for the first child.
                if (i != 0) {
                    restWidth -= width;
                } else {
                    restWidth -= lap.leftMargin + lap.rightMargin;
                }
                contentHeight = Math.max(height, contentHeight);
                // beyond trips once the running total passes the width; for example padding 20 and
                // children of 200, 80 and 40 give 340, above a 300 width.
                if (contentWidth > specWidth) {
                    beyond = true;
                }
            }
        }
        if (beyond) {
            // Runs only on overflow; the EXACTLY spec makes the first child take exactly the
            // leftover width.
            int firstWidthSpec = MeasureSpec.makeMeasureSpec(restWidth, MeasureSpec.EXACTLY);
            measureChild(firstChild, firstWidthSpec, heightMeasureSpec);
        }
        // Height is the tallest visible child plus top and bottom padding, resolved against the
        // height spec.
        setMeasuredDimension(specWidth, LinearLayout.resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }
}
