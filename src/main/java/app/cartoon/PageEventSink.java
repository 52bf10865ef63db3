/*
 * Holds the reading state of one cartoon book: its id, the chapter id and a page index starting at
 * 1, and the shelf BookItem or a temporary one. Chapter headers are loaded through a
 * CartoonPaintQueue that is created lazily, and page images through LoadManager's
 * CartoonPageLoader. Both report back to the reader by APP messages. close stops both and drops
 * the book's decoder cores from CartoonCache. Bookmarks and saved positions use the position
 * string made by CartoonUtils.setReadPosition, and touch the database only for items with a
 * positive mID.
 */
package app.cartoon;

import android.app.Activity;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.cartoon2.CartoonHeadManager;
import app.util2.StringUtil;

/**
 * 漫画阅读模型：当前书籍、阅读位置（章节id + 1起的页码）、章节头与图片的加载，以及书签和书架操作。
 */
public class PageEventSink {
    public String bookId;
    public int chapterId;
    public int pageIndex;
    public BookItem bookItem;
    public CartoonPaintQueue paintQueue;
    public final LoadManager loadManager = new LoadManager();

    public PageEventSink(String bookId, int chapterId, int pageIndex) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.pageIndex = pageIndex;
    }

    /**
     * 读书架记录；不在书架的书用一个不入库的临时记录（mID 为 -1），章节头到达后补书名。
     */
    public void prepare() {
        BookItem item = CartoonUtils.getBookById(bookId);
        if (item == null) {
            // The chapter is clamped to at least 1, so chapter 0 uses the path for chapter "1". A
            // non-numeric book id gives mBookID -1 through getBookIdNum.
            item = new BookItem(PATH.getPaintPath(bookId, String.valueOf(Math.max(chapterId, 1))));
            item.mBookID = (int) getBookIdNum();
            item.mName = "";
        }
        bookItem = item;
    }

    /** 同一本书重新打开：丢弃排队的章节头和图片任务，重读书架记录 */
    public void reset() {
        // Queued page tasks and the pending header task are dropped before the record is re-read,
        // so a book added to the shelf in the meantime is picked up.
        loadManager.clear();
        CartoonHeadManager.getInstance().cancelCurrentTask();
        prepare();
    }

    /** 回到前台：被拒绝过的流量提示下次重新询问 */
    public void resume() {
        loadManager.reset();
    }

    public void close() {
        if (paintQueue != null) {
            paintQueue.stop();
            paintQueue = null;
        }
        loadManager.shutdown();
        CartoonCache.removeBook(bookId);
    }

    public String getBookId() {
        return bookId;
    }

    /**
     * A non-numeric id gives -1 instead of throwing.
     */
    public long getBookIdNum() {
        try {
            return Long.parseLong(bookId);
        } catch (Exception e) {
            return -1L;
        }
    }

    public BookItem getBookItem() {
        if (bookItem == null) {
            prepare();
        }
        return bookItem;
    }

    public int getChapterId() {
        return chapterId;
    }

    public String getChapterIdText() {
        return String.valueOf(chapterId);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPosition(int chapterId, int pageIndex) {
        this.chapterId = chapterId;
        this.pageIndex = pageIndex;
    }

    /** 当前位置，格式同 CartoonUtils.setReadPosition */
    public String getReadPosition() {
        // Side effect: writes the current position into the item's mReadPosition before returning
        // it. The bookmark methods rely on this for their lookups.
        BookItem item = getBookItem();
        CartoonUtils.setReadPosition(item, chapterId, pageIndex);
        return item.mReadPosition;
    }

    public int parseChapterId(String position) {
        return CartoonUtils.parseOpenPosition(position)[0];
    }

    public int parsePageIndex(String position) {
        return CartoonUtils.parseOpenPosition(position)[1];
    }

    /**
     * 云端进度可用：能解析、章节不超过已知的总章数，且不同于当前位置
     */
    public boolean isValidPosition(String position) {
        // Example: with 30 chapters and the reader at chapter 5 page 3, a position parsing to
        // chapter 31 fails, 5/3 fails as unchanged, and 6/1 passes. A total of 0 means unknown, so
        // there is no upper bound.
        if (StringUtil.isNullOrEmpty(position) || !position.contains("$##")) {
            return false;
        }
        int[] pos = CartoonUtils.parseOpenPosition(position);
        int total = CartoonUtils.getChapterTotal(bookId);
        if (pos[0] < 1 || pos[1] < 1 || (total > 0 && pos[0] > total)) {
            return false;
        }
        return pos[0] != chapterId || pos[1] != pageIndex;
    }

    /** 章节名：chapterIndex 从 0 起，先取缓存的章节头 */
    public String getChapterName(int chapterIndex) {
        int chapter = chapterIndex + 1;
        // Index 0 reads chapter 1's header. The header's url field serves as the name, and the
        // fallback is the formatted resource string with the chapter number.
        BookCache head = CartoonHeadManager.getInstance().getHead(PATH.getCartoonPaintHeadPath(bookId, String.valueOf(chapter)));
        if (head != null && !StringUtil.isNullOrEmpty(head.url)) {
            return head.url;
        }
        return String.format(APP.getString(R.string.cartoon_read_bookmark_chapter), chapter);
    }

    /** 是否有目录可看：目录文件里记有章节 */
    public boolean getBookStatus() {
        return CartoonUtils.getChapterTotal(bookId) > 0;
    }

    public boolean isFinished() {
        BookItem item = getBookItem();
        return item != null && item.mBookOverStatus == 1;
    }

    public boolean isInShelf() {
        BookItem item = getBookItem();
        // Temporary records have mID -1 and are never in the shelf. Hidden shelf records also
        // count as not in the shelf.
        return item != null && item.mID > 0 && !item.mShelfHide;
    }

    public void addToBookshelf() {
        BookItem item = getBookItem();
        // bookItem is replaced by the shelf record. Chapter and page are clamped to at least 1,
        // and a name already learned is kept.
        bookItem = CartoonUtils.getOrCreateBookItem(bookId, Math.max(chapterId, 1), Math.max(pageIndex, 1),
                item == null ? "" : item.mName);
        CartoonHelper.setInShelf(true);
    }

    /** 写回书架记录的阅读位置；不在书架的书不写库 */
    public void saveReadPosition() {
        BookItem item = getBookItem();
        // Chapter below 1 means there is no position yet. For records without a positive mID, the
        // position changes only in memory.
        if (item == null || chapterId < 1) {
            return;
        }
        CartoonUtils.setReadPosition(item, chapterId, Math.max(pageIndex, 1));
        if (item.mID > 0) {
            CartoonUtils.updateBookInfo(item);
        }
    }

    private BookMark findBookmark() {
        BookItem item = getBookItem();
        if (item == null || item.mID <= 0) {
            return null;
        }
        String position = getReadPosition();
        // Compares the current position string with each of the book's marks in turn and returns
        // the first match.
        ArrayList<BookMark> marks = DBAdapter.getInstance().queryBookMarksA(item.mID);
        for (BookMark mark : marks) {
            if (mark != null && position.equals(mark.mPositon)) {
                return mark;
            }
        }
        return null;
    }

    public boolean hasBookmark() {
        BookItem item = getBookItem();
        return item != null && item.mID > 0
                && DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(item.mID, getReadPosition());
    }

    /** 书签挂在书架记录上，不在书架的书加不了 */
    public boolean addBookmark(String chapterName) {
        BookItem item = getBookItem();
        if (item == null || item.mID <= 0) {
            return false;
        }
        BookMark mark = new BookMark();
        mark.mBookID = item.mID;
        mark.mPositon = getReadPosition();
        mark.mSummary = chapterName;
        mark.mDate = System.currentTimeMillis();
        // Only a return of -1 from the insert counts as failure.
        return DBAdapter.getInstance().insertBookMark(mark) != -1;
    }

    public boolean deleteBookmark() {
        BookMark mark = findBookmark();
        return mark != null && DBAdapter.getInstance().deleteBookMark(mark.mID);
    }

    /** 批量购买下单页 */
    public void requestOrder() {
        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        CartoonUtils.openReFee(activity, URL.appendURLParam(URL.URL_CARTOON_ORDER_CREATEBATCH
                + "&bid=" + bookId + "&cid=" + chapterId));
    }

    /**
     * 请求章节头：已下载的章节文件直接解析，否则走计费接口。结果以 910012 等消息回到阅读页。
     */
    public void loadChapter(String paintPath, int chapterId, int pageIndex, int loadMode) {
        // A chapter id below 1 is answered at once with message 910020 and nothing is queued.
        if (chapterId < 1) {
            APP.sendEmptyMessage(910020);
            return;
        }
        // The queue is created on first use and reused until close stops it.
        if (paintQueue == null) {
            paintQueue = new CartoonPaintQueue();
        }
        paintQueue.enqueue(paintPath, PATH.getCartoonPaintHeadPath(bookId, String.valueOf(chapterId)),
                bookId, chapterId, 0, loadMode);
    }

    /** 请求一页图片，结果以 910015 / 910016 回来 */
    public void loadPage(BookCache.PageEntry entry, int priority) {
        // Invalid entries and entries without an owner are ignored. The image path is built from
        // the owner's bookId, its chapterCount and the entry's index.
        if (CartoonUtils.isPageInvalid(entry) || entry.owner == null) {
            return;
        }
        loadManager.init();
        loadManager.loader.createTask(entry, PATH.getPaintPagePath(entry.owner.bookId,
                String.valueOf(entry.owner.chapterCount), String.valueOf(entry.index)), priority);
    }

    /** 列表/翻页绑定一页时调用：没有图的页去加载 */
    public void onPageBound(BookCache.PageEntry entry, int priority) {
        loadPage(entry, priority);
    }

    /**
     * 一页图片到达：补书名，最后一章的最后一页到达时标记读完（910019，不弹提示）
     */
    public void onPaintLoaded(BookCache chapter, String bookId, int chapterId, int pageIndex) {
        // Ignores null chapters and arrivals for a different book, which can happen after
        // switching books. The name is filled only while it is still empty.
        if (chapter == null || !this.bookId.equals(bookId)) {
            return;
        }
        BookItem item = getBookItem();
        if (item != null && StringUtil.isNullOrEmpty(item.mName) && !StringUtil.isNullOrEmpty(chapter.title)) {
            item.mName = chapter.title;
        }
        int total = CartoonUtils.getChapterTotal(bookId);
        // Example: with 12 chapters, the arrival of page 20 of chapter 12 in a 20-page chapter
        // sends 910019 with FALSE. Total 0 never sends it.
        if (total > 0 && chapterId >= total && pageIndex >= chapter.getPageCount()) {
            APP.sendMessage(910019, Boolean.FALSE);
        }
    }

    /**
     * 图片加载器的生命周期：init 时才建线程；setAllowMobileNet 回答流量提示。
     */
    public static class LoadManager {
        public CartoonPageLoader loader;

        /**
         * Synchronized so two threads cannot each create a loader. shutdown sets it back to null,
         * so a later init makes a fresh one.
         */
        public synchronized void init() {
            if (loader == null) {
                loader = new CartoonPageLoader();
            }
        }

        /** 被拒绝的流量请求回到未询问状态，下一页重新提示 */
        public void reset() {
            if (loader != null) {
                loader.clearPauseMode();
            }
        }

        public void setAllowMobileNet(boolean allow) {
            // init first, so the loader is never null here.
            init();
            loader.setPaused(allow);
        }

        public void clear() {
            if (loader != null) {
                loader.clearAll();
                loader.resetMode();
            }
        }

        public synchronized void shutdown() {
            if (loader != null) {
                loader.shutdown();
                loader = null;
            }
        }
    }

    /**
     * 解码核心缓存，键见 CartoonUtils.buildContentKey
     */
    public static class CartoonCache {
        /**
         * Shared by every open book. ConcurrentHashMap lets removeBook remove through its iterator
         * while other threads put entries, without ConcurrentModificationException.
         */
        private static final Map<String, cartcore> CORES = new ConcurrentHashMap<>();

        public static String buildKey(String bookId, int chapterId, boolean online) {
            return CartoonUtils.buildContentKey(bookId, chapterId, online);
        }

        public static cartcore get(String key) {
            return key == null ? null : CORES.get(key);
        }

        public static void put(String key, cartcore core) {
            if (key != null && core != null) {
                CORES.put(key, core);
            }
        }

        public static void removeBook(String bookId) {
            // The trailing underscore limits the match to this book: removing book "12" matches
            // "Core_12_..." but not "Core_123_...".
            String prefix = "Core_" + bookId + "_";
            Iterator<String> it = CORES.keySet().iterator();
            while (it.hasNext()) {
                if (it.next().startsWith(prefix)) {
                    it.remove();
                }
            }
        }
    }
}
