/*
 * Base class for book handlers that supply the extra items drawn after each chapter's text. It
 * registers itself with the layout core as the chapter-patch callback in openBook, and each
 * loadChapterFooter call then builds that chapter's list: an optional reward-video item, an ad
 * footer only when no reward item came back and the chapter was never rewarded, and an item from
 * chapCache. browserFragment must be set through setBrowserFragment first, or the reward and ad
 * steps are skipped. The lazily built rewardVideoManager and the last rewarded chapter index carry
 * over from one footer request to the next.
 */
package app.book;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.util.ScanTool;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.business.rewardVideo.ChapRewardVideoManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.LOG;

import galvono.GalvoNoManager;
import freemode.FreeModeChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class ChapterPatchBase extends BaseBookHandler implements JNIChapterPatchLoadCallback {
    /**
     * File-count threshold for the chapter directory; above it the weekly check deletes every file
     * in that directory.
     */
    public static final int MAX_CHAP_FILE_COUNT = 15000;
    public BookBrowserFragment browserFragment;
    public GalvoNoManager chapCache;
    public int pendingChapIndex = -1;
    public ChapRewardVideoManager rewardVideoManager;
    /**
     * Starts at Integer.MIN_VALUE so no real chapter index matches before a reward-video item has
     * been produced.
     */
    public int rewardedChapIndex = Integer.MIN_VALUE;

    public ChapterPatchBase(String filePath) {
        super(filePath);
    }

    @Override
    public int openBook() {
        // The callback is registered before the base class opens the book, so it is already in
        // place once opening starts.
        layoutCore.setChapterPatchLoadCallback(this);
        int result = super.openBook();
        cleanChapDirIfStale();
        // Only adopts a cover file that already exists on disk; nothing is created here when it is
        // missing.
        if (bookItem.mCoverPath == null) {
            String coverPath = PATH.getCoverPathName(bookItem.mFile);
            if (new File(coverPath).exists()) {
                bookItem.mCoverPath = coverPath;
            }
        }
        return result;
    }

    // At most once a week, empty the chapter directory when it holds too many files.
    private void cleanChapDirIfStale() {
        long lastCheck = SPHelper.getInstance().getLong("chap_dir_checked_time", 0L);
        long now = System.currentTimeMillis();
        if (now - lastCheck > 604800000L) {
            // The timestamp is stored before counting, so the scan runs at most once per 604800000
            // ms (7 × 24 × 3600 × 1000) even when deletion is skipped; a first run reads 0 and
            // always scans.
            SPHelper.getInstance().setLong("chap_dir_checked_time", now);
            int fileCount = ScanTool.getFileCountInDir(PATH.getChapDir());
            if (fileCount > MAX_CHAP_FILE_COUNT) {
                ScanTool.delFilesInDir(PATH.getChapDir());
            }
        }
    }

    /**
     * Returns 0 until chapCache has been assigned.
     */
    public int getChapCount() {
        GalvoNoManager giftManager = this.chapCache;
        return giftManager != null ? giftManager.getCount() : 0;
    }

    public boolean isContentReady() {
        GalvoNoManager giftManager = this.chapCache;
        return giftManager != null && giftManager.isGiftSwitchOn();
    }

    public boolean isLayoutReady2() {
        GalvoNoManager giftManager = this.chapCache;
        return giftManager != null && giftManager.isLineSwitchOn();
    }

    /** 整本购买的书: 章末不放激励视频, 也不放广告页脚; 按章收费的书为 false */
    public boolean isFreeChapter() {
        return false;
    }

    public void setBrowserFragment(BookBrowserFragment fragment) {
        this.browserFragment = fragment;
    }

    /**
     * Never returns null; the list may be empty, and any Throwable ends the work early, returning
     * only the items added before it.
     */
    @Override // com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback
    public List<JNIChapterPatchItem> loadChapterFooter(int chapIndex) {
        List<JNIChapterPatchItem> chapterPatchItems = new ArrayList<>();
        try {
            if (this.browserFragment != null) {
                if (this.rewardVideoManager == null) {
                    this.rewardVideoManager = new ChapRewardVideoManager();
                }
                // A book id of 0 stands for a book without a known id and is passed on as the
                // offline flag below.
                int bookId = this.bookProperty == null ? 0 : this.bookProperty.getBookId();
                int pageStart = this.browserFragment.bookProvider != null ? this.browserFragment.bookProvider.getPageIndex() : 0;
                JNIChapterPatchItem rewardVideoItem = null;
                boolean skipForEffectMode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3;
                // In free mode a reward item needs a known non-zero book id; outside free mode the
                // id is not checked; either way ad blocking and effect mode 3 rule it out.
                if (((FreeControl.getInstance().isCurrentFreeMode() && this.bookProperty != null && this.bookProperty.getBookId() != 0) || !FreeControl.getInstance().isCurrentFreeMode()) && !FreeModeChecker.isAdBlocked() && !skipForEffectMode) {
                    String bookName = this.bookProperty == null ? "" : this.bookProperty.getBookName();
                    this.rewardVideoManager.setBgColor(this.browserFragment.configChanger.getRenderConfig().getBgColor());
                    this.rewardVideoManager.setFontColor(this.browserFragment.configChanger.getRenderConfig().getFontColor());
                    boolean isOffline = bookId == 0;
                    rewardVideoItem = this.rewardVideoManager.loadJNIChapterPatchItem(bookId, chapIndex, isOffline, isFreeChapter(), pageStart);
                    LOG.D("GZGZ", rewardVideoItem == null ? "rewardVideoItem==null" : rewardVideoItem.toString());
                    if (rewardVideoItem != null) {
                        // Recording the chapter keeps the ad footer from being added for it on
                        // later requests, even if the manager returns null next time.
                        this.rewardedChapIndex = chapIndex;
                        chapterPatchItems.add(rewardVideoItem);
                        if (this.browserFragment != null) {
                            showChapEndRewardVideo(bookId, bookName, chapIndex, this.browserFragment.getChapterEndType());
                        }
                    }
                }
                // Skipped when the book overrides isFreeChapter to true, or when a reward item was
                // just added.
                if (rewardVideoItem == null && this.rewardedChapIndex != chapIndex && !isFreeChapter() && !FreeModeChecker.isAdBlocked() && !skipForEffectMode) {
                    IAdView webRenderView = this.browserFragment.getAdView();
                    if (webRenderView != null && AdUtil.isShowAdFooter(webRenderView, chapIndex, this.browserFragment.getBookKey(), this.browserFragment.isChargeable())) {
                        String footerHtml = AdUtil.getAdFooterHtml(webRenderView, chapIndex);
                        if (!TextUtils.isEmpty(footerHtml)) {
                            // The footer is passed as UTF-8 bytes, with empty strings for the
                            // first two arguments.
                            chapterPatchItems.add(new JNIChapterPatchItem("", "", footerHtml.getBytes("utf-8")));
                        }
                    }
                }
            }
            // 章末打赏: 作者与送礼的读者
            JNIChapterPatchItem giftItem = this.chapCache == null ? null : this.chapCache.getPatchItem(chapIndex);
            if (giftItem != null) {
                chapterPatchItems.add(giftItem);
            }
        } catch (Throwable th) {
        }
        return chapterPatchItems;
    }

    @Override
    public int getCurChapIndex() {
        if (this.layoutCore == null) {
            return 0;
        }
        int curChapIdx = super.getCurChapIndex();
        // Types 5 and 24 are the codes EpubChapterPatch and SerializedEpubChapterPatch return from
        // getBookType; for them the layout index is mapped to a catalog index, and a negative
        // result becomes 0.
        if (this.layoutCore.getBookInfo() != null && (this.layoutCore.getBookInfo().mBookType == 5 || this.layoutCore.getBookInfo().mBookType == 24)) {
            curChapIdx = this.layoutCore.getChapterCatalogIndex(curChapIdx);
            if (curChapIdx < 0) {
                return 0;
            }
            return curChapIdx;
        }
        return curChapIdx;
    }

    /**
     * Does nothing until loadChapterFooter has created the manager.
     */
    public void showChapEndRewardVideo(int bookID, String bookName, int chapterIndex, String type) {
        ChapRewardVideoManager chapRewardVideoManager = this.rewardVideoManager;
        if (chapRewardVideoManager != null) {
            chapRewardVideoManager.showChapEndRewardVideoEvent(type, bookName, bookID, chapterIndex);
        }
    }
}
