/*
 * Pager adapter over prebuilt page views and their tab titles. Both lists are kept by reference,
 * and the page count follows the views list only.
 */
package com.seltalia.fairyland.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * 一组现成页面（View）加标题的 ViewPager 适配器，标题供 TabLayout 显示
 */
public class FriendsPagerAdapter extends PagerAdapter {

    private final List<String> mTitles;
    private final List<? extends View> mViews;

    public FriendsPagerAdapter(List<String> titles, List<? extends View> views) {
        mTitles = titles;
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews == null ? 0 : mViews.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = mViews.get(position);
        // A view that still has a parent is not added again, since adding a view that already has
        // a parent throws.
        if (view.getParent() == null) {
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are optional per page: a null or shorter title list yields null for the missing
        // positions.
        return mTitles != null && position < mTitles.size() ? mTitles.get(position) : null;
    }
}
