/*
 * Arranges children in reading order and starts a new row whenever the next child would cross the
 * right padding edge. onMeasure measures each visible child, adds up their widths in contentWidth,
 * and sizes the view to the widest row and the bottom of the last row. onLayout then places
 * children by layoutMode: left to right, right to left, or compact, where the first child gets its
 * own row. Compact mode reads the contentWidth left by the last measure, so it depends on a
 * measure pass having run first. The setters store values without requesting layout, so a change
 * takes effect at the next layout pass.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.tools.Util;

public class FlowLayout extends ViewGroup {

    //流式布局方式:从右至左
    public final static int MODE_RIGHT_TO_LEFT    = 0x01;
    //流式布局方式:从左至右
    public final static int MODE_LEFT_TO_RIGHT    = 0x02;
    //紧凑型：第一个子组件占一行，其余子组件紧挨着排在第二行
    public final static int MODE_COMPACT = 0x03;

    //全部子组件内容的宽度总和
    public int contentWidth;
    //同一行子组件之间的水平间距
    public int horizontalSpacing;
    //行与行之间的垂直间距
    public int verticalSpacing;
    //布局方式(默认从左至右)
    public int layoutMode = MODE_LEFT_TO_RIGHT;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutMode(int layoutMode) {
        // No requestLayout here; the new mode applies when the view is next laid out.
        this.layoutMode = layoutMode;
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        // Used by onMeasure and the two directional layouts; compact layout places its second-row
        // children with no horizontal gap.
        this.horizontalSpacing = horizontalSpacing;
    }

    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Any other value places no children.
        switch (layoutMode) {
            case MODE_LEFT_TO_RIGHT:
                layoutLeftToRight(changed, l, t, r, b);
                break;
            case MODE_RIGHT_TO_LEFT:
                layoutRightToLeft(changed, l, t, r, b);
                break;
            case MODE_COMPACT:
                layoutCompact(changed, l, t, r, b);
                break;
            default:
                break;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reset so the total reflects only this pass.
        contentWidth = 0;

        // Rows wrap at the spec's size. UNSPECIFIED, as in a horizontal scroller, sets no limit, so
        // the children stay in one row.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int x = paddingLeft;
        int y = paddingTop;

        int lineMaxHeight = 0;
        // Right edge of the widest row, the width wanted for wrap_content.
        int rowsWidth = paddingLeft;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            contentWidth += childWidth;
            // The row height is updated before the wrap test and restarted from this child when it
            // wraps.
            lineMaxHeight = Math.max(childHeight, lineMaxHeight);
            // Width 300, no padding, x at 250 and a child 80 wide give 330 > 300, so the child
            // starts a new row.
            if (x + childWidth + paddingRight > width) { // 另起一行
                // The child is the first in the new row, so x moves past it at once.
                x = paddingLeft + childWidth + horizontalSpacing;
                y = y + verticalSpacing + lineMaxHeight;
                lineMaxHeight = childHeight;
            } else {
                x = x + childWidth + horizontalSpacing;
            }
            // The trailing spacing is dropped so the row ends at its last child's right edge.
            rowsWidth = Math.max(rowsWidth, x - horizontalSpacing);
        }

        // The bottom of the last row plus bottom padding; resolveSize limits it to the spec size
        // under AT_MOST.
        int height = resolveSize(y + lineMaxHeight + paddingBottom, heightMeasureSpec);
        // EXACTLY keeps the spec's size; AT_MOST and UNSPECIFIED take the widest row.
        width = resolveSize(rowsWidth + paddingRight, widthMeasureSpec);
        setMeasuredDimension(width, height);
    }
    
    /***
     * 布局子组件：从左至右.
     */
    private void layoutLeftToRight(boolean changed, int l, int t, int r, int b) {
        // The width covers padding, matching the test used in onMeasure, so rows break at the same
        // children as they did during measuring.
        final int width = r - l;

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();

        final int count = getChildCount();

        int x = paddingLeft;
        int y = paddingTop;

        int lineMaxHeight = 0;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            lineMaxHeight = Math.max(childHeight, lineMaxHeight);
            if (x + childWidth + paddingRight > width) { // 换行
                x = paddingLeft;
                y = y + verticalSpacing + lineMaxHeight;
                lineMaxHeight = childHeight;
            }

            // Each child is laid out at its measured size, top-aligned within its row.
            child.layout(x, y, x + childWidth, y + childHeight);
            x = x + childWidth + horizontalSpacing;
        }
    }
    
    /**
     * 布局子组件：
     * 第一个子组件占一行，其他的子组件紧凑挨着放到第二行
     */
    private void layoutCompact(boolean changed, int l, int t, int r, int b) {
        //如果子组件内容宽度小于FlowLayout父控件宽度，则按照从左至右方式展示
        if (contentWidth <= getMeasuredWidth()) {
            layoutLeftToRight(changed, l, t, r, b);
            return;
        }
        
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int count = getChildCount();

        int x = paddingLeft;
        int y = paddingTop;

        int lineMaxHeight = 0;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // The test is on index 0, so the full-width first row appears only when the child at
            // index 0 is visible.
            if (i == 0) {
                int childHeight = child.getMeasuredHeight();
                int childLeft = paddingLeft;
                int childTop = paddingTop;
                // Width 300 with 10px padding on each side gives a right edge of 280.
                int childRight = getMeasuredWidth() - paddingLeft - paddingRight;
                int childBottom = childTop + childHeight;
                //占一行
                child.layout(childLeft, childTop, childRight, childBottom);
                // No vertical spacing is added under the first child.
                y += childHeight;
            } else {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                if (lineMaxHeight == 0) {
                    // Set once from the first child's bottom, less Util.dipToPixel(getContext(),
                    // 10); every later child uses it as its top, so the second row overlaps the
                    // first.
                    lineMaxHeight = y - Util.dipToPixel(getContext(),10);
                }
                //放到下一行,第二行紧贴第一行
                int childLeft = x;
                int childTop = lineMaxHeight;
                int childRight = x + childWidth;
                int childBottom = childTop + childHeight;
                child.layout(childLeft, childTop, childRight, childBottom);
                // No spacing and no wrap: later children keep going right even past the view's
                // width.
                x = x + childWidth;
            }
        }
    }

    private void layoutRightToLeft(boolean changed, int l, int t, int r, int b) {
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        // Here width is the inner right edge, where each row starts.
        final int width = r - l - paddingRight;

        final int count = getChildCount();

        int x = width;
        int y = paddingTop;

        int lineMaxHeight = 0;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            lineMaxHeight = Math.max(childHeight, lineMaxHeight);
            // Wraps when the child would cross the left padding edge.
            if (x - childWidth - paddingLeft < 0) { // 换行
                x = width;
                y = y + verticalSpacing + lineMaxHeight;
                lineMaxHeight = childHeight;
            }
            // Children are placed right to left, each ending at x.
            child.layout(x - childWidth, y, x, y + childHeight);
            x = x - childWidth - horizontalSpacing;
        }
    }
}
