/*
 * Keeps per-day reading durations and daily feature flags for each account in a SQLite database
 * obtained from TaskDbHelper, behind one lazily built shared instance. Duration rows are matched
 * by account, date, bid and resType, and they hold their seconds only as encoded text in bookpath,
 * with time written as 0. Readers pass that text through ReadUploadJson.xorString and parse an
 * int, counting any failure as 0. Writers either add seconds onto matching rows or replace them,
 * and insert when nothing matches. Feature rows are merged per date by bitwise OR, and many
 * methods log caught Throwables instead of throwing.
 */
package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import readtime.FeatureRecord;
import readtime.ReadTask;
import readtime.ReadUploadJson;

public class TaskMgr2 extends Database {

    public static final String DB_NAME = "task.db";
    public static final int DB_VERSION = 4;
    public static final String FEATURE_TABLE = "featuretask";
    @Deprecated
    public static final String READ_TASK_TABLE = "readtask";

    /**
     * This old table is read only by migrateTable during upgradeReadTimeTables and is then
     * dropped, as are the two other old read-time tables.
     */
    @Deprecated
    public static final String HISTORY_READ_TIME_TABLE = "histroyReadTime";

    /**
     * Rows are keyed by account, date, bid and resType; updateTodayDuration replaces their stored
     * duration rather than adding to it.
     */
    public static final String TODAY_DURATION_TABLE = "todayDuration";
    @Deprecated
    public static final String TODAY_READ_TASK_TABLE = "todayReadTask";
    @Deprecated
    public static final String HISTORY_DURATION_TABLE = "histroyDuration";
    /**
     * Rows here grow by addition through updateTodayAccumulateDuration; clearFeatureTask deletes
     * every row whose date differs from the date it is given.
     */
    public static final String TODAY_ACCUMULATE_DURATION_TABLE = "todayAccumalateDuration";
    @Deprecated
    public static final String TODAY_ACCUMULATE_READ_TIME_TABLE = "todayAccumalateReadTime";


    public static final String ACCOUNT_COLUMN = "account";
    public static final String BID_COLUMN = "bid";
    /**
     * Created with default 0 and written as 0 by buildContentValues and updateBookTime; the
     * seconds are kept in bookpath instead.
     */
    public static final String TIME_COLUMN = "time";
    public static final String FORMAT_COLUMN = "format";
    /**
     * Every write in this class puts the encoded duration text here, taken from
     * ReadTask.getEncryptedDuration or ReadUploadJson.encodeIntText.
     */
    public static final String BOOKPATH_COLUMN = "bookpath";
    public static final String DATE_COLUMN = "date";
    public static final String BOOKNAME_COLUMN = "bookname";

    public static final String RES_TYPE_COLUMN = "resType";
    public static final String ACCUMULATE_TIME_COLUMN = "accumulatetime"; // 累计阅读时长字段

    public static final String ID_COLUMN = "id";
    public static final String FEATURE1_COLUMN = "feature1";
    public static final String FEATURE2_COLUMN = "feature2";
    public static final String FEATURE3_COLUMN = "feature3";
    public static final String FEATURE4_COLUMN = "feature4";
    public static final String PARAM1_KEY = "params1";
    public static final String PARAM2_KEY = "params2";
    public static final String PARAM3_KEY = "params3";
    public static final String PARAM4_KEY = "params4";
    /**
     * Position i maps feature index i to its column; saveFeatureTask writes only the first
     * min(feature count, 4) entries, and queryFeatureTotals returns one total per entry.
     */
    public static final String[] FEATURE_COLUMNS = {
            FEATURE1_COLUMN,
            FEATURE2_COLUMN,
            FEATURE3_COLUMN,
            FEATURE4_COLUMN
    };
    public static final String TAG = "TaskMgr";

    /**
     * Set once by init, which also uses it to open mDB.
     */
    public TaskDbHelper dbHelper;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object; close
     * resets it to null so the next getInstance opens a new one.
     */
    public static volatile TaskMgr2 instance;

    /**
     * Runs init so that the helper and the writable database are obtained during construction.
     */
    public TaskMgr2() {
        init();
    }

    /**
     * Turns stored encoded text into seconds: ReadUploadJson.xorString, then Integer.parseInt. An
     * empty result, non-numeric text or any throw gives 0, so one bad row cannot break the
     * caller's loop.
     */
    private int parseSeconds(String encrypt) {
        try {
            String text = ReadUploadJson.xorString(encrypt);
            if (!TextUtils.isEmpty(text)) {
                return Integer.parseInt(text);
            }
        } catch (Throwable ignored) {
            LOG.e(TAG, ignored);
        }
        return 0;
    }

