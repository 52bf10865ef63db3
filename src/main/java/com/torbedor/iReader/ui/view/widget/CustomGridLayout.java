/*
 * Lays children out in a grid of equal-width columns, where each row is as tall as its tallest
 * child. setAdapter creates one child per adapter item, adds it in item order and routes its
 * clicks to the item listener. onMeasure computes horizontalSpacing and measures every visible
 * child to the column width. onLayout then places children from those measured sizes and that
 * spacing, so it relies on a measure pass having run first. dispatchDraw paints a translucent
 * black mask over the whole grid whenever night mode is enabled in the global config.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * 自定义GridLayout.
 */
public class CustomGridLayout extends ViewGroup {

    /**
     * Must stay above zero once children exist, since onMeasure and onLayout divide and take
     * remainders by it. onMeasure and onLayout use no more columns than there are children.
     */
    public int columnCount = 3;
    /**
     * Running height of the tallest child in the current row during onMeasure; it is reset to 0 at
     * the start of each pass and after each full row.
     */
    public int maxRowHeight;

    /**
     * Overwritten on every onMeasure from horizontalSpacingBase, so a value assigned directly here
     * lasts only until the next measure.
     */
    public int horizontalSpacing; // 左右间距.
    /**
     * Scaled by actual width in onMeasure: a base of 30 on a 720px-wide view gives 30 * 720 / 1080
     * = 20px.
     */
    public int horizontalSpacingBase; // 左右间距基准（基于1080宽度）
    /**
     * Used as raw pixels between rows, with no width scaling.
     */
    public int verticalSpacing; // 上下间距

    public BaseAdapter adapter;
    /**
     * Read at click time, so a listener set after setAdapter still receives clicks.
     */
    public OnItemClickListener2 itemClickListener;

    /**
     * Created by initPaint in every constructor, so dispatchDraw never finds it null.
     */
    public Paint nightMaskPaint;

    public CustomGridLayout(Context context) {
        super(context);
        initPaint(context);
    }

    public CustomGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public CustomGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(context);
    }

    public CustomGridLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint(context);
    }

    public void setHorizontalSpacingBase(int horizontalSpacingBase) {
        this.horizontalSpacingBase = horizontalSpacingBase;
        // Spacing is only rescaled in onMeasure, hence the relayout.
        requestLayout();
    }
    
    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
        requestLayout();
    }

    /***
     * 绘制整体内容区域，用以实现夜间模式.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the mask lands on top of them.
        super.dispatchDraw(canvas);

        // Read on every draw, so a night-mode change shows at the next redraw of this view.
        boolean enableNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        if (enableNight) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), nightMaskPaint);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            return;
        }

        int childLeft = 0;
        int childTop = 0;
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int viewHeight = paddingTop;
        int itemHeight = 0;
        
        final int count = getChildCount();
        int columnCount = Math.min(count, this.columnCount);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                // A GONE child that starts a row still closes the previous row, so row bookkeeping
                // stays tied to index positions and the GONE slot is left empty.
                if (i % columnCount == 0) {
                    //叠加行高
                    viewHeight = viewHeight + itemHeight;
                    itemHeight = 0;
                }
                continue;
            }
            
            int column = i % columnCount;
            // The row index is computed from the index i, counting GONE children, which matches
            // how onMeasure groups rows.
            int row = i / columnCount;
            //换行
            if (column == 0) {
                //叠加行高
                viewHeight = viewHeight + itemHeight;
                itemHeight = 0;
            }
            //位置
            childLeft = column * (child.getMeasuredWidth() + horizontalSpacing) + paddingLeft;
            // Spacing is added per row on top of the summed heights of earlier rows: row 1 after a
            // 50px-tall first row with spacing 10 starts at 60 plus top padding.
            childTop = row * verticalSpacing + viewHeight;
            //存在多行不等高item，取最大值
            itemHeight = child.getMeasuredHeight() > itemHeight ? child.getMeasuredHeight() : itemHeight;
            //布局
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Only the size is used, whatever the spec mode, and the same size becomes the measured
        // width.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();

        final int count = getChildCount();
        
        // With 2 children and 3 columns the grid measures 2 columns; the columnCount field is kept.
        int columnCount = this.columnCount;
        if (count < columnCount) { // 如果child数量不够列数则如实设置列数
            columnCount = count;
        }
        // Integer division truncates, so the spacing can round down by up to one pixel.
        horizontalSpacing = widthSize * horizontalSpacingBase / 1080;
        maxRowHeight = 0;
        int measureHeight = 0; //总高度

        if (count > 0) {
            //获取列的平均宽度
            int columnWidth = (widthSize - paddingLeft - paddingRight - horizontalSpacing * (columnCount - 1)) / columnCount;

            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                
                    // The parent's height spec is passed through unchanged, so item heights follow
                    // their own layout params within it.
                    child.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }

                int height = child.getVisibility() == GONE ? 0 : child.getMeasuredHeight();
                if (height >= maxRowHeight) {
                    maxRowHeight = height;
                }

                // Closing a full row adds its height plus one vertical gap.
                if ((i + 1) % columnCount == 0) {
                    measureHeight = measureHeight + maxRowHeight + verticalSpacing;
                    maxRowHeight = 0;
                }
                // 如果行数不能被columnCount整除，则补上剩下一行的高度
                if (count % columnCount != 0) {
                    if (i == count - 1) {
                        measureHeight = measureHeight + maxRowHeight + verticalSpacing;
                    }
                }
            }
        }
        // Each row added one gap, so one is removed to leave gaps only between rows.
        measureHeight = measureHeight - verticalSpacing + paddingTop + paddingBottom;
        setMeasuredDimension(widthSize, measureHeight);
    }

    /***
     * 设置列数.
     */
    public void setColumnCount(int columnCount) {
        // Setting the same value again skips the relayout.
        if (this.columnCount != columnCount) {
            this.columnCount = columnCount;
            requestLayout();
        }
    }

    /***
     * 添加Adapter.
     */
    public void setAdapter(BaseAdapter adapter) {
        // Clears old item views first, so calling setAdapter again rebuilds the grid from scratch.
        removeAllViews();
        this.adapter = adapter;
        // A null adapter leaves the grid empty.
        if (this.adapter == null) {
            return;
        }
        int itemCount = adapter.getCount();
        for (int i = 0; i < itemCount; i++) {
            // Every item is a fresh view: no convertView is reused.
            View itemView = adapter.getView(i, null, null);
            final int position = i;
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The item view captured at creation is reported, with the position fixed
                        // when it was added.
                        itemClickListener.onItemClick(itemView, position);
                    }
                }
            });
            // onMeasure ignores the width given here and measures every item to the column width.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            addView(itemView, i, params);
        }
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public interface OnItemClickListener2 {
        void onItemClick(View view, int position);
    }

    /***
     * 改变item的点击事件，这里使用 {@link View.OnClickListener}
     * 
     * @param listener {@link OnItemClickListener2}
     */
    public void setOnItemClickListener(OnItemClickListener2 listener) {
        this.itemClickListener = listener;
    }

    private void initPaint(Context context) {
        nightMaskPaint = new Paint();
        nightMaskPaint.setAntiAlias(true);
        // Black at alpha round(255 * 0.6) = 153.
        nightMaskPaint.setColor(Color.argb(Math.round(255 * 0.6f), 0, 0, 0));
    }

}
