/*
 * Stores download records in one SQLite table and finds them by package name. A single shared
 * instance comes from getInstance, and it keeps one cached writable handle that checkInitDB
 * reopens before each operation. Every instance method that touches the table is synchronized, so
 * calls on the shared helper run one at a time. insert looks up the package first and then either
 * inserts a row or updates the existing one. The other update, select and delete methods all match
 * on the package column.
 */
package com.draralio.sdk.ylad.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.HashMap;

public class DownloadSQLiteHelper extends SQLiteOpenHelper {

    private static final String name = "ad_download_db";
    /**
     * Passed to SQLiteOpenHelper; raising it triggers onUpgrade with the old and new values.
     */
    private static int version = 1;
    private static volatile DownloadSQLiteHelper helper;
    private volatile SQLiteDatabase db;
    private final String table = "ad_download_table";
    /**
     * Maps "old|new" version pairs to upgrade SQL; no entries are added in this class.
     */
    private HashMap<String, String> upgrades = new HashMap<>();

    private DownloadSQLiteHelper(Context context) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No column is a primary key or unique, so one row per package is kept only by insert
        // checking for an existing row first.
        db.execSQL("CREATE TABLE IF NOT EXISTS ad_download_table ("
                + DownloadDBTable.TABLE_ID.value + " " + "TEXT,"
                + DownloadDBTable.TABLE_DOWN_DATA.value + " " + "TEXT,"
                + DownloadDBTable.TABLE_URL.value + " " + "TEXT,"
                + DownloadDBTable.TABLE_APP_NAME.value + " " + "TEXT,"
                + DownloadDBTable.TABLE_PACKAGE.value + " " + "TEXT,"
                + DownloadDBTable.TABLE_STATE.value + " " + "INTEGER,"
                + DownloadDBTable.TABLE_DOWN_HASH.value + " " + "TEXT,"
                + DownloadDBTable.TABLE_PATH.value + " " + "TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For example, an upgrade from 1 to 2 looks up "1|2". A missing key gives null, which
        // TextUtils.isEmpty treats as empty, so no SQL runs.
        String sql = upgrades.get(oldVersion + "|" + newVersion);
        if (!TextUtils.isEmpty(sql))
            db.execSQL(sql);
    }

    /**
     * Locks on the class and creates the helper once; the context from the first call is the one
     * the helper keeps.
     */
    public static synchronized DownloadSQLiteHelper getInstance(Context context) {
        if (helper == null) {
            helper = new DownloadSQLiteHelper(context);
        }
        return helper;
    }

    @Override
    public synchronized void close() {
        if (db != null && db.isOpen())
            db.close();
    }

    public synchronized void checkInitDB() {
        // The first call may create the table via onCreate, or run onUpgrade if the version
        // changed.
        if (db == null || !db.isOpen())
            db = getWritableDatabase();
    }

    public synchronized void insert(DBEntity dbEntity) {
        checkInitDB();
        DBEntity existing = selectByPackage(dbEntity.getPackageName());
        ContentValues values = new ContentValues();
        values.put(DownloadDBTable.TABLE_APP_NAME.value, dbEntity.getAppName());
        values.put(DownloadDBTable.TABLE_DOWN_DATA.value, dbEntity.getAdDownData());
        values.put(DownloadDBTable.TABLE_URL.value, dbEntity.getUrl());
        values.put(DownloadDBTable.TABLE_ID.value, dbEntity.getReqID());
        values.put(DownloadDBTable.TABLE_PACKAGE.value, dbEntity.getPackageName());
        values.put(DownloadDBTable.TABLE_STATE.value, dbEntity.getState());
        values.put(DownloadDBTable.TABLE_PATH.value, dbEntity.getApkPath());
        values.put(DownloadDBTable.TABLE_DOWN_HASH.value, dbEntity.getDownHash());
        // selectByPackage returns an entity with a null reqID when no row matches, which sends the
        // call down the insert path. For example, with package "a" already stored under reqID
        // "r1", the row is updated in place.
        if (TextUtils.isEmpty(existing.getReqID())){
            db.insert(table, null, values);
        }else {
            // Passing the package column name makes updateValues use this entity's package as the
            // match value.
            updateValues(values, DownloadDBTable.TABLE_PACKAGE.value);
        }
    }

