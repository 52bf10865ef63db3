/*
 * Gives every opened book a shared base. It loads or creates the book's database record and
 * forwards paging, chapter and position calls to a LayoutCore that is attached through
 * setLayoutCore. The static factory createBook picks a concrete subclass from the file extension.
 * The static deleteBook removes a book's rows and files. The bookItem record is shared state: the
 * constructor fills it, and updateUnlockChap and unlockMore write its unlock count back to the
 * database. Navigation methods call layoutCore directly, so it must be attached before they run.
 * getCurChapIndex, getPosition, getChapterName, getCatalogIndex and toCatalogIndex return 0, an
 * empty string or null when it is absent.
 */
package app.book;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.cartoon.CartoonUtils;
import app.ebook.ReadOrderManager;
import app.idea.IdeaManager;
import app.resource.LayoutInfo;
import app.util2.StringUtil;
import book.LocalBook;
import download.serialized.SerializedEpubUtil;
import reader.idea.NoteIdea;
import thread.ExecutorManager;

public abstract class BaseBook {
    public static final int CODE_20708 = 20708;
    public static final int CODE_20706 = 20706;
    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    public static final int DEFAULT_STATE = 0;
    public static final int CODE_405 = 405;
    public static final int CODE_406 = 406;
    public static final int CODE_407 = 407;
    public static final int CODE_408 = 408;
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_9 = 9;
    public static final int TYPE_10 = 10;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final int CODE_20707 = 20707;
    public static final int CODE_20704 = 20704;

    /**
     * Native layout engine that pages and navigates the book. It is null until setLayoutCore is
     * called, which is why several methods check it first.
     */
    public LayoutCore layoutCore;

    /**
     * True only when the constructor found no database record for the path and inserted a new one.
     */
    public boolean isNewBook;

    /**
     * Database record for the file. The constructor always leaves it non-null, either queried or
     * freshly inserted.
     */
    public BookItem bookItem;

    /**
     * Set to 1 by the constructor and read through getReadIndex; nothing in this class changes it
     * afterwards.
     */
    public int readIndex;
    /**
     * Copied from the file's book property for types 24 and 5. isChapterBased uses it to decide
     * whether those types count as chapter-based.
     */
    public boolean fineBook;
    public boolean autoFlip;

    /**
     * Held weakly so the book does not keep the IdeaManager reachable; set through setCallback.
     */
    public WeakReference<IdeaManager> callback;

    public List<ChapterItem> chapterItems;
    public LayoutInfo layoutInfo;

    /**
     * Read by getLayoutType and isZYEpubTrail. When it is null, those return 0 and false. Nothing
     * in this class assigns it.
     */
    public Book_Property bookProperty;
    public String bookName;
    public String readPosition;
    /**
     * Mirror of bookItem.mUnLockChap, kept in step by updateUnlockChap and unlockMore.
     */
    public int unlockChap;

    public abstract void addHighlight(BookHighLight bookHighLight, int offset);

    public abstract boolean deleteBookMark(BookMark bookMark);

    public abstract boolean deleteBookMarks(ArrayList<BookMark> bookMarks);

    public abstract void updateRemark(NoteIdea noteIdea, String remark);

    public abstract void close();

    public abstract long getChapterOffset(String nodeIDRangeStart, int catalogindex);

    public abstract String getChapterPosition();

    public abstract boolean addBookMark(String pageId, float xOffset, float yOffset);

    public abstract boolean hitTestPoint(String pos, float x, float y);

    public abstract boolean isLayoutReady();

    public abstract boolean isReady();

    public abstract boolean isSwitching();

    public abstract boolean openAtPosition();

    public abstract boolean isFirstPage();

    public abstract boolean isLastPage();

    public abstract boolean hasNextPage();

    public abstract boolean hasPrevPage();

    public abstract void setPageSize(float width, float height);

    public abstract void deleteHighlight(NoteIdea noteIdea);

    public abstract boolean isAvailable();

    public abstract boolean isLoading();

    public abstract boolean isBusy();

