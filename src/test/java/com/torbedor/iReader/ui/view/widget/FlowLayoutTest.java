/*
 * Checks how FlowLayout measures and places its children under Robolectric. layoutWith builds a
 * layout of plain Views that all have the same fixed size. Each test measures it under given width
 * and height specs, then reads either the measured size or, after layout, where the children were
 * placed.
 */
package com.torbedor.iReader.ui.view.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 流式布局: 子组件排成按宽度换行的多行, 测得的大小要装下每一行 */
@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

    private FlowLayout layoutWith(int children, int childWidth, int childHeight) {
        FlowLayout layout = new FlowLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < children; i++) {
            View child = new View(RuntimeEnvironment.getApplication());
            // Sets the minimum size as well as the layout params, so a child measured with an
            // UNSPECIFIED spec still comes out childWidth by childHeight.
            child.setMinimumWidth(childWidth);
            child.setMinimumHeight(childHeight);
            layout.addView(child, new ViewGroup.LayoutParams(childWidth, childHeight));
        }
        return layout;
    }

    @Test
    public void everyWrappedRowIsMeasured() {
        // 100 宽, 每个子组件 60 宽: 三个子组件各占一行
        FlowLayout layout = layoutWith(3, 60, 20);
        layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

        // Two 60-wide children need 120, which exceeds 100, so each child gets its own row: with
        // no vertical spacing the rows start at 0, 20 and 40, and three 20-high rows make the
        // height 60.
        assertEquals(40, layout.getChildAt(2).getTop());
        assertEquals(60, layout.getMeasuredHeight());
    }

    @Test
    public void wrapContentAndHorizontalScrollerGetTheRowsWidth() {
        FlowLayout layout = layoutWith(2, 50, 20);
        layout.setHorizontalSpacing(10);
        // wrap_content
        layout.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        // Two 50-wide children plus one 10 gap make 50 + 10 + 50 = 110, which is under the 300
        // limit, so AT_MOST reports the row's own width instead of the limit.
        assertEquals(110, layout.getMeasuredWidth());
        assertEquals(20, layout.getMeasuredHeight());

        // 横向滚动容器里
        layout.measure(MeasureSpec.makeMeasureSpec(80, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        // Under UNSPECIFIED the 80 hint does not force a wrap: both children stay in one 110-wide
        // row, wider than the hint, so the height remains one row of 20.
        assertEquals(110, layout.getMeasuredWidth());
        assertEquals(20, layout.getMeasuredHeight());
    }
}
