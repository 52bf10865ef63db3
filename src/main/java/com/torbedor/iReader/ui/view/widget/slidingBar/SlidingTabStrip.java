/*
 * Builds one TextView tab for each page of the attached ViewPager's adapter inside a horizontal
 * LinearLayout, and paints an underline beneath the tab being shown. Tabs exist only after
 * setViewPager is called. It registers a page listener that stores the current position and scroll
 * offset, which onDraw uses to slide the underline between neighbouring tabs, and that listener
 * recolors the tabs when a page is selected. Each pager event is then passed on to the optional
 * delegate listeners. Setters that change layout rebuild every tab through notifyDataSetChanged,
 * while paint setters only redraw.
 */
package com.torbedor.iReader.ui.view.widget.slidingBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager 的页签条：每页一个标题，下划线指示器跟随滑动；页切换与标签点击可转交给外部监听
 */
public class SlidingTabStrip extends HorizontalScrollView {

    /**
     * Receives the tapped tab's index after the pager has already been asked to switch to that
     * page.
     */
    public interface TabClickListener {
        void onTabClick(int index);
    }

    public static final int COLOR_NORMAL = 0xFF666666;
    public static final int COLOR_SELECTED = 0xFF222222;

    public LinearLayout tabsContainer;
    public ViewPager viewPager;
    public ViewPager.OnPageChangeListener delegatePageListener;
    public TabClickListener delegateTabClickListener;
    /**
     * Paint for the moving underline; borderPaint fills the optional full-width strip along the
     * bottom edge.
     */
    public Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixel sizes: indicatorHeight starts at 2dp, tabPadding at 12dp, and bottomBorderHeight at 0,
     * so no border is drawn until it is set.
     */
    public int indicatorHeight;
    public int bottomBorderHeight;
    public int tabPadding;
    /**
     * In sp, and read only when the tabs are built.
     */
    public float tabTextSize = 15;
    /** Tabs share the full width when true, else they keep their text width. */
    public boolean expand;
    /**
     * The page index and the fraction (0 up to just under 1) of the swipe toward the next page, as
     * last reported by the pager; onDraw reads both.
     */
    public int currentPosition;
    public float positionOffset;

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport makes the container at least as wide as the strip, which gives
        // weighted tabs in expand mode the full width to share.
        setFillViewport(true);
        // ViewGroups skip onDraw by default; without this line the underline and the border would
        // never be painted.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels; at density 3 the underline is 6px high and each tab gets 36px of
        // side padding.
        indicatorHeight = (int) (2 * density);
        tabPadding = (int) (12 * density);
        indicatorPaint.setColor(0xFFE8554D);
        borderPaint.setColor(0x1A000000);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // This adds a listener to the pager rather than replacing the existing ones, and the
        // delegates receive every event after the strip has updated itself.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                currentPosition = position;
                positionOffset = offset;
                // Redraws on every scroll frame so the underline follows the finger.
                invalidate();
                if (delegatePageListener != null) {
                    delegatePageListener.onPageScrolled(position, offset, offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Resets positionOffset to 0, so the underline snaps onto the selected tab.
                updateSelection(position);
                if (delegatePageListener != null) {
                    delegatePageListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegatePageListener != null) {
                    delegatePageListener.onPageScrollStateChanged(state);
                }
            }
        });
        notifyDataSetChanged();
    }

    /** 按适配器的页标题重建标签 */
    public void notifyDataSetChanged() {
        // Every tab is thrown away and recreated, so the titles, padding, text size and width mode
        // in effect at this call are the ones used.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        // With no pager or no adapter there are zero tabs, which leaves an empty strip with no
        // underline.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Copied into a final local so each click listener keeps its own page index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabTextSize);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                    if (delegateTabClickListener != null) {
                        delegateTabClickListener.onTabClick(position);
                    }
                }
            });
            // In expand mode each tab gets zero width and weight 1, so n tabs each take 1/n of the
            // container; otherwise each tab is as wide as its text plus padding.
            LinearLayout.LayoutParams lp = expand
                    ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            tabsContainer.addView(tab, lp);
        }
        // Colors the tab of the pager's current page, or index 0 when no pager is set.
        updateSelection(viewPager == null ? 0 : viewPager.getCurrentItem());
    }

    /**
     * Colors the tab at position as selected and all the others as normal; a position with no tab
     * leaves every tab normal and nothing underlined.
     */
    public void updateSelection(int position) {
        currentPosition = position;
        positionOffset = 0;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setTextColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
        }
        invalidate();
    }

    public void setDelegatePageListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    public void setDelegateTabClickListener(TabClickListener listener) {
        delegateTabClickListener = listener;
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setIndicatorHeight(int height) {
        indicatorHeight = height;
        invalidate();
    }

    public void setBottomBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setBottomBorderHeight(int height) {
        bottomBorderHeight = height;
        invalidate();
    }

    /**
     * Padding, text size and expand are applied only when tabs are created, so these setters
     * rebuild the tabs.
     */
    public void setTabPaddingLeftRight(int padding) {
        tabPadding = padding;
        notifyDataSetChanged();
    }

    /** @param size in sp */
    public void setTabTextSize(int size) {
        tabTextSize = size;
        notifyDataSetChanged();
    }

    public void enableExpand(boolean expand) {
        this.expand = expand;
        notifyDataSetChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        if (bottomBorderHeight > 0) {
            // The border spans the tab container's width, which can exceed the visible width when
            // the tabs scroll.
            canvas.drawRect(0, height - bottomBorderHeight, tabsContainer.getWidth(), height, borderPaint);
        }
        View current = tabsContainer.getChildAt(currentPosition);
        // getChildAt returns null outside the child range, for example when there are no tabs, so
        // no underline is drawn.
        if (current == null) {
            return;
        }
        float left = current.getLeft();
        float right = current.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // During a swipe both edges move linearly toward the next tab. For example, with the
        // current tab at 0 to 100, the next at 100 to 220 and an offset of 0.5, left becomes 50
        // and right becomes 160.
        if (next != null && positionOffset > 0) {
            left += (next.getLeft() - left) * positionOffset;
            right += (next.getRight() - right) * positionOffset;
        }
        // Inset by tabPadding on each side so the underline covers only the text area; with 36px
        // padding, the example above is drawn from 86 to 124.
        canvas.drawRect(left + tabPadding, height - indicatorHeight, right - tabPadding, height, indicatorPaint);
    }
}