    public BaseBook(String filePath) {
        this.readIndex = 1;
        this.bookItem = DBAdapter.getInstance().queryBook(filePath);
        int bookType = LocalBook.getTypeFromPath(filePath);
        // When no record exists for the path, one is built with the subclass's type and the
        // current shelf class, then inserted. The row id returned by insertBook becomes mID, which
        // later queries such as loadHighLights rely on.
        if (this.bookItem == null) {
            this.isNewBook = true;
            this.bookItem = new BookItem(filePath);
            this.bookItem.mType = getBookType();
            this.bookItem.mBookSrc = 4;
            this.bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            this.bookItem.mID = DBAdapter.getInstance().insertBook(this.bookItem);
            // Types 10 and 9 read the book id from the file's own property, and only when the
            // record is new.
            if (bookType == 10 || bookType == 9) {
                Book_Property bookProperty = getBookProperty(filePath);
                if (bookProperty != null) {
                    this.bookItem.mBookID = bookProperty.getBookId();
                }
            }
        }
        // Types 24 and 5 refresh the resource id, name, type and fine-book flag from the file on
        // every construction, for new and existing records alike.
        if (bookType == 24 || bookType == 5) {
            Book_Property bookProperty2 = getBookProperty(filePath);
            if (bookProperty2 != null) {
                this.bookItem.mResourceId = bookProperty2.getBookMagazineId();
                this.bookItem.mResourceName = bookProperty2.getBookMagazineName();
                this.bookItem.mResourceType = bookProperty2.getZYBookType();
                this.fineBook = bookProperty2.isFineBookNotFromEbk;
                if (this.layoutCore != null) {
                    this.layoutCore.setFineBook(this.fineBook);
                }
            }
        }
        // The starting read position comes from the stored record; setReadPosition can replace it
        // later.
        this.readPosition = this.bookItem.mReadPosition;
        updateUnlockChap();
    }