    /**
     * The unsynchronized check skips the lock once the instance exists; the second check inside
     * the class lock stops two threads that both passed the first check from each creating an
     * instance.
     */
    public static TaskMgr2 getInstance() {
        if (instance == null) {
            synchronized (TaskMgr2.class) {
                if (instance == null) {
                    instance = new TaskMgr2();
                }
            }
        }
        return instance;

    }

    /**
     * Feature table schema: autoincrement id, date, four feature columns and four spare param
     * columns, all text.
     */
    private List<ColumnDef> buildFeatureColumns() {
        List<ColumnDef> columns = new ArrayList<ColumnDef>();
        columns.add(new ColumnDef(ID_COLUMN, "integer primary key autoincrement"));
        columns.add(new ColumnDef(DATE_COLUMN, "text"));
        columns.add(new ColumnDef(FEATURE1_COLUMN, "text"));
        columns.add(new ColumnDef(FEATURE2_COLUMN, "text"));
        columns.add(new ColumnDef(FEATURE3_COLUMN, "text"));
        columns.add(new ColumnDef(FEATURE4_COLUMN, "text"));
        columns.add(new ColumnDef(PARAM1_KEY, "text"));
        columns.add(new ColumnDef(PARAM2_KEY, "text"));
        columns.add(new ColumnDef(PARAM3_KEY, "text"));
        columns.add(new ColumnDef(PARAM4_KEY, "text"));
        return columns;
    }

    /**
     * One schema shared by all three duration tables, so insertDuration and migrateTable can write
     * any of them with the same ContentValues layout.
     */
    private List<ColumnDef> buildDurationColumns() {
        List<ColumnDef> columns = new ArrayList<ColumnDef>();
        columns.add(new ColumnDef(ID_COLUMN, "integer primary key autoincrement"));
        columns.add(new ColumnDef(ACCOUNT_COLUMN, "text"));
        columns.add(new ColumnDef(DATE_COLUMN, "text"));
        columns.add(new ColumnDef(BID_COLUMN, "text"));
        columns.add(new ColumnDef(FORMAT_COLUMN, "text"));
        columns.add(new ColumnDef(TIME_COLUMN, "text default 0"));
        columns.add(new ColumnDef(RES_TYPE_COLUMN, "text"));
        columns.add(new ColumnDef(BOOKPATH_COLUMN, "text"));
        columns.add(new ColumnDef(BOOKNAME_COLUMN, "text"));
        columns.add(new ColumnDef(PARAM1_KEY, "text"));
        columns.add(new ColumnDef(PARAM2_KEY, "text"));
        columns.add(new ColumnDef(PARAM3_KEY, "text"));
        columns.add(new ColumnDef(PARAM4_KEY, "text"));
        return columns;
    }

    /**
     * Creates the feature table and the three duration tables, including the deprecated history
     * table that the history methods still read and write.
     */
    public void createTables() {
        execSQL(createFeatureTableSql());
        // 创建当日文件记录表
        execSQL(createTodayTableSql());
        execSQL(createHistoryTableSql());
        execSQL(createTodayAccumulateTableSql());

    }

    public synchronized String createFeatureTableSql() {
        return generateCreateTableSql(FEATURE_TABLE, buildFeatureColumns());
    }


    public String createHistoryTableSql() {
        return generateCreateTableSql(HISTORY_DURATION_TABLE, buildDurationColumns());

    }

    /**
     * After the parent closes the database, the shared instance is cleared under the same class
     * lock getInstance uses, so a later getInstance builds and reopens a fresh instance instead of
     * returning the closed one.
     */
    @Override
    public synchronized void close() {
        super.close();
        synchronized (TaskMgr2.class) {
            instance = null;
        }
    }

    public String createTodayTableSql() {
        return generateCreateTableSql(TODAY_DURATION_TABLE, buildDurationColumns());

    }


    public String createTodayAccumulateTableSql() {
        return generateCreateTableSql(TODAY_ACCUMULATE_DURATION_TABLE, buildDurationColumns());


    }

