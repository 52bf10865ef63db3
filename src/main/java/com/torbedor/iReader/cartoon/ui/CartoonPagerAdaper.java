/*
 * Supplies CartoonPageView pages to a ViewPager from a PageEntry list that may start with a head
 * placeholder and end with a tail placeholder, told apart only by their sentinel index.
 * instantiateItem builds a fresh view per position: placeholders show the chapter being loaded
 * beside the loaded range, while real pages are bound, reported to the reader and given their
 * loader. The ChapterListController methods edit that list in place, inserting chapters between
 * the placeholders and dropping one once the first or last chapter is reached. currentView follows
 * the primary item and is cleared when that view is destroyed.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.ZoomImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import app.cartoon.BookCache;
import app.cartoon.BookCache.PageEntry;
import app.cartoon.CartoonUtils;
import app.cartoon.PageEventSink;
import app.cartoon3.ChapterListController;

/**
 * 翻页模式的适配器。页列表与 CartoonPageAdapter 同规则：可有 index 为 Integer.MIN_VALUE 的头占位和
 * Integer.MAX_VALUE 的尾占位，真实页在两者之间；两种模式切换时共用同一个列表。
 */
public class CartoonPagerAdaper extends PagerAdapter implements ChapterListController {
    public Context context;
    public PageEventSink reader;
    public CartoonPageView.OnPageClickListener pageClickListener;
    public Observable observable;
    public List<PageEntry> pageItems = new ArrayList<>();
    public PageEntry headerItem;
    public PageEntry footerItem;
    public CartoonPageView currentView;

    public CartoonPagerAdaper(Context context, PageEventSink reader, CartoonPageView.OnPageClickListener listener) {
        this.context = context;
        this.reader = reader;
        this.pageClickListener = listener;
        // Both placeholders are built once and reused by cancelLoading; only their index marks
        // them, and every check below tests that index, not identity.
        headerItem = new PageEntry(null);
        headerItem.index = MIN_INT_SENTINEL;
        footerItem = new PageEntry(null);
        footerItem.index = MAX_INT_SENTINEL;
    }

    public void setReader(PageEventSink reader) {
        this.reader = reader;
    }

    public void setObservable(Observable observable) {
        this.observable = observable;
    }

    /** 共用调用方的列表本身；null 不处理 */
    public void setData(List<PageEntry> data) {
        setChapterList(data);
    }

    public List<PageEntry> getData() {
        return pageItems;
    }

    public void clearData() {
        clearChapters();
        currentView = null;
    }

    public PageEntry getPage(int position) {
        return getChapterAt(position);
    }

    /**
     * Gives the owner chapterCount of the first real page, or -1 when the list has none.
     */
    public int getFirstChapterId() {
        return getLoadedCount();
    }

    /**
     * Gives the owner chapterCount of the last real page, or -1 when the list has none.
     */
    public int getLastChapterId() {
        return getCurrentIndex();
    }

    public CartoonPageView getCurrentView() {
        return currentView;
    }

    /** 一页翻到眼前：真实页交给阅读模型加载 */
    public void onPageShown(PageEntry entry, CartoonPageView view) {
        // Placeholders and entries the util rejects are not loaded, and nothing is loaded while no
        // reader is set.
        if (CartoonUtils.isPageInvalid(entry) || reader == null) {
            return;
        }
        // A view that already holds a bitmap needs no request; with no view at all the page is
        // requested anyway, with the same code 11 as instantiateItem.
        if (view == null || view.getBitmap() == null) {
            reader.onPageBound(entry, 11);
        }
    }

