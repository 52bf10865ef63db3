/*
 * Static helpers for serialized EPUB books, which are delivered in chapter packs and then imported
 * into the local library and bookshelf. Downloaded archives are unpacked by unzipBook into the
 * book's directory, and file checks such as shouldDownloadSerializedEpub decide whether a download
 * is still needed. importDownloadedBook swaps an older trial or related record for a new
 * serialized record, through createSerializedBookItem and updateDownloadedBookItem, so the
 * database and the bookshelf stay in step. Chapter-pack tasks in ReadOrderManager are found and
 * cancelled by five per-book tag keys. openSerializedEpubIfReady decides whether a full EPUB can
 * be opened instead, which ends in openBookAtChapter posting an open-book message.
 */
package download.serialized;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.bookshelf2.BookshelfManager;

import app.download2.BookDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.ebook.ReadOrderManager;

import app.ebook.ChapterDownloadManager;

import app.util2.StringUtil;

import app.book.BaseBook;

import book.BookInfo;

/*** 增量下载(流版本）通用方法 */
public final class SerializedEpubUtil {
    public final static String SERIALIZED_EPUB_TYPE = "SERIALIZEDEPUB";

    /**
     * Calling this constructor always throws, so the class is used only through its static
     * methods.
     */
    public SerializedEpubUtil() {
        throw new AssertionError();
    }

    /** 取消ChapPack下载任务 */
    public static void removeChapPackTasks(int bookId) {
        String bid = bookId + "";
        String key = chapPackTaskTag1(bid);
        ReadOrderManager.getInstance().cancelTask(key);
        key = chapPackTaskTag4(bid);
        ReadOrderManager.getInstance().cancelTask(key);
        key = chapPackTaskTag2(bid);
        ReadOrderManager.getInstance().cancelTask(key);
        key = chapPackTaskTag3(bid);
        ReadOrderManager.getInstance().cancelTask(key);
        key = chapPackTaskTag5(bid);
        ReadOrderManager.getInstance().cancelTask(key);
    }

    /** 是否有下载ChapPack任务 */
    public static boolean hasChapPackTasks(int bookId) {
        String bid = bookId + "";
        String key = chapPackTaskTag5(bid);
        if (ReadOrderManager.getInstance().hasTask(key))
            return true;
        key = chapPackTaskTag1(bid);
        if (ReadOrderManager.getInstance().hasTask(key))
            return true;
        key = chapPackTaskTag4(bid);
        if (ReadOrderManager.getInstance().hasTask(key))
            return true;
        key = chapPackTaskTag2(bid);
        if (ReadOrderManager.getInstance().hasTask(key))
            return true;
        key = chapPackTaskTag3(bid);
        if (ReadOrderManager.getInstance().hasTask(key))
            return true;
        return false;
    }