    /**
     * Combines each feature column across every row with bitwise OR, in FEATURE_COLUMNS order. For
     * example, rows whose feature1 values are 1 and 4 give totals[0] = 5. If the table is empty or
     * any feature column is missing from the cursor, valid stays false, the loop never runs, and
     * all entries stay 0. Errors are logged and the values combined so far are returned.
     */
    public synchronized long[] queryFeatureTotals() {
        Cursor c = null;
        int featureSize = FEATURE_COLUMNS.length;
        int[] indices = new int[featureSize];
        long[] totals = new long[featureSize];
        try {
            c = query(FEATURE_TABLE, null, null, null, null, null, null);
            boolean valid = false;
            if (c != null && c.getCount() > 0) {
                valid = true;
                for (int i = 0; i < featureSize; i++) {
                    indices[i] = c.getColumnIndex(FEATURE_COLUMNS[i]);
                    valid &= indices[i] != -1;
                }
            }
            while (valid && c.moveToNext()) {
                for (int i = 0; i < featureSize; i++) {
                    totals[i] |= c.getLong(indices[i]);
                }
            }
        } catch (Throwable ex) {
            LOG.E(TAG, ex.getMessage(), ex);
        } finally {
            Util.close(c);
        }
        return totals;
    }

    /**
     * Safe to call again: the helper and the database are fetched only while they are still null,
     * so later calls reuse them. A failure to open is logged, not thrown.
     */
    @Override
    public synchronized void init() {
        if (dbHelper == null) {
            dbHelper = TaskDbHelper.getInstance();
        }
        try {
            if (mDB == null) {
                mDB = dbHelper.getWritableDatabase();
            }
        } catch (Throwable ex) {
            LOG.E(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Builds one row for any duration table: time is 0, the encoded duration from
     * getEncryptedDuration goes into bookpath, and bookname and the param columns are left unset.
     */
    private ContentValues buildContentValues(ReadTask rt) {
        ContentValues values = new ContentValues();
        values.put(ACCOUNT_COLUMN, rt.getAccount());
        values.put(DATE_COLUMN, rt.formatDate());
        values.put(BID_COLUMN, rt.getBookId());
        values.put(FORMAT_COLUMN, rt.getFormat());
        values.put(TIME_COLUMN, 0);
        values.put(RES_TYPE_COLUMN, rt.getResType());
        values.put(BOOKPATH_COLUMN, rt.getEncryptedDuration());
        return values;
    }


    /**
     * 得到阅读历史列表json，将该账号所有阅读历史时长取出转换成Json
     */
    @Deprecated
    public JSONArray getHistoryDurationJson(String account) {
        // Matches on account alone, so rows for every book and date in the history table are
        // returned.
        return queryDurationJson(HISTORY_DURATION_TABLE, "account =? ", new String[]{account});
    }

    /**
     * 指定日期的今日累计阅读时长，不计 club 与 listen
     */
    public int getTodayAccumulateDuration(String account, String date) {
        StringBuilder selectionBuffer = new StringBuilder();
        // The resType literals are written into the SQL, while account and date are bound. Rows
        // whose resType is NULL also fail the != tests in SQL, so they are not counted either.
        selectionBuffer.append(ACCOUNT_COLUMN).append(" =? and ").
                append(DATE_COLUMN).append(" =? and ").
                append(RES_TYPE_COLUMN).append(" != ").append("'").append("club").append("'");
        selectionBuffer.append(" and ").
                append(RES_TYPE_COLUMN).append(" != ").append("'").append("listen").append("'");
        String[] selectionArgs = {account, date};
        return sumBookTime(TODAY_ACCUMULATE_DURATION_TABLE, selectionBuffer.toString(), selectionArgs);
    }

    /**
     * 今日阅读时长，不计 club 与 listen
     */
    public int getTodayDuration(String account) {
        // Unlike getTodayAccumulateDuration there is no date condition, so every date stored for
        // this account in the today table is summed.
        StringBuilder selectionBuffer = new StringBuilder();
        selectionBuffer.append(ACCOUNT_COLUMN).append(" =? and ").
                append(RES_TYPE_COLUMN).append(" != ").append("'").append("club").append("'");
        selectionBuffer.append(" and ").
                append(RES_TYPE_COLUMN).append(" != ").append("'").append("listen").append("'");
        String[] selectionArgs = {account};
        return sumBookTime(TODAY_DURATION_TABLE, selectionBuffer.toString(), selectionArgs);
    }

    /**
     * 更新Feature表，已有当日记录时按位或合并，否则插入
     */
    public synchronized void saveFeatureTask(FeatureRecord task) throws IndexOutOfBoundsException {
        if (task == null) {
            return;
        }
        // Clamping to the four columns keeps a record with more features from indexing past
        // FEATURE_COLUMNS; when there are fewer, the remaining columns are left untouched.
        int featureCount = Math.min(task.getFeatureCount(), FEATURE_COLUMNS.length);
        Cursor c = null;
        try {
            c = query(FEATURE_TABLE, new String[]{ID_COLUMN}, DATE_COLUMN + "=?",
                    new String[]{task.formatDate()}, null, null, null);
            if (c != null && c.getCount() > 0) {
                // One bound value per feature, plus the date for the where clause as the last
                // value.
                Object[] args = new Object[featureCount + 1];
                StringBuilder buffer = new StringBuilder();
                // With two features this builds: update featuretask set feature1=(feature1|?) ,
                // feature2=(feature2|?) where date=? , so existing bits are kept and new ones are
                // added for every row with that date.
                buffer.append("update ").append(FEATURE_TABLE).append(" set ");
                for (int i = 0; i < featureCount; i++) {
                    buffer.append(FEATURE_COLUMNS[i]).append("=(").append(
                            FEATURE_COLUMNS[i]).append("|?)");
                    if (i != featureCount - 1) {
                        buffer.append(" , ");
                    }
                }
                buffer.append(" where ").append(DATE_COLUMN).append("=? ");
                String sql = buffer.toString();
                LOG.I("LOG", "UPDATE FEATURE SQL:" + sql);
                for (int i = 0; i < featureCount; i++) {
                    args[i] = task.getFeature(i);
                }
                args[featureCount] = task.formatDate();
                execSQL(sql, args);
            } else {

                // No row exists for that date yet, so one is inserted with the date and the raw
                // feature values.
                ContentValues values = new ContentValues();
                values.put(DATE_COLUMN, task.formatDate());
                for (int i = 0; i < featureCount; i++) {
                    values.put(FEATURE_COLUMNS[i], task.getFeature(i));
                }
                insert(FEATURE_TABLE, null, values);
            }
        } catch (Throwable ex) {
            LOG.E(TAG, ex.getMessage(), ex);
        } finally {
            Util.close(c);
        }
    }

    @Deprecated
    public synchronized void updateHistoryDuration(ReadTask rt) {
        if (rt == null) return;
        rt.setTimeText("0");
        // Matching uses account, bid and resType only, so a single history row per book
        // accumulates across dates; the where values come after the encoded-duration slot, which
        // updateOrInsertDuration overwrites before each update.
        updateOrInsertDuration(HISTORY_DURATION_TABLE, rt, "account =? and bid =? and resType =? ",
                new String[]{rt.getAccount(), rt.getBookId(), rt.getResType()},
                new String[]{rt.getEncryptedDuration(), rt.getAccount(), rt.getBookId(), rt.getResType()});
    }


    /**
     * Runs only when the helper reports an upgrade. It copies rows from the three old tables into
     * their current counterparts and then drops the old ones, so every copy reads its source
     * before that source is dropped.
     */
    public void upgradeReadTimeTables() {
        if (TaskDbHelper.getInstance().upgraded) {
            LOG.E(TAG, "upgradeReadTime \n");
            migrateTable(TODAY_READ_TASK_TABLE, TODAY_DURATION_TABLE);
            migrateTable(HISTORY_READ_TIME_TABLE, HISTORY_DURATION_TABLE);
            migrateTable(TODAY_ACCUMULATE_READ_TIME_TABLE, TODAY_ACCUMULATE_DURATION_TABLE);
            execSQL("drop table if exists " + TODAY_READ_TASK_TABLE);
            execSQL("drop table if exists " + HISTORY_READ_TIME_TABLE);
            execSQL("drop table if exists " + TODAY_ACCUMULATE_READ_TIME_TABLE);

        }
    }


    /**
     * Replaces rather than adds: a matching row gets the task's encoded duration as it stands, and
     * otherwise a new row is inserted. The update runs once per matched cursor row with the same
     * where clause each time, so the result is the same as a single update.
     */
    public void updateTodayDuration(ReadTask readTask) {
        if (readTask == null)
            return;
        Cursor c = null;
        String[] selectionArgs = {
                readTask.getAccount(), readTask.formatDate(), readTask.getBookId(), readTask.getResType()
        };
        try {
            c = query(TODAY_DURATION_TABLE, null, "account =? and date =? and bid =? and resType =? ", selectionArgs, null, null, null);
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    updateBookTime(TODAY_DURATION_TABLE, "account =? and date =? and bid =? and resType =? ",
                            new Object[]{readTask.getEncryptedDuration(), readTask.getAccount(), readTask.formatDate(), readTask.getBookId(), readTask.getResType()});
                }
            } else {
                insertDuration(TODAY_DURATION_TABLE, readTask);
            }
        } catch (Throwable ex) {
            LOG.E(TAG, TODAY_DURATION_TABLE + " updateReadTime error\n" + readTask.toString(), ex);
        } finally {
            Util.close(c);
        }

    }


    /**
     * Adds the task's seconds onto the matching row through updateOrInsertDuration; the date value
     * bound here is getTimeText().
     */
    public void updateTodayAccumulateDuration(ReadTask rt) {
        updateOrInsertDuration(TODAY_ACCUMULATE_DURATION_TABLE, rt, "account =? and date =? and bid =? and resType =? ",
                new String[]{rt.getAccount(), rt.getTimeText(), rt.getBookId(), rt.getResType()},
                new String[]{rt.getEncryptedDuration(), rt.getAccount(), rt.getTimeText(), rt.getBookId(), rt.getResType()});
    }

    /*
    *不计算 club 与听书，其余都算
    * */
    @Deprecated
    public int getHistoryDuration(String account) {
        StringBuilder selectionBuffer = new StringBuilder();
        selectionBuffer.append(ACCOUNT_COLUMN).append(" =? and ").
                append(RES_TYPE_COLUMN).append(" != ").append("'").append("club").append("'");
        selectionBuffer.append(" and ").
                append(RES_TYPE_COLUMN).append(" != ").append("'").append("listen").append("'");
        String[] selectionArgs = {account};
        // Uses the same exclusion of club and listen as getTodayDuration, applied to the history
        // table, and rows with a NULL resType are dropped as well.
        return sumBookTime(HISTORY_DURATION_TABLE, selectionBuffer.toString(), selectionArgs);
    }

    public JSONArray getTodayDurationJson(String account, String date) {
        // Returns one JSON object per row for this account and date, built by queryDurationJson.
        return queryDurationJson(TODAY_DURATION_TABLE, "account =? and date =? ", new String[]{account, date});
    }


    /**
     * Adds up the decoded seconds of every matching row. For example, rows decoding to "120" and
     * "45" plus one undecodable row give 165, because a bad row adds 0 and the loop continues. An
     * outer failure returns the partial sum. The sum is an int, so totals beyond Integer.MAX_VALUE
     * wrap.
     */
    private synchronized int sumBookTime(String table, String selection, String[] selectionArgs) {
        int iTime = 0;
        Cursor c = null;
        try {
            c = query(table, null, selection, selectionArgs, null, null, null);
            if (c != null && c.getCount() != 0) {
                while (c.moveToNext()) {
                    String bookpath = c.getString(c.getColumnIndex(BOOKPATH_COLUMN));
                    int xorTime = 0;
                    try {
                        //先解xor
                        String strTime = ReadUploadJson.xorString(bookpath);
                        if (!TextUtils.isEmpty(strTime)) {
                            xorTime = Integer.parseInt(strTime);
                        }
                    } catch (Throwable ex) {
                        LOG.e(TAG, ex);
                    }
                    iTime += xorTime;
                }
            }
        } catch (Throwable ex) {
            LOG.e(TAG, ex);
        } finally {
            Util.close(c);
        }
        return iTime;
    }

    /**
     * Groups the account's today rows by date. Rows arrive newest id first, and LinkedHashMap
     * keeps the order in which keys first appear, so dates come in the order of their newest row
     * and the tasks under each date are newest first. A row that fails to read is logged and
     * skipped.
     */
    public synchronized Map<String, List<ReadTask>> getTodayReadTimeMap(String account) {
        Map<String, List<ReadTask>> resultMap = new LinkedHashMap<String, List<ReadTask>>();
        Cursor c = null;
        try {
            c = query(TODAY_DURATION_TABLE, null, "account =? ", new String[]{account}, null, null, "id DESC");
            if (c != null && c.getCount() != 0) {
                while (c.moveToNext()) {
                    try {
                        String date = c.getString(c.getColumnIndex(DATE_COLUMN));
                        List<ReadTask> tasks = new ArrayList<ReadTask>();
                        // A new list is made for each row but is replaced by the existing list
                        // when the date is already a key, so put only ever stores the same list
                        // again.
                        if (resultMap.containsKey(date)) {
                            tasks = resultMap.get(date);
                        }
                        ReadTask readTask = new ReadTask();
                        String encryption = c.getString(c.getColumnIndex(BOOKPATH_COLUMN));
                        readTask.timeText = date;
                        readTask.account = account;
                        readTask.encryDuration = encryption;
                        readTask.readTime = this.parseSeconds(encryption);
                        readTask.bookId = c.getString(c.getColumnIndex(BID_COLUMN));
                        readTask.format = c.getString(c.getColumnIndex(FORMAT_COLUMN));
                        readTask.resType = c.getString(c.getColumnIndex(RES_TYPE_COLUMN));
                        tasks.add(readTask);
                        resultMap.put(date, tasks);
                    } catch (Throwable ex) {
                        LOG.E(TAG, TODAY_DURATION_TABLE + " query error json", ex);
                    }
                }
            }
        } catch (Throwable ex) {
            LOG.E(TAG, TODAY_DURATION_TABLE + " getReadTimeJson error", ex);
        } finally {
            Util.close(c);
        }
        return resultMap;
    }

    /**
     * be sure account is not null
     */
    private synchronized void deleteByAccount(String tableName, String account) {
        try {
            delete(tableName, "account = ? ", new String[]{account});
            LOG.I(TAG, tableName + " delete ");
        } catch (Throwable ex) {
            LOG.E(TAG, tableName + " delete error", ex);
        }
    }

    /**
     * Removes every accumulate row whose date is not equal to todayDate, whether that date is
     * earlier or later.
     */
    private void deleteTodayAccumulateBefore(String todayDate) {
        delete(TODAY_ACCUMULATE_DURATION_TABLE, "date !=?", new String[]{todayDate});

    }


    /**
     * Reads every source row into a ReadTask and closes the cursor first, then inserts all of them
     * into desTable in one transaction. The old time and bookpath values both go to the ReadTask
     * constructor, resType is passed as empty text, and the stored date becomes the task's
     * timeText. A read failure is logged, and rows read before it are still inserted.
     */
    public void migrateTable(String srcTable, String desTable) {
        List<ReadTask> arrays = new ArrayList<ReadTask>();
        String sql = "select * from " + srcTable;
        Cursor c = null;
        try {
            c = execRawQuery(sql);
            if (c != null && c.getCount() != 0) {
                while (c.moveToNext()) {

                    String bookPath = c.getString(c.getColumnIndex(BOOKPATH_COLUMN));
                    int readTime = c.getInt(c.getColumnIndex(TIME_COLUMN));
                    String bid = c.getString(c.getColumnIndex(BID_COLUMN));
                    String format = c.getString(c.getColumnIndex(FORMAT_COLUMN));
                    String account = c.getString(c.getColumnIndex(ACCOUNT_COLUMN));
                    String date = c.getString(c.getColumnIndex(DATE_COLUMN));
                    ReadTask readTask = new ReadTask(new Date(DATE.getFixedTimeStamp()), account, bid, "", format, readTime, bookPath);
                    readTask.setTimeText(date);
                    arrays.add(readTask);
                }
            }
        } catch (Throwable ex) {
            LOG.e(TAG, ex);
        } finally {
            Util.close(c);

        }
        // An empty source or a read that failed on its first row leaves desTable untouched and
        // opens no transaction.
        if (arrays.size() == 0)
            return;
        beginTransaction();
        for (ReadTask array : arrays) {
            this.insertDuration(desTable, array);
        }
        setTransactionSuccessful();
        endTransaction();
    }

    /**
     * Builds one IN list with a placeholder per bid: bids [a, b] give where account = ? and bid in
     * (?,?) with args [account, a, b]. importReadTimeJson calls this only with a non-empty list.
     */
    private synchronized void deleteHistoryBids(String account, List<String> bids) {
        try {
            StringBuilder deleteBuilder = new StringBuilder();
            deleteBuilder.append("delete from ").append(HISTORY_DURATION_TABLE).append(
                    " where account = ? and bid in (");
            Object[] args = new Object[bids.size() + 1];
            args[0] = account;
            for (int i = 0; i < bids.size(); i++) {
                String bid = bids.get(i);
                if (i != 0) {
                    deleteBuilder.append(",");
                }
                deleteBuilder.append("?");
                args[i + 1] = bid;
            }
            deleteBuilder.append(")");
            String sql = deleteBuilder.toString();
            execSQL(sql, args);
            LOG.I(TAG, HISTORY_DURATION_TABLE + " delete \n" + sql);
        } catch (Throwable ex) {
            LOG.E(TAG, HISTORY_DURATION_TABLE + " delete error", ex);
        }
    }


    /**
     * 获得本地存储的当日阅读时长
     */
    public int getTodayBookTime(ReadTask readTask) {
        // Reads only the first matching row and returns 0 when nothing matches or the text cannot
        // be decoded. Its where clause matches the one in updateTodayDuration, so both refer to
        // the same row.
        Cursor c = null;
        int readTime = 0;
        try {
            c = query(TODAY_DURATION_TABLE, null, "account =? and date =? and bid =? and resType =? ",
                    new String[]{readTask.getAccount(), readTask.formatDate(), readTask.getBookId(), readTask.getResType()}, null, null, null);
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                String bookPath = c.getString(c.getColumnIndex(BOOKPATH_COLUMN));
                try {
                    String text = ReadUploadJson.xorString(bookPath);
                    if (!TextUtils.isEmpty(text)) {
                        readTime = Integer.parseInt(text);
                    }
                } catch (Throwable ignored) {
                    LOG.e(TAG, ignored);
                }
            }
        } catch (Throwable ex) {
            LOG.E(TAG, ex.getMessage(), ex);
        } finally {
            Util.close(c);
        }
        return readTime;
    }