    public synchronized DBEntity selectByPackage(String packageName){
        checkInitDB();
        Cursor cursor = null;
        DBEntity entity = new DBEntity();
        try {
            cursor = db.query(table, new String[]{DownloadDBTable.TABLE_URL.value,
                            DownloadDBTable.TABLE_APP_NAME.value, DownloadDBTable.TABLE_DOWN_HASH.value, DownloadDBTable.TABLE_ID.value,
                            DownloadDBTable.TABLE_DOWN_DATA.value, DownloadDBTable.TABLE_PACKAGE.value, DownloadDBTable.TABLE_STATE.value,
                            DownloadDBTable.TABLE_PATH.value},
                    DownloadDBTable.TABLE_PACKAGE.value + "=?",
                    new String[]{packageName}, null, null, null);
            int down_hash_index = cursor.getColumnIndex(DownloadDBTable.TABLE_DOWN_HASH.value);
            int req_value_index = cursor.getColumnIndex(DownloadDBTable.TABLE_ID.value);
            int url_value_index = cursor.getColumnIndex(DownloadDBTable.TABLE_URL.value);
            int down_data_index = cursor.getColumnIndex(DownloadDBTable.TABLE_DOWN_DATA.value);
            int name_value_index = cursor.getColumnIndex(DownloadDBTable.TABLE_APP_NAME.value);
            int package_value_index = cursor.getColumnIndex(DownloadDBTable.TABLE_PACKAGE.value);
            int state_value_index = cursor.getColumnIndex(DownloadDBTable.TABLE_STATE.value);
            int path_value_index = cursor.getColumnIndex(DownloadDBTable.TABLE_PATH.value);
            // Only the first matching row is read. If there are no rows, the entity keeps its
            // defaults: null reqID and downHash, "" from the other string getters, and state 0.
            while (cursor.moveToNext()) {
                entity.setReqID(cursor.getString(req_value_index));
                entity.setUrl(cursor.getString(url_value_index));
                entity.setAdDownData(cursor.getString(down_data_index));
                entity.setDownHash(cursor.getString(down_hash_index));
                entity.setAppName(cursor.getString(name_value_index));
                entity.setPackageName(cursor.getString(package_value_index));
                entity.setState(cursor.getInt(state_value_index));
                entity.setApkPath(cursor.getString(path_value_index));
                break;
            }
        } catch (Throwable e) {
            // Any error is printed, and the finally block still returns the entity as filled so
            // far.
            e.printStackTrace();
        } finally {
            if (cursor != null){
                cursor.close();
                cursor = null;
            }
            return entity;
        }
    }

    /**
     * where names the key in values whose value becomes the package to match, so values must
     * contain that key or get(where).toString() throws. The column matched is always the package
     * column.
     */
    public synchronized void updateValues(ContentValues values, String where) {
        checkInitDB();
        db.update(table, values, DownloadDBTable.TABLE_PACKAGE.value + "=?",
                new String[]{values.get(where).toString()});
    }

    /**
     * Overwrites every column except the URL on all rows with the entity's package; it does
     * nothing if no row matches.
     */
    public synchronized void update(DBEntity entity) {
        checkInitDB();
        ContentValues values = new ContentValues();
        values.put(DownloadDBTable.TABLE_APP_NAME.value, entity.getAppName());
        values.put(DownloadDBTable.TABLE_PACKAGE.value, entity.getPackageName());
        values.put(DownloadDBTable.TABLE_STATE.value, entity.getState());
        values.put(DownloadDBTable.TABLE_PATH.value, entity.getApkPath());
        values.put(DownloadDBTable.TABLE_DOWN_HASH.value, entity.getDownHash());
        values.put(DownloadDBTable.TABLE_ID.value, entity.getReqID());
        values.put(DownloadDBTable.TABLE_STATE.value, entity.getState());
        values.put(DownloadDBTable.TABLE_DOWN_DATA.value, entity.getAdDownData());
        db.update(table, values, DownloadDBTable.TABLE_PACKAGE.value + "=?",
                new String[]{entity.getPackageName()});
    }

    /**
     * Changes only the state column of the rows with this package.
     */
    public synchronized void updateStateByName(int state, String packageName) {
        checkInitDB();
        ContentValues values = new ContentValues();
        values.put(DownloadDBTable.TABLE_STATE.value, state);
        db.update(table, values, DownloadDBTable.TABLE_PACKAGE.value + "=?",
                new String[]{packageName});
    }

    /**
     * Removes every row with this package.
     */
    public synchronized void deleteByPackage(String packageName) {
        checkInitDB();
        ContentValues values = new ContentValues();
        values.put(DownloadDBTable.TABLE_PACKAGE.value, packageName);
        db.delete(table, DownloadDBTable.TABLE_PACKAGE.value + "=?",
                new String[]{packageName});
    }
}
