package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Locale;

import app.bookshelf.sign.NoticeList;
import app.bookupdate.UpdateItem;
import app.idea2.ParagraphIdeaDao;
import app.reader.sync.HistoryItem;
import app.store.Database;
import app.store.TableInitializer;
import book.BookInfo;
import book.BookProgress;
import cartoondata.PagePosition;
import reader.idea.HighLightGroup;

/**
 * 主数据库: the books (booklist, resource info in book_ext), their place on the shelf
 * (shelfitem), bookmarks, highlights, search history, and the sign and comic open-mode caches.
 * Other stores (channel, relation, ideas ...) create their own tables in this database through
 * BaseDao.
 *
 * Shelf rows: shelfItemId is the booklist id (-1 for a folder row); shelfItemType 1 book on the
 * shelf, 2 folder, 3 book inside the folder named by shelfItemClass, 4 book dragged out of a
 * folder, 5 pinned row kept off the shelf, 6 ad placeholder. Top-level rows sort by
 * shelfItemOrder, books in a folder by shelfItemOrderInFolder, lower first.
 */
public class DBAdapter extends Database {

    /** Column of a BaseDao table. */
    public static class Column extends ColumnDef {
        public Column(String name, String type) {
            super(name, type);
        }
    }

    public static final String DB_NAME = "ireader_book.db";
    public static final int DB_VERSION = 1;

    public static final String TABLE_BOOKLIST = "booklist";
    public static final String TABLE_BOOK_EXT = "book_ext";
    public static final String TABLE_SHELFITEM = "shelfitem";
    public static final String TABLE_BOOKMARK = "bookmark";
    public static final String TABLE_HIGHLIGHT = "highlight";
    public static final String TABLE_HISTORY = "history";
    public static final String TABLE_SIGN = "sign";
    public static final String TABLE_OPENMODE = "openmode";

    public static final String SHELF_CLASS_DEFAULT = "\u4e66\u67b6";
    public static final int SHELF_TYPE_BOOK = 1;
    public static final int SHELF_TYPE_FOLDER = 2;
    public static final int SHELF_TYPE_IN_FOLDER = 3;
    /** shelfItemOrder of pinned rows, kept out of the order range */
    public static final int ORDER_PINNED = 100000000;
    public static final int ORDER_BASE = 1000000;
    /** date format of the sign table's date column */
    public static final String SIGN_DATE_FORMAT = "yyyy-MM-dd";

    /** the 38 booklist columns, in table order (BookShelfLoader inserts by position) */
    private static final String[][] BOOKLIST_COLUMNS = {
            {"id", "integer primary key autoincrement"}, {"path", "text"}, {"name", "text"},
            {"type", "integer"}, {"coverpath", "text"}, {"coverusedef", "integer"},
            {"charset", "text"}, {"pinyin", "text"}, {"readposition", "text"},
            {"readpercent", "real"}, {"readlasttime", "integer"}, {"readtotaltime", "integer"},
            {"readsummary", "text"}, {"readzoom", "integer"}, {"readoffsetx", "integer"},
            {"readoffsety", "integer"}, {"author", "text"}, {"bookid", "integer default 0"},
            {"isbn", "text"}, {"pubisher", "text"}, {"publishdate", "text"}, {"class", "text"},
            {"tags", "text"}, {"downurl", "text"}, {"downtotalsize", "integer"},
            {"shelfweight", "integer"}, {"shelfcandel", "integer"}, {"shelfhide", "integer"},
            {"downstatus", "integer"}, {"newchapcount", "integer"}, {"autoorder", "integer"},
            {"bookstatus", "integer"}, {"ext_txt1", "text"}, {"ext_txt2", "text"},
            {"ext_txt3", "text"}, {"ext_int1", "integer"}, {"ext_int2", "integer"},
            {"ext_int3", "integer"}};

    /** the 12 shelfitem columns, in table order (BookShelfLoader inserts by position) */
    private static final String[][] SHELFITEM_COLUMNS = {
            {"shelfItemId", "integer"}, {"shelfItemType", "integer"}, {"shelfItemOrder", "integer"},
            {"shelfItemOrderInFolder", "integer"}, {"shelfItemClass", "text"},
            {"shelfItemPinyin", "text"}, {"item_ext_txt1", "text"}, {"shelfItemExtTxt2", "text"},
            {"shelfItemExtTxt3", "text"}, {"shelfItemExtInt1", "integer"},
            {"shelfItemExtInt2", "integer"}, {"shelfItemExtInt3", "integer"}};

    private static final String[][] BOOK_EXT_COLUMNS = {
            {"book_list_id", "integer primary key"}, {"resource_id", "integer"},
            {"resource_name", "text"}, {"resource_type", "integer"}, {"resource_version", "integer"}};

    private static final String[][] BOOKMARK_COLUMNS = {
            {"id", "integer primary key autoincrement"}, {"bookid", "integer"}, {"positon", "text"},
            {"percent", "real"}, {"summary", "text"}, {"date", "integer"}, {"style", "integer"}};

    private static final String[][] HIGHLIGHT_COLUMNS = {
            {"id", "integer primary key autoincrement"}, {"bookid", "integer"},
            {"positionstart", "text"}, {"positionend", "text"}, {"positionstartl", "integer"},
            {"positionendl", "integer"}, {"summary", "text"}, {"remark", "text"},
            {"color", "integer"}, {"style", "integer"}, {"uniquecheck", "text"},
            {"chaptername", "text"}};

    private static final String[][] HISTORY_COLUMNS = {
            {"_id", "integer primary key autoincrement"}, {"info", "text"}};

    /** booklist rows with "_id" as an alias of id, for the cursor adapters that read "_id" */
    private static final String SELECT_BOOKS = "select *, id as _id from booklist";

    private static final DBAdapter INSTANCE = new DBAdapter();

    private DBHelper mHelper;

    public static DBAdapter getInstance() {
        return INSTANCE;
    }

