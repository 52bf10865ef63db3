/*
 * Serves a fixed list of prebuilt views as pager pages. instantiateItem adds the view at a
 * position to the container and returns that same view as the page key, isViewFromObject matches
 * pages by identity, and destroyItem removes the view again.
 */
package com.torbedor.iReader.cloud3.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class CloudAdapterViewPager extends PagerAdapter
{
    public List<View> pages;

    public CloudAdapterViewPager(List<View> pages)
    {
        this.pages = pages;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView(pages.get(position));
    }

    @Override
    public int getCount()
    {
        // A null page list counts as zero pages.
        return pages == null ? 0 : pages.size();
    }

    @Override
    public int getItemPosition(Object object)
    {
        // The base class returns POSITION_UNCHANGED, so changing the list does not rebuild pages
        // that are already shown.
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        container.addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Positions 0 to 3 have fixed tab titles. Any other position gets an empty title.
        switch (position) {
            case 0:
                return "书籍";
            case 1:
                return "有声";
            case 2:
                return "预订";
            case 3:
                return "笔记本";
        }
        return "";
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }
}
