/*
 * Static helpers for the cartoon reader. They parse a book's chapter list and a chapter header
 * from JSON, and add or update shelf entries in the DBAdapter database. They also launch the
 * cartoon activities and build cache keys. The read position string that setReadPosition writes is
 * the one parseOpenPosition reads back. Shelf entries are tagged through saveBook so that
 * isCartoonBook can recognise them later. Parsed headers turn each page into BookCache.PageEntry
 * items, and over-tall pages are split into slices of fixed height.
 */
package app.cartoon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.cartoon.ui.ActivityCartoonChapters;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.cartoon2.CartoonCallback;
import app.cartoon2.CartoonHeadManager;
import app.cartoon2.PaintDownloadTask;
import app.pay.AutoBuyConfig;
import app.plugin2.PluginLauncher;
import app.util2.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartoonUtils {
    /**
     * Keys read from a chapter header by parseChapterHeader. The JSON field names do not always
     * match the BookCache field they fill.
     */
    public static final String CHAP_NAME = "chapName";
    public static final String PAGE_COUNT = "pageCount";
    public static final String EPUB_URL = "epubURL";
    public static final String PAGE_LIST = "pageList";
    public static final String INDEX = "index";
    public static final String TYPE = "type";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String URL_KEY = "url";
    public static final String SIZE = "size";
    public static final String READ_TYPE_KEY = "readType";
    public static final String OPEN_TYPE = "openType";
    public static final int STATUS_NOT_DOWNLOADED = 4352;
    public static final int OPEN_TYPE_DEFAULT = 1;
    public static final int OPEN_TYPE_CUSTOM = 3;
    public static final String KEY_BOOK_ID = "bookId";
    public static final String INITIAL_OPEN_TYPE = "initialOpenType";
    public static final String CUSTOM_OPEN_TYPE = "customOpenType";
    public static final String READ_TYPE = "readType";
    public static BitmapFactory.Options sDecodeOptions;
    /**
     * parseOpenPosition finds the text between this prefix and POS_SUFFIX, then splits it on
     * POS_SEPARATOR. setReadPosition writes the same markers as literals.
     */
    public static final String POS_PREFIX = "$##";
    public static final String POS_SUFFIX = "##$";
    public static final String POS_SEPARATOR = "-";
    public static final int STATUS_DOWNLOADED = 4369;
    public static final int DELAY_MILLIS = 2000;
    public static final int MAX_COUNT = 8;
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_SPECIAL = 1;
    public static final int ERROR_CODE = -100009;
    public static final int DEFAULT_VALUE = 1;
    public static final String ERROR_NO_ID = "cartoonId is null";
    public static final String ERROR_FILE_NOT_EXIST = "File is No exsit";
    public static final String ERROR_FILE_PARSE = "File is Parser Error";
    public static final String ATTR_KEY = "attr";
    /**
     * Keys read from the book list by parseBookInfo.
     */
    public static final String BOOK_ID_JSON = "bookId";
    public static final String BOOK_NAME_JSON = "bookName";
    public static final String TOTAL_CP_JSON = "totalcp";
    public static final String AUTHOR_JSON = "author";
    public static final String CS_JSON = "cs";
    public static final String VERSION_JSON = "version";
    public static final String FREE_CP_JSON = "freecp";
    public static final String CHAPTERS_JSON = "chapters";
    public static final String ID_JSON = "id";
    public static final String CHAPTER_NAME_JSON = "chapterName";
    public static final String SIZE_JSON = "size";
    public static final String TIMESTAMP_JSON = "timestamp";
    public static final String BOOK_ID_CAPS = "bookID";
    public static final String BOOK_NAME_CAPS = "bookName";
    public static final String CHAP_ID_JSON = "chapID";

    public static final boolean isCartoonType(int i) {
        return 11 == i || 9 == i;
    }

    public static final boolean isCartoonFormat(int formatType) {
        return 2 == formatType;
    }

    /**
     * Passes str as the "url" extra and plays a slide-in-from-bottom animation on the given
     * activity.
     */
    public static final void openReFee(Activity activity, String str) {
        Intent intent = new Intent();
        intent.setClass(APP.getAppContext(), ActivityReFee.class);
        intent.putExtra("url", str);
        APP.startActivity(intent);
        Util.overridePendingTransition(activity, R.anim.slide_in_bottom_500, 0);
    }

    /**
     * A result of -1 returns the localised "invalid network" string. Codes 1 to 4 map to names,
     * and any other code falls back to "2G".
     */
    public static String getNetTypeName() {
        int parserNetType = DeviceInfor.parserNetType();
        String netTypeName = "2G";
        if (parserNetType != -1) {
            if (parserNetType == 1) {
                netTypeName = "WIFI";
            } else if (parserNetType == 2) {
                netTypeName = "2G";
            } else if (parserNetType == 3) {
                netTypeName = "3G";
            } else if (parserNetType == 4) {
                netTypeName = "4G";
            }
            return netTypeName;
        }
        return APP.getString(R.string.cartoon_net_invalid);
    }

    /**
     * The offset 3 skips the prefix. For "$##3-7##${...}" the text "3-7" is split and parsed into
     * {3, 7}. Any failure, such as a missing marker, a single number or non-numeric text, is
     * logged and leaves the {1, 1} default.
     */
    public static final int[] parseOpenPosition(String readPosition) {
        int[] position = {1, 1};
        try {
            String[] split = readPosition.substring(readPosition.indexOf(POS_PREFIX) + 3, readPosition.indexOf(POS_SUFFIX)).split(POS_SEPARATOR);
            position[0] = Integer.parseInt(split[0]);
            position[1] = Integer.parseInt(split[1]);
        } catch (Exception e) {
            LOG.E("Book_Cartoon", "convertOpenPosition(): convert error");
        }
        return position;
    }

    public static final String getShareCachePath(String readPosition) {
        return PATH.getCacheDir() + "Share_Cartoon_Pic" + readPosition;
    }

    /**
     * Every attr field fetched with getString or getInt is required, and a missing one throws
     * JSONException. The timestamp is optional and defaults to 0. The free-chapter id list is read
     * from the root object, not from attr.
     */
    public static final CartoonBook parseBookInfo(String json) throws JSONException {
        List<Integer> freeChapterIds;
        JSONObject root = new JSONObject(json);
        JSONObject attr = root.getJSONObject(ATTR_KEY);
        JSONArray freeChapters = root.optJSONArray("freecp");
        String bookId = attr.getString("bookId");
        String bookName = attr.getString("bookName");
        int totalPages = attr.getInt("totalcp");
        String author = attr.getString("author");
        String contentSource = attr.getString(CS_JSON);
        int version = attr.getInt(VERSION_JSON);
        long timestamp = attr.optLong(TIMESTAMP_JSON);
        CartoonBook cartoonBook = new CartoonBook();
        cartoonBook.version = version;
        cartoonBook.bookId = bookId;
        cartoonBook.author = author;
        cartoonBook.bookName = bookName;
        cartoonBook.totalPages = totalPages;
        cartoonBook.contentSource = contentSource;
        cartoonBook.timestamp = timestamp;
        int chapterIndex = 0;
        // A missing "freecp" array means no chapter is flagged builtIn.
        int freeCount = freeChapters == null ? 0 : freeChapters.length();
        freeChapterIds = new ArrayList<>(freeCount);
        for (int i = 0; i < freeCount; i++) {
            freeChapterIds.add(Integer.valueOf(freeChapters.getInt(i)));
        }
        JSONArray chapters = root.optJSONArray(CHAPTERS_JSON);
        int chapterTotal = chapters == null ? 0 : chapters.length();
        // Chapters are added in array order. A missing "chapters" array gives a book with no
        // chapters, while an entry lacking id or chapterName throws.
        while (chapterIndex < chapterTotal) {
            JSONObject chapter = chapters.getJSONObject(chapterIndex);
            int chapterId = chapter.getInt(ID_JSON);
            String chapterName = chapter.getString(CHAPTER_NAME_JSON);
            int size = chapter.optInt(SIZE_JSON);
            PageDownload pageDownload = new PageDownload(bookId, chapterId, chapterName, size);
            // builtIn is true when the chapter id appears in the root "freecp" array. With freecp
            // [1, 2], chapters 1 and 2 are flagged and chapter 3 is not.
            pageDownload.builtIn = freeChapterIds.contains(Integer.valueOf(chapterId));
            cartoonBook.addChapter(pageDownload);
            chapterIndex++;
        }
        return cartoonBook;
    }

    /**
     * Returns false when the file cannot be read as a book or is not a cartoon of this kind.
     * Otherwise the file is moved to its paint path, but only if nothing already exists there. The
     * reader is then opened at page 1 either way.
     */
    public static final boolean importZyCartoonFile(String filePath) {
        Book_Property fileBookProperty = LayoutCore.getFileBookProperty(filePath);
        if (fileBookProperty == null || !fileBookProperty.isZYCartoon()) {
            return false;
        }
        int bookId = fileBookProperty.getBookId();
        int cartoonPaintId = fileBookProperty.getCartoonPaintId();
        String paintPath = PATH.getPaintPath(String.valueOf(bookId), String.valueOf(cartoonPaintId));
        if (!FILE.isExist(paintPath)) {
            FILE.rename(filePath, paintPath);
        }
        // A request code of 0 makes startCartoonActivity use a plain startActivity.
        openCartoonForResult(fileBookProperty.getBookId(), cartoonPaintId, 1, 0);
        return true;
    }

    /**
     * A missing file returns "" instead of throwing. Callers that parse the result then fail at
     * the JSON stage, as getChapterTotal shows.
     */
    public static final String readFileText(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            FILE.close(null);
            FILE.close(null);
            return "";
        }
        ByteArrayOutputStream byteArrayOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[4096];
            while (true) {
                // Reads in blocks of up to 4096 bytes and stops at end of stream. The collected
                // bytes are decoded as UTF-8 only after the whole file is read.
                int read = bufferedInputStream.read(buffer, 0, 4096);
                if (read <= 0) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            return new String(byteArrayOutputStream.toByteArray(), "UTF-8");
        } finally {
            FILE.close(bufferedInputStream);
            FILE.close(byteArrayOutputStream);
        }
    }

    /**
     * Returns null for empty input or any JSONException. "pageList" is required, and a header
     * without it yields null. Pages are renumbered from 1 in output order.
     */
    public static final BookCache parseChapterHeader(String json) {
        BookCache bookCache = null;
        if (StringUtil.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject header = new JSONObject(json);
            BookCache chapter = new BookCache();
            chapter.bookId = header.getString(BOOK_ID_CAPS);
            chapter.title = header.getString(BOOK_NAME_CAPS);
            chapter.chapterCount = header.getInt(CHAP_ID_JSON);
            chapter.url = header.getString(CHAP_NAME);
            chapter.path = header.optString(EPUB_URL);
            chapter.status = header.optInt(READ_TYPE_KEY);
            chapter.pageSize = header.optInt(OPEN_TYPE);
            JSONArray pageList = header.getJSONArray(PAGE_LIST);
            if (!(pageList == null || pageList.length() <= 0)) {
                List<BookCache.PageEntry> entries = new ArrayList<>();
                int length = pageList.length();
                int pageNumber = 0;
                for (int i = 0; i < length; i++) {
                    BookCache.PageEntry pageEntry = new BookCache.PageEntry(chapter);
                    JSONObject page = pageList.getJSONObject(i);
                    pageEntry.index = page.getInt(INDEX);
                    pageEntry.name = page.getString(TYPE);
                    pageEntry.filePath = page.getString(URL_KEY);
                    pageEntry.width = page.getInt(WIDTH);
                    pageEntry.count = page.getInt(HEIGHT);
                    pageEntry.height = page.optInt(SIZE);
                    pageEntry.owner = chapter;
                    // The original index is kept in offset, because index is overwritten below
                    // with the running page number.
                    pageEntry.offset = pageEntry.index;
                    pageEntry.flags = 0;
                    pageEntry.retries = pageEntry.count;
                    // isFull is called twice on the same entry, once to mark the chapter and once
                    // to choose slicing.
                    if (pageEntry.isFull()) {
                        chapter.markCompleted();
                    }
                    if (pageEntry.isFull()) {
                        // Split the page into slices of at most 1000 units each
                        int remainder = pageEntry.count % 1000;
                        // With count 2500, sliceCount is 2 and remainder is 500. A count below
                        // 1000 yields only a remainder slice, and a count of 0 adds no entry at
                        // all.
                        int sliceCount = pageEntry.count / 1000;
                        int slice;
                        for (slice = 0; slice < sliceCount; slice++) {
                            BookCache.PageEntry sliceEntry = new BookCache.PageEntry(chapter);
                            sliceEntry.name = pageEntry.name;
                            sliceEntry.width = pageEntry.width;
                            sliceEntry.filePath = pageEntry.filePath;
                            sliceEntry.offset = pageEntry.index;
                            sliceEntry.count = 1000;
                            // Slice indices continue from pageNumber. With pageNumber = 0 and count
                            // 2500 the slices get 1, 2 and 3, and the next entry starts at 4.
                            sliceEntry.index = pageNumber + slice + 1;
                            // flags and retries hold the start and end of the slice's range. For
                            // count 2500 these are 0 to 1000, 1000 to 2000, and then the last
                            // slice's 2000 to 2500.
                            sliceEntry.flags = slice * 1000;
                            sliceEntry.retries = sliceEntry.flags + 1000;
                            sliceEntry.height = pageEntry.height;
                            sliceEntry.owner = chapter;
                            entries.add(sliceEntry);
                        }
                        // The full-height entry itself is never added. Only its slices go into
                        // entries.
                        if (remainder != 0) {
                            BookCache.PageEntry lastSlice = new BookCache.PageEntry(chapter);
                            lastSlice.name = pageEntry.name;
                            lastSlice.width = pageEntry.width;
                            lastSlice.filePath = pageEntry.filePath;
                            lastSlice.offset = pageEntry.index;
                            lastSlice.index = pageNumber + slice + 1;
                            lastSlice.count = remainder;
                            lastSlice.flags = slice * 1000;
                            lastSlice.retries = lastSlice.flags + remainder;
                            lastSlice.height = pageEntry.height;
                            lastSlice.owner = chapter;
                            entries.add(lastSlice);
                            pageNumber++;
                        }
                        pageNumber += sliceCount;
                    } else {
                        pageNumber++;
                        pageEntry.index = pageNumber;
                        entries.add(pageEntry);
                    }
                }
                // When no entries were produced, pages keeps whatever BookCache starts with.
                if (entries.size() > 0) {
                    chapter.pages = entries;
                }
            }
            bookCache = chapter;
        } catch (JSONException unused) {
            LOG.E("CartoonLoader", "parseHeader()---json parse exception");
        }
        return bookCache;
    }

    /**
     * When the dialog is cancelled, the object it hands back is cast to String and used as the key
     * of the head task to cancel.
     */
    public static final void showOpeningDialogForReading(String tag) {
        APP.showProgressDialog(APP.getString(R.string.opening_tip), new APP.ProgressCallback() {
            @Override
            public void onCancel(Object obj) {
                CartoonHeadManager.getInstance().cancelTask((String) obj);
            }
        }, tag);
    }

    /**
     * The same dialog as above, but cancelling goes to the auto-buy config.
     */
    public static final void showOpeningDialogForDownload(String str) {
        APP.showProgressDialog(APP.getString(R.string.opening_tip), new APP.ProgressCallback() {
            @Override
            public void onCancel(Object obj) {
                AutoBuyConfig.getInstance().cancel((String) obj);
            }
        }, str);
    }

    /**
     * Delegates with a null name, so a newly created item keeps BookItem's default name.
     */
    public static final BookItem getBookItem(String bookId, int paintId, int pageId) {
        return addBookWithDefaults(bookId, paintId, pageId, null);
    }

    /**
     * The chapter's bookId must parse as an int, or NumberFormatException is thrown. Its
     * chapterCount, which parseChapterHeader fills from "chapID", is passed as the paint id, and
     * the reader opens at page 1.
     */
    public static final void openCartoonFromInfo(CartoonCallback cartoonCallback) {
        if (cartoonCallback == null || cartoonCallback.chapter == null) {
            APP.showToast(R.string.book_open_error);
            return;
        }
        openCartoonWithFlag(Integer.parseInt(cartoonCallback.chapter.bookId), cartoonCallback.chapter.chapterCount, 1, false);
    }

    /**
     * A new book is inserted, moved to the front of the shelf order and flagged as added. An
     * existing book only gets its name replaced and is refreshed through updateBookInfo. Both
     * paths need a numeric bookId.
     */
    public static final BookItem getOrCreateBookItem(String bookId, int paintId, int pageId, String bookName) {
        BookItem existing = DBAdapter.getInstance().queryBookID(Integer.parseInt(bookId));
        if (existing == null) {
            BookItem bookItem = new BookItem(PATH.getPaintPath(bookId, String.valueOf(paintId)));
            bookItem.mBookID = Integer.parseInt(bookId);
            bookItem.mReadTime = System.currentTimeMillis();
            bookItem.mLastUpdateDate = System.currentTimeMillis();
            setReadPosition(bookItem, paintId, pageId);
            bookItem.mName = bookName;
            bookItem.mID = saveBook(bookItem, false);
            DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
            CartoonHelper.setBookAdded(true);
            return bookItem;
        }
        CartoonHelper.setBookAdded(false);
        existing.mName = bookName;
        updateBookInfo(existing);
        return existing;
    }

    public static final void openCartoon(int cartoonId, int paintId, int pageId) {
        openCartoonWithFlag(cartoonId, paintId, pageId, false);
    }

    /**
     * Passing true leaves FLAG_ACTIVITY_SINGLE_TOP off the launch intent.
     */
    public static final void openCartoonWithFlag(int cartoonId, int paintId, int pageId, boolean skipSingleTop) {
        startCartoonActivity(cartoonId, paintId, pageId, skipSingleTop, 0);
    }

    public static final void startCartoonActivity(int cartoonId, int paintId, int pageId, boolean skipSingleTop, int requestCode) {
        // paintId is clamped to 1 before the zero check, so only a zero cartoonId or pageId
        // reaches the error path. For example, paintId -5 with pageId -2 opens at 1, 1, while
        // pageId 0 shows the error toast.
        if (paintId < 1) {
            paintId = 1;
        }
        if (cartoonId == 0 || paintId == 0 || pageId == 0) {
            APP.showToast(R.string.book_open_error);
            APP.sendEmptyMessage(920045);
            return;
        }
        // pageId is clamped only after the zero check, so negative values still open at page 1.
        if (pageId < 1) {
            pageId = 1;
        }
        Intent intent = new Intent();
        intent.setClass(APP.getAppContext(), ActivityCartoon.class);
        intent.putExtra("cartoonId", String.valueOf(cartoonId));
        intent.putExtra("paintId", paintId);
        intent.putExtra("pageId", pageId);
        // FLAG_ACTIVITY_SINGLE_TOP is left off when skipSingleTop is true. FLAG_ACTIVITY_CLEAR_TOP is
        // always set.
        if (!skipSingleTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A request code of 0 launches without expecting a result.
        if (requestCode == 0) {
            APP.startActivity(intent);
        } else {
            APP.startActivityForResult(intent, requestCode);
        }
    }

    public static final void openCartoonForResult(int cartoonId, int paintId, int pageId, int requestCode) {
        startCartoonActivity(cartoonId, paintId, pageId, false, requestCode);
    }

    /**
     * A null book is ignored. An empty name is converted as "", so both pinyin fields are always
     * recomputed. The book moves to the front of the shelf only when the shelf is sorted by time.
     */
    public static final void updateBookInfo(BookItem bookItem) {
        if (bookItem != null) {
            String name = "";
            if (!TextUtils.isEmpty(bookItem.mName)) {
                name = bookItem.mName;
            }
            bookItem.mPinYin = core.getPinYinStr(name);
            bookItem.mPinYinAll = SearchLocalBookUtil.getPinYin(name);
            bookItem.mReadTime = System.currentTimeMillis();
            bookItem.mLastUpdateDate = System.currentTimeMillis();
            DBAdapter.getInstance().updateBook(bookItem);
            if (BookSHUtil.isTimeSort()) {
                DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
            }
        }
    }

    /**
     * Any read or parse failure yields 0. A missing list file gives "" from readFileText,
     * parseBookInfo throws JSONException on it, and the result is 0.
     */
    public static final int getChapterTotal(String bookId) {
        int chapterCount;
        String paintListPath = PATH.getPaintListPath(bookId);
        try {
            CartoonBook book = parseBookInfo(readFileText(paintListPath));
            chapterCount = book.getChapterCount();
        } catch (JSONException e) {
            LOG.e(e);
            chapterCount = 0;
        } catch (IOException e) {
            LOG.e(e);
            chapterCount = 0;
        }
        return chapterCount;
    }

    /**
     * Returns -1 for null. Setting mDownTotalSize to STATUS_DOWNLOADED is what isCartoonBook later
     * checks. With replace true the row is inserted or updated by mBookID, otherwise it is plainly
     * inserted.
     */
    public static final long saveBook(BookItem bookItem, boolean replace) {
        if (bookItem == null) {
            return -1;
        }
        // Both fields are set on the passed item itself before it is written, so the caller's
        // object carries them afterwards.
        bookItem.mDownTotalSize = STATUS_DOWNLOADED;
        bookItem.mType = 5;
        if (replace) {
            return DBAdapter.getInstance().insertUpdateBook(bookItem, bookItem.mBookID);
        }
        return DBAdapter.getInstance().insertBook(bookItem);
    }

    /**
     * Bytes are converted to megabytes first. 1610612736 bytes is 1536 MB, which is over 1024, so
     * the result is "1.50GB". 1048576 bytes gives "1.00MB", and exactly 1024 MB stays "1024.00MB"
     * because the test is strictly greater than.
     */
    public static String formatFileSize(long bytes) {
        float megabytes = (((float) bytes) / 1024.0f) / 1024.0f;
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        StringBuilder stringBuilder;
        if (megabytes > 1024.0f) {
            stringBuilder = new StringBuilder();
            stringBuilder.append(decimalFormat.format(megabytes / 1024.0f));
            stringBuilder.append("GB");
            return stringBuilder.toString();
        }
        stringBuilder = new StringBuilder();
        stringBuilder.append(decimalFormat.format(megabytes));
        stringBuilder.append("MB");
        return stringBuilder.toString();
    }

    public final static boolean isStatusDownloaded(int status) {
        return status == STATUS_DOWNLOADED;
    }

    /**
     * True only for non-null items whose mDownTotalSize was set by saveBook.
     */
    public final static boolean isCartoonBook(BookItem bookItem) {
        return (bookItem == null || !isStatusDownloaded(bookItem.mDownTotalSize)) ? false : true;
    }

    /**
     * paintId 3 and pageId 7 give "$##3-7##$" followed by a JSON tail. parseOpenPosition turns
     * that back into {3, 7}.
     */
    public static final void setReadPosition(BookItem bookItem, int paintId, int pageId) {
        bookItem.mReadPosition = "$##" + paintId + "-" + pageId + "##${\"modelIndexSupport\":0}";
    }

    /**
     * A blank id returns null. An existing book is returned unchanged unless replace is true, in
     * which case a fresh item replaces it through insertUpdateBook. An empty name keeps BookItem's
     * default.
     */
    public final static BookItem addOrUpdateBook(String bookId, int paintId, int pageId, String bookName, int bookSrc, boolean replace, String tmpPath) {
        if (StringUtil.isBlank(bookId)) {
            return null;
        }
        BookItem existing = DBAdapter.getInstance().queryBookID(Integer.parseInt(bookId));
        if (existing != null && !replace) {
            CartoonHelper.setBookAdded(false);
            return existing;
        }
        BookItem bookItem = new BookItem(PATH.getPaintPath(bookId, String.valueOf(paintId)));
        if (!StringUtil.isEmpty(bookName)) {
            bookItem.mName = bookName;
        }
        bookItem.mBookID = Integer.parseInt(bookId);
        bookItem.mReadTime = System.currentTimeMillis();
        bookItem.mLastUpdateDate = System.currentTimeMillis();
        bookItem.mBookSrc = bookSrc;
        setReadPosition(bookItem, paintId, pageId);
        bookItem.mID = saveBook(bookItem, replace);
        // In replace mode the file path and tmpPath are posted to the app in a message. The shelf
        // order and the cover are left alone.
        if (replace) {
            Bundle bundle = new Bundle();
            bundle.putString("alreBexPathTmp", tmpPath);
            APP.sendMessage(122, bookItem.mFile, bundle);
        } else {
            DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
            String coverUrl = URL.appendURLParam(URL.URL_COVER_DOWNLOAD.concat(bookId));
            // The cover is fetched only on the main thread, and only when no cover file exists
            // yet. Calls from other threads add the book without fetching a cover.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                String coverPath = PATH.getCoverPathName(PATH.getPaintPath(bookId, String.valueOf(paintId)));
                if (!FILE.isExist(coverPath)) {
                    VolleyLoader.getInstance().get(coverUrl, coverPath, null);
                }
            }
        }
        CartoonHelper.setBookAdded(true);
        return bookItem;
    }

    public static final BookItem addBookWithDefaults(String bookId, int paintId, int pageId, String bookName) {
        return addOrUpdateBook(bookId, paintId, pageId, bookName, 0, false, null);
    }

    /**
     * Unlike getOrCreateBookItem, an existing book is returned untouched, and its name and author
     * are not updated.
     */
    public static final BookItem addBookWithAuthor(String bookId, int paintId, int pageId, String bookName, String author, int bookSrc) {
        BookItem existing = DBAdapter.getInstance().queryBookID(Integer.parseInt(bookId));
        if (existing == null) {
            BookItem bookItem = new BookItem(PATH.getPaintPath(bookId, String.valueOf(paintId)));
            bookItem.mBookID = Integer.parseInt(bookId);
            bookItem.mReadTime = System.currentTimeMillis();
            bookItem.mLastUpdateDate = System.currentTimeMillis();
            bookItem.mName = bookName;
            bookItem.mAuthor = author;
            bookItem.mBookSrc = bookSrc;
            setReadPosition(bookItem, paintId, pageId);
            bookItem.mID = saveBook(bookItem, false);
            DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
            CartoonHelper.setBookAdded(true);
            return bookItem;
        }
        CartoonHelper.setBookAdded(false);
        return existing;
    }

    public static final BookItem getBookById(String bookId) {
        if (TextUtils.isEmpty(bookId)) {
            return null;
        }
        return DBAdapter.getInstance().queryBookID(Integer.parseInt(bookId));
    }

    /**
     * Does nothing if the book is already in the database. Otherwise the file is moved to its
     * paint path unless it is already there, and the book is added with a default name.
     */
    public static final void moveAndAddBook(String filePath, String bookId, int paintId, int pageId, int bookSrc) {
        if (getBookById(bookId) == null) {
            String paintPath = PATH.getPaintPath(bookId, String.valueOf(paintId));
            if (!paintPath.equals(filePath)) {
                FILE.rename(filePath, paintPath);
            }
            addOrUpdateBook(bookId, paintId, pageId, null, bookSrc, false, null);
        }
    }

    public static final boolean isPageInvalid(BookCache.PageEntry pageEntry) {
        // Integer.MIN_VALUE and Integer.MAX_VALUE are treated as sentinel indices, not real pages.
        return pageEntry == null || pageEntry.index == Integer.MIN_VALUE || pageEntry.index == Integer.MAX_VALUE;
    }

    /**
     * True when the page's image is already on disk: its own page file, or the whole paint file.
     * Sentinels and null count as not downloaded.
     */
    public static final boolean isPageDownloaded(BookCache.PageEntry pageEntry) {
        if (isPageInvalid(pageEntry) || pageEntry.owner == null) {
            return false;
        }
        BookCache chapter = pageEntry.owner;
        // The chapter's chapterCount, which holds the id read from "chapID", is used as the paint
        // id in both paths.
        return FILE.isExist(PATH.getPaintPagePath(chapter.bookId, String.valueOf(chapter.chapterCount), String.valueOf(pageEntry.index)))
                || FILE.isExist(PATH.getPaintPath(chapter.bookId, String.valueOf(chapter.chapterCount)));
    }

    /**
     * True when the head request is the one the reader is waiting for.
     */
    public static final boolean isCurrentRequest(CartoonPaintQueue.PaintTask paintTask) {
        return paintTask != null && paintTask.taskKey != null
                && paintTask.taskKey.equals(CartoonHeadManager.getInstance().currentKey);
    }

    public static final void showSelectionsFragment(String bookId, String str2, int i) {
        // A second call within 1500 ms of the previous one is ignored.
        if (Util.inQuickClick(1500)) {
            return;
        }
        Fragment selectionsFragment = new SelectionsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", bookId);
        bundle.putInt("reqType", 28);
        bundle.putInt("totalCount", -1);
        selectionsFragment.setArguments(bundle);
        PluginLauncher.startFragment(true, APP.getCurrActivity(), PluginLauncher.buildFragmentPath("SelectionsFragment"), bundle, -1, true);
    }

    public static final void startChaptersActivity(String cartoonId, int readingChapterId, String bookName) {
        Intent intent = new Intent(APP.getAppContext(), ActivityCartoonChapters.class);
        intent.putExtra("cartoonId", cartoonId);
        intent.putExtra("bookName", bookName);
        intent.putExtra("readingChapterId", readingChapterId);
        APP.startActivity(intent);
    }

    /**
     * Sorts in place by ascending paintId. Null lists and lists with fewer than two items are left
     * untouched, and the explicit comparison avoids overflow from subtracting ids.
     */
    public static final void sortChapters(ArrayList<PaintDownloadTask> arrayList) {
        if (arrayList != null && arrayList.size() >= 2) {
            Collections.sort(arrayList, new Comparator<PaintDownloadTask>() {
                @Override
                public int compare(PaintDownloadTask o1, PaintDownloadTask o2) {
                    return o1.paintId < o2.paintId ? -1 : (o1.paintId == o2.paintId ? 0 : 1);
                }
            });
        }
    }

    public static int getGridColumnCount(Context context) {
        // On a 1080 px wide screen where 15 dp is 45 px and 115 dp is 345 px, (1080 - 45) / 345
        // gives 3. Narrower screens still get at least 3 columns.
        int availableWidth = DeviceInfor.DisplayWidth() - Util.dipToPixel2(context, 15);
        int columns = availableWidth / Util.dipToPixel2(context, 115);
        return columns < 3 ? 3 : columns;
    }

    public static String buildKey(String str, int i) {
        return str + "_" + i;
    }

    /**
     * Book "12", chapter 5, online true gives "Core_12_5_true". Online and offline content for one
     * chapter therefore get distinct keys.
     */
    public static String buildContentKey(String bookId, int chapterId, boolean online) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Core_");
        stringBuilder.append(bookId);
        stringBuilder.append("_");
        stringBuilder.append(chapterId);
        stringBuilder.append("_");
        stringBuilder.append(online);
        return stringBuilder.toString();
    }

    /**
     * "b", 2 and 3 give "PageCache_b_2_3".
     */
    public static String buildPageCacheKey(String str, int i, int i2) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("PageCache_");
        stringBuilder.append(str);
        stringBuilder.append("_");
        stringBuilder.append(i);
        stringBuilder.append("_");
        stringBuilder.append(i2);
        return stringBuilder.toString();
    }

    /**
     * Created on first use and then shared, so any change a caller makes to the returned options
     * affects every later decode that uses them. RGB_565 uses 2 bytes per pixel.
     */
    public static BitmapFactory.Options getDecodeOptions() {
        if (sDecodeOptions == null) {
            sDecodeOptions = new BitmapFactory.Options();
            sDecodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        return sDecodeOptions;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Four bytes per pixel, stored row by row.
        byte[] bytes = new byte[((width * height) * 4)];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int pixel = bitmap.getPixel(x, y);
                int offset = ((y * width) + x) * 4;
                // The ARGB int is written low byte first, so each pixel is stored as blue, green,
                // red, alpha. The pixel 0xFF112233 becomes 0x33, 0x22, 0x11, 0xFF.
                bytes[offset] = (byte) (pixel & 255);
                bytes[offset + 1] = (byte) ((pixel >> 8) & 255);
                bytes[offset + 2] = (byte) ((pixel >> 16) & 255);
                bytes[offset + 3] = (byte) ((pixel >> 24) & 255);
            }
        }
        return bytes;
    }
}