    private static class DBHelper extends SQLiteOpenHelper {
        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createSql(TABLE_BOOKLIST, BOOKLIST_COLUMNS));
            db.execSQL(createSql(TABLE_BOOK_EXT, BOOK_EXT_COLUMNS));
            db.execSQL(createSql(TABLE_SHELFITEM, SHELFITEM_COLUMNS));
            db.execSQL(createSql(TABLE_BOOKMARK, BOOKMARK_COLUMNS));
            db.execSQL(createSql(TABLE_HIGHLIGHT, HIGHLIGHT_COLUMNS));
            db.execSQL(createSql(TABLE_HISTORY, HISTORY_COLUMNS));
            db.execSQL("create index if not exists booklist_path on booklist (path)");
            db.execSQL("create index if not exists booklist_bookid on booklist (bookid)");
            db.execSQL("create index if not exists shelfitem_id on shelfitem (shelfItemId)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static String createSql(String table, String[][] columns) {
        ArrayList<ColumnDef> list = new ArrayList<ColumnDef>();
        for (String[] c : columns) {
            list.add(new ColumnDef(c[0], c[1]));
        }
        return generateCreateTableSql(table, list);
    }

    @Override
    public synchronized void init() {
        if (mHelper == null) {
            mHelper = new DBHelper(APP.getAppContext());
        }
        mDB = mHelper.getWritableDatabase();
        // 频道表不在 DBHelper 建表之列, 由 TableInitializer 按需创建
        TableInitializer.ensureChannelTable();
        // 关联版本(听书/文字)的缓存表同样由 TableInitializer 创建
        TableInitializer.ensureRelationTable();
        // 签到、想法、批量下载与编辑器表情各表也都由 TableInitializer 按需创建
        TableInitializer.ensureSignTable();
        TableInitializer.ensureIdeaTable();
        TableInitializer.ensurePercentIdeaTable();
        TableInitializer.ensureBatchDownloadTable();
        TableInitializer.ensureEditorPackTable();
        TableInitializer.ensureEditorEmotTable();
    }

    // ------------------------------------------------------------------ helpers