    // Serialized epub files live in a directory named after the book id; recover the id from it.
    public static void fixEpubBookId(BookItem bookItem) {
        if (bookItem.mType == 24) {
            // Runs only when no id is known yet, the path is non-blank and the path lies under the
            // serialized epub root. An id that is already set is never overwritten.
            if (!(bookItem.mBookID != 0 || StringUtil.isBlank(bookItem.mFile) || !bookItem.mFile.startsWith(PATH.getSerializedEpubRootDir()))) {
                try {
                    int end = bookItem.mFile.lastIndexOf(File.separator);
                    // The id is the name of the file's parent directory. For a path ending in
                    // /1234/name, end points at the last separator, and the text between it and
                    // the previous separator is 1234. A non-numeric name throws, is logged and
                    // leaves mBookID unchanged.
                    bookItem.mBookID = Integer.parseInt(bookItem.mFile.substring(bookItem.mFile.lastIndexOf(File.separator, end - 1) + 1, end));
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        }
    }

    public static BaseBook createBook(String filePath) {
        // Returns null for a null path or a missing file. Otherwise the subclass is chosen by
        // exact string match on the extension. An extension matching none of the listed strings
        // falls through to LocalBookHandler, the same class used for txt.
        if (filePath == null) {
            return null;
        }
        if (!FILE.isExist(filePath)) {
            return null;
        }
        String ext = FILE.getExt(filePath);
        if ("ebk3".equals(ext)) {
            return new Ebk3ChapterPatch(filePath);
        }
        if ("txt".equals(ext)) {
            return new LocalBookHandler(filePath);
        }
        if ("epub".equals(ext)) {
            return new EpubChapterPatch(filePath);
        }
        if ("ebk2".equals(ext)) {
            return new DefaultChapterPatch(filePath);
        }
        if ("umd".equals(ext)) {
            return new OnlineBookHandler(filePath);
        }
        if ("opub".equals(ext)) {
            return new PdfChapterPatch(filePath);
        }
        if ("mobi".equals(ext)) {
            return new TextChapterPatch(filePath);
        }
        if ("zyepub".equals(ext)) {
            return new SerializedEpubChapterPatch(filePath);
        }
        return new LocalBookHandler(filePath);
    }

    public static Book_Property getBookProperty(String filePath) {
        // Reads the property straight from the file through a static layout call, so no layoutCore
        // is needed. The constructor uses it for types 9, 10, 24 and 5.
        return LayoutCore.getFileBookProperty(filePath);
    }

    public int getUnlockChap() {
        return this.unlockChap;
    }

    public boolean hasNextChap() {
        return this.layoutCore.hasNextChap();
    }

    public boolean hasPrevChap() {
        return this.layoutCore.hasPrevChap();
    }

    public void loadHighLights() {
        // Does nothing until layoutCore is attached. Each highlight row of this book goes to the
        // engine with its id, a type derived from its remark text, and its start and end
        // positions.
        if (this.layoutCore != null) {
            Cursor queryHighLights = DBAdapter.getInstance().queryHighLights(this.bookItem.mID);
            if (queryHighLights != null) {
                try {
                    while (queryHighLights.moveToNext()) {
                        this.layoutCore.addHighlightItem(queryHighLights.getLong(queryHighLights.getColumnIndex("id")), BookHighLight.getType(queryHighLights.getString(queryHighLights.getColumnIndex("remark"))), queryHighLights.getString(queryHighLights.getColumnIndex("positionstart")), queryHighLights.getString(queryHighLights.getColumnIndex("positionend")));
                    }
                } catch (Exception e) {
                    LOG.e(e);
                } finally {
                    Util.close(queryHighLights);
                }
            }
        }
    }

    public void updateUnlockChap() {
        // A stored positive unlock count wins. Otherwise, with a current chapter and a positive
        // sort order s, the count is derived from the current catalog index c. For example, c=7
        // and s=5 give 8 (c+1), and c=2 and s=5 give 4 (s-1). When neither case applies,
        // unlockChap keeps its value.
        if (this.bookItem.mUnLockChap > 0) {
            this.unlockChap = this.bookItem.mUnLockChap;
        } else if (this.layoutCore != null && this.layoutCore.getChapIndexCur() > -1 && ReadOrderManager.getInstance().getSortOrder() > 0) {
            if (toCatalogIndex(this.layoutCore.getChapIndexCur()) >= ReadOrderManager.getInstance().getSortOrder()) {
                this.unlockChap = toCatalogIndex(this.layoutCore.getChapIndexCur()) + 1;
            } else {
                this.unlockChap = ReadOrderManager.getInstance().getSortOrder() - 1;
            }
            // Persisted so that the next call takes the first branch and reuses this count.
            this.bookItem.mUnLockChap = this.unlockChap;
            DBAdapter.getInstance().updateBook(this.bookItem);
        }
    }

    public boolean isVerticalText() {
        // Layout type 2 forces vertical and 1 forces horizontal. Any other value, including 0 when
        // bookProperty is null, falls back to the reader setting, which applies only to
        // chapter-based books.
        if (getLayoutType() == 2) {
            return true;
        }
        if (getLayoutType() == 1) {
            return false;
        }
        return isChapterBased() && ConfigMgr.getInstance().getReadConfig().mIsVLayout;
    }

    public boolean isFineBook() {
        return this.fineBook;
    }

    public final boolean isNewBook() {
        return this.isNewBook;
    }

    public final boolean isBookOpened() {
        return this.layoutCore != null && this.layoutCore.isBookOpened();
    }

    public boolean isChapterBased() {
        // Types 1, 2, 8, 9, 10 and 25 are always chapter-based. Types 5 and 24 are chapter-based
        // only when not a fine book. Every other type is not.
        switch (getBookType()) {
            case 1:
            case 2:
                return true;
            case 5:
            case 24:
                return !isFineBook();
            case 8:
            case 9:
            case 10:
            case 25:
                return true;
            default:
                return false;
        }
    }

    public boolean isZYEpubTrail() {
        return this.bookProperty != null && this.bookProperty.isZYEpubTrail();
    }

    public void onStart() {
    }

    public void onLayout(int type) {
    }

    public int openBook() {
        // Opens the record's file in the engine and returns the engine's result code; layoutCore
        // must be attached.
        return this.layoutCore.openBook(this.bookItem.mFile, null);
    }

    public abstract void release();

    public boolean gotoNextChap() {
        this.layoutCore.onNextChap();
        return true;
    }

    public boolean gotoPrevChap() {
        this.layoutCore.onPrevChap();
        return true;
    }

    public void openBookAsync() {
        // Does nothing without a layout core or when the book is already open. Otherwise openBook
        // runs on a new thread and its result code is discarded.
        if (this.layoutCore != null && !this.layoutCore.isBookOpened()) {
            new Thread(new Runnable() {
                public void run() {
                    BaseBook.this.openBook();
                }
            }).start();
        }
    }

    public boolean isSpecialMode() {
        return false;
    }

    public void unlockMore() {
        // Adds the reader's sort mode value to the stored count, saves the record, then copies the
        // count into unlockChap. For example, a stored 10 and a sort mode of 5 give 15.
        this.bookItem.mUnLockChap += ReadOrderManager.getInstance().getSortMode();
        DBAdapter.getInstance().updateBook(this.bookItem);
        this.unlockChap = this.bookItem.mUnLockChap;
    }

    public void setCallback(WeakReference<IdeaManager> reference) {
        this.callback = reference;
    }

    public int getCatalogIndex(int chapIndex) {
        if (this.layoutCore == null) {
            return 0;
        }
        // Maps to a catalog index only when the opened book's info reports type 5 or 24; otherwise
        // chapIndex comes back unchanged. Unlike toCatalogIndex, a negative catalog index is
        // passed through as is.
        return (this.layoutCore.getBookInfo() == null || !(this.layoutCore.getBookInfo().mBookType == 5 || this.layoutCore.getBookInfo().mBookType == 24)) ? chapIndex : this.layoutCore.getChapterCatalogIndex(chapIndex);
    }

    public boolean gotoPage(int pageIndex) {
        // A negative index returns false without reaching the engine.
        if (pageIndex < 0) {
            return false;
        }
        return this.layoutCore.onGotoPage(pageIndex);
    }

    public void setBookName(String bookName2) {
        this.bookName = bookName2;
    }

    public void setReadPosition(String readPosition2) {
        this.readPosition = readPosition2;
    }

    public final BookItem getBookItem() {
        return this.bookItem;
    }

    public int getCurChapIndex() {
        if (this.layoutCore == null) {
            return 0;
        }
        return this.layoutCore.getChapIndexCur();
    }

    public String getPosition() {
        return this.layoutCore == null ? "" : this.layoutCore.getPosition();
    }

    public String getBookName() {
        return this.bookName;
    }

    public int getLayoutType() {
        if (this.bookProperty == null) {
            return 0;
        }
        return this.bookProperty.getLayoutType();
    }

    public String getReadPosition() {
        return this.readPosition;
    }

    public final int getReadIndex() {
        return this.readIndex;
    }

    public static boolean deleteBook(BookItem bookItem) {
        // Same as the two-argument form with delete set, so the book row itself is also removed.
        return deleteBook(bookItem, true);
    }

    public static boolean deleteBook(final BookItem bookItem, final boolean delete) {
        if (bookItem == null) {
            return false;
        }
        // The row id and path are read here; fixEpubBookId may then set mBookID, which the later
        // directory and chapter-list paths use.
        final long bid = bookItem.mID;
        String file = bookItem.mFile;
        // The delete flag only controls the book's own row; bookmarks and highlights are removed
        // in both cases.
        if (delete) {
            DBAdapter.getInstance().deleteBook(bid);
        }
        DBAdapter.getInstance().deleteBookMarkByBookId(bid);
        DBAdapter.getInstance().deleteHighLightByBookId(bid);
        // Type 24 books live in a per-id directory. For them the id is recovered first, pending
        // chapter downloads are cancelled and the whole directory is removed. Other types delete
        // the single file and clear the chapter cache on the executor.
        if (bookItem.mType == 24) {
            fixEpubBookId(bookItem);
            SerializedEpubUtil.cancelChapPackDownloads(bookItem.mBookID);
            FILE.deleteDirectorySafe(new File(PATH.getSerializedEpubBookDir(bookItem.mBookID)));
        } else {
            FILE.deleteFileSafe(file);
            ExecutorManager.execute(new Runnable() {
                public void run() {
                    FILE.clearChapCache(bookItem.mBookID);
                }
            });
        }
        // Cache, cover and chapter-list files are removed for every type.
        FILE.deleteFileSafe(PATH.getBookCachePathNamePostfix(file));
        FILE.deleteFileSafe(PATH.getCoverPathName(file));
        FILE.deleteFileSafe(PATH.getChapListPathName_New(bookItem.mBookID));
        // The cartoon directory is removed on a separate thread, and only when the download size
        // reports a completed download.
        if (CartoonUtils.isStatusDownloaded(bookItem.mDownTotalSize)) {
            new Thread(new Runnable() {
                public void run() {
                    FILE.deleteDirectorySafe(new File(PATH.getCartoonDir(String.valueOf(bookItem.mBookID))));
                }
            }).start();
        }
        // Returns true for any non-null item, whatever the individual deletions did.
        return true;
    }

    public boolean gotoPosition(String positon) {
        // A position that StringUtil.isEmpty rejects returns false without reaching the engine.
        if (StringUtil.isEmpty(positon)) {
            return false;
        }
        return this.layoutCore.onGotoPosition(positon);
    }

    public int toCatalogIndex(int chapterIndex) {
        int i;
        if (this.layoutCore == null) {
            return 0;
        }
        // Uses the same mapping as getCatalogIndex. For types 5 and 24, though, a negative catalog
        // index is clamped to 0, so updateUnlockChap never computes from a negative value for
        // those types.
        if (this.layoutCore.getBookInfo() == null || !(this.layoutCore.getBookInfo().mBookType == 5 || this.layoutCore.getBookInfo().mBookType == 24)) {
            i = chapterIndex;
        } else {
            int cataLogIndex = this.layoutCore.getChapterCatalogIndex(chapterIndex);
            i = cataLogIndex < 0 ? 0 : cataLogIndex;
        }
        return i;
    }

    public void setAutoFlip(boolean autoFlip2) {
        this.autoFlip = autoFlip2;
    }

    public boolean prevPage(int zoneX, int zoneY) {
        // Always returns true; the engine call gives no result to report.
        this.layoutCore.onPrevPage(zoneX, zoneY);
        return true;
    }

    public String getChapterName(String position) {
        return this.layoutCore == null ? null : this.layoutCore.getChapterNameByPosition(position);
    }

    public void setLayoutCore(LayoutCore layoutCore) {
        this.layoutCore = layoutCore;
    }

    public boolean gotoPercent(float percent) {
        // Accepts 0 to 1 inclusive; values outside that range return false without reaching the
        // engine.
        if (percent < 0.0f) {
            return false;
        }
        if (percent > 1.0f) {
            return false;
        }
        return this.layoutCore.onGotoPercent(percent);
    }

    public boolean nextPage(int zoneX, int zoneY) {
        // Always returns true, like prevPage.
        this.layoutCore.onNextPage(zoneX, zoneY);
        return true;
    }

    public abstract int getPageIndex();

    public abstract int getPageCount();

    public int getSubPageIndex() {
        // Defaults to 0 for books without sub-pages; getSubPageCount does the same.
        return 0;
    }

    public int getSubPageCount() {
        return 0;
    }

    public abstract void drawPage(Object handler, float xOffset, float yOffset);

    public abstract ArrayList<BookMark> getBookMarks();

    public abstract ArrayList<ChapterItem> getChapterItems(boolean forceDrmCheck);

    public abstract String getChapterNameOf(String nodeIDRangeStart);

    public abstract ArrayList<NoteIdea> getPages();

    public abstract Positon getPositionOf(String position);

    public abstract ArrayList<BookHighLight> getHighLights();

    public abstract LayoutInfo getLayoutInfo();

    public abstract int getBookType();
}
