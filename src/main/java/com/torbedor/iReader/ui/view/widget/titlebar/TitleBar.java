/*
 * Extends the platform Toolbar, replacing its title with a single-line TextView at the start edge
 * and routing setTitle and getTitle to that view. Menus are added through addMenu, which creates
 * each Menu's view once and pins it to the end edge. setImmersive adds the status bar height to
 * the top padding and to any fixed height, and removes that amount again later. onThemeChanged
 * re-tints the title, the navigation icon and the image children from one color resource.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

/**
 * 页面标题栏：左侧返回键和标题，右侧菜单（{@link #addMenu}），也可像 Toolbar 一样加入自定义 View。
 * 沉浸式状态栏下 setImmersive(true) 在顶部留出状态栏高度。
 */
public class TitleBar extends Toolbar {

    public TextView mTitleView;
    public boolean mImmersive;
    /**
     * The amount added at the last switch-on, so switching off removes exactly that amount.
     */
    public int mStatusBarPadding;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Zero insets let the title and menus reach the bar's edges.
        setContentInsetsAbsolute(0, 0);
        if (mTitleView == null) {
            mTitleView = new TextView(context);
        }
        mTitleView.setSingleLine();
        // Long titles are cut with an ellipsis at the end.
        mTitleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        mTitleView.setGravity(Gravity.CENTER_VERTICAL);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        mTitleView.setTextColor(getResources().getColor(R.color.zy_titlebar_title_color));
        // Start gravity places the title at the leading edge; addMenu uses end gravity for the
        // opposite side.
        addView(mTitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                Gravity.START | Gravity.CENTER_VERTICAL));
    }

    @Override
    public void setTitle(CharSequence title) {
        if (mTitleView == null) {
            mTitleView = new TextView(getContext());
        }
        // Goes to the custom title view; the Toolbar's own title is never set here.
        mTitleView.setText(title);
    }

    @Override
    public void setTitle(int resId) {
        mTitleView.setText(resId);
    }

    @Override
    public CharSequence getTitle() {
        // Reads back from the custom view, matching setTitle.
        return mTitleView.getText();
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public void setTitleSize(float sizeDip) {
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDip);
    }

    public void setTitleColor(ColorStateList color) {
        mTitleView.setTextColor(color);
    }

    public void setTitlePadding(int padding) {
        // Only left and right change; top and bottom padding are kept.
        mTitleView.setPadding(padding, mTitleView.getPaddingTop(), padding, mTitleView.getPaddingBottom());
    }

    /**
     * 标题可点击，但不显示点击水波纹
     */
    public void setTitleOnClickListenerWithoutWaterWave(OnClickListener listener) {
        mTitleView.setBackground(null);
        mTitleView.setOnClickListener(listener);
    }

    public void setContentInsetLeft(int inset) {
        // Keeps the current right inset.
        setContentInsetsAbsolute(inset, getContentInsetRight());
    }

    public void setNavigationIconDefault() {
        setNavigationIcon(R.drawable.titlebar_navi_back_icon);
    }

    /**
     * 返回键按钮，没有设置图标时为 null
     */
    public View getNavigation() {
        Drawable icon = getNavigationIcon();
        if (icon == null) {
            return null;
        }
        // Looks for the ImageButton whose drawable is the same object as the navigation icon; if
        // none matches, the result is null.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == icon) {
                return child;
            }
        }
        return null;
    }

    public void addMenu(Menu menu) {
        View view = menu.createMenuView(getContext());
        // A view that already has a parent stays where it is, so adding the same menu twice does
        // not add it twice.
        if (view.getParent() == null) {
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                    Gravity.END | Gravity.CENTER_VERTICAL));
        }
    }

    /**
     * 沉浸式状态栏时顶部加上状态栏高度的留白（高度同时增加），关闭时去掉
     */
    public void setImmersive(boolean immersive) {
        // Without this check, repeating the same value would add the padding twice.
        if (mImmersive == immersive) {
            return;
        }
        mImmersive = immersive;
        // Delta is the status bar height when switching on, and minus the earlier amount when
        // switching off; with 72px, top padding goes from 0 to 72 and back to 0.
        int delta = immersive ? Util.getStatusBarHeight() : -mStatusBarPadding;
        mStatusBarPadding = immersive ? delta : 0;
        setPadding(getPaddingLeft(), getPaddingTop() + delta, getPaddingRight(), getPaddingBottom());
        // Only a fixed height grows, for example from 168 to 240; WRAP_CONTENT and MATCH_PARENT
        // are negative constants and are left alone.
        if (getLayoutParams() != null && getLayoutParams().height > 0) {
            getLayoutParams().height += delta;
            // Setting the params again makes the new height take effect in layout.
            setLayoutParams(getLayoutParams());
        }
    }

    public boolean isImmersive() {
        return mImmersive;
    }

    /**
     * 按当前主题给标题、返回键和图标菜单着色（文字菜单保留自己的颜色）
     */
    public void onThemeChanged(boolean force) {
        int color = getResources().getColor(R.color.zy_titlebar_title_color);
        mTitleView.setTextColor(color);
        Drawable icon = getNavigationIcon();
        if (icon != null) {
            // mutate keeps the tint from reaching other users of the same drawable.
            icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // ITitlebarMenu children tint themselves; other ImageViews get SRC_ATOP, except the
            // navigation button, whose icon was tinted above; TextView menus keep their own color.
            if (child instanceof ITitlebarMenu) {
                ((ITitlebarMenu) child).setColorFilter(color);
            } else if (child instanceof ImageView && child != getNavigation()) {
                ((ImageView) child).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}
