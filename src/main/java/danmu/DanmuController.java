/*
 * Coordinates the comment tracks of the reader's pages from a set of flags. Changes to enabled or
 * state are pushed to each child page's image view through applyToViews. Flag changes then reach
 * apply, which resumes the current page's loader only when enabled, playing, state 0 and
 * scrollState 0 all hold, and pauses it otherwise. A page with a loader must be set through
 * setCurrentPage for apply to act. release frees the pages of both adapters. touching is static,
 * shared by all controllers.
 */
package danmu;

import android.view.ViewGroup;

import com.torbedor.iReader.cartoon.ui.CartoonPagerAdaper;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.ZoomImageView;

import java.util.List;

import app.cartoon.BookCache;
import app.cartoon.CartoonUtils;
import app.cartoon3.ChapterListController;

/**
 * 阅读页的弹幕调度：当前页、开关、播放/暂停（滚动、触摸、长按关闭）和发送。
 * 弹幕只在开启、播放中、state 为 0 且列表/翻页静止时走动。
 */
public class DanmuController {
    /** 有手指按在屏幕上 */
    public static boolean touching;

    public boolean enabled = true;
    public boolean playing;
    /** 0 正常，8 长按关闭 */
    public int state;
    /**
     * 0 means the list or pager is still; any other value keeps the tracks paused.
     */
    public int scrollState;
    public int visibleCount;
    public int loadedChapterId;
    public BookCache.PageEntry currentPage;
    public ViewGroup contentView;

    public static void onTouchDown() {
        touching = true;
    }

    public static void onTouchUp() {
        touching = false;
    }

    public void attachListView(CartoonListView listView) {
        contentView = listView;
        applyToViews();
    }

    public void attachPagerView(CartoonViewPager pagerView) {
        contentView = pagerView;
        applyToViews();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        applyToViews();
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        apply();
    }

    public void setState(int state) {
        this.state = state;
        applyToViews();
    }

    /** 触摸引起的状态变化：fromTouch 时手指仍按着则先不恢复 */
    public void setStateFromTouch(int state, boolean fromTouch) {
        // Only a touch-driven return to 0 is deferred while a finger is down. Any other state, or
        // the same change not from touch, applies at once, and nothing here replays the deferred
        // change on touch up.
        if (fromTouch && touching && state == 0) {
            return;
        }
        setState(state);
    }

    public void setScrollState(int scrollState) {
        this.scrollState = scrollState;
        apply();
    }

    public void setVisibleCount(int count) {
        visibleCount = count;
    }

    public int getVisibleCount() {
        return visibleCount;
    }

    public int getLoadedChapterId() {
        return loadedChapterId;
    }

    /** 换页时取该页的弹幕（开启时才请求） */
    public void setCurrentPage(BookCache.PageEntry page) {
        currentPage = page;
        // An invalid page, or one without an owner, is still stored as current, but no loader is
        // requested and apply is not called.
        if (CartoonUtils.isPageInvalid(page) || page.owner == null) {
            return;
        }
        loadedChapterId = page.owner.chapterCount;
        // getLoader's return value is not used; apply reads page.loader and returns early if it is
        // null.
        page.getLoader(enabled);
        apply();
    }

    public void sendDanmu(String content) {
        if (!CartoonUtils.isPageInvalid(currentPage) && currentPage.owner != null) {
            // Sending is dropped when there is no valid current page with an owner.
            currentPage.bindPath(content);
        }
    }

    /** 收起长按关闭的状态，恢复播放 */
    public void dismiss() {
        // Acts only from a non-zero state, so there is no needless pass over the page views.
        if (state != 0) {
            setState(0);
        }
    }

    /** 横竖屏变化后弹幕轨道重新布局 */
    public void onConfigChanged() {
        if (contentView == null) {
            return;
        }
        // Clears the tracks of each attached page view. The cast assumes each CartoonPageView's
        // image view is a ZoomImageView.
        for (int i = 0; i < contentView.getChildCount(); i++) {
            if (contentView.getChildAt(i) instanceof CartoonPageView) {
                ((ZoomImageView) ((CartoonPageView) contentView.getChildAt(i)).getImageView()).clearDanmu();
            }
        }
    }

    /** 阅读页销毁：释放两种模式下所有页的弹幕 */
    public void release(ChapterListController listAdapter, CartoonPagerAdaper pagerAdapter) {
        // Either adapter may be null. Each page's loader is released and then destroyed.
        releasePages(listAdapter == null ? null : listAdapter.getChapterList());
        releasePages(pagerAdapter == null ? null : pagerAdapter.getChapterList());
        contentView = null;
        currentPage = null;
    }

    private void releasePages(List<BookCache.PageEntry> pages) {
        if (pages == null) {
            return;
        }
        for (BookCache.PageEntry page : pages) {
            page.releaseLoader();
            page.destroyLoader();
        }
    }

    private boolean shouldRun() {
        return enabled && playing && state == 0 && scrollState == 0;
    }

    private void apply() {
        if (currentPage == null || currentPage.loader == null) {
            return;
        }
        if (shouldRun()) {
            currentPage.loader.resumeAll();
        } else {
            currentPage.loader.pauseAll();
        }
    }

    private void applyToViews() {
        if (contentView != null) {
            // Visibility depends only on enabled and state. playing and scrollState only pause
            // movement, while disabling or any non-zero state hides the tracks.
            boolean show = enabled && state == 0;
            for (int i = 0; i < contentView.getChildCount(); i++) {
                if (contentView.getChildAt(i) instanceof CartoonPageView) {
                    ((ZoomImageView) ((CartoonPageView) contentView.getChildAt(i)).getImageView()).setDanmuEnabled(show);
                }
            }
        }
        apply();
    }
}
