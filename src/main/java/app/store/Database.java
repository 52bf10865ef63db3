/*
 * Each data method goes through db(), which calls the synchronized open. open runs init only when
 * mDB is null or closed, so a closed store reopens on its next use. close nulls mDB, so the
 * following call initializes it again. Transactions are passed through one call at a time, so
 * callers must pair beginTransaction with endTransaction themselves. A static helper builds
 * create-table statements from column definitions.
 */
package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

/**
 * Base of the app's SQLite stores. A subclass opens mDB in init(); the methods here forward to
 * it, opening it first when it is closed.
 */
public abstract class Database {

    /** One column of a create-table statement: name and type with its constraints. */
    public static class ColumnDef {
        public String name;
        public String type;

        public ColumnDef(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    public SQLiteDatabase mDB;

    /** Opens mDB. */
    public abstract void init();

    /**
     * Synchronized so that two threads reaching a closed store do not both run init.
     */
    public synchronized void open() {
        if (!isOpen()) {
            init();
        }
    }

    /**
     * Setting mDB to null makes isOpen false, so the next db() call reopens the store.
     */
    public synchronized void close() {
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
    }

    public boolean isOpen() {
        return mDB != null && mDB.isOpen();
    }

    /**
     * Only the opening step holds the lock; the returned handle is used outside it.
     */
    protected SQLiteDatabase db() {
        open();
        return mDB;
    }

    /**
     * "create table if not exists name (c1 t1,c2 t2);" from the column list.
     */
    public static String generateCreateTableSql(String tableName, List<? extends ColumnDef> columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append(tableName).append(" (");
        // The flag puts a comma before every column except the first written one.
        boolean first = true;
        for (ColumnDef column : columns) {
            // Null entries are skipped without adding a comma; columns ("id", "integer primary
            // key") and ("name", "text") give "create table if not exists t (id integer primary
            // key,name text);".
            if (column == null) continue;
            if (!first) sb.append(",");
            sb.append(column.name).append(" ").append(column.type);
            first = false;
        }
        sb.append(");");
        return sb.toString();
    }

    public void execSQL(String sql) {
        db().execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db().execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db().rawQuery(sql, selectionArgs);
    }

    /**
     * Same as rawQuery with no selection arguments.
     */
    public Cursor execRawQuery(String sql) {
        return rawQuery(sql, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return db().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db().insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db().update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db().delete(table, whereClause, whereArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return db().compileStatement(sql);
    }

    public void beginTransaction() {
        db().beginTransaction();
    }

    public void setTransactionSuccessful() {
        db().setTransactionSuccessful();
    }

    /**
     * SQLiteDatabase commits only if setTransactionSuccessful was called after beginTransaction;
     * otherwise it rolls back.
     */
    public void endTransaction() {
        db().endTransaction();
    }
}
