/*
 * Defines the batch-download table: its name, the column-name constants other code uses in
 * queries, and the column list that createTable turns into a CREATE TABLE statement through
 * Database.generateCreateTableSql and runs on the shared DBAdapter. A single instance is created
 * when the class loads and getInstance returns it.
 */
package download;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;

import app.store.Database;

/**
 * 批量下载(有声书、漫画章节)任务表, 在 DBAdapter 的库中。每行一章: 书、章节、类型、状态和进度。
 */
public class BatchDownloadDao {
    public static final String TABLE_NAME = "batch_download";

    public static final String BOOK_ID = "bookId";
    public static final String CHAPTER_ID = "chapterId";
    public static final String BOOK_TYPE = "bookType";
    public static final String BOOK_NAME = "bookName";
    public static final String CHAPTER_NAME = "chapterName";
    public static final String FILE_PATH = "filePath";
    public static final String STATUS = "status";
    public static final String PROGRESS = "progress";
    public static final String TIME = "time";

    /**
     * getInstance returns whatever this field currently holds.
     */
    public static BatchDownloadDao instance = new BatchDownloadDao();

    public static BatchDownloadDao getInstance() {
        return instance;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * A new list is built on each call: the autoincrement _id first, then the nine named columns
     * in the order of the constants above, so callers may change the returned list without
     * affecting later calls.
     */
    public ArrayList<DBAdapter.Column> getColumns() {
        ArrayList<DBAdapter.Column> columns = new ArrayList<>();
        columns.add(new DBAdapter.Column("_id", "integer primary key autoincrement"));
        columns.add(new DBAdapter.Column(BOOK_ID, "integer"));
        columns.add(new DBAdapter.Column(CHAPTER_ID, "integer"));
        columns.add(new DBAdapter.Column(BOOK_TYPE, "integer"));
        columns.add(new DBAdapter.Column(BOOK_NAME, "text"));
        columns.add(new DBAdapter.Column(CHAPTER_NAME, "text"));
        columns.add(new DBAdapter.Column(FILE_PATH, "text"));
        columns.add(new DBAdapter.Column(STATUS, "integer"));
        columns.add(new DBAdapter.Column(PROGRESS, "integer"));
        columns.add(new DBAdapter.Column(TIME, "integer"));
        return columns;
    }

    /**
     * 建表失败只记日志, TableInitializer 下次再查表是否存在
     */
    public void createTable() {
        try {
            // Any exception from building or executing the SQL is caught here, so createTable
            // never throws to its caller.
            DBAdapter.getInstance().execSQL(Database.generateCreateTableSql(getTableName(), getColumns()));
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
