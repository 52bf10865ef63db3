/*
 * Wraps the AlreBexDb cloud book table in a lazily created singleton and turns its cursors into
 * LocalBook lists for counting, listing, paging and keyword search. initDatabase should run before
 * search. It repairs cloud.db: a file that lacks the book table is backed up, deleted and restored
 * from the account's backup copy. It also rebuilds searchSql with ordering. Every query method
 * here closes its cursor, and most return null rather than an empty list when nothing matches.
 * getBooksNotInBookList also reads the booklist table through DBAdapter to drop books already on
 * the shelf.
 */
package app.cloud.sync;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.util.FileCopier;
import alrebex.cache.AlreBexDb;
import sync.model.LocalBook;

/**
 * 单例模式
 */
public class AlreBexManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built manager;
     * close() sets it back to null.
     */
    public static volatile AlreBexManager instance;
    /**
     * A String.format template with five %s slots; each %%%s%% becomes %value%, so the value
     * matches anywhere in the column.
     */
    public String searchSql;

    /**
     * Builds the template without an order clause; only initDatabase adds "order by updatetime
     * desc", so a manager created after close() searches unordered until initDatabase runs again.
     */
    public AlreBexManager() {

        this.searchSql = "select * from " + AlreBexDb.getTableName();
        searchSql = searchSql + " where status <> 1" + " and (author like '%%%s%%'"
                + " or name like '%%%s%%'" + " or pinyin like '%%%s%%'" + " or (pinyinall like '%%%s%%' and pinyin like '%%%s%%')"
                + ")";
    }

    public static AlreBexManager getInstance() {
        // Checked once without the lock and again inside it, so two threads racing here create
        // only one manager.
        if (instance == null) {
            synchronized (AlreBexManager.class) {
                if (instance == null) {
                    instance = new AlreBexManager();
                }
            }
        }
        return instance;
    }

    public void saveBooks(List<LocalBook> localBooks) {
        AlreBexDb.getInstance().saveBooks(localBooks);
    }

    public void close() {
        AlreBexDb.getInstance().close();
        // The next getInstance call builds a new manager with the constructor's unordered
        // template.
        AlreBexManager.instance = null;
    }

    /**
     * 统计status不为1的书籍数
     *
     * @return
     */
    public int countActive() {
        Cursor cursor = null;
        try {
            // Rows with status 1 are excluded, the same filter the search template applies.
            String sql = "select count(*) from " + AlreBexDb.getTableName() + " where status <> 1";
            cursor = AlreBexDb.getInstance().execRawQuery(sql);
            if (cursor != null && cursor.moveToFirst()) {
                // Returns 0 both when no row comes back and when the query throws, so callers
                // can't tell an empty table from a failure.
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return 0;
    }

    public List<LocalBook> getAllBooks() {
        return AlreBexDb.getInstance()
                .getBooksByPinyin();
    }

    /**
     * 未加入到书架的书籍
     *
     * @return
     */
    public List<LocalBook> getBooksNotInBookList() {
        Cursor cursor = null;
        List<LocalBook> list = null;
        try {
            // Null when there are no active books; the method then returns null even if booklist
            // has rows.
            list = getInstance().getActiveBooks();
            cursor = DBAdapter.getInstance().execRawQuery("select bookid from booklist");

            if (null != cursor && cursor.getCount() > 0) {
                List<LocalBook> tempList = new ArrayList<LocalBook>();

                while (cursor.moveToNext()) {
                    // Each placeholder carries only bookId, so removeAll below drops an active
                    // book only if LocalBook.equals counts a matching bookId as equal.
                    LocalBook book = new LocalBook();
                    book.bookId = cursor.getInt(cursor
                            .getColumnIndex("bookid"));

                    tempList.add(book);
                }

                if (list != null) {
                    list.removeAll(tempList);
                }
            }
        } catch (Exception e) {

            LOG.e(e);
        } finally {

            // Runs on every path, including after an exception, so the booklist cursor is
            // released.
            Util.close(cursor);

        }


        return list;
    }

    /**
     * 按更新时间查询的书籍，无数据时返回null
     *
     * @return
     */
    public List<LocalBook> getActiveBooks() {
        List<LocalBook> list = null;
        // Books are added in the order queryBooksByUpdateTime returns them.
        Cursor cursor = AlreBexDb.getInstance().queryBooksByUpdateTime();

        // A null or empty cursor leaves list null; the cursor is still closed below.
        if ((cursor != null) && (cursor.getCount() > 0)) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM");
            Date date = new Date();

            list = new ArrayList<LocalBook>(cursor.getCount());
            while (cursor.moveToNext()) {
                LocalBook book = AlreBexDb.cursorToBook(cursor);
                date.setTime(book.modifiedTime);
                list.add(book);
            }
        }
        Util.close(cursor);
        return list;
    }


    public Cursor getCursor() {
        return AlreBexDb.getInstance().queryBooksByUpdateTime();
    }

    public void initDatabase() {
        String databasePath = PATH.getDataBaseDir() + "cloud.db";
        File db = new File(databasePath);
        // Three cases: an existing file with the table is kept as is; an existing file without it
        // is copied to backup, deleted and restored; a missing file is restored from backup if one
        // exists.
        if (db.exists()) {
            if (!AlreBexDb.getInstance().tableExists(
                    AlreBexDb.getTableName())) {
                // Order matters: backupDatabase deletes cloud.db after copying it, so
                // restoreBackup then copies the account backup into the now empty path.
                backupDatabase(db);
                restoreBackup(db);
            }
        } else {
            restoreBackup(db);
        }

        // Runs in every case and after any restore, so restored data is cleaned too.
        AlreBexDb.getInstance().cleanHiddenBooks();

        // Rebuilt with "order by updatetime desc" so search lists the most recently updated books
        // first.
        searchSql = "select * from " + AlreBexDb.getTableName();
        searchSql = searchSql + " where status <> 1" + " and (author like '%%%s%%'"
                + " or name like '%%%s%%'" + " or pinyin like '%%%s%%'" + " or (pinyinall like '%%%s%%' and pinyin like '%%%s%%')"
                + ")"
                + " order by updatetime desc";
    }

    /**
     * 搜索
     *
     * @param content
     * @return
     */
    public List<LocalBook> search(String content) {

        // Null or empty input returns null before any SQL is built.
        if (content == null || "".equals(content)) {
            return null;
        }

        // 转义单引号，防止拼接SQL出错
        String escaped = content.replace("'", "''");
        // The first four slots get the whole escaped text and the fifth only its first character;
        // for "ab" the clause reads author, name or pinyin like '%ab%', or pinyinall like '%ab%'
        // and pinyin like '%a%'.
        String searchSql = String.format(this.searchSql, escaped, escaped,
                escaped, escaped, String.valueOf(content.charAt(0)).replace("'", "''"));

        List<LocalBook> list = null;

        Cursor cursor = null;

        try {
            cursor = AlreBexDb.getInstance().execRawQuery(searchSql);

            list = AlreBexDb.parseBookList(cursor);

            // An empty parsed list becomes null, the same result as a failed query.
            if (list != null && list.size() > 0) {
                return list;
            }
        } catch (Exception e) {

            LOG.e(e);
        } finally {
            Util.close(cursor);
        }

        return null;
    }

    public List<LocalBook> getBooksPage(int pageIndex, int pageSize) {
        return AlreBexDb.getInstance().getBooksPage(pageIndex, pageSize);
    }

    /**
     * 获取flag对应的书籍
     *
     * @return 无数据时返回null
     */
    public List<LocalBook> getBooks(boolean flag) {
        List<LocalBook> list = null;
        Cursor cursor = AlreBexDb.getInstance().queryBooksByFlag(flag);
        if (cursor != null) {
            final int count = cursor.getCount();
            if (count > 0) {
                list = new ArrayList<LocalBook>(
                        cursor.getCount());
                // Rows are read by position from 0 to count-1, keeping the cursor's order.
                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    list.add(AlreBexDb.cursorToBook(cursor));
                }
            }
        }
        Util.close(cursor);
        return list;
    }

    private void restoreBackup(File dbFile) {
        // The backup path is keyed by the logged-in Account user name through AlreBexDb.getDbPath.
        File backup = new File(
                PATH.getBackupDir()
                        + AlreBexDb.getDbPath(Account.getInstance()
                        .getUserName()));
        if (backup.exists()) {
            FileCopier fileCopier = new FileCopier();
            boolean copied = fileCopier.copy(backup, dbFile);

            if (copied) {
                // A copy can succeed yet still lack the book table; then the database is closed,
                // cloud.db deleted and the backup removed, so the same file is not restored on a
                // later run.
                boolean tableExisted = AlreBexDb.getInstance().tableExists(
                        AlreBexDb.getTableName());
                if (!tableExisted) {
                    AlreBexDb.getInstance().close();

                    APP.getAppContext().deleteDatabase("cloud.db");
                    backup.delete();

                }
            }
        }
    }

    public boolean hasBook(String bookName) {

        // Returns AlreBexDb.hideBooks's result for this name unchanged.
        return AlreBexDb.getInstance().hideBooks(bookName);
    }

    private void backupDatabase(File dbFile) {
        String userName;
        // The backup path uses getCachedUserName, not the current Account user that restoreBackup
        // reads, so the two can point at different files.
        userName = AlreBexDb.getInstance().getCachedUserName();
        File BACKUP = new File(PATH.getBackupDir()
                + AlreBexDb.getDbPath(userName));
        // The database is closed before its file is copied and then deleted.
        AlreBexDb.getInstance().close();
        FileCopier fileCopier = new FileCopier();
        fileCopier.copy(dbFile, BACKUP);
        APP.getAppContext().deleteDatabase("cloud.db");//做完拷贝之后，清除数据库
    }
}
