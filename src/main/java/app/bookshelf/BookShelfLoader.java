/*
 * Loads the bookshelf from the local database and writes it back. `reload` runs three steps in
 * order. It clears `shelfBooks`, builds the top-level list of `SyncItem`s plus the group list,
 * then builds the per-folder book lists. Every row goes through `readBook`, which caches column
 * indexes in static fields the first time it sees a cursor. `bookItemCount` is reset by the
 * top-level load and then added to by the folder load, so the two must run in that order.
 * `saveShelf` does the reverse: inside one transaction it empties the shelf tables and inserts
 * each item again with freshly numbered orders.
 */
package app.bookshelf;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.bookshelf2.ShelfItem;
import app.stats.VoicePlayer;
import book.BookInfo;
import book.BookProgress;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the last loaded shelf in public lists and maps that callers read after `reload`. Cursor
 * column indexes are resolved lazily and reused, so every cursor passed in must come from the same
 * three-table join layout.
 */
public class BookShelfLoader {
    /**
     * Column indexes shared by every instance; -1 means not yet resolved. All of them are filled
     * together in `readBook` when `idColumn` is -1, so resetting `idColumn` alone forces a full
     * re-resolve.
     */
    public static int readPercentColumn = -1;
    public static int classColumn = -1;
    public static int shelfOrderColumn = -1;
    public static int shelfFolderOrderColumn = -1;
    public static int downloadedSizeColumn = -1;
    public static int resourceIdColumn = -1;
    public static int resourceNameColumn = -1;
    public static int resourceTypeColumn = -1;
    public static int resourceVersionColumn = -1;
    public static int ext3Column = -1;
    public static int ext2Column = -1;
    public static int ext1IntColumn = -1;
    public static int charsetColumn = -1;
    public static int pinyinColumn = -1;
    public static int lastReadTimeColumn = -1;
    public static int zoomColumn = -1;
    public static int offsetXColumn = -1;
    public static int offsetYColumn = -1;
    public static int isbnColumn = -1;
    public static int publisherColumn = -1;
    public static int publishDateColumn = -1;
    public static int tagsColumn = -1;
    public static int downStatusColumn = -1;
    public static int downUrlColumn = -1;
    public static int canDeleteColumn = -1;
    public static int weightColumn = -1;
    public static int hiddenColumn = -1;
    public static int autoOrderColumn = -1;
    public static int bookStatusColumn = -1;
    public static int totalReadTimeColumn = -1;
    public static int ext1TxtColumn = -1;
    public static int spareColumn = -1;
    public static int idColumn = -1;
    public static int nameColumn = -1;
    public static int typeColumn = -1;
    public static int coverUsedefColumn = -1;
    public static int coverPathColumn = -1;
    public static int pathColumn = -1;
    public static int bookIdColumn = -1;
    public static int newChapterCountColumn = -1;
    public static int authorColumn = -1;
    public static int readSummaryColumn = -1;
    public static int readPositionColumn = -1;

    /**
     * Result of the last `loadTopLevelItems`: books and folders in `shelfItemOrder` order,
     * excluding type 4 rows. It is null if the query threw before the list was created.
     */
    public CopyOnWriteArrayList<CloudSyncManager.SyncItem> topLevelItems;

    /**
     * Type 4 rows from the top-level query, kept apart so they do not take a slot in
     * `topLevelItems` or count toward `folderPositions`.
     */
    public CopyOnWriteArrayList<CloudSyncManager.SyncItem> groupItems;

