/*
 * Horizontal strip that builds one text tab per page of the attached ViewPager's adapter and keeps
 * them in step with the pager. Page-scroll callbacks store the current page and offset and redraw,
 * while page selection restyles the tabs and scrolls the chosen tab towards the centre. onDraw
 * reads that shared position and offset to slide a rounded indicator from the current tab's centre
 * towards the next one's. Tabs exist only after setViewPager, and notifyDataSetChanged has to be
 * called again whenever the adapter's pages or titles change. createImageTitle builds a
 * one-character title whose span draws a drawable instead of text.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**
 * 频道标签条：标签取自 ViewPager 适配器的页标题，选中的标签加粗变色并滚动到中间，下方画指示条。
 */
public class SlidingCenterTabStrip extends HorizontalScrollView {
    private static final int COLOR_NORMAL = 0xFF666666;
    private static final int COLOR_SELECTED = 0xFF222222;

    private final LinearLayout mTabsContainer;
    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mIndicatorHeight;
    /**
     * Fixed indicator width, the same under every tab whatever its text width.
     */
    private final int mIndicatorWidth;
    private final int mTabPadding;
    private ViewPager mViewPager;
    private int mCurrentPosition;
    /**
     * Fraction, 0..1, of the way from mCurrentPosition to the next page.
     */
    private float mPositionOffset;

    public SlidingCenterTabStrip(Context context) {
        this(context, null);
    }

    public SlidingCenterTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // When the tabs are narrower than the strip, the container is stretched to the strip's
        // width.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; this is what lets the indicator be painted.
        setWillNotDraw(false);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        mTabsContainer.setGravity(Gravity.CENTER_VERTICAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        mIndicatorHeight = Util.dipToPixel2(context, 3);
        mIndicatorWidth = Util.dipToPixel2(context, 16);
        mTabPadding = Util.dipToPixel2(context, 12);
        mIndicatorPaint.setColor(0xFFE8554D);
    }

    public void setViewPager(ViewPager pager) {
        mViewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Swiping from page 2 towards 3 reports position 2 with the offset rising; swiping
                // back reports 2 with it falling, so both directions interpolate between tabs 2
                // and 3.
                mCurrentPosition = position;
                mPositionOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                updateSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Tabs are built at once from the pager's current adapter; with no adapter the strip is
        // empty.
        notifyDataSetChanged();
    }

    /** 按适配器的页标题重建标签 */
    public void notifyDataSetChanged() {
        // Rebuilt from scratch; the old tabs and their click listeners are discarded.
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jumps without page animation; the pager's onPageSelected then restyles the
                    // tabs.
                    mViewPager.setCurrentItem(position, false);
                }
            });
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // Keeps the pager's current page selected after a rebuild.
        updateSelection(mViewPager == null ? 0 : mViewPager.getCurrentItem());
    }

    private void updateSelection(int position) {
        mCurrentPosition = position;
        mPositionOffset = 0;
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            // A position outside the tab range leaves every tab unselected, and getChildAt returns
            // null below, so nothing scrolls.
            boolean selected = i == position;
            tab.setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
            tab.getPaint().setFakeBoldText(selected);
            tab.invalidate();
        }
        final View selectedTab = mTabsContainer.getChildAt(position);
        if (selectedTab != null) {
            // Posted because tab positions and widths are valid only after layout, and freshly
            // built tabs are still zero. With left 400, width 100 and strip width 360 the target
            // is 270; smoothScrollTo keeps it within the scroll range.
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(selectedTab.getLeft() + selectedTab.getWidth() / 2 - getWidth() / 2, 0);
                }
            });
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View current = mTabsContainer.getChildAt(mCurrentPosition);
        if (current == null) {
            return;
        }
        float center = current.getLeft() + current.getWidth() / 2f;
        View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
        // With a current centre of 100, a next centre of 220 and an offset of 0.25, the indicator
        // centre is 130.
        if (next != null && mPositionOffset > 0) {
            float nextCenter = next.getLeft() + next.getWidth() / 2f;
            center += (nextCenter - center) * mPositionOffset;
        }
        // The indicator rests on the bottom edge inside the padding; a corner radius of half its
        // height gives it rounded ends.
        float bottom = getHeight() - getPaddingBottom();
        canvas.drawRoundRect(center - mIndicatorWidth / 2f, bottom - mIndicatorHeight, center + mIndicatorWidth / 2f, bottom,
                mIndicatorHeight / 2f, mIndicatorHeight / 2f, mIndicatorPaint);
    }

    /**
     * 用图片作标签标题。
     *
     * @param drawableRes 图片
     * @param height      图片显示高度（宽按比例）
     * @param color       着色，Color.TRANSPARENT 表示不着色
     * @param padding     图片左右留白
     * @param offsetY     相对基线的纵向偏移，负值上移
     */
    public static CharSequence createImageTitle(int drawableRes, int height, int color, int padding, int offsetY) {
        // Mutated so the colour filter does not leak to other users of the same drawable resource.
        Drawable drawable = APP.getResources().getDrawable(drawableRes).mutate();
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Keeps the aspect ratio: 60 by 30 at height 20 gives width 40; with no intrinsic size the
        // image is square.
        int width = (w > 0 && h > 0) ? Math.round(height * (float) w / h) : height;
        drawable.setBounds(0, 0, width, height);
        if (color != Color.TRANSPARENT) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        // A single space stands in for the image; the span replaces it when drawn.
        SpannableString title = new SpannableString(" ");
        title.setSpan(new ImageTitleSpan(drawable, padding, offsetY), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }

    private static class ImageTitleSpan extends ReplacementSpan {
        private final Drawable mDrawable;
        private final int mPadding;
        private final int mOffsetY;

        ImageTitleSpan(Drawable drawable, int padding, int offsetY) {
            mDrawable = drawable;
            mPadding = padding;
            mOffsetY = offsetY;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Width given to layout is the image plus padding on both sides; fm is left as is, so
            // the line height comes from the text font.
            return mDrawable.getBounds().width() + mPadding * 2;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // Save and restore keep the translation from affecting the text drawn after the span.
            canvas.save();
            // Centred in the line: top 0, bottom 50 and image height 20 give 15, plus offsetY.
            int transY = (top + bottom - mDrawable.getBounds().height()) / 2 + mOffsetY;
            canvas.translate(x + mPadding, transY);
            mDrawable.draw(canvas);
            canvas.restore();
        }
    }
}
