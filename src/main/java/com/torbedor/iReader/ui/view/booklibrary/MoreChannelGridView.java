/*
 * Lays out channel cells with the same column count, spacing and stretch mode as
 * DraggableGridView, without any drag handling, and measures tall enough to show every row at
 * once.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import app.layout.LayoutConstants;

/**
 * Four-column grid view that measures to its full content height.
 */
public class MoreChannelGridView extends GridView {

    public MoreChannelGridView(Context context) {
        super(context);
        initGridLayout();
    }

    public MoreChannelGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGridLayout();
    }

    public MoreChannelGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGridLayout();
    }

    private void initGridLayout() {
        setNumColumns(LayoutConstants.GRID_COLUMNS);
        setHorizontalSpacing(LayoutConstants.ICON_SIZE_LARGE);
        setVerticalSpacing(LayoutConstants.ICON_SIZE_SMALL);
        setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        setHapticFeedbackEnabled(false);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec of Integer.MAX_VALUE >> 2, the largest size a MeasureSpec can carry,
        // lets the grid take the full height of its rows instead of scrolling.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