    /**
     * Empties the feature table for all dates, then trims the accumulate table down to todayDate.
     */
    public synchronized void clearFeatureTask(String todayDate) {
        delete(FEATURE_TABLE, null, null);
        deleteTodayAccumulateBefore(todayDate);
    }

    /**
     * Each top-level key other than history is a date whose d1 array lists bids, and the matching
     * account, bid and date rows are deleted from the today table. The d1 bids under history are
     * then deleted from the history table in one statement. All deletes share one transaction that
     * is marked successful in finally, so deletes made before a failure are kept, and an early
     * return on null data still ends the transaction.
     */
    public synchronized void importReadTimeJson(String result, String account) {
        beginTransaction();
        try {

            JSONObject rootObject = ReadUploadJson.parseData(result);
            if (rootObject == null)
                return;
            Iterator<String> keys = rootObject.keys();
            JSONObject historyObject = null;
            while (keys.hasNext()) {
                String dateKey = keys.next();
                if ("history".equals(dateKey)) {
                    historyObject = rootObject.optJSONObject("history");
                    continue;
                }
                JSONObject dateObject = rootObject.optJSONObject(dateKey);
                JSONArray array = dateObject.optJSONArray("d1");
                if (array == null || array.length() == 0)
                    continue;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    StringBuilder deleteBuilder = new StringBuilder();
                    deleteBuilder.append("delete from ").append(TODAY_DURATION_TABLE).append(
                            " where account = ? and bid = ? and date = ?");
                    String sql = deleteBuilder.toString();
                    execSQL(sql, new Object[]{account, object.optString("bid"), dateKey});
                    LOG.I(TAG, TODAY_DURATION_TABLE + " delete \n" + sql);
                }
            }
            if (historyObject != null) {
                JSONArray array = historyObject.optJSONArray("d1");
                if (array != null && array.length() != 0) {
                    List<String> bids = parseBids(array);
                    if (bids.size() > 0) {
                        deleteHistoryBids(account, bids);
                    }
                }
            }

        } catch (Throwable ex) {
            LOG.e(ex);
        } finally {
            setTransactionSuccessful();
            endTransaction();
        }

    }

    /**
     * Collects the bid of each entry; a missing bid becomes the empty string through optString and
     * still takes a slot in the IN list.
     */
    private List<String> parseBids(JSONArray resultArray) {
        List<String> bids = new ArrayList<String>();
        for (int i = 0; i < resultArray.length(); i++) {
            JSONObject object = resultArray.optJSONObject(i);
            String bid = object.optString("bid");
            bids.add(bid);
        }
        return bids;
    }


    /**
     * A -1 result from insert is only logged, and the insert log line is written either way.
     */
    private synchronized void insertDuration(String tableName, ReadTask readTask) {
        long insert = insert(tableName, null, buildContentValues(readTask));
        if (insert == -1) LOG.E(TAG, "insertReadTime error");
        LOG.I(TAG, tableName + " insert \n" + readTask.toString());
    }

    /**
     * Each row becomes an object with bid, format, time and resType. Time holds the decoded
     * seconds, or 0 when the text cannot be decoded, and resType is empty text when it is null or
     * empty. Bid is read with getInt, so SQLite converts the stored text, and text without a
     * leading number reads as 0. A row that throws is skipped while the other rows are still
     * added.
     */
    private synchronized JSONArray queryDurationJson(String table, String selection, String[] selectionArgs) {
        JSONArray resultArray = new JSONArray();
        Cursor c = null;
        try {
            c = query(table, null, selection, selectionArgs, null, null, null);
            if (c != null && c.getCount() != 0) {
                while (c.moveToNext()) {
                    try {
                        JSONObject object = new JSONObject();
                        object.put(BID_COLUMN, c.getInt(c.getColumnIndex(BID_COLUMN)));
                        object.put(FORMAT_COLUMN, c.getString(c.getColumnIndex(FORMAT_COLUMN)));
                        String bookpath = c.getString(c.getColumnIndex(BOOKPATH_COLUMN));
                        int xorTime = 0;
                        try {
                            //先解xor
                            String strTime = ReadUploadJson.xorString(bookpath);
                            if (!TextUtils.isEmpty(strTime)) {
                                xorTime = Integer.parseInt(strTime);
                            }
                        } catch (Throwable ignored) {
                            LOG.e(TAG, ignored);
                        }
                        object.put(TIME_COLUMN, xorTime);
                        String resType = c.getString(c.getColumnIndex(RES_TYPE_COLUMN));
                        if (TextUtils.isEmpty(resType)) {
                            resType = "";
                        }
                        object.put(RES_TYPE_COLUMN, resType);
                        resultArray.put(object);
                    } catch (Throwable ex) {
                        LOG.E(TAG, table + " query error json", ex);
                    }

                }
            }
        } catch (Throwable ex) {
            LOG.E(TAG, table + " getReadTimeJson error", ex);
        } finally {

            Util.close(c);
        }
        return resultArray;
    }


    /**
     * For each matching row, the stored seconds are decoded, the task's getReadTime is added, and
     * the sum is encoded back into the task and into updateArgs[0] before updateBookTime runs. For
     * example, stored 300 plus 60 read writes encoded 360, and callers then see 360 in the task.
     * When nothing matches, the task is inserted as it is. updateArgs needs a slot for the
     * duration followed by the where values in whereClause order.
     */
    private synchronized void updateOrInsertDuration(String tableName, ReadTask readTask, String whereClause, String[] selectionArgs, String[] updateArgs) {
        if (readTask == null)
            return;
        Cursor c = null;
        try {

            c = query(tableName, null, whereClause, selectionArgs, null, null, null);
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    String bookpath = c.getString(c.getColumnIndex(BOOKPATH_COLUMN));
                    int xorTime = 0;
                    try {
                        //先解xor
                        String strTime = ReadUploadJson.xorString(bookpath);
                        if (!TextUtils.isEmpty(strTime)) {
                            xorTime = Integer.parseInt(strTime);
                        }
                    } catch (Throwable ex) {
                        LOG.e(TAG, ex);
                    }
                    int time = xorTime + readTask.getReadTime();
                    readTask.setEncryptedDuration(ReadUploadJson.encodeIntText(time));
                    updateArgs[0] = readTask.getEncryptedDuration();
                    updateBookTime(tableName, whereClause, updateArgs);
                }
            } else {
                insertDuration(tableName, readTask);
            }
        } catch (Throwable ex) {
            LOG.E(TAG, tableName + " updateReadTime error\n" + readTask.toString(), ex);
        } finally {

            Util.close(c);
        }
    }


    /**
     * The first bound value fills bookpath and the remaining values fill the ? marks of
     * whereClause in order, while time is reset to 0 in the same statement.
     */
    private synchronized void updateBookTime(String readTimeTable, String whereClause, Object[] updateArgs) {
        String sql = "update " + readTimeTable + " set time = 0, bookpath =?  where " + whereClause;
        execSQL(sql, updateArgs);
        LOG.I(TAG, readTimeTable + " update \n" + whereClause + updateArgs.toString());
    }
}