    private static String[] args(Object... values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = String.valueOf(values[i]);
        }
        return out;
    }

    private static void close(Cursor c) {
        if (c != null) {
            c.close();
        }
    }

    /** First column of the first row as a long, or def when there is no row or it is null. */
    private long queryLong(String sql, long def, Object... bindArgs) {
        Cursor c = null;
        try {
            c = rawQuery(sql, args(bindArgs));
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(c);
        }
        return def;
    }

    private String queryString(String sql, Object... bindArgs) {
        Cursor c = null;
        try {
            c = rawQuery(sql, args(bindArgs));
            if (c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(c);
        }
        return null;
    }

    private boolean exists(String sql, Object... bindArgs) {
        Cursor c = null;
        try {
            c = rawQuery(sql, args(bindArgs));
            return c.moveToFirst();
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            close(c);
        }
    }

    private static String getString(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? null : c.getString(i);
    }

    private static int getInt(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? 0 : c.getInt(i);
    }

    private static long getLong(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? 0 : c.getLong(i);
    }

    private static float getFloat(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? 0 : c.getFloat(i);
    }

    /**
     * Shelf-level class names: the shelf itself and the "all books" pseudo classes, not a folder.
     */
    public static boolean isFolderTypeBookShelf(String className) {
        return TextUtils.isEmpty(className) || SHELF_CLASS_DEFAULT.equals(className)
                || "\u5168\u90e8\u56fe\u4e66".equals(className) || "\u5168\u90e8\u5206\u7c7b".equals(className)
                || "0".equals(className);
    }

    public boolean isTBExist(String tableName) {
        return exists("select name from sqlite_master where type='table' and name=?", tableName);
    }

    public void createTB(String sql) {
        execSQL(sql);
    }

    // ------------------------------------------------------------------ books

    private static ContentValues toBookValues(BookItem b) {
        ContentValues v = new ContentValues();
        // 没有拼音的书(本地书、下载的书): 由书名算出, 书架按拼音排序与本地搜书都读它
        String name = b.mName == null ? "" : b.mName;
        v.put("path", b.mFile);
        v.put("name", b.mName);
        v.put("type", b.mType);
        v.put("coverpath", b.mCoverPath);
        v.put("coverusedef", b.mIsUserDefCover ? 1 : 0);
        v.put("charset", b.mCharset);
        v.put("pinyin", TextUtils.isEmpty(b.mPinYin) ? core.getPinYinStr(name) : b.mPinYin);
        v.put("readposition", b.mReadPosition);
        v.put("readpercent", b.mReadPercent);
        v.put("readlasttime", b.mReadTime);
        v.put("readsummary", b.mReadSumary);
        v.put("author", b.mAuthor);
        v.put("bookid", b.mBookID);
        v.put("class", b.mClass);
        v.put("downurl", b.mDownUrl);
        v.put("downtotalsize", b.mDownTotalSize);
        v.put("shelfweight", b.mShelfOrderWeight);
        v.put("shelfhide", b.mShelfHide ? 1 : 0);
        v.put("downstatus", b.mDownStatus);
        v.put("newchapcount", b.mNewChapCount);
        v.put("autoorder", b.mAutoOrder);
        v.put("bookstatus", b.mBookOverStatus);
        v.put("ext_txt1", b.mLastPageTitle);
        v.put("ext_txt3", TextUtils.isEmpty(b.mPinYinAll) ? SearchLocalBookUtil.getPinYin(name) : b.mPinYinAll);
        v.put("ext_int1", b.mUnLockChap);
        v.put("ext_int2", b.mBookSrc);
        v.put("ext_int3", b.mLastUpdateDate);
        return v;
    }

    private static BookItem readBookItem(Cursor c) {
        BookItem b = new BookItem();
        b.mID = getLong(c, "id");
        b.mFile = getString(c, "path");
        b.mName = getString(c, "name");
        b.mType = getInt(c, "type");
        b.mCoverPath = getString(c, "coverpath");
        b.mIsUserDefCover = getInt(c, "coverusedef") == 1;
        b.mCharset = getString(c, "charset");
        b.mPinYin = getString(c, "pinyin");
        b.mReadPosition = getString(c, "readposition");
        b.mReadPercent = getFloat(c, "readpercent");
        b.mReadTime = getLong(c, "readlasttime");
        b.mReadSumary = getString(c, "readsummary");
        b.mAuthor = getString(c, "author");
        b.mBookID = getInt(c, "bookid");
        b.mClass = getString(c, "class");
        b.mDownUrl = getString(c, "downurl");
        b.mDownTotalSize = getInt(c, "downtotalsize");
        b.mShelfOrderWeight = getInt(c, "shelfweight");
        b.mShelfHide = getInt(c, "shelfhide") == 1;
        b.mDownStatus = getInt(c, "downstatus");
        b.mNewChapCount = getInt(c, "newchapcount");
        b.mAutoOrder = getInt(c, "autoorder");
        b.mBookOverStatus = getInt(c, "bookstatus");
        b.mLastPageTitle = getString(c, "ext_txt1");
        b.mPinYinAll = getString(c, "ext_txt3");
        b.mUnLockChap = getInt(c, "ext_int1");
        b.mBookSrc = getInt(c, "ext_int2");
        b.mLastUpdateDate = getLong(c, "ext_int3");
        b.mResourceId = getInt(c, "resource_id");
        b.mResourceName = getString(c, "resource_name");
        b.mResourceType = getInt(c, "resource_type");
        b.mResourceVersion = getInt(c, "resource_version");
        return b;
    }

    private static final String SELECT_BOOK_ITEM =
            "select b.*, e.resource_id, e.resource_name, e.resource_type, e.resource_version"
                    + " from booklist b left join book_ext e on b.id = e.book_list_id";

    private BookItem queryBookItem(String where, Object... bindArgs) {
        Cursor c = null;
        try {
            c = rawQuery(SELECT_BOOK_ITEM + " where " + where + " order by b.id desc limit 1", args(bindArgs));
            return c.moveToFirst() ? readBookItem(c) : null;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            close(c);
        }
    }

    private void saveBookExt(long id, BookItem b) {
        execSQL("insert or replace into book_ext (book_list_id, resource_id, resource_name, resource_type, resource_version) values (?,?,?,?,?)",
                new Object[]{id, b.mResourceId, b.mResourceName, b.mResourceType, b.mResourceVersion});
    }

    public BookItem queryBook(String path) {
        if (path == null) return null;
        return queryBookItem("b.path = ?", path);
    }

    public BookItem queryBook(long id) {
        return queryBookItem("b.id = ?", id);
    }

    /**
     * The row with this path, else the row with this (non-zero) book id.
     */
    public BookItem queryBook(String path, String bookId) {
        Cursor c = null;
        try {
            c = rawQuery(SELECT_BOOK_ITEM + " where b.path = ? or (b.bookid = ? and b.bookid <> 0)"
                    + " order by (b.path = ?) desc, b.id desc limit 1", args(path, bookId, path));
            return c.moveToFirst() ? readBookItem(c) : null;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            close(c);
        }
    }

    /** The newest row with this book name and author. */
    public BookItem queryBookByNameAuthor(String name, String author) {
        if (name == null) return null;
        return queryBookItem("b.name = ? and ifnull(b.author, '') = ?", name, author == null ? "" : author);
    }

    public BookItem queryBookID(int bookId) {
        return queryBookItem("b.bookid = ?", bookId);
    }

    public BookItem queryBookID(int bookId, int type) {
        return queryBookItem("b.bookid = ? and b.type = ?", bookId, type);
    }

    public boolean queryBookIDIsExist(int bookId) {
        return bookId != 0 && exists("select id from booklist where bookid = ?", bookId);
    }

    public boolean queryBookIDIsExist(int bookType, int bookId) {
        return bookId != 0 && exists("select id from booklist where bookid = ? and type = ?", bookId, bookType);
    }

    public ArrayList<BookItem> queryALLBook() {
        ArrayList<BookItem> list = new ArrayList<BookItem>();
        Cursor c = null;
        try {
            c = rawQuery(SELECT_BOOK_ITEM + " order by b.readlasttime desc", null);
            while (c.moveToNext()) {
                list.add(readBookItem(c));
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(c);
        }
        return list;
    }

    /** booklist rows matching selection (bound to selectionArgs), in orderBy order. */
    public Cursor queryBooks(String selection, String orderBy, String[] selectionArgs) {
        return rawQuery(SELECT_BOOKS + (TextUtils.isEmpty(selection) ? "" : " where " + selection)
                + (TextUtils.isEmpty(orderBy) ? "" : " order by " + orderBy), selectionArgs);
    }

    /** The book_ext row (resource info) of a booklist row. */
    public Cursor queryCatalogItemById(long bookListId) {
        return rawQuery("select * from book_ext where book_list_id = ?", args(bookListId));
    }

    /**
     * Adds the book and puts it on the shelf: first on the shelf, or first inside the folder
     * named by mClass (the folder is made when missing). Returns the row id, -1 on failure.
     */
    public long insertBook(BookItem book) {
        if (book == null) return -1;
        beginTransaction();
        try {
            long id = insert(TABLE_BOOKLIST, null, toBookValues(book));
            if (id == -1) return -1;
            saveBookExt(id, book);
            if (isFolderTypeBookShelf(book.mClass)) {
                insertShelfItem(id, SHELF_TYPE_BOOK, queryFirstOrder() - 1, -1, SHELF_CLASS_DEFAULT);
            } else {
                if (!queryIfExisClassNameFolder(book.mClass)) {
                    insertShelfItemFolder(book.mClass, queryFirstOrder() - 1);
                }
                insertShelfItem(id, SHELF_TYPE_IN_FOLDER, -1, queryFirstInFolderOrder(book.mClass) - 1, book.mClass);
            }
            setTransactionSuccessful();
            book.mID = id;
            return id;
        } catch (Exception e) {
            LOG.e(e);
            return -1;
        } finally {
            endTransaction();
        }
    }

    /** Adds the book with a shelf row of the given order and type (e.g. the ad placeholder). */
    public long insertBookFirst(BookItem book, int order, int shelfType) {
        if (book == null) return -1;
        beginTransaction();
        try {
            long id = insert(TABLE_BOOKLIST, null, toBookValues(book));
            if (id == -1) return -1;
            saveBookExt(id, book);
            insertShelfItem(id, shelfType, order, -1, SHELF_CLASS_DEFAULT);
            setTransactionSuccessful();
            book.mID = id;
            return id;
        } catch (Exception e) {
            LOG.e(e);
            return -1;
        } finally {
            endTransaction();
        }
    }

    /**
     * Updates the row with the same id (or, without an id, the same path). Returns the number
     * of rows changed.
     */
    public long updateBook(BookItem book) {
        if (book == null) return 0;
        try {
            long id = book.mID;
            if (id <= 0) {
                id = queryLong("select id from booklist where path = ?", -1, book.mFile);
                if (id == -1) return 0;
                book.mID = id;
            }
            int rows = update(TABLE_BOOKLIST, toBookValues(book), "id = ?", args(id));
            if (rows > 0) {
                saveBookExt(id, book);
            }
            return rows;
        } catch (Exception e) {
            LOG.e(e);
            return 0;
        }
    }

    /**
     * Updates the row holding bookId (or, for bookId 0, the book's path) or adds the book when
     * there is none. Returns the row id.
     */
    public long insertUpdateBook(BookItem book, int bookId) {
        if (book == null) return -1;
        long id = bookId != 0 ? queryLong("select id from booklist where bookid = ? order by id desc", -1, bookId)
                : queryLong("select id from booklist where path = ?", -1, book.mFile);
        if (id == -1) {
            return insertBook(book);
        }
        book.mID = id;
        updateBook(book);
        return id;
    }

    /** Removes the book, its resource info and its shelf row. */
    public boolean deleteBook(long id) {
        beginTransaction();
        try {
            int rows = delete(TABLE_BOOKLIST, "id = ?", args(id));
            delete(TABLE_BOOK_EXT, "book_list_id = ?", args(id));
            delete(TABLE_SHELFITEM, "shelfItemId = ? and shelfItemType <> ?", args(id, SHELF_TYPE_FOLDER));
            setTransactionSuccessful();
            return rows > 0;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            endTransaction();
        }
    }

    public boolean deleteBook(String path) {
        long id = queryLong("select id from booklist where path = ?", -1, path);
        return id != -1 && deleteBook(id);
    }

    /** Moves the book to the front: of the shelf, or of its folder with the folder to the front. */
    public void pushBookToFirstOrder(long id) {
        Cursor c = null;
        try {
            c = rawQuery("select shelfItemType, shelfItemClass from shelfitem where shelfItemId = ? and shelfItemType <> ?",
                    args(id, SHELF_TYPE_FOLDER));
            if (!c.moveToFirst()) return;
            int type = c.getInt(0);
            String className = c.getString(1);
            if (type == SHELF_TYPE_IN_FOLDER) {
                updateShelfOrderInFolder(id, queryFirstInFolderOrder(className) - 1);
                updateShelfOrderByClass(className, queryFirstOrder() - 1);
            } else if (type == SHELF_TYPE_BOOK || type == 4) {
                updateShelfOrderById(id, queryFirstOrder() - 1);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(c);
        }
    }

    public BookProgress initState(String path) {
        BookProgress progress = new BookProgress(path == null ? 0 : path.hashCode());
        Cursor c = null;
        try {
            c = rawQuery("select readpercent, downstatus from booklist where path = ?", args(path));
            if (c.moveToFirst()) {
                progress.position = c.getFloat(0);
                progress.state = c.getInt(1);
                progress.status = progress.state;
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(c);
        }
        return progress;
    }

    /** Shelf card of a booklist cursor row (the mapping BookShelfLoader.readBook uses). */
    public BookInfo creatHolder(Cursor c) {
        if (c == null) return null;
        BookInfo book = new BookInfo();
        book.createTime = getLong(c, "id");
        book.bookId = getInt(c, "bookid");
        book.bookName = getString(c, "name");
        book.bookType = getInt(c, "type");
        book.bookPath = getString(c, "coverpath");
        book.uuid = getString(c, "path");
        book.sortIndex = getInt(c, "newchapcount");
        book.isHidden = book.sortIndex > 0;
        book.intro = getString(c, "readsummary");
        book.ext = getString(c, "readposition");
        book.subtitle = getString(c, "readpercent");
        book.extra = getString(c, "class");
        if (c.getColumnIndex("shelfItemOrder") >= 0) {
            book.minTimeout = getLong(c, "shelfItemOrder");
            book.maxTimeout = getLong(c, "shelfItemOrderInFolder");
        }
        book.totalSize = getInt(c, "downtotalsize");
        book.pinYinName = getString(c, "pinyin");
        book.pinYinSearchName = getString(c, "ext_txt3");
        book.readTime = getString(c, "readlasttime");
        book.downloadUrl = getString(c, "downurl");
        book.downloadState = getInt(c, "downstatus");
        book.chapterCount = getInt(c, "shelfweight");
        book.bookFile = book.bookId != 0 ? initState(book.uuid) : new BookProgress();
        return book;
    }

    public BookInfo queryBookWithHolder(long id) {
        Cursor c = null;
        try {
            c = rawQuery(SELECT_BOOKS + " where id = ?", args(id));
            return c.moveToFirst() ? creatHolder(c) : null;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            close(c);
        }
    }

    /** Magazines on the shelf, most recently read first, as update-check items. */
    public ArrayList<UpdateItem> queryMagazineUpdateBook(int limit) {
        ArrayList<UpdateItem> list = new ArrayList<UpdateItem>();
        Cursor c = null;
        try {
            c = rawQuery("select b.bookid, e.resource_id, e.resource_version from booklist b join book_ext e"
                    + " on b.id = e.book_list_id where e.resource_type = 1 and e.resource_id <> 0"
                    + " order by b.readlasttime desc limit ?", args(limit));
            while (c.moveToNext()) {
                UpdateItem item = new UpdateItem();
                item.itemType = UpdateItem.ItemType.MAGIC;
                // BookUpdateChecker reads the book id back from newChapterCount
                item.newChapterCount = c.getInt(0);
                item.putExtra(UpdateItem.MAGIC_ID_KEY, c.getInt(1));
                item.localChapterCount = c.getInt(2);
                list.add(item);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(c);
        }
        return list;
    }

    /** Comma-joined online book ids on the shelf, e.g. "11,42". */
    public String getBookShelfIds() {
        LinkedHashSet<String> ids = new LinkedHashSet<String>();
        Cursor c = null;
        try {
            c = rawQuery("select bookid from booklist where bookid <> 0 order by readlasttime desc", null);
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(c);
        }
        return TextUtils.join(",", ids);
    }

    /** Whether the online book is stored as fully downloaded. */
    public boolean hasRewardVideoDownloadBook(String bookId) {
        return exists("select id from booklist where bookid = ? and downtotalsize = 4369", bookId);
    }

    private static BookExtraInfo readExtraInfo(Cursor c) {
        BookExtraInfo info = new BookExtraInfo();
        info.id = getLong(c, "id");
        info.bookId = getInt(c, "bookid");
        info.type = getInt(c, "type");
        info.name = getString(c, "name");
        info.author = getString(c, "author");
        info.filePath = getString(c, "path");
        info.coverPath = getString(c, "coverpath");
        info.readPercent = getFloat(c, "readpercent");
        info.readTime = getLong(c, "readlasttime");
        return info;
    }

    /**
     * One page (1-based) of books read after time (ms, empty for all), most recent first.
     */
    public ArrayList<BookExtraInfo> getBookExtraInfos(String page, String perpage, String time) {
        ArrayList<BookExtraInfo> list = new ArrayList<BookExtraInfo>();
        Cursor c = null;
        try {
            int size = TextUtils.isEmpty(perpage) ? 20 : Integer.parseInt(perpage);
            int pageNo = TextUtils.isEmpty(page) ? 1 : Math.max(1, Integer.parseInt(page));
            long after = TextUtils.isEmpty(time) ? 0 : Long.parseLong(time);
            c = rawQuery("select * from booklist where readlasttime > ? order by readlasttime desc limit ? offset ?",
                    args(after, size, (pageNo - 1) * size));
            while (c.moveToNext()) {
                list.add(readExtraInfo(c));
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(c);
        }
        return list;
    }

    /** Books whose name or pinyin contains key, by pinyin, as a JSON array string. */
    public String getBookExtraSortInfosByFuzzyKey(String key) {
        JSONArray array = new JSONArray();
        Cursor c = null;
        try {
            String like = "%" + (key == null ? "" : key) + "%";
            c = rawQuery("select * from booklist where name like ? or pinyin like ? or ext_txt3 like ? order by ext_txt3",
                    args(like, like, like));
            while (c.moveToNext()) {
                BookExtraInfo info = readExtraInfo(c);
                JSONObject json = new JSONObject();
                json.put("id", info.id);
                json.put("bookId", info.bookId);
                json.put("type", info.type);
                json.put("name", info.name);
                json.put("author", info.author);
                json.put("filePath", info.filePath);
                json.put("coverPath", info.coverPath);
                array.put(json);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(c);
        }
        return array.toString();
    }

    // ------------------------------------------------------------------ shelf and folders

    public boolean createShelfItem() {
        if (isTBExist(TABLE_SHELFITEM)) return false;
        try {
            execSQL(createSql(TABLE_SHELFITEM, SHELFITEM_COLUMNS));
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    public boolean queryShelfItemTableExist() {
        return isTBExist(TABLE_SHELFITEM);
    }

    public void clearBookShelfTable() {
        delete(TABLE_SHELFITEM, null, null);
        delete(TABLE_BOOK_EXT, null, null);
        delete(TABLE_BOOKLIST, null, null);
    }

    public long insertShelfItem(long shelfItemId, int type, int order, int orderInFolder, String className) {
        ContentValues v = new ContentValues();
        v.put("shelfItemId", shelfItemId);
        v.put("shelfItemType", type);
        v.put("shelfItemOrder", order);
        v.put("shelfItemOrderInFolder", orderInFolder);
        v.put("shelfItemClass", className);
        return insert(TABLE_SHELFITEM, null, v);
    }

    public long insertShelfItemFolder(String className, int order) {
        return insertShelfItem(-1, SHELF_TYPE_FOLDER, order, -1, className);
    }

    public boolean queryShelfItemIsExistById(int id) {
        return exists("select shelfItemId from shelfitem where shelfItemId = ?", id);
    }

    public boolean queryIfExisClassNameFolder(String className) {
        return exists("select shelfItemId from shelfitem where shelfItemType = ? and shelfItemClass = ?",
                SHELF_TYPE_FOLDER, className);
    }

    private static final String TOP_LEVEL = "shelfItemType <> " + SHELF_TYPE_IN_FOLDER
            + " and shelfItemOrder >= 0 and shelfItemOrder <> " + ORDER_PINNED;

    /** Lowest top-level order, ORDER_BASE on an empty shelf. */
    public int queryFirstOrder() {
        return (int) queryLong("select min(shelfItemOrder) from shelfitem where " + TOP_LEVEL, ORDER_BASE);
    }

    /** Highest top-level order, -1 on an empty shelf. */
    public int queryLastOrder() {
        return (int) queryLong("select max(shelfItemOrder) from shelfitem where " + TOP_LEVEL, -1);
    }

    /** Lowest order inside the folder, ORDER_BASE for an empty folder. */
    public int queryFirstInFolderOrder(String className) {
        return (int) queryLong("select min(shelfItemOrderInFolder) from shelfitem where shelfItemType = ? and shelfItemClass = ?",
                ORDER_BASE, SHELF_TYPE_IN_FOLDER, className);
    }

    /** Shelf order of the book's row, -1 when it has none. */
    public int queryShelfOrderById(long id) {
        return (int) queryLong("select shelfItemOrder from shelfitem where shelfItemId = ? and shelfItemType <> ?",
                -1, id, SHELF_TYPE_FOLDER);
    }

    /** Shelf order of the folder, -1 when there is no such folder. */
    public int queryShelfOrderByClass(String className) {
        return (int) queryLong("select shelfItemOrder from shelfitem where shelfItemType = ? and shelfItemClass = ?",
                -1, SHELF_TYPE_FOLDER, className);
    }

    public String queryShelfItemClassById(long id) {
        return queryString("select shelfItemClass from shelfitem where shelfItemId = ? and shelfItemType <> ?",
                id, SHELF_TYPE_FOLDER);
    }

    public String queryBookListClassById(String path) {
        return queryString("select class from booklist where path = ?", path);
    }

    /** Folder names in shelf order. */
    public ArrayList<String> queryShelfItemAllClass() {
        ArrayList<String> list = new ArrayList<String>();
        Cursor c = null;
        try {
            c = rawQuery("select shelfItemClass from shelfitem where shelfItemType = ? order by shelfItemOrder",
                    args(SHELF_TYPE_FOLDER));
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(c);
        }
        return list;
    }

    /** Every class name in use, folders first, without the shelf-level names. */
    public LinkedList<String> queryAllClassfy() {
        LinkedList<String> list = new LinkedList<String>();
        Cursor c = null;
        try {
            c = rawQuery("select shelfItemClass from shelfitem where shelfItemType = ? union all select class from booklist",
                    args(SHELF_TYPE_FOLDER));
            while (c.moveToNext()) {
                String name = c.getString(0);
                if (!isFolderTypeBookShelf(name) && !list.contains(name)) {
                    list.add(name);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(c);
        }
        return list;
    }

    /** Books with no folder (on the shelf itself), most recently read first. */
    public Cursor queryAllBookWithoutCategory() {
        return rawQuery(SELECT_BOOKS + " where class is null or class in ('', '0', ?, ?, ?) order by readlasttime desc",
                new String[]{SHELF_CLASS_DEFAULT, "\u5168\u90e8\u56fe\u4e66", "\u5168\u90e8\u5206\u7c7b"});
    }

    /**
     * Books in the folder, joined with their booklist rows, in folder order; selection is an
     * extra condition and orderBy replaces the order when given.
     */
    public Cursor queryShelfItemBooks(String className, String selection, String orderBy) {
        return rawQuery("select *, y.id as _id from shelfitem x left join booklist y on x.shelfItemId = y.id"
                        + " where x.shelfItemType = " + SHELF_TYPE_IN_FOLDER + " and x.shelfItemClass = ?"
                        + (TextUtils.isEmpty(selection) ? "" : " and (" + selection + ")")
                        + " order by " + (TextUtils.isEmpty(orderBy) ? "x.shelfItemOrderInFolder" : orderBy),
                new String[]{className});
    }

    public Cursor queryShelfInFolderItemsByClass(String className) {
        return rawQuery("select * from shelfitem where shelfItemType = ? and shelfItemClass = ? order by shelfItemOrderInFolder",
                args(SHELF_TYPE_IN_FOLDER, className));
    }

    /** Runs a folder book query (its class names bound as selectionArgs). */
    public Cursor queryShelfFolderBooks(String sql, String[] selectionArgs) {
        return rawQuery(sql, selectionArgs);
    }

    /** Of two book files, the one placed first on the shelf; null when neither is there. */
    public String compareOrderByBookId(String path1, String path2) {
        return queryString("select y.path from shelfitem x join booklist y on x.shelfItemId = y.id"
                        + " where y.path in (?, ?) and x.shelfItemType <> ? order by x.shelfItemOrder limit 1",
                path1, path2, SHELF_TYPE_FOLDER);
    }

    public void updateShelfItemAll(long id, String className, int orderInFolder, int order, int type) {
        ContentValues v = new ContentValues();
        v.put("shelfItemClass", className);
        v.put("shelfItemOrderInFolder", orderInFolder);
        v.put("shelfItemOrder", order);
        v.put("shelfItemType", type);
        update(TABLE_SHELFITEM, v, "shelfItemId = ? and shelfItemType <> ?", args(id, SHELF_TYPE_FOLDER));
    }

    public void updateShelftype(long id, int type) {
        execSQL("update shelfitem set shelfItemType = ? where shelfItemId = ? and shelfItemType <> ?",
                new Object[]{type, id, SHELF_TYPE_FOLDER});
    }

    public void updateShelfOrderById(long id, int order) {
        execSQL("update shelfitem set shelfItemOrder = ? where shelfItemId = ? and shelfItemType <> ?",
                new Object[]{order, id, SHELF_TYPE_FOLDER});
    }

    public void updateShelfOrderByClass(String className, int order) {
        execSQL("update shelfitem set shelfItemOrder = ? where shelfItemType = ? and shelfItemClass = ?",
                new Object[]{order, SHELF_TYPE_FOLDER, className});
    }

    public void updateShelfOrderInFolder(long id, int order) {
        execSQL("update shelfitem set shelfItemOrderInFolder = ? where shelfItemId = ? and shelfItemType <> ?",
                new Object[]{order, id, SHELF_TYPE_FOLDER});
    }

    public void updateShelfOrderInFolderById(int id, int order) {
        updateShelfOrderInFolder(id, order);
    }

    /** Top-level items with from <= order < to move one place back (used when an item moves up). */
    public void updateShelfOrderPlus1FromTo(int from, int to) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder + 1 where " + TOP_LEVEL
                + " and shelfItemOrder >= ? and shelfItemOrder < ?", new Object[]{from, to});
    }

    /** Top-level items with from < order <= to move one place forward (used when an item moves down). */
    public void updateShelfOrderSubtract1FromTo(int from, int to) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder - 1 where " + TOP_LEVEL
                + " and shelfItemOrder > ? and shelfItemOrder <= ?", new Object[]{from, to});
    }

    /** Top-level items with from <= order <= to move one place back, making room at from. */
    public void updateShelfOrderByFolderPlus1FromTo(int from, int to) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder + 1 where " + TOP_LEVEL
                + " and shelfItemOrder >= ? and shelfItemOrder <= ?", new Object[]{from, to});
    }

    public void updateBookClass(long id, String className) {
        execSQL("update booklist set class = ? where id = ?", new Object[]{className, id});
    }

    /** Renames a class on the books. */
    public void updateClass(String oldClass, String newClass) {
        execSQL("update booklist set class = ? where class = ?", new Object[]{newClass, oldClass});
    }

    /** Renames a class on the shelf rows (the folder and the books in it). */
    public void updateShelfClassByClass(String oldClass, String newClass) {
        execSQL("update shelfitem set shelfItemClass = ? where shelfItemClass = ?", new Object[]{newClass, oldClass});
    }

    /** Drops the folder row once no book is left in it; shelf-level names are never dropped. */
    public void deleteFolderIfIsEmpty(String className) {
        if (isFolderTypeBookShelf(className)) return;
        if (!exists("select shelfItemId from shelfitem where shelfItemType = ? and shelfItemClass = ?",
                SHELF_TYPE_IN_FOLDER, className)) {
            delete(TABLE_SHELFITEM, "shelfItemType = ? and shelfItemClass = ?", args(SHELF_TYPE_FOLDER, className));
        }
    }

    public void deleteFolderIfIsEmpty(ArrayList<String> classNames) {
        if (classNames == null) return;
        for (String name : classNames) {
            deleteFolderIfIsEmpty(name);
        }
    }

    // ------------------------------------------------------------------ bookmarks

    public long insertBookMark(BookMark mark) {
        if (mark == null) return -1;
        ContentValues v = new ContentValues();
        v.put("bookid", mark.mBookID);
        v.put("positon", mark.mPositon);
        v.put("percent", mark.mPercent);
        v.put("summary", mark.mSummary);
        v.put("date", mark.mDate);
        v.put("style", mark.mStyle);
        long id = insert(TABLE_BOOKMARK, null, v);
        if (id != -1) mark.mID = id;
        return id;
    }

    /** Bookmarks of a booklist row, in reading order. */
    public ArrayList<BookMark> queryBookMarksA(long bookId) {
        ArrayList<BookMark> list = new ArrayList<BookMark>();
        Cursor c = null;
        try {
            c = rawQuery("select * from bookmark where bookid = ? order by percent, id", args(bookId));
            while (c.moveToNext()) {
                BookMark mark = new BookMark();
                mark.mID = getLong(c, "id");
                mark.mBookID = getLong(c, "bookid");
                mark.mPositon = getString(c, "positon");
                mark.mPercent = getFloat(c, "percent");
                mark.mSummary = getString(c, "summary");
                mark.mDate = getLong(c, "date");
                mark.mStyle = getInt(c, "style");
                list.add(mark);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(c);
        }
        return list;
    }

    public boolean queryByUniQuecheckBookMarkExsit(long bookId, String position) {
        return exists("select id from bookmark where bookid = ? and positon = ?", bookId, position);
    }

    public boolean deleteBookMark(long id) {
        return delete(TABLE_BOOKMARK, "id = ?", args(id)) > 0;
    }

    public boolean deleteBookMarks(ArrayList<BookMark> marks) {
        if (marks == null || marks.isEmpty()) return false;
        boolean deleted = false;
        beginTransaction();
        try {
            for (BookMark mark : marks) {
                deleted |= deleteBookMark(mark.mID);
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
        return deleted;
    }

    public boolean deleteBookMarkByBookId(long bookId) {
        return delete(TABLE_BOOKMARK, "bookid = ?", args(bookId)) > 0;
    }

    // ------------------------------------------------------------------ highlights

    private static ContentValues toHighlightValues(BookHighLight h) {
        ContentValues v = new ContentValues();
        v.put("bookid", h.bookId);
        v.put("positionstart", h.positionS);
        v.put("positionend", h.positionE);
        v.put("positionstartl", h.positionSL);
        v.put("positionendl", h.positionEL);
        v.put("summary", h.summary);
        v.put("remark", h.remark);
        v.put("color", h.color);
        v.put("style", h.style == 0 ? System.currentTimeMillis() : h.style);
        v.put("uniquecheck", h.unique);
        v.put("chaptername", h.chapterName);
        return v;
    }

    private static BookHighLight readHighlight(Cursor c) {
        BookHighLight h = new BookHighLight();
        h.id = getLong(c, "id");
        h.bookId = getLong(c, "bookid");
        h.positionS = getString(c, "positionstart");
        h.positionE = getString(c, "positionend");
        h.positionSL = getLong(c, "positionstartl");
        h.positionEL = getLong(c, "positionendl");
        h.summary = getString(c, "summary");
        h.remark = getString(c, "remark");
        h.color = getInt(c, "color");
        h.style = getLong(c, "style");
        h.unique = getString(c, "uniquecheck");
        h.chapterName = getString(c, "chaptername");
        return h;
    }

    public long insertHighLight(BookHighLight h) {
        if (h == null) return -1;
        return insert(TABLE_HIGHLIGHT, null, toHighlightValues(h));
    }

    public int updateHighLight(BookHighLight h) {
        if (h == null) return 0;
        return update(TABLE_HIGHLIGHT, toHighlightValues(h), "id = ?", args(h.id));
    }

    /**
     * Updates the book's highlight with the same start and end position; onlyRemark limits the
     * change to the remark. Returns the number of rows changed (0: no such highlight).
     */
    public int updateHighLightByPostion(BookHighLight h, boolean onlyRemark) {
        if (h == null) return 0;
        ContentValues v;
        if (onlyRemark) {
            v = new ContentValues();
            v.put("remark", h.remark);
        } else {
            v = toHighlightValues(h);
        }
        return update(TABLE_HIGHLIGHT, v, "bookid = ? and positionstart = ? and positionend = ?",
                args(h.bookId, h.positionS, h.positionE));
    }

    /** Id of the highlight spanning these positions, -1 when there is none. */
    public long queryNoteIdByUnique(String positionS, String positionE) {
        return queryLong("select id from highlight where positionstart = ? and positionend = ? order by id desc",
                -1, positionS, positionE);
    }

    public Cursor queryHighLights(long bookId) {
        return rawQuery("select * from highlight where bookid = ? order by id", args(bookId));
    }

    public Cursor queryHighLightByKeyIds(long[] ids) {
        StringBuilder marks = new StringBuilder();
        String[] bind = new String[ids == null ? 0 : ids.length];
        for (int i = 0; i < bind.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
            bind[i] = String.valueOf(ids[i]);
        }
        return rawQuery("select * from highlight where id in (" + marks + ")", bind);
    }

    /** The book's highlights, each with its paragraph idea (IdeaData) when one is stored. */
    public ArrayList<BookHighLight> queryHighLightsList(long bookId) {
        ArrayList<BookHighLight> list = new ArrayList<BookHighLight>();
        Cursor c = null;
        try {
            c = queryHighLights(bookId);
            while (c.moveToNext()) {
                list.add(readHighlight(c));
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(c);
        }
        for (BookHighLight h : list) {
            h.mIdea = ParagraphIdeaDao.getInstance().findByNoteId(h.id);
        }
        return list;
    }

    /** Highlights stored without a paragraph idea (made before ideas existed). */
    public ArrayList<BookHighLight> queryOldHighLightList(long bookId) {
        ArrayList<BookHighLight> list = new ArrayList<BookHighLight>();
        for (BookHighLight h : queryHighLightsList(bookId)) {
            if (h.mIdea == null) {
                list.add(h);
            }
        }
        return list;
    }

    /** Highlights with an idea, grouped by chapter id and then by the idea's percent. */
    public HashMap<Integer, HashMap<Double, HighLightGroup>> queryHighLightMap(long bookId) {
        HashMap<Integer, HashMap<Double, HighLightGroup>> map = new HashMap<Integer, HashMap<Double, HighLightGroup>>();
        for (BookHighLight h : queryHighLightsList(bookId)) {
            if (h.mIdea == null || h.mIdea.chapterId == 0) continue;
            HashMap<Double, HighLightGroup> chapter = map.get(h.mIdea.chapterId);
            if (chapter == null) {
                chapter = new HashMap<Double, HighLightGroup>();
                map.put(h.mIdea.chapterId, chapter);
            }
            HighLightGroup group = chapter.get(h.mIdea.percent);
            if (group == null) {
                group = new HighLightGroup();
                chapter.put(h.mIdea.percent, group);
            }
            group.add(h);
        }
        return map;
    }

    public boolean deleteHighLight(long id) {
        return delete(TABLE_HIGHLIGHT, "id = ?", args(id)) > 0;
    }

    public boolean deleteHighLightByBookId(long bookId) {
        return delete(TABLE_HIGHLIGHT, "bookid = ?", args(bookId)) > 0;
    }

    // ------------------------------------------------------------------ search history

    public long insertHistory(HistoryItem item) {
        if (item == null) return -1;
        ContentValues v = new ContentValues();
        v.put("info", item.info);
        long id = insert(TABLE_HISTORY, null, v);
        if (id != -1) item.historyId = (int) id;
        return id;
    }

    public void deleteHistory(String info) {
        delete(TABLE_HISTORY, "info = ?", new String[]{info});
    }

    public void deleteHistory(int historyId) {
        delete(TABLE_HISTORY, "_id = ?", args(historyId));
    }

    /** History rows, newest first. */
    public Cursor queryHistory(String selection, String[] selectionArgs) {
        return query(TABLE_HISTORY, null, selection, selectionArgs, null, null, "_id desc");
    }

    // ------------------------------------------------------------------ sign data

    public static String getSQLCreateSign() {
        return "create table if not exists " + TABLE_SIGN
                + " (_id integer primary key autoincrement, username text, date text, data text)";
    }

    /** The sign data stored for the user on that date (SIGN_DATE_FORMAT), null when none. */
    public NoticeList querySignData(String userName, String date) {
        String json = queryString("select data from sign where username = ? and date = ? order by _id desc",
                userName == null ? "" : userName, date);
        if (TextUtils.isEmpty(json)) return null;
        try {
            return new Gson().fromJson(json, NoticeList.class);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /** Stores the sign data as today's record of the current user, replacing an older one. */
    public void insertSignData(NoticeList data) {
        if (data == null) return;
        try {
            if (!isTBExist(TABLE_SIGN)) {
                createTB(getSQLCreateSign());
            }
            String user = Account.getInstance().getUserName();
            String today = new SimpleDateFormat(SIGN_DATE_FORMAT, Locale.US).format(new Date());
            delete(TABLE_SIGN, "username = ? and date = ?", new String[]{user, today});
            ContentValues v = new ContentValues();
            v.put("username", user);
            v.put("date", today);
            v.put("data", new Gson().toJson(data));
            insert(TABLE_SIGN, null, v);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    // ------------------------------------------------------------------ comic open mode

    public void createOpenModeTB() {
        execSQL("create table if not exists " + TABLE_OPENMODE + " (bookid text, screentype integer,"
                + " pageindex integer, readmode integer, pagemode integer, primary key (bookid, screentype))");
    }

    public void insertOpenModeAC(PagePosition position) {
        if (position == null) return;
        execSQL("insert or replace into openmode (bookid, screentype, pageindex, readmode, pagemode) values (?,?,?,?,?)",
                new Object[]{position.bookId, position.screenType, position.currentPageIndex,
                        position.readMode, position.pageMode});
    }

    /** The stored mode for the comic in portrait (true) or landscape (false), null when none. */
    public PagePosition queryCartoonOpenType(String bookId, boolean isPortrait) {
        Cursor c = null;
        try {
            c = rawQuery("select * from openmode where bookid = ? and screentype = ?", args(bookId, isPortrait ? 1 : 2));
            if (!c.moveToFirst()) return null;
            PagePosition position = new PagePosition();
            position.bookId = bookId;
            position.screenType = getInt(c, "screentype");
            position.currentPageIndex = getInt(c, "pageindex");
            position.readMode = getInt(c, "readmode");
            position.pageMode = getInt(c, "pagemode");
            return position;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            close(c);
        }
    }

    public void deleteOpenType(String bookId) {
        delete(TABLE_OPENMODE, "bookid = ?", new String[]{bookId});
    }

    public void clearOpenModeAC() {
        delete(TABLE_OPENMODE, null, null);
    }
}
