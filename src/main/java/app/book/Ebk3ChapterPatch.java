/*
 * Handler for type-10 books that can fetch chapter files on demand. When opening, it copies the
 * book's properties into its record and saves it. If the saved position points to a chapter that
 * is missing from the layout but present as a cached file, that file is appended before the
 * position is opened. After each chapter is laid out, onLayout queues downloads for the missing,
 * uncached chapters in a window after it. Online books get their chapter list from a lazily
 * created ChapterList, and its version fields back the sub-page getters.
 */
package app.book;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

import app.bookupdate.ChapterList;
import app.download2.CapDownloadManager;
import app.download2.ChapDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Ebk3ChapterPatch extends ChapterPatchBase {
    public ChapterList chapterListLoader;

    public Ebk3ChapterPatch(String filePath) {
        super(filePath);
    }

    /** ebk3 是整本收费的书 */
    @Override
    public boolean isFreeChapter() {
        return true;
    }

    /**
     * Asks the layout core; whether a cached file exists is checked separately by isChapCached.
     */
    private boolean isChapMissing(int chapId) {
        return this.layoutCore.isMissingChap(chapId);
    }

    @Override
    public boolean openAtPosition() {
        if (this.layoutCore == null) {
            return false;
        }
        this.bookProperty = this.layoutCore.getBookProperty();
        if (this.bookProperty != null) {
            this.bookItem.mAuthor = this.bookProperty.getBookAuthor();
            this.bookItem.mName = this.bookProperty.getBookName();
            this.bookItem.mBookID = this.bookProperty.getBookId();
            this.bookItem.mType = this.bookProperty.getBookType();
            DBAdapter.getInstance().updateBook(this.bookItem);
        }
        applyReadConfig();
        this.layoutCore.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
        this.layoutCore.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");
        initRecommender();
        loadHighLights();
        String readPostion = this.readPosition;
        // Positions of these two forms get "_text_" plus up to the first 64 characters of the read
        // summary appended: a 100-character summary adds its first 64 characters, a 10-character
        // one adds all 10.
        if (readPostion != null && (readPostion.startsWith("|EBK3_byte_") || readPostion.startsWith("/EBK3_c_"))) {
            String sumary = this.bookItem.mReadSumary;
            if (sumary != null) {
                int len = sumary.length();
                readPostion = (readPostion + "_text_") + sumary.substring(0, len > 64 ? 64 : len);
            }
        }
        if (!(readPostion == null || "".equals(readPostion))) {
            int chap_id = core.getPositionChapIndex(readPostion);
            // Only a chapter that is absent from the layout but has a file under
            // PATH.getChapPathName is appended, so openPosition can reach it.
            if (isChapMissing(chap_id) && isChapCached(this.bookProperty, chap_id)) {
                this.layoutCore.appendChap(PATH.getChapPathName(this.bookItem.mBookID, chap_id), 10, null);
            }
        }
        return this.layoutCore.openPosition(readPostion, this.autoFlip);
    }

    @Override
    public void setPageSize(float w, float h) {
        // The new-chapter count is cleared before the base class relays out the pages.
        this.bookItem.mNewChapCount = 0;
        super.setPageSize(w, h);
    }

    @Override
    public boolean isLoading() {
        // True only when the record's type equals 10, the code getBookType returns.
        return this.bookItem != null && this.bookItem.mType == 10;
    }

    public boolean needsCache(int chapIdx) {
        return isChapMissing(chapIdx) && !isChapCached(this.bookProperty, chapIdx);
    }

    /**
     * Example: chapIdx 5 with mEbk3CacheChapLen 3 covers chapters 6, 7 and 8. The first loop sends
     * chapters to CapDownloadManager up to startChap + mode and stops as soon as isPaused() is
     * false; the second loop resumes at the chapter where the first stopped and queues the rest on
     * ChapDownloadManager. Nothing happens while bookProperty is null.
     */
    public void cacheChapters(int chapIdx) {
        if (this.bookProperty != null) {
            LOG.E("LOG", "try cache:" + chapIdx);
            int startChap = chapIdx + 1;
            int maxChap = ConfigMgr.getInstance().getReadConfig().mEbk3CacheChapLen + startChap;
            // The book's earlier tasks are removed and CapDownloadManager is reset before any new
            // request is made.
            ChapDownloadManager.getInstance().removeTasks(this.bookProperty.getBookId(), 1);
            CapDownloadManager.getInstance().resetAll();
            List<Integer> tasklist = new ArrayList<>();
            int i = CapDownloadManager.getInstance().mode + startChap;
            int chap = startChap;
            CapDownloadManager.getInstance().updateNetworkFlag(this.bookProperty.getBookId());
            while (chap < i && chap < maxChap && CapDownloadManager.getInstance().isPaused()) {
                if (isChapMissing(chap) && !isChapCached(this.bookProperty, chap)) {
                    CapDownloadManager.getInstance().requestChapter(this.bookProperty.getBookId(), chap);
                }
                chap++;
            }
            while (chap < maxChap) {
                boolean isChapMissing = isChapMissing(chap);
                boolean isChapCached = isChapCached(this.bookProperty, chap);
                if (isChapMissing && !isChapCached) {
                    tasklist.add(Integer.valueOf(chap));
                }
                chap++;
            }
            for (int i2 = 0; i2 < tasklist.size(); i2++) {
                LOG.E("LOG", "cache" + tasklist.get(i2));
                ChapDownloadManager.getInstance().requestChapter(this.bookProperty.getBookId(), tasklist.get(i2).intValue(), 1);
            }
        }
    }

    @Override
    public int getSubPageCount() {
        // Reports the loader's previousVersion, or 0 while no loader exists.
        return this.chapterListLoader == null ? 0 : this.chapterListLoader.previousVersion;
    }

    @Override
    public int getSubPageIndex() {
        if (this.chapterListLoader == null) {
            return 0;
        }
        // A positive remoteVersion takes precedence over cachedVersion.
        if (this.chapterListLoader.remoteVersion > 0) {
            return this.chapterListLoader.remoteVersion;
        }
        return this.chapterListLoader.cachedVersion;
    }

    /**
     * The book property is read before the existence check. Returns true for a missing book file,
     * false when the file holds the chapter, and otherwise true unless a cached chapter file
     * exists; a null property counts as not cached.
     */
    public static boolean isChapAbsent(String bookPath, int chapIndex) {
        Book_Property bookProperty = LayoutCore.getFileBookProperty(bookPath);
        if (!new File(bookPath).exists()) {
            return true;
        }
        if (core.hasChap(bookPath, chapIndex)) {
            return false;
        }
        return !isChapCached(bookProperty, chapIndex);
    }

    @Override
    public ArrayList<ChapterItem> getChapterItems(boolean forceDrmCheck) {
        // Books without properties or not online use the base class's chapter list; the first
        // online call creates the loader and fetches, and later calls refresh with forceDrmCheck.
        if (this.bookProperty == null || !this.bookProperty.isOnline()) {
            return super.getChapterItems(forceDrmCheck);
        }
        if (this.chapterListLoader == null) {
            this.chapterListLoader = new ChapterList(this.bookItem);
            return this.chapterListLoader.fetchChapters();
        }
        return this.chapterListLoader.refreshChapters(forceDrmCheck);
    }

    /**
     * A null property always counts as not cached.
     */
    public static boolean isChapCached(Book_Property bookProperty, int chapIdx) {
        if (bookProperty == null) {
            return false;
        }
        return new File(PATH.getChapPathName(bookProperty.getBookId(), chapIdx)).exists();
    }

    @Override
    public void onLayout(int chapIdx) {
        cacheChapters(chapIdx);
    }

    @Override
    public int getBookType() {
        return 10;
    }
}
