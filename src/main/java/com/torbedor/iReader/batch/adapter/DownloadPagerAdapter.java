/*
 * Supplies the download pages to a ViewPager, one page per DownloadTab. Each page is a fresh
 * FrameLayout stacking the tab's list, loading, bottom and empty views in that order, so the empty
 * view draws on top. That layout is returned as the page key, which isViewFromObject compares by
 * identity and destroyItem removes from the container.
 */
package com.torbedor.iReader.batch.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;

import java.util.List;

import tab.DownloadTab;

public class DownloadPagerAdapter extends PagerAdapter {

    public static final int PAGE_DOWNLOADED = 0;
    public static final int PAGE_DOWNLOADING = 1;

    public List<DownloadTab> pages;
    /**
     * Starts as the downloading page and is overwritten by the type passed to the constructor.
     */
    public int pageType = PAGE_DOWNLOADING;

    public DownloadPagerAdapter(List<DownloadTab> pages, int type) {
        this.pages = pages;
        pageType = type;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getTitle();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout baseLayout = new FrameLayout(container.getContext());
        baseLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        baseLayout.addView(pages.get(position).getListView());
        baseLayout.addView(pages.get(position).getLoadingView());
        baseLayout.addView(pages.get(position).getBottomView());
        baseLayout.addView(pages.get(position).getEmptyView());
        // Only the first two positions get an empty-state text, position 0 the downloaded one and
        // position 1 the downloading one; a later page keeps whatever text its empty view already
        // has.
        if (position == 0) {
            pages.get(position).getEmptyView().setEmptyText(APP.getString(R.string.downloaded_empty));
        } else if(position==1) {
            pages.get(position).getEmptyView().setEmptyText(APP.getString(R.string.downloading_empty));
        }
        container.addView(baseLayout);
        return baseLayout;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
