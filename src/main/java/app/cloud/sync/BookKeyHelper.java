/*
 * Builds the string keys cloud sync uses to match books, bookmarks and highlights, gives the sort
 * orders for bookmark, highlight and note lists, and puts a cloud-shelf book on the local shelf.
 * All the key methods end in one of the two buildKey overloads. These join the parts with an
 * underscore and turn null parts into empty strings. The Object-taking variants first convert the
 * book key with String.valueOf. Position ordering goes through core.comparePosition; note ordering
 * compares chapter ids first.
 */
package app.cloud.sync;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.MD5;

import android.os.Handler;
import android.widget.ImageView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.Comparator;

import app.download2.BookDownloadManager;
import sync.model.LocalBook;

import reader.idea.HighlightNote;
import reader.idea.NoteIdea;

/**
 * 云同步用的书籍键与笔记唯一键（uniquecheck）。
 * 书籍键：在线书为书籍id，本地书为文件名的 md5；
 * 书签键 = 书籍键_位置；划线键 = 书籍键_起始位置_结束位置（服务端按子串校验位置）。
 */
public class BookKeyHelper {

    private static final String SEPARATOR = "_";

    public static String getBookKey(BookItem item) {
        if (item == null) return "";
        // A positive book id is the key. Otherwise the key is the md5 of the file's base name, so
        // equally named files in different folders share it; a null path hashes the empty name.
        if (item.mBookID > 0) return String.valueOf(item.mBookID);
        String file = item.mFile == null ? "" : new File(item.mFile).getName();
        return MD5.getMD5(file);
    }

    public static String bookKeyOf(BookItem item) {
        return getBookKey(item);
    }

    /** 书签键 */
    public static String buildKey(String bookKey, String position) {
        // Example: ("1024", "300") gives "1024_300"; (null, null) gives "_".
        return (bookKey == null ? "" : bookKey) + SEPARATOR + (position == null ? "" : position);
    }

    /** 划线键 */
    public static String buildKey(String bookKey, String positionS, String positionE) {
        // Example: ("1024", "300", "360") gives "1024_300_360".
        return buildKey(bookKey, positionS) + SEPARATOR + (positionE == null ? "" : positionE);
    }

    public static String buildBookmarkKey(String bookKey, String position) {
        return buildKey(bookKey, position);
    }

    public static String getBookmarkKey(String bookKey, String position) {
        return buildKey(bookKey, position);
    }

    public static String getMarkKey(String bookKey, String position) {
        return buildKey(bookKey, position);
    }

    public static String makeMarkKey(Object bookKey, String position) {
        // String.valueOf on a null Object gives "null", so a null key here yields "null_300"
        // rather than "_300".
        return buildKey(String.valueOf(bookKey), position);
    }

    public static String buildHighlightKey(String bookKey, String positionS, String positionE) {
        return buildKey(bookKey, positionS, positionE);
    }

    public static String getHighlightKey(String bookKey, String positionS, String positionE) {
        return buildKey(bookKey, positionS, positionE);
    }

    public static String getUniqueKey(String bookKey, String positionS, String positionE) {
        return buildKey(bookKey, positionS, positionE);
    }

    public static String uniqueOf(String bookKey, String positionS, String positionE) {
        return buildKey(bookKey, positionS, positionE);
    }

    public static String buildUnique(String bookKey, String positionS, String positionE) {
        return buildKey(bookKey, positionS, positionE);
    }

    public static String buildUniqueKey(Object bookKey, String positionS, String positionE) {
        return buildKey(String.valueOf(bookKey), positionS, positionE);
    }

    /** 按书中位置排序书签 */
    public static Comparator<BookMark> getBookmarkComparator() {
        return (a, b) -> core.comparePosition(a.mPositon, b.mPositon);
    }

    /** 按起始位置排序划线 */
    public static Comparator<BookHighLight> getHighlightComparator() {
        return (a, b) -> core.comparePosition(a.positionS, b.positionS);
    }

    public static Comparator<BookHighLight> getHighlightListComparator() {
        return getHighlightComparator();
    }

    /** 百分比想法：先章节，再章内百分比 */
    public static Comparator<HighlightNote> getScaleNoteComparator() {
        return (a, b) -> a.chapterId != b.chapterId ? Integer.compare(a.chapterId, b.chapterId)
                : Double.compare(a.percent, b.percent);
    }

    /** 笔记列表：先章节；同章的划线按位置，其余按创建时间 */
    public static Comparator<NoteIdea> getComparator() {
        // Mixed pairs, or pairs of neither kind in the same chapter, fall back to comparing the
        // style field as a long.
        return (a, b) -> {
            if (a.getChapterId() != b.getChapterId()) {
                return Integer.compare(a.getChapterId(), b.getChapterId());
            }
            if (a instanceof BookHighLight && b instanceof BookHighLight) {
                return core.comparePosition(a.positionS, b.positionS);
            }
            if (a instanceof HighlightNote && b instanceof HighlightNote) {
                return Double.compare(((HighlightNote) a).percent, ((HighlightNote) b).percent);
            }
            return Long.compare(a.style, b.style);
        };
    }

    /** 云书架条目加入书架后的回调 */
    public interface OpenListener {
        void onOpen(LocalBook book, ImageView bookCoverImage);

        void onStateChanged(String filePath, boolean isToast);

        void onMessage(int index, String msg);

        void onItemChanged(int index, LocalBook book);
    }

    /**
     * 云书架书籍加入书架：文件已在本地时登记到书架并打开，否则开始从云端下载（下载中状态交给 listener）。
     * Listener calls go through handler when one is given.
     */
    public static void joinBookshelf(final LocalBook book, Handler handler, final ImageView cover, final OpenListener listener) {
        final String path = book.getFilePath();
        final boolean exists = FILE.isExist(path);
        if (exists) {
            // Registers the path only when the database has no row for it, so joining twice adds
            // no second row.
            if (DBAdapter.getInstance().queryBook(path) == null) {
                BookItem item = new BookItem();
                item.mBookID = book.bookId;
                item.mName = book.getBookName();
                item.mFile = path;
                DBAdapter.getInstance().insertBook(item);
            }
            book.mIsInBookShelf = true;
        } else {
            BookDownloadManager manager = BookDownloadManager.getInstance();
            // Queues a download of the book into path; the book is marked with sortIndex 1 instead
            // of being put on the shelf.
            manager.addTaskFull(book.bookId, path, 0, manager.getChapterFeeUrl(book.bookId), true, null, false, null);
            book.sortIndex = 1;
        }
        if (listener == null) {
            return;
        }
        // The listener gets exactly one call: onOpen when the file existed at entry, otherwise
        // onStateChanged for the path with the toast flag false.
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                if (exists) {
                    listener.onOpen(book, cover);
                } else {
                    listener.onStateChanged(path, false);
                }
            }
        };
        // The database and download work above always runs on the caller's thread; only the
        // listener call is posted.
        if (handler != null) {
            handler.post(notify);
        } else {
            notify.run();
        }
    }
}