    /** 增量书籍解压 */
    public static boolean unzipBook(int bookId, String path, String zyepubFile) {
        if (path == null) {
            return false;
        }
        ZipFile zip = null;
        try {
            String bookDir = PATH.getSerializedEpubBookDir(bookId);
            File bookFile = new File(bookDir);
            if (!bookFile.exists()) {
                bookFile.mkdirs();
            }

            zip = new ZipFile(path);
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries
                    .hasMoreElements();) {
                ZipEntry entry = entries.nextElement();

                // Directory entries are created under the book directory only when their canonical
                // path stays inside it.
                if (entry.isDirectory()) {
                    bookFile = new File(bookDir + entry.getName());
                    // 跳过指向书籍目录之外的条目
                    if (!isInsideDir(bookDir, bookFile)) {
                        continue;
                    }
                    bookFile.setReadable(true);
                    bookFile.setWritable(true);
                    if (!bookFile.exists()) {
                        bookFile.mkdir();
                    }
                } else {
                    String fileName = null;
                    // Catalog and zyepub entries are written to fixed target paths rather than
                    // under bookDir, so the containment check applies only to other entries.
                    if (entry.getName().endsWith(".catalog")) {
                        fileName = PATH.getChapListPathName_New(bookId);
                    } else if (entry.getName().endsWith(".zyepub")) {
                        fileName = zyepubFile;
                    } else {
                        fileName = bookDir + entry.getName();
                        // 跳过指向书籍目录之外的条目
                        if (!isInsideDir(bookDir, new File(fileName))) {
                            continue;
                        }
                    }

                    bookFile = new File(fileName);
                    // Existing files are never overwritten, so running this again after a partial
                    // extraction keeps whatever files are already there.
                    if (!bookFile.exists()) {
                        InputStream in = zip.getInputStream(entry);
                        bookFile.createNewFile();
                        bookFile.setReadable(true);
                        bookFile.setWritable(true);

                        // The buffer is 1 MiB and is reused for every chunk of the entry. The loop
                        // stops when read returns 0 or -1.
                        byte[] buffer = new byte[1048576];
                        int bytes;
                        FileOutputStream fileOutputStream = new FileOutputStream(bookFile);
                        while ((bytes = in.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, bytes);
                        }
                        in.close();
                        fileOutputStream.close();
                    }
                }
            }
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
            LOG.e(e);
            return false;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
            // 本地目录文件删除，包内含的zyepub不做删除
            FILE.delete(path);
        }
        return true;
    }

    /**
     * Compares canonical paths with a trailing separator, so a sibling with a shared prefix is
     * rejected. For example, dir /books/12 becomes "/books/12/", and the target /books/12/../123/a
     * resolves to "/books/123/a/", which fails the check. The directory itself passes.
     */
    private static boolean isInsideDir(String dir, File target) throws IOException {
        String dirPath = new File(dir).getCanonicalPath() + File.separator;
        return (target.getCanonicalPath() + File.separator).startsWith(dirPath);
    }

    /**
     * The five tag builders differ only in their suffix. For example, bookid "42" gives
     * "ChapPackDownloadTask_42_3" from chapPackTaskTag3.
     */
    public static String chapPackTaskTag1(final String bookid) {
        return "ChapPackDownloadTask_" + bookid + "_1";
    }

    public static String chapPackTaskTag2(final String bookid) {
        return "ChapPackDownloadTask_" + bookid + "_2";
    }

    public static String chapPackTaskTag3(final String bookid) {
        return "ChapPackDownloadTask_" + bookid + "_3";
    }

    public static String chapPackTaskTag4(final String bookid) {
        return "ChapPackDownloadTask_" + bookid + "_4";
    }

    public static String chapPackTaskTag5(final String bookid) {
        return "ChapPackDownloadTask_" + bookid + "_5";
    }

    /**
     * True only when the book directory exists and lists at least one name ending in "zycp". A
     * null listing, such as from an I/O error, counts as no files.
     */
    public static boolean hasSerializedBookFiles(int bookId) {
        String bookDir = PATH.getSerializedEpubBookDir(bookId);

        File bookDirFile = new File(bookDir);
        boolean isDirExist = false;
        if (FILE.isDirExist(bookDir)) {
            File[] chapPackFiles = bookDirFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith("zycp");
                }
            });
            if (chapPackFiles != null && chapPackFiles.length > 0) {
                isDirExist = true;
            }
        }
        return isDirExist;
    }

    /**
     * True when the resource directory exists and contains any entry at all. A null listing counts
     * as empty.
     */
    public static boolean hasResourceFiles(int bookId) {
        String bookResDir = PATH.getSerializedEpubBookResDir(bookId);

        File bookResDirFile = new File(bookResDir);
        boolean isExist = false;
        if (FILE.isDirExist(bookResDir)) {
            String[] existResList = bookResDirFile.list();
            if (existResList != null && existResList.length > 0) {
                isExist = true;
            }
        }

        return isExist;
    }

    public static boolean hasChapList(int bookId) {
        String chapListPathName = PATH.getChapListPathName_New(bookId);
        return FILE.isExist(chapListPathName);
    }

    /** 查看是否需要下载 */
    public static boolean shouldDownloadSerializedEpub(String bookName, int bookId) {
        boolean ret = false;
        if (!StringUtil.isEmpty(bookName) && bookId > 0
                && !hasResourceFiles(bookId) && !hasChapList(bookId)
                && !isSerializedBookExist(bookName, bookId)) {
            ret = true;
        }

        return ret;
    }

    public static boolean isSerializedBookExist(String bookName, int bookId) {
        String dirName = PATH.getRealSerializedepubBookName(bookName);
        return FILE.isExist(PATH.getSerializedEpubBookDir(bookId) + dirName);
    }

    /** 导入或删除旧书 **/
    public static boolean importDownloadedBook(BookCatalog info, DownloadInfo downloadInfo,
            BookItem bookItem) {
        if (downloadInfo == null) {
            return false;
        }
        int bookId = downloadInfo.bookId;
        int chapId = downloadInfo.chapterId;
        String bookName = downloadInfo.bookName;
        String dirName = PATH.getRealSerializedepubBookName(bookName);
        String zybook = PATH.getSerializedEpubBookDir(bookId) + dirName;

        // 已经存在则不处理
        BookItem item = DBAdapter.getInstance().queryBook(zybook);
        if (item == null) {
            boolean hasAdd = false;
            // The EPUB counterpart name is made by replacing the text FILE.getExt returns with
            // "epub". A database record under the same book id that has a different path, and is
            // not type 24, overrides the guessed location.
            String epubBook = dirName.replace(FILE.getExt(dirName), "epub");
            String tempBook = PATH.getBookDir() + epubBook;
            BookItem temp = DBAdapter.getInstance().queryBook(tempBook, String.valueOf(bookId));
            if (temp != null && temp.mType != 24
                    && !TextUtils.equals(tempBook, temp.mFile)) {
                tempBook = temp.mFile;
            }

            // Only a type 5 record whose file exists and which the layout core marks as a ZYEpub
            // trial gets replaced here.
            if (FILE.isExist(tempBook) && temp != null && temp.mType == 5) {
                Book_Property property = LayoutCore.getFileBookProperty(tempBook);
                if (property != null && property.isZYEpubTrail()) {
                    // The mID is saved before deleteBook because updateDownloadedBookItem uses it
                    // afterwards as the bookshelf key.
                    long delTimeId = temp.mID;
                    BaseBook.deleteBook(temp);
                    if (bookItem == null) {
                        hasAdd = createSerializedBookItem(info, temp, zybook, bookId, chapId);
                    } else {
                        // With a caller-supplied item, that item is inserted as is. An id of -1
                        // means the insert failed, and null is then passed so the old shelf entry
                        // is only removed.
                        bookItem.mID = DBAdapter.getInstance().insertBook(bookItem);
                        hasAdd = bookItem.mID != -1;
                        updateDownloadedBookItem(delTimeId, bookItem.mID == -1 ? null : bookItem);
                    }
                }
            }
            // A related book from the catalog, of type 9 or 10, is deleted as well. It is replaced
            // only when the trial branch above did not already add a record.
            int oldBookId = info != null ? info.relBookId : 0;
            if (info != null && oldBookId > 0) {
                BookItem oldbook = DBAdapter.getInstance().queryBookID(oldBookId);
                if (oldbook != null
                        && (oldbook.mType == 9 || oldbook.mType == 10)) {
                    long delTimeId = oldbook.mID;
                    BaseBook.deleteBook(oldbook);
                    if (!hasAdd) {
                        if (bookItem != null) {
                            bookItem.mID = DBAdapter.getInstance().insertBook(bookItem);
                            if (bookItem.mID == -1) {
                                bookItem = null;
                            }
                            updateDownloadedBookItem(delTimeId, bookItem);
                        } else {
                            return createSerializedBookItem(info, oldbook, zybook, bookId, chapId);
                        }
                        return true;
                    }
                }
                return hasAdd;
            }
            return hasAdd;
        }
        return false;
    }

    public static boolean createSerializedBookItem(BookCatalog info, BookItem oldBook,
            String zybook, int bookId, int chapId) {
        try {
            // Builds a type 24 record pointing at the serialized book path, with name and cover
            // derived from that path and a download URL made from the book id.
            BookItem info_ = new BookItem();
            info_.mFile = zybook;
            info_.mName = FILE.getNameNoPostfix(zybook);
            info_.mName = PATH.getBookNameNoQuotation(info_.mName);
            info_.mCoverPath = PATH.getCoverPathName(zybook);
            info_.mBookID = bookId;
            String url = URL.URL_EPUB_HEADER_DOWNLOAD + bookId;
            url = URL.appendURLParam(url);
            info_.mDownUrl = url;
            info_.mReadTime = System.currentTimeMillis();
            info_.mType = 24;
            info_.mDownStatus = 0;
            info_.mDownTotalSize = 0;
            // Chapter ids are 1-based here and positions 0-based. For example, chapId 5 gives
            // createPosition(4, 0, false), and 0 or less starts at chapter 0.
            if (chapId > 0) {
                info_.mReadPosition = core.createPosition(chapId - 1, 0, false);
            } else {
                info_.mReadPosition = core.createPosition(0, 0, false);
            }

            // Without a catalog, the resource fields default to 0 and the empty string.
            info_.mResourceId = info != null ? info.catalogResInfo.resourceId : 0;
            info_.mResourceName = info != null ? info.catalogResInfo.resourceName : "";
            info_.mResourceType = info != null ? info.catalogResInfo.resourceType : 0;
            info_.mResourceVersion = info != null ? info.catalogResInfo.resourceVersion : 0;
            info_.mID = DBAdapter.getInstance().insertBook(info_);
            if (oldBook != null) {
                // A failed insert (-1) passes null, so the old shelf entry is removed without a
                // replacement.
                updateDownloadedBookItem(oldBook.mID, info_.mID == -1 ? null : info_);
            }

            // True means no exception occurred, not that the insert returned a valid id.
            return true;
        } catch (Throwable e) {
            CrashHandler.throwCustomCrash(e);
            LOG.e(e);
        }

        return false;
    }

    /**
     * Does nothing unless the bookshelf holds the old id. The new entry is keyed by the new
     * record's mID, so later containsBook and removeBook calls can find it with the same id.
     */
    public static void updateDownloadedBookItem(long oldBookTimeId, BookItem newItem) {
        if (BookshelfManager.getInstance().containsBook(oldBookTimeId)) {
            BookshelfManager.getInstance().selectAll = true;
            BookshelfManager.getInstance().removeBook(oldBookTimeId);
            if (newItem != null) {
                BookInfo info_ = new BookInfo();
                info_.createTime = newItem.mID;
                info_.bookName = newItem.mName;
                info_.bookType = newItem.mType;
                info_.isSelected = newItem.mIsUserDefCover;
                info_.bookPath = newItem.mCoverPath;
                info_.uuid = newItem.mFile;
                info_.bookId = newItem.mBookID;
                // The entry is hidden whenever the record reports new chapters, that is, any count
                // above 0.
                info_.isHidden = newItem.mNewChapCount > 0;
                info_.author = newItem.mAuthor;
                info_.intro = newItem.mReadSumary;
                info_.ext = newItem.mReadPosition;
                info_.subtitle = String.valueOf(newItem.mReadPercent);
                BookshelfManager.getInstance().addBook(info_);
            }
        }
    }

    /** 根据页面加载类型检查是否可以打开增量书籍 */
    public static boolean openSerializedEpubIfReady(int srcType, int chapId, String oldBookName,
            int bookId) {
        // Returns false with no current activity or no name. It also returns false when the TXT
        // reader, or a fee screen of fee type 1, is in front.
        if (APP.getCurrActivity() == null || StringUtil.isEmpty(oldBookName)) {
            return false;
        }

        if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
            return false;
        } else if (APP.getCurrActivity() instanceof ActivityFee) {
            ActivityFee base = (ActivityFee) APP.getCurrActivity();
            if (base.getFeeType() == 1) {
                return false;
            }
        }

        boolean ret = false;
        // Resolves the full EPUB path the same way as importDownloadedBook, including the override
        // by a non-type-24 database record.
        String epubName = oldBookName.replace(FILE.getExt(oldBookName), "epub");
        String data = PATH.getBookDir() + epubName;
        BookItem temp = DBAdapter.getInstance().queryBook(data, String.valueOf(bookId));
        if (temp != null && temp.mType != 24
                && !TextUtils.equals(data, temp.mFile)) {
            data = temp.mFile;
        }

        // A path without any dot is treated as not openable.
        if (!data.contains(".")) {
            return ret;
        }

        if (FILE.isExist(data)) {
            Book_Property property = LayoutCore.getFileBookProperty(data);
            // Only a non-trial EPUB is opened. A trial file leaves ret false.
            if (property != null && !property.isZYEpubTrail()) {
                // For source type 3 or -1, chapter downloading is stopped and the book is opened
                // online. Type -1 with a positive chapId also saves the start position first, for
                // example chapId 3 saves chapter index 2.
                if (srcType == 3 || srcType == -1) {
                    ChapterDownloadManager.getInstance().setStopped(true);
                    APP.sendEmptyMessage(607);
                    if (temp != null && srcType == -1 && chapId > 0) {
                        temp.mReadPosition = core.createPosition(chapId - 1, 0, false);
                        DBAdapter.getInstance().updateBook(temp);
                    }
                    SerializedEpubUtil.openBook(data, chapId, true);
                    ret = true;
                } else if (temp != null) {
                    if (srcType == 4) {
                        APP.hideProgressDialog();
                        APP.showToast(APP.getString(R.string.bookshelf_exit_tip));
                    }

                    ret = true;
                }
            }
        } else if (temp != null && temp.mType != 24
                && (temp.mDownStatus != 0 && temp.mDownStatus != 4)) {
            APP.hideProgressDialog();
            APP.showToast(APP.getString(R.string.book_download_complete_tip));

            BookDownloadManager.getInstance().toggleTask(data);
            ret = true;
        }

        return ret;
    }

    /** 打开增量书籍 */
    public static void openBook(String uri, int chapId, boolean onlineRead) {
        // Opens with book id 0, so only the path and chapter identify the book.
        openBookAtChapter(uri, 0, chapId, onlineRead);
    }

    /** 打开增量书籍 */
    public static void openBookAtChapter(String uri, int bookId, int chapId, boolean onlineRead) {
        // Nothing happens when the app refuses to open the path.
        if (true != APP.canBookOpen(uri)) {
            return;
        }
        APP.setCurrBook(uri, 3);
        Message msg = new Message();
        msg.what = 110;
        Bundle bd = new Bundle();
        bd.putString("BookPathName", uri);
        // Converts the 1-based chapter id to a 0-based index: 3 becomes 2, and 0 or a negative
        // value becomes 0.
        bd.putInt("ChapID", chapId > 0 ? chapId - 1 : 0);
        bd.putInt("BookId", bookId);
        bd.putBoolean("FromWeb", true);
        bd.putBoolean("OnlineRead", onlineRead);
        msg.setData(bd);
        APP.sendMessage(msg);
    }

    public static void cancelChapPackDownloads(int bookId) {
        // Cancels every background task for the book id at once, not only the five tagged
        // chapter-pack keys.
        ReadOrderManager.getInstance().cancelAllBackgroundTask(bookId);
    }

}
