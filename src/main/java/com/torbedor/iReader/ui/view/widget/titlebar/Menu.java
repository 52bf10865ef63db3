/*
 * Base for title bar menu items. A Builder collects a click listener and per-side padding, apply
 * copies these onto a new menu, and each subclass adds its own fields in build. The subclass's
 * onCreateView makes the view only on the first createMenuView call, which TitleBar.addMenu makes,
 * and padding and listener are applied at that moment.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.view.View;

import com.chaozh.iReaderFree.R;

/**
 * 标题栏右侧的菜单项。View 在加入 TitleBar 时创建，之后 getMenuView() 可用。
 */
public abstract class Menu<V extends View> {

    /**
     * 点击回调：重写 onClick 或 onMenuClick 之一即可
     */
    public abstract static class OnMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Forwards every click, so a subclass may override either method.
            onMenuClick(v);
        }

        public void onMenuClick(View v) {
        }
    }

    public V mMenuView;
    public OnMenuClickListener mListener;
    /**
     * -1 means unset; createMenuView then uses the dimen default for left and right, and 0 for top
     * and bottom.
     */
    public int mPaddingLeft = -1;
    public int mPaddingTop = -1;
    public int mPaddingRight = -1;
    public int mPaddingBottom = -1;

    public V getMenuView() {
        return mMenuView;
    }

    public V createMenuView(Context context) {
        // Later calls return the view made the first time, so padding or listener changes made on
        // the menu afterwards are not applied.
        if (mMenuView == null) {
            mMenuView = onCreateView(context);
            int def = context.getResources().getDimensionPixelSize(R.dimen.zy_titlebar_menu_padding);
            // For example, after only setPadding(8): left 8, right 8, top 0, bottom 0.
            mMenuView.setPadding(mPaddingLeft >= 0 ? mPaddingLeft : def, mPaddingTop >= 0 ? mPaddingTop : 0,
                    mPaddingRight >= 0 ? mPaddingRight : def, mPaddingBottom >= 0 ? mPaddingBottom : 0);
            if (mListener != null) {
                mMenuView.setOnClickListener(mListener);
            }
        }
        return mMenuView;
    }

    public abstract V onCreateView(Context context);

    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder, M extends Menu> {
        public OnMenuClickListener mListener;
        public int mPaddingLeft = -1;
        public int mPaddingTop = -1;
        public int mPaddingRight = -1;
        public int mPaddingBottom = -1;

        public B setOnMenuClickListener(OnMenuClickListener listener) {
            mListener = listener;
            return (B) this;
        }

        public B setClickListener(OnMenuClickListener listener) {
            return setOnMenuClickListener(listener);
        }

        /**
         * Sets left and right only; top and bottom keep their current values.
         */
        public B setPadding(int padding) {
            mPaddingLeft = mPaddingRight = padding;
            return (B) this;
        }

        public B setPaddingLeft(int padding) {
            mPaddingLeft = padding;
            return (B) this;
        }

        public B setPaddingTop(int padding) {
            mPaddingTop = padding;
            return (B) this;
        }

        public B setPaddingRight(int padding) {
            mPaddingRight = padding;
            return (B) this;
        }

        public B setPaddingBottom(int padding) {
            mPaddingBottom = padding;
            return (B) this;
        }

        /**
         * Copies the common fields; a subclass's build calls this on a fresh menu before copying
         * its own fields.
         */
        public M apply(M menu) {
            menu.mListener = mListener;
            menu.mPaddingLeft = mPaddingLeft;
            menu.mPaddingTop = mPaddingTop;
            menu.mPaddingRight = mPaddingRight;
            menu.mPaddingBottom = mPaddingBottom;
            return menu;
        }

        public abstract M build();
    }
}