    /**
     * Gates index caching in `readShelfItem`; while it is -1, all five shelf item indexes are
     * looked up again from the current cursor.
     */
    public int shelfItemIdColumn = -1;
    public int shelfItemTypeColumn;
    public int shelfItemOrderColumn;
    public int shelfItemFolderOrderColumn;
    public int shelfItemClassColumn;
    /**
     * Gates index caching in `fillResourceInfo` separately from the `readBook` indexes.
     */
    public int shelfResourceTypeColumn = -1;
    public int shelfResourceNameColumn;
    public int shelfResourceIdColumn;
    public int shelfResourceVersionColumn;
    /**
     * Indexes into `topLevelItems` of type 2 rows; it stays null when the shelf has no such rows.
     */
    public HashSet<Integer> folderPositions;
    /**
     * Count of loaded books with a positive `bookId`, summed across top-level and folder rows by
     * `reload`.
     */
    public int bookItemCount;

    /**
     * Filled asynchronously on the UI thread by `readBook` for book types 26 and 27, so it can
     * still be growing after `reload` returns.
     */
    public CopyOnWriteArrayList<BookInfo> shelfBooks = new CopyOnWriteArrayList<BookInfo>();
    /**
     * Folder contents from `loadFolderBooks`, keyed by the string in the cached class column, each
     * list in `shelfItemOrderInFolder` order.
     */
    public ConcurrentHashMap<String, CopyOnWriteArrayList<BookInfo>> folderBooks;

    /**
     * Reads the shelf-specific columns of the current row. The `shelfItemClass` text becomes the
     * item's name, which `saveShelf` later writes back as the class and group.
     */
    private ShelfItem readShelfItem(Cursor cursor) {
        ShelfItem shelfItem = new ShelfItem();
        if (shelfItemIdColumn == -1) {
            shelfItemIdColumn = cursor.getColumnIndex("shelfItemId");
            shelfItemTypeColumn = cursor.getColumnIndex("shelfItemType");
            shelfItemOrderColumn = cursor.getColumnIndex("shelfItemOrder");
            shelfItemFolderOrderColumn = cursor.getColumnIndex("shelfItemOrderInFolder");
            shelfItemClassColumn = cursor.getColumnIndex("shelfItemClass");
        }
        shelfItem.type = cursor.getInt(shelfItemTypeColumn);
        shelfItem.order = cursor.getInt(shelfItemOrderColumn);
        shelfItem.orderInFolder = cursor.getInt(shelfItemFolderOrderColumn);
        shelfItem.name = cursor.getString(shelfItemClassColumn);
        return shelfItem;
    }

    /**
     * Runs the top-level shelf query and splits its rows. Type 2 rows are kept without a book and
     * their list index is recorded. Type 4 rows go only to `groupItems`. Everything else becomes a
     * book entry. For row types 1, 2, 4, 1 the list holds three items, `folderPositions` is {1}
     * and `groupItems` holds one. On an exception the rows read so far are returned.
     */
    private CopyOnWriteArrayList<CloudSyncManager.SyncItem> loadTopLevelItems() {
        CopyOnWriteArrayList<CloudSyncManager.SyncItem> shelfItemList = null;
        // Reset here and not in `loadFolderBooks`, which only adds to it.
        bookItemCount = 0;

        CloudSyncManager.SyncItem shelfItem;
        folderPositions = null;
        int position = 0;
        Cursor cursor = null;
        try {
            // The bare `shelfItemOrder` term in the WHERE clause makes SQLite drop rows whose
            // order is 0 or NULL. Types 3 and 5 are excluded, and type 3 rows are read by
            // `loadFolderBooks` instead.
            cursor = DBAdapter.getInstance()
                    .rawQuery(
                            "select * from shelfitem x  left join booklist y  on x.shelfItemId=y.id left join book_ext z  on y.id= z.book_list_id where shelfItemType <> 3 and shelfItemType <> 5 and shelfItemOrder order by shelfItemOrder",
                            null);
            if (groupItems == null) {
                groupItems = new CopyOnWriteArrayList<CloudSyncManager.SyncItem>();
            }
            // The group list is reused across reloads, so it is cleared so entries from a previous
            // load do not stay.
            groupItems.clear();
            shelfItemList = new CopyOnWriteArrayList<CloudSyncManager.SyncItem>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    shelfItem = new CloudSyncManager.SyncItem();
                    shelfItem.item = readShelfItem(cursor);
                    if (shelfItem.item.type != 2) {
                        shelfItem.book = readBook(cursor);
                        fillResourceInfo(shelfItem.book, cursor);
                        if (shelfItem.item.type == 4) {
                            groupItems.add(shelfItem);
                            continue;
                        }
                        if (shelfItem.book.bookId > 0) {
                            bookItemCount++;
                        }
                    } else {
                        if (folderPositions == null) {
                            folderPositions = new HashSet<Integer>();
                        }
                        folderPositions.add(position);
                    }
                    shelfItemList.add(shelfItem);
                    // Only rows actually added advance `position`, so `folderPositions` matches
                    // indexes in the returned list.
                    position++;
                }

            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }

        return shelfItemList;
    }

    /**
     * Reads all type 3 rows except those with order 100000000 and groups them into lists keyed by
     * a string column. A list is created the first time a key appears, and rows are appended in
     * `shelfItemOrderInFolder` order. It returns an empty map when the cursor is null, and the
     * partially filled map if reading throws.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<BookInfo>> loadFolderBooks() {
        ConcurrentHashMap<String, CopyOnWriteArrayList<BookInfo>> result = null;
        Cursor cursor = null;
        try {
            cursor = DBAdapter.getInstance()
                    .rawQuery(
                            "select * from shelfitem x  left join booklist y  on x.shelfItemId= y.id left join book_ext z  on y.id= z.book_list_id where shelfItemType = 3 and shelfItemType <> 4 and shelfItemOrder <> 100000000 order by shelfItemOrderInFolder",
                            null);
            result = new ConcurrentHashMap<String, CopyOnWriteArrayList<BookInfo>>();
            if (cursor == null) {
                return result;
            }

            while (cursor.moveToNext()) {
                // If `readShelfItem` already ran, this index is set, so the lookup is skipped and
                // the key comes from that cached column.
                if (shelfItemClassColumn == -1) {
                    shelfItemClassColumn = cursor.getColumnIndex("shelfItemId");
                }
                String folderId = cursor.getString(shelfItemClassColumn);
                CopyOnWriteArrayList<BookInfo> books = result.get(folderId);
                if (books == null) {
                    books = new CopyOnWriteArrayList<BookInfo>();
                    result.put(folderId, books);
                }
                BookInfo bookInfo = readBook(cursor);
                fillResourceInfo(bookInfo, cursor);
                // `readBook` always returns a new object, so this check never skips a row, but
                // `fillResourceInfo` above guards null on its own.
                if (bookInfo != null) {
                    books.add(bookInfo);
                    if (bookInfo.bookId > 0) {
                        bookItemCount++;
                    }
                }
            }

        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return result;
    }

    public HashSet<Integer> getFolderPositions() {
        return folderPositions;
    }

    public int getBookItemCount() {
        return bookItemCount;
    }

    public CopyOnWriteArrayList<CloudSyncManager.SyncItem> getTopLevelItems() {
        return topLevelItems;
    }

    public CopyOnWriteArrayList<CloudSyncManager.SyncItem> getGroupItems() {
        return groupItems;
    }

    public CopyOnWriteArrayList<BookInfo> getShelfBooks() {
        return shelfBooks;
    }

    /**
     * Clears `shelfBooks` first because `readBook` re-adds books of types 26 and 27 while loading;
     * without this, those books would be listed twice after each reload.
     */
    public void reload() {
        clearShelfBooks();
        this.topLevelItems = loadTopLevelItems();
        this.folderBooks = loadFolderBooks();
    }

    /**
     * For type 5 books, reads the four resource columns into `offset`, `resourceName`, `length`
     * and `count` using its own cached indexes. Other book types are left untouched.
     */
    private void fillResourceInfo(BookInfo bookInfo, Cursor cursor) {
        if (bookInfo == null) {
            return;
        }
        if (bookInfo.bookType == 5) {
            if (shelfResourceTypeColumn == -1) {
                shelfResourceTypeColumn = cursor.getColumnIndex("resource_type");
                shelfResourceNameColumn = cursor.getColumnIndex("resource_name");
                shelfResourceIdColumn = cursor.getColumnIndex("resource_id");
                shelfResourceVersionColumn = cursor.getColumnIndex("resource_version");
            }
            bookInfo.offset = cursor.getInt(shelfResourceTypeColumn);
            bookInfo.resourceName = cursor.getString(shelfResourceNameColumn);
            bookInfo.length = cursor.getInt(shelfResourceIdColumn);
            bookInfo.count = cursor.getInt(shelfResourceVersionColumn);
        }
    }

    public ConcurrentHashMap<String, CopyOnWriteArrayList<BookInfo>> getFolderBooks() {
        return folderBooks;
    }

    /**
     * Maps one joined row onto a new `BookInfo`. On the first call with `idColumn` at -1, it
     * resolves every needed column index from this cursor and stores them statically. Later calls
     * read by those indexes, so a cursor with a different column order would read the wrong
     * fields. Fields are not always stored under the matching column name: for example, the row
     * `id` goes to `createTime` and `path` goes to `uuid`.
     */
    public BookInfo readBook(Cursor cursor) {
        BookInfo book = new BookInfo();
        if (idColumn == -1) {
            idColumn = cursor.getColumnIndex("id");
            nameColumn = cursor.getColumnIndex("name");
            typeColumn = cursor.getColumnIndex("type");
            coverUsedefColumn = cursor.getColumnIndex("coverusedef");
            coverPathColumn = cursor.getColumnIndex("coverpath");
            pathColumn = cursor.getColumnIndex("path");
            bookIdColumn = cursor.getColumnIndex("bookid");
            newChapterCountColumn = cursor.getColumnIndex("newchapcount");
            authorColumn = cursor.getColumnIndex("author");
            readSummaryColumn = cursor.getColumnIndex("readsummary");
            readPositionColumn = cursor.getColumnIndex("readposition");
            readPercentColumn = cursor.getColumnIndex("readpercent");
            classColumn = cursor.getColumnIndex("class");
            shelfOrderColumn = cursor.getColumnIndex("shelfItemOrder");
            shelfFolderOrderColumn = cursor.getColumnIndex("shelfItemOrderInFolder");
            downloadedSizeColumn = cursor.getColumnIndex("downtotalsize");
            resourceIdColumn = cursor.getColumnIndex("resource_id");
            resourceNameColumn = cursor.getColumnIndex("resource_name");
            resourceTypeColumn = cursor.getColumnIndex("resource_type");
            resourceVersionColumn = cursor.getColumnIndex("resource_version");
            ext3Column = cursor.getColumnIndex("ext_txt3");
            ext2Column = cursor.getColumnIndex("ext_txt2");
            ext1IntColumn = cursor.getColumnIndex("ext_int1");
            charsetColumn = cursor.getColumnIndex("charset");
            pinyinColumn = cursor.getColumnIndex("pinyin");
            lastReadTimeColumn = cursor.getColumnIndex("readlasttime");
            zoomColumn = cursor.getColumnIndex("readzoom");
            offsetXColumn = cursor.getColumnIndex("readoffsetx");
            offsetYColumn = cursor.getColumnIndex("readoffsety");
            isbnColumn = cursor.getColumnIndex("isbn");
            publisherColumn = cursor.getColumnIndex("pubisher");
            publishDateColumn = cursor.getColumnIndex("publishdate");
            tagsColumn = cursor.getColumnIndex("tags");
            downStatusColumn = cursor.getColumnIndex("downstatus");
            downUrlColumn = cursor.getColumnIndex("downurl");
            canDeleteColumn = cursor.getColumnIndex("shelfcandel");
            weightColumn = cursor.getColumnIndex("shelfweight");
            hiddenColumn = cursor.getColumnIndex("shelfhide");
            autoOrderColumn = cursor.getColumnIndex("autoorder");
            bookStatusColumn = cursor.getColumnIndex("bookstatus");
            totalReadTimeColumn = cursor.getColumnIndex("readtotaltime");
            ext1TxtColumn = cursor.getColumnIndex("ext_txt1");
        }
        book.createTime = cursor.getInt(idColumn);
        book.bookId = cursor.getInt(bookIdColumn);
        book.bookName = cursor.getString(nameColumn);
        book.bookType = cursor.getInt(typeColumn);
        // A stored `coverusedef` of 0 yields `isSelected` true, and any other value yields false;
        // `insertBook` writes `isSelected` back as 1 or 0 into the matching column position.
        book.isSelected = cursor.getInt(coverUsedefColumn) == 0;
        book.bookPath = cursor.getString(coverPathColumn);
        book.uuid = cursor.getString(pathColumn);
        book.sortIndex = cursor.getInt(newChapterCountColumn);
        // Any positive `newchapcount` marks the book as hidden; 0 or a negative value leaves it
        // visible.
        book.isHidden = book.sortIndex > 0 ? true : false;

        book.author = cursor.getString(authorColumn);
        book.intro = cursor.getString(readSummaryColumn);
        book.ext = cursor.getString(readPositionColumn);
        book.subtitle = cursor.getString(readPercentColumn);
        book.extra = cursor.getString(classColumn);//分类
        book.minTimeout = cursor.getLong(shelfOrderColumn);
        book.maxTimeout = cursor.getLong(shelfFolderOrderColumn);//分组
        book.totalSize = cursor.getInt(downloadedSizeColumn);
        book.length = cursor.getInt(resourceIdColumn);
        book.resourceName = cursor.getString(resourceNameColumn);
        book.offset = cursor.getInt(resourceTypeColumn);
        book.count = cursor.getInt(resourceVersionColumn);
        book.pinYinSearchName = cursor.getString(ext3Column);
        book.rank = cursor.getInt(ext1IntColumn);
        book.coverPath = cursor.getString(charsetColumn);
        book.pinYinName = cursor.getString(pinyinColumn);
        book.readTime = cursor.getString(lastReadTimeColumn);
        book.progress = cursor.getInt(zoomColumn);
        book.filePath = cursor.getString(offsetXColumn);
        book.coverUrl = cursor.getString(offsetYColumn);
        book.fileMd5 = cursor.getString(isbnColumn);
        book.sourceUrl = cursor.getString(publisherColumn);
        book.downloadUrl = cursor.getString(publishDateColumn);
        book.downloadPath = cursor.getString(tagsColumn);
        book.downloadState = cursor.getInt(downStatusColumn);
        book.tag = cursor.getString(downUrlColumn);
        book.isDownloaded = cursor.getInt(canDeleteColumn) > 0;
        book.chapterCount = cursor.getInt(weightColumn);
        book.isUpdated = cursor.getInt(hiddenColumn) > 0;
        book.pageCount = cursor.getInt(autoOrderColumn);
        book.bookStatus = cursor.getInt(bookStatusColumn);
        book.order = cursor.getInt(totalReadTimeColumn);
        book.language = cursor.getString(ext1TxtColumn);
        book.publisher = cursor.getString(ext2Column);

        // Books whose `bookid` is 0 get an empty `BookProgress` instead of a database lookup by
        // path.
        if (book.bookId != 0) {
            book.bookFile = DBAdapter.getInstance().initState(book.uuid);
        } else {
            book.bookFile = new BookProgress();
        }

        if ((book.bookType == 27)
                || (book.bookType == 26)) {
            // The voice player's state is read on the UI thread, so `hidden` is set and the book
            // is added to `shelfBooks` after this method has already returned it.
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VoicePlayer player = VoicePlayer.getInstance();
                    book.hidden = (player.getStateOfBook(book.bookId) == 3);
                    shelfBooks.add(book);
                }
            });
        }
        return book;
    }

    public void clearShelfBooks() {
        shelfBooks.clear();
    }

    /**
     * Loads the type 3 rows whose `shelfItemClass` equals `className` as a flat list. `idColumn`
     * is reset first so `readBook` re-resolves every static index against this cursor. The cursor
     * is closed only after the loop finishes normally.
     */
    public CopyOnWriteArrayList<BookInfo> loadBooksByClass(String className) {
        Cursor cursor = DBAdapter.getInstance()
                .rawQuery(
                        "select * from shelfitem x  left join booklist y  on x.shelfItemId= y.id left join book_ext z  on y.id= z.book_list_id where shelfItemType = 3 and shelfItemType = 3 and shelfItemOrder <> 100000000 and shelfItemClass=? order by shelfItemOrderInFolder",
                        new String[]{className});
        CopyOnWriteArrayList<BookInfo> bookItems = new CopyOnWriteArrayList<BookInfo>();
        idColumn = -1;
        if (cursor == null) {
            return bookItems;
        }
        while (cursor.moveToNext()) {
            bookItems.add(readBook(cursor));
        }
        Util.close(cursor);
        return bookItems;
    }

    /**
     * Replaces the stored shelf with `items` in one transaction. For a folder item (type 2), each
     * book in `item.folder` is inserted as a type 3 shelf row with folder order 1000000, 1000001,
     * …, and then the folder row itself is inserted with book id -1. Any other item becomes a type
     * 1 row. Top-level orders start at 1000001 for the first item. On an exception the transaction
     * is ended without `setTransactionSuccessful`, so SQLite rolls back the clear and the inserts.
     */
    public void saveShelf(List<CloudSyncManager.SyncItem> items) {
        DBAdapter.getInstance().beginTransaction();
        SQLiteStatement shelfStatement = null;
        SQLiteStatement bookStatement = null;
        try {
            DBAdapter.getInstance().clearBookShelfTable();
            if (items == null || items.size() == 0) {
                // Returning here still runs the `finally` block but skips `markDirty` below, and
                // `setTransactionSuccessful` is never reached.
                return;
            }
            shelfStatement = DBAdapter.getInstance().compileStatement(
                    "insert into shelfitem values (?,?,?,?,?,?,?,?,?,?,?,?);");
            bookStatement = DBAdapter
                    .getInstance()
                    .compileStatement(
                            "insert into booklist values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
            int itemOrder = 1000000;
            for (CloudSyncManager.SyncItem item : items) {
                // Incremented before use, so a folder and its children share one slot in the
                // top-level order; children are ordered by `orderInFolder` alone.
                itemOrder++;
                if (item.item.type == 2) {
                    int orderInFolder = 1000000;
                    for (BookInfo book : item.folder) {
                        // The booklist row id returned by `executeInsert` becomes the shelf row's
                        // first column, linking it to the book it refers to. Each child also
                        // records the folder's name as both its class and its book group.
                        this.insertShelfItem(shelfStatement, this.insertBook(bookStatement, book, item.item.name), 3, -1, orderInFolder, item.item.name, item.item.getPinyin());
                        orderInFolder++;
                    }
                    this.insertShelfItem(shelfStatement, -1, 2, itemOrder, -1, item.item.name, item.item.getPinyin());
                    continue;
                }
                this.insertShelfItem(shelfStatement, this.insertBook(bookStatement, item.book, item.item.name), 1, itemOrder, -1, item.item.name, item.item.getPinyin());
            }
            DBAdapter.getInstance().setTransactionSuccessful();
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            if (shelfStatement != null) {
                shelfStatement.close();
            }
            if (bookStatement != null) {
                bookStatement.close();
            }
            DBAdapter.getInstance().endTransaction();
        }
        // Runs after the transaction whether it committed or rolled back, but not after the early
        // return for an empty list.
        CloudSyncManager.getInstance().markDirty();
    }

    /**
     * Binds the first six columns of the twelve-column shelf row and returns the new row id.
     * `clearBindings` leaves the remaining six columns NULL, and it also clears values left from
     * the previous row, because the same compiled statement is reused for every insert.
     */
    private long insertShelfItem(SQLiteStatement shelfStatement, long bookId, int type, int orderInShelf, int orderInGroup, String className, String pinyin) {
        shelfStatement.clearBindings();
        shelfStatement.bindLong(1, bookId);
        shelfStatement.bindLong(2, type);
        shelfStatement.bindLong(3, orderInShelf);
        shelfStatement.bindLong(4, orderInGroup);
        bindOptionalString(shelfStatement, 5, className);
        bindOptionalString(shelfStatement, 6, pinyin);
        return shelfStatement.executeInsert();
    }

    /**
     * Writes `book` into a new booklist row and returns its row id. Column 1 and columns 37 and 38
     * are never bound, so they are inserted as NULL. Empty or null strings are also stored as NULL
     * because of `bindOptionalString`.
     */
    private long insertBook(SQLiteStatement bookStatement, BookInfo book, String group) {
        bookStatement.clearBindings();
        bindOptionalString(bookStatement, 2, book.getUuid());
        bindOptionalString(bookStatement, 3, book.bookName);
        bindOptionalString(bookStatement, 4, String.valueOf(book.bookType));
        bindOptionalString(bookStatement, 5, book.bookPath);
        bookStatement.bindLong(6, book.isSelected ? 1 : 0);
        bindOptionalString(bookStatement, 7, book.coverPath);
        bindOptionalString(bookStatement, 8, book.getPinYinName());
        bindOptionalString(bookStatement, 9, book.ext);
        bindOptionalString(bookStatement, 10, book.subtitle);
        bindOptionalString(bookStatement, 11, book.readTime);
        bookStatement.bindLong(12, book.order);
        bindOptionalString(bookStatement, 13, book.intro);
        bookStatement.bindLong(14, book.progress);
        bindOptionalString(bookStatement, 15, book.filePath);
        bindOptionalString(bookStatement, 16, book.coverUrl);
        bindOptionalString(bookStatement, 17, book.author);
        bookStatement.bindLong(18, book.bookId);
        bindOptionalString(bookStatement, 19, book.fileMd5);
        bindOptionalString(bookStatement, 20, book.sourceUrl);
        bindOptionalString(bookStatement, 21, book.downloadUrl);
        bindOptionalString(bookStatement, 22, group);
        bindOptionalString(bookStatement, 23, book.downloadPath);
        bindOptionalString(bookStatement, 24, book.tag);
        bookStatement.bindLong(25, book.totalSize);
        bookStatement.bindLong(26, book.chapterCount);
        bookStatement.bindLong(27, book.isDownloaded ? 1 : 0);
        bookStatement.bindLong(28, book.isUpdated ? 1 : 0);
        bookStatement.bindLong(29, book.downloadState);
        bookStatement.bindLong(30, book.sortIndex);
        bookStatement.bindLong(31, book.pageCount);
        bookStatement.bindLong(32, book.bookStatus);
        bindOptionalString(bookStatement, 33, book.language);
        bindOptionalString(bookStatement, 34, book.publisher);
        bindOptionalString(bookStatement, 35, book.getPinYinSearchName());
        bookStatement.bindLong(36, book.rank);
        return bookStatement.executeInsert();
    }

    /**
     * Binds only non-empty strings. An empty or null value leaves the slot as cleared by
     * `clearBindings`, so SQLite stores NULL rather than "".
     */
    private void bindOptionalString(SQLiteStatement statement, int index, String value) {
        if (!TextUtils.isEmpty(value)) {
            statement.bindString(index, value);
        }
    }
}