    @Override
    public int getCount() {
        return pageItems == null ? 0 : pageItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CartoonPageView view = new CartoonPageView(context);
        view.setOnPageClickListener(pageClickListener);
        // Each new view is registered so it receives danmu pause and resume broadcasts;
        // destroyItem removes it again.
        if (observable != null) {
            observable.addObserver(view);
        }
        PageEntry page = pageItems.get(position);
        // The entry is stored under R.id.tag_key so CartoonPageView.reload can tell which page to
        // retry.
        view.setTag(R.id.tag_key, page);
        if (page.index == MIN_INT_SENTINEL) {
            // Example: if the real pages span chapters 5 to 7, the head shows chapter 4 and the
            // tail chapter 8. With no real pages, both lookups return -1, so the head shows -2 and
            // the tail 0.
            view.setLoadingChapter(getLoadedCount() - 1);
        } else if (page.index == MAX_INT_SENTINEL) {
            view.setLoadingChapter(getCurrentIndex() + 1);
        } else {
            view.bindPage(page, false);
            if (reader != null) {
                reader.onPageBound(page, 11);
            }
            ((ZoomImageView) view.getImageView()).setCallback(page.ensureLoader());
        }
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Without deleteObserver the Observable would keep holding and notifying a view the pager
        // has dropped.
        CartoonPageView view = (CartoonPageView) object;
        container.removeView(view);
        if (observable != null) {
            observable.deleteObserver(view);
        }
        // Keeps callers from acting on a detached page; setPrimaryItem sets it again.
        if (view == currentView) {
            currentView = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentView = (CartoonPageView) object;
    }

    /** 页列表会在头部插入整章，位置全部重排 */
    @Override
    public int getItemPosition(Object object) {
        // Because every object answers POSITION_NONE, each notifyDataSetChanged destroys and
        // rebuilds all live pages and runs the binding and observer registration in
        // instantiateItem again.
        return POSITION_NONE;
    }

    @Override
    public void setChapterList(List<PageEntry> chapterList) {
        // A null list is ignored and the old one kept. None of the edits below call
        // notifyDataSetChanged; the caller has to call it before the ViewPager next reads the
        // count.
        if (chapterList != null) {
            pageItems = chapterList;
        }
    }

    @Override
    public List<PageEntry> getChapterList() {
        return pageItems;
    }

    /** 去掉头占位（已到第一章） */
    @Override
    public void refreshChapters() {
        // Only a leading head placeholder is removed, so calling this again does nothing.
        if (getSize() > 0 && pageItems.get(0).index == MIN_INT_SENTINEL) {
            pageItems.remove(0);
        }
    }

    @Override
    public void clearChapters() {
        if (pageItems != null) {
            pageItems.clear();
        }
    }

    @Override
    public int getSize() {
        return getCount();
    }

    /** 最后一个真实页所在章，没有为 -1 */
    @Override
    public int getCurrentIndex() {
        // Scans from the end, past placeholders and rejected entries; a real page without an owner
        // also gives -1.
        for (int i = getSize() - 1; i >= 0; i--) {
            PageEntry entry = pageItems.get(i);
            if (!CartoonUtils.isPageInvalid(entry)) {
                return entry.owner == null ? -1 : entry.owner.chapterCount;
            }
        }
        return -1;
    }

    /** 第一个真实页所在章，没有为 -1 */
    @Override
    public int getLoadedCount() {
        for (int i = 0; i < getSize(); i++) {
            PageEntry entry = pageItems.get(i);
            if (!CartoonUtils.isPageInvalid(entry)) {
                return entry.owner == null ? -1 : entry.owner.chapterCount;
            }
        }
        return -1;
    }

    @Override
    public int getChapterIndexAt(int chapterId, int pageIndex) {
        // Linear scan for the first position whose page index matches and whose owner chapterCount
        // equals chapterId; entries without an owner never match.
        for (int i = 0; i < getSize(); i++) {
            PageEntry entry = pageItems.get(i);
            BookCache owner = entry.owner;
            if (entry.index == pageIndex && owner != null && owner.chapterCount == chapterId) {
                return i;
            }
        }
        return -1;
    }

    /** 追加在尾占位之前 */
    @Override
    public void appendChapters(List<PageEntry> chapterList) {
        // An empty list is left untouched, so cancelLoading has to seed the placeholders before
        // anything can be added.
        if (chapterList == null || getSize() == 0) {
            return;
        }
        int last = pageItems.size() - 1;
        // Example: [head, p1, p2, tail] has the tail at last = 3, so new pages go in at 3, before
        // it; [head, p1, p2] inserts at 3, the end.
        pageItems.addAll(pageItems.get(last).index == MAX_INT_SENTINEL ? last : last + 1, chapterList);
    }

    /** 插在头占位之后 */
    @Override
    public void replaceChapters(List<PageEntry> chapterList) {
        if (chapterList == null || getSize() == 0) {
            return;
        }
        // Example: [head, p1, tail] receives the new pages at position 1; without a head they go
        // in at 0, so they always come before the existing real pages.
        pageItems.addAll(pageItems.get(0).index == MIN_INT_SENTINEL ? 1 : 0, chapterList);
    }

    @Override
    public PageEntry getChapterAt(int chapterIndex) {
        // Positions out of range, negatives included, give null instead of throwing.
        return chapterIndex >= 0 && chapterIndex < getSize() ? pageItems.get(chapterIndex) : null;
    }

    /** 只留头尾两个占位 */
    @Override
    public void cancelLoading() {
        if (pageItems == null) {
            pageItems = new ArrayList<>();
        }
        // The same two placeholder objects are added back each time.
        pageItems.clear();
        pageItems.add(headerItem);
        pageItems.add(footerItem);
    }

    /** 去掉尾占位（已到最后一章） */
    @Override
    public void releaseResources() {
        // Only a trailing tail placeholder is removed; repeat calls do nothing.
        if (getSize() > 0 && pageItems.get(pageItems.size() - 1).index == MAX_INT_SENTINEL) {
            pageItems.remove(pageItems.size() - 1);
        }
    }
}
