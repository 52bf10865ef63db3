/*
 * Generic table access built on abstract hooks: subclasses give the database, table name, column
 * definitions, row reading, ContentValues conversion and a keyed update and delete.
 * buildCreateTableSql turns the column list into table DDL, and createTable runs it plus any extra
 * SQL. insertIfNew always tries update first and inserts only when no row matched, so the subclass
 * update's where clause acts as the row key. insertAll and updateAll run a per-item loop inside
 * one database transaction, with per-item errors logged by the item methods.
 */
package app.idea2;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

import app.store.Database;
import app.util2.StringUtil;

/**
 * Base for table access objects. Subclasses supply the database, table name, columns and row
 * mapping. Writes key on whatever update matches.
 */
public abstract class BaseDao<T> {


    /**
     * Name of the primary key column; its type below is also used for key columns with other
     * names.
     */
    public static final String ID_COLUMN = "_id";
    public static final String ID_COLUMN_TYPE = "integer primary key autoincrement";

    public static final int NO_CHANGE = 0;
    public static final int CHANGED = 1;
    
    /**
     * 创建表
     */
    public void createTable() {
        // Any failure, including a null database, is logged and swallowed, so callers cannot tell
        // whether the table was created.
        try {
            Database db = getDatabase();
            db.execSQL(buildCreateTableSql());
            String tableIndex = getExtraSql();
            // Extra SQL, such as an index statement, runs only when a subclass returns non-empty
            // text; the default null skips it.
            if (!StringUtil.isEmpty(tableIndex)) {
                db.execSQL(tableIndex);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }


    /**
     * 表的字段结构
     */
    public abstract ArrayList<? extends DBAdapter.ColumnDef> getColumns();


    public String getExtraSql() {
        return null;
    }

    public abstract Database getDatabase();


    /**
     * 表名
     */
    public abstract String getTableName();


    /**
     * 将当前游标读取位置指向的数据项目创建为一个对象
     */
    public abstract T readFromCursor(Cursor c);



    /**
     * For columns (_id, integer primary key autoincrement) and (name, text) on table t this gives
     * "create table if not exists t (_id integer primary key autoincrement,name text);". Returns
     * null when getColumns returns null.
     */
    public String buildCreateTableSql() {
        ArrayList<? extends DBAdapter.ColumnDef> columns = getColumns();
        if (columns == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append(getTableName());
        sb.append(" (");
        int length = columns.size();
        for (int i = 0; i < length; i++) {
            DBAdapter.ColumnDef column = columns.get(i);
            if (column != null) {
                sb.append(column.name);
                sb.append(" ");
                sb.append(column.type);
                if (i != length - 1) {
                    sb.append(",");
                }
            }
        }
        sb.append(");");
        return sb.toString();
    }

    /**
     * 多行数据插入
     *
     * @return 总是 -1
     */
    public long insertAll(ArrayList<T> list) {
        long result = -1;
        Database db = getDatabase();
        if (list == null || list.size() == 0 || db == null) {
            return result;
        }
        try {
            // All inserts share one transaction, which commits only if setTransactionSuccessful is
            // reached; endTransaction in finally closes it either way. insertIfNew catches its own
            // exceptions, so one bad item neither stops the loop nor rolls back the rest.
            db.beginTransaction();
            for (int i = 0; i < list.size(); i++) {
                insertIfNew(list.get(i));
            }
            db.setTransactionSuccessful();
            return result;
        } catch (Exception e) {
            LOG.e(e);
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 插入新值
     *
     * @return 插入的行id；已有数据被更新或出错时为 -1
     */
    public long insertIfNew(T t) {
        long result = -1;
        try {
            // update's row count picks the path: 0 means no row matched the subclass key, so the
            // item is inserted; any other count means the existing row was overwritten instead.
            long updateResult = update(t);
            // 更新失败才插入
            if (updateResult == 0) {
                result = getDatabase().insert(getTableName(), null, toContentValues(t));
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return result;
    }

    /**
     * Must return the number of rows changed, with 0 for no match; insertIfNew relies on that to
     * decide on an insert.
     */
    public abstract long update(T t);

    /**
     * 插入一行
     *
     * @return 行id；出错时为 -1
     */
    public long insert(T t) {
        try {
            return getDatabase().insert(getTableName(), null, toContentValues(t));
        } catch (Exception e) {
            LOG.e(e);
            return -1;
        }
    }

    public abstract ContentValues toContentValues(T t);

    public abstract long deleteItem(T t);


    /**
     * 更新
     *
     * @return 总是 -1
     */
    public long updateAll(List<T> list) {
        long result = -1;
        Database db = getDatabase();
        if (list == null || list.size() == 0 || db == null) {
            return result;
        }
        try {
            // Same transaction rule as insertAll. update failures are swallowed per item.
            db.beginTransaction();
            for (int i = 0; i < list.size(); i++) {
                update(list.get(i));
            }
            db.setTransactionSuccessful();
            return result;
        } catch (Exception e) {
            LOG.e(e);
            return result;
        } finally {
            db.endTransaction();
        }

    }

    /**
     * 按条件删除
     */
    public long deleteRows(String sql, String[] args) {
        // sql is a where clause whose ? placeholders are filled from args; the result is the
        // deleted row count, or 0 when the database is null or the delete throws.
        long result = 0;
        Database db = getDatabase();
        if (db == null) {
            return 0;
        }
        try {
            result = db.delete(getTableName(), sql, args);
        } catch (Exception e) {
            LOG.e(e);
        }
        return result;
    }


}
