/*
 * Keeps a per-user SQLite cache of book records in cloud.db. Each user gets one table, named
 * alrebex_ plus the account user name, reached through a lazily created shared instance. Writers
 * insert or replace rows keyed by the unique bookid column. Readers turn rows back into LocalBook
 * objects through cursorToBook, which also works out the file path on disk. Rows whose status
 * column is 1 count as hidden and are left out of the listing queries.
 */
package alrebex.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.store.Database;
import sync.model.LocalBook;
import app.util2.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class AlreBexDb extends Database {
    public static final String dbName = "cloud.db";
    public static final int dbVersion = 10;
    public static final String tablePrefix = "alrebex_";
    public static final String idColumn = "_id";
    public static final String bookIdColumn = "bookid";
    public static final String nameColumn = "name";
    public static final String pathColumn = "path";
    public static final String authorColumn = "author";
    public static final String updateTimeColumn = "updatetime";
    public static final String lastestCidColumn = "lastestcid";
    public static final String typeColumn = "type";
    public static final String statusColumn = "status";
    public static final String pinyinColumn = "pinyin";
    public static final String pinyinAllColumn = "pinyinall";
    public static final String extTxt1Column = "ext_txt1";
    public static final String extTxt2Column = "ext_txt2";
    public static final String extTxt3Column = "ext_txt3";
    public static final String extTxt4Column = "ext_txt4";
    public static final String extTxt5Column = "ext_txt5";
    /**
     * Shared instance. It is volatile so the double-checked creation in getInstance hands other
     * threads a fully built object, and close() resets it to null.
     */
    public static volatile AlreBexDb instance = null;

    public AlreBexDb() {
        init();
    }

    public static String getDbPath(String dbRootPath) {
        return (dbRootPath + dbName);
    }

    @Override
    public void init() {
        AlreBexDbHelper mDBHelper = new AlreBexDbHelper();
        try {
            // Any failure here is swallowed, which leaves mDB unset for a newly built instance.
            mDB = mDBHelper.getWritableDatabase();
        } catch (Throwable e) {
            // the database is left unopened on failure
        }
    }

    /**
     * The first check skips the lock once an instance exists. The second check, under the class
     * lock, stops two threads from both constructing one.
     */
    public static AlreBexDb getInstance() {
        if (instance == null) {
            synchronized (AlreBexDb.class) {
                if (instance == null) instance = new AlreBexDb();
            }
        }

        return instance;
    }

    @Override
    public synchronized void open() {
        if (!isOpen()) init();
    }

    @Override
    public synchronized void close() {
        // Clearing the shared reference makes the next getInstance build and open a new instance
        // instead of returning this closed one.
        instance = null;
        if (mDB != null) mDB.close();
        mDB = null;
    }

    public static String getTableName() {
        // The table is chosen per account, so a change of user changes which table every query and
        // write touches; for example, user u1 maps to alrebex_u1.
        return tablePrefix + Account.getInstance().getUserName();
    }

    public String getCachedUserName() {
        Cursor c = null;
        String userName = null;
        try {
            // Takes the text after the prefix in the first matching table name as the user name.
            // If several such tables exist, only the first row returned is used, and null comes
            // back when none match or the query fails.
            c = rawQuery("select name from sqlite_master where name like ?", new String[]{tablePrefix + "%"});
            if (c != null && c.moveToFirst()) {
                String tableName = c.getString(c.getColumnIndex("name"));
                userName = tableName.substring(tablePrefix.length());
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(c);
        }
        return userName;
    }

    public boolean tableExists(String tableName) {
        Cursor c = null;
        boolean tbExist = false;
        try {
            // Binding the type as table keeps an index or view of the same name from counting.
            c = rawQuery("select * from sqlite_master where type=? and name=?", new String[]{"table", tableName});
            if (c != null && c.moveToFirst()) {
                tbExist = true;
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(c);
        }
        return tbExist;
    }

    public long getLastUpdateTime() {
        Cursor cursor = null;
        long v = 0;
        try {
            // Newest update time across the current user's rows, hidden ones included; v stays 0
            // if the query throws or yields no row.
            cursor = rawQuery("select max(" + updateTimeColumn + ") from " + getTableName(), null);
            if (cursor != null && cursor.moveToFirst()) {
                v = cursor.getLong(0);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return v;
    }

    public void saveBooks(List<LocalBook> books) {
        if (books == null || books.isEmpty()) return;
        // The twelve placeholders match bind indexes 1 to 12 below. The author column receives
        // fileKey and the status column receives sourceType. ext_txt1 and ext_txt2 receive
        // bookType and status, which is where cursorToBook reads them back from.
        String sql = "insert or replace into " + getTableName() + " (" + bookIdColumn + "," + nameColumn + "," +
                pathColumn + "," + authorColumn + "," + updateTimeColumn + "," + lastestCidColumn + "," +
                typeColumn + "," + statusColumn + "," + pinyinColumn + "," + pinyinAllColumn + "," +
                extTxt1Column + "," + extTxt2Column + ") values (?,?,?,?,?,?,?,?,?,?,?,?)";
        // All inserts and the later delete run in one transaction, committed only once
        // setTransactionSuccessful is reached before endTransaction.
        beginTransaction();
        // One compiled statement is rebound and re-executed for each book; every bind overwrites
        // the previous book's value at that index.
        SQLiteStatement statement = compileStatement(sql);
        StringBuilder strIds = null;
        for (int i = 0, len = books.size(); i < len; i++) {
            LocalBook book = books.get(i);
            // Null entries are skipped and do not affect the other rows.
            if (book == null) continue;
            statement.bindLong(1, book.bookId);
            statement.bindString(2, StringUtil.safeString(book.getBookName()));
            statement.bindString(3, StringUtil.safeString(book.getFilePath()));
            statement.bindString(4, StringUtil.safeString(book.fileKey));
            statement.bindLong(5, book.modifiedTime);
            statement.bindLong(6, book.subId);
            statement.bindLong(7, book.formatType);
            statement.bindLong(8, book.sourceType);
            statement.bindString(9, StringUtil.safeString(book.getPinYin()));
            statement.bindString(10, StringUtil.safeString(book.getSearchPinYin()));
            statement.bindLong(11, book.bookType);
            statement.bindLong(12, book.status);
            statement.execute();
            // collect ids for a "bookid in (...)" clause
            if (book.pageCount > 0) {
                // The first value starts the list without a leading comma; for example, pageCount
                // values 5, 0, 9 give "5,9", since values that are not positive are skipped.
                if (strIds == null) {
                    strIds = new StringBuilder();
                    strIds.append(book.pageCount);
                } else {
                    strIds.append(",");
                    strIds.append(book.pageCount);
                }
            }
        }
        statement.close();
        // delete the rows whose ids were collected above
        if (strIds != null) {
            // Runs after all the inserts, so a row just inserted whose bookid equals one of the
            // collected values is removed too.
            delete(getTableName(), "bookid in (" + strIds.toString() + ")", null);
        }

        setTransactionSuccessful();
        endTransaction();
    }

    /**
     * Reads the current row by column name, so any select * on the book table works. The pinyin
     * and status columns are not read back into the book.
     */
    public static LocalBook cursorToBook(Cursor cursor) {
        LocalBook book = new LocalBook();
        book.bookId = cursor.getInt(cursor.getColumnIndex(bookIdColumn));
        book.fileKey = cursor.getString(cursor.getColumnIndex(authorColumn));
        book.subId = cursor.getInt(cursor.getColumnIndex(lastestCidColumn));
        book.formatType = cursor.getInt(cursor.getColumnIndex(typeColumn));
        book.modifiedTime = cursor.getLong(cursor.getColumnIndex(updateTimeColumn));
        book.setBookName(cursor.getString(cursor.getColumnIndex(nameColumn)));

        book.setSearchPinYin(cursor.getString(cursor.getColumnIndex(pinyinAllColumn)));
        // ext_txt1 stores book bookType
        book.bookType = cursor.getInt(cursor.getColumnIndex(extTxt1Column));
        // ext_txt2 stores book status
        book.status = cursor.getInt(cursor.getColumnIndex(extTxt2Column));
        String filePath = cursor.getString(cursor.getColumnIndex(pathColumn));
        // Only a format-1 book that is not local and whose stored file is missing is redirected.
        // It is marked bookType 1 and pointed at a .zyepub named after the stored file's base
        // name, inside the serialized epub dir for its bookId.
        if ((book.formatType == 1) && !book.isLocal()) {
            if (!FILE.isExist(filePath)) {
                book.bookType = 1;
                filePath = PATH.getSerializedEpubBookDir(book.bookId) + FILE.getNameNoPostfix(filePath) + ".zyepub";
            }
        }

        // local books prefer an existing epub file in the book dir
        if (book.isLocal()) {
            // If an .epub with the same base name exists in the book dir, it becomes the path and
            // bookType becomes 0; otherwise the path from above is kept.
            String localBestFormatFile = PATH.getBookDir() + FILE.getNameNoPostfix(filePath) + ".epub";
            if (FILE.isExist(localBestFormatFile)) {
                book.bookType = 0;
                filePath = localBestFormatFile;
            }
        }
        book.setFilePath(filePath);
        return book;
    }

    public void replaceBook(int localBookId, LocalBook book) {
        if (book == null) return;
        // Removing the row under the old id first means a book whose id changed leaves no stale
        // row. The insert or replace below also overwrites any row already holding the new bookid,
        // because bookid is unique.
        delete(getTableName(), bookIdColumn + "=" + localBookId, null);
        StringBuilder sb = new StringBuilder();
        sb.append("insert or replace into ").append(getTableName());
        sb.append(" (").append(bookIdColumn).append(",").append(nameColumn).append(",");
        sb.append(pathColumn).append(",").append(authorColumn).append(",").append(updateTimeColumn).append(",");
        sb.append(lastestCidColumn).append(",").append(typeColumn).append(",");
        sb.append(statusColumn).append(",").append(pinyinColumn).append(",").append(pinyinAllColumn).append(",");
        sb.append(extTxt1Column).append(",").append(extTxt2Column).append(") values (?,?,?,?,?,?,?,?,?,?,?,?)");
        // Same column order and bindings as saveBooks, for a single book and without opening a
        // transaction of its own.
        SQLiteStatement statement = compileStatement(sb.toString());
        statement.bindLong(1, book.bookId);
        statement.bindString(2, StringUtil.safeString(book.getBookName()));
        statement.bindString(3, StringUtil.safeString(book.getFilePath()));
        statement.bindString(4, StringUtil.safeString(book.fileKey));
        statement.bindLong(5, book.modifiedTime);
        statement.bindLong(6, book.subId);
        statement.bindLong(7, book.formatType);
        statement.bindLong(8, book.sourceType);
        statement.bindString(9, StringUtil.safeString(book.getPinYin()));
        statement.bindString(10, StringUtil.safeString(book.getSearchPinYin()));
        statement.bindLong(11, book.bookType);
        statement.bindLong(12, book.status);
        statement.execute();
        statement.close();
    }

    public void cleanHiddenBooks() {
        Cursor c = null;
        try {
            String tableName = getTableName();
            // Finds the newest update time among hidden rows, then deletes every other hidden row,
            // so only the hidden rows at that time remain. For example, hidden times 100, 200, 200
            // leave the two rows at 200; visible rows are untouched.
            c = rawQuery("select max(" + updateTimeColumn + ") from " + tableName + " where " + statusColumn + " = 1", null);
            if (c != null && c.moveToFirst()) {
                long time = c.getLong(0);
                execSQL("delete from " + tableName + " where " + statusColumn + " = 1 and " + updateTimeColumn + " <> " + time);
            }
        } catch (SQLException e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(c);
        }

    }

    public Cursor queryBooksByUpdateTime() {
        // The caller owns the returned cursor and must close it; hidden rows are excluded and the
        // newest come first.
        return rawQuery("select * from " + getTableName() + " where " + statusColumn + " <> 1 order by " + updateTimeColumn + " desc", null);
    }

    /**
     * query books
     *
     * @param offset start index
     * @param limit max book count
     * @return book list
     */
    public List<LocalBook> getBooksPage(int offset, int limit) {
        Cursor cursor = null;
        List<LocalBook> bookList = null;
        try {
            // limit and offset go straight into the SQL; for example, offset 20 with limit 10
            // returns the 21st to 30th visible books by newest update time.
            cursor = rawQuery("select * from " + getTableName() + " where " + statusColumn +
                    " <> 1 order by " + updateTimeColumn + " desc limit " + limit + " offset " + offset, null);
            // Returns null rather than an empty list when the page has no rows or the query fails.
            if (cursor != null && cursor.getCount() > 0) {
                bookList = new ArrayList<LocalBook>();
                while (cursor.moveToNext()) {
                    bookList.add(cursorToBook(cursor));
                }
            }

        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return bookList;
    }

    @Override
    public Cursor execRawQuery(String sql) {
        Cursor cursor = null;
        try {
            // Failures are logged and give null, so callers must null-check, and close any cursor
            // they receive.
            cursor = rawQuery(sql, null);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return cursor;
    }

    /**
     * mark books as hidden
     *
     * @param bookIds comma separated book ids
     * @return true if any row was updated
     */
    public boolean hideBooks(String bookIds) {
        ContentValues args = new ContentValues();
        args.put(statusColumn, 1);
        // bookIds is pasted into the in clause as given, so it must already be a comma-separated
        // list of ids. Rows are kept but flagged hidden by setting status to 1.
        return (update(getTableName(), args, bookIdColumn + " in (" + bookIds + ")", null) > 0);
    }

    public Cursor queryBooksByFlag(boolean isFirstDel) {
        // ext_txt2 holds each book's saved status, so true selects rows holding 1 there and false
        // those holding 0, among rows not hidden.
        return rawQuery("select * from " + getTableName() + " where " + statusColumn + " <> 1 and " + extTxt2Column + " == " + (isFirstDel ? 1 : 0) + " order by " + updateTimeColumn + " desc", null);
    }

    public List<LocalBook> getBooksByPinyin() {
        // Orders by the short pinyin column, which the inserts fill from getPinYin.
        String sql = "select * from " + getTableName() + " where " + statusColumn + " <> 1 order by " + pinyinColumn;
        Cursor cursor = null;
        List<LocalBook> books = null;
        try {
            cursor = rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                books = new ArrayList<LocalBook>();
                while (cursor.moveToNext()) {
                    books.add(cursorToBook(cursor));
                }
                // An empty result returns null just below. On a logged exception, control falls
                // through and returns whatever list was built so far, which may be null or
                // partial.
                return books;
            }
            return null;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return books;
    }

    public static List<LocalBook> parseBookList(Cursor cursor) {
        // Reads from the cursor's current position onward and does not close it; a null or empty
        // cursor gives null.
        if ((cursor != null) && (cursor.getCount() > 0)) {
            List<LocalBook> arrayList = new ArrayList<LocalBook>();
            while (cursor.moveToNext()) {
                arrayList.add(AlreBexDb.cursorToBook(cursor));
            }
            return arrayList;
        }
        return null;
    }

    public static String getSQLCreateBookList() {
        // book info,table columns
        ArrayList<ColumnDef> columnList = new ArrayList<Database.ColumnDef>();
        columnList.add(new ColumnDef(idColumn, "integer primary key autoincrement"));
        // The UNIQUE constraint on bookid is what lets insert or replace overwrite an existing
        // book's row.
        columnList.add(new ColumnDef(bookIdColumn, "integer UNIQUE"));
        columnList.add(new ColumnDef(nameColumn, "text"));
        columnList.add(new ColumnDef(pathColumn, "text"));
        columnList.add(new ColumnDef(authorColumn, "text"));
        columnList.add(new ColumnDef(updateTimeColumn, "text"));
        columnList.add(new ColumnDef(lastestCidColumn, "integer"));
        columnList.add(new ColumnDef(typeColumn, "text"));
        columnList.add(new ColumnDef(statusColumn, "text"));
        columnList.add(new ColumnDef(pinyinColumn, "text"));
        columnList.add(new ColumnDef(pinyinAllColumn, "text"));
        columnList.add(new ColumnDef(extTxt1Column, "text"));
        columnList.add(new ColumnDef(extTxt2Column, "text"));
        // ext_txt3 to ext_txt5 are created, but the inserts above do not write them.
        columnList.add(new ColumnDef(extTxt3Column, "text"));
        columnList.add(new ColumnDef(extTxt4Column, "text"));
        columnList.add(new ColumnDef(extTxt5Column, "text"));

        StringBuilder sql_cmd = new StringBuilder();
        // The table name comes from the account at call time, and if not exists makes a repeated
        // run harmless.
        sql_cmd.append("create table if not exists ").append(getTableName()).append(" (");
        final int nColumnNum = columnList.size();
        for (int i = 0; i < nColumnNum; ++i) {
            ColumnDef col = columnList.get(i);
            if (null == col) continue;
            sql_cmd.append(col.name).append(" ").append(col.type);
            // Adds a comma after every column but the last.
            if (i != nColumnNum - 1) sql_cmd.append(",");
        }
        sql_cmd.append(");");

        return sql_cmd.toString();
    }

}
