/*
 * Base SQLite helper that sends the framework's create and upgrade callbacks to two abstract
 * hooks. Subclasses define only their schema and migrations. getDb hands out the writable database
 * and turns an open failure into null.
 */
package reader.idea;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.tools.LOG;

/**
 * SQLiteOpenHelper whose subclasses only say which tables to create and how to upgrade them.
 */
public abstract class AppSqliteHelper extends SQLiteOpenHelper {

    public AppSqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public abstract void createTables(SQLiteDatabase db);

    public abstract void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * The framework calls this once, when the database file is first created.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * The framework calls this when the stored version is lower than the version passed to the
     * constructor.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeTables(db, oldVersion, newVersion);
    }

    /**
     * 可写数据库，打开失败返回 null
     */
    public SQLiteDatabase getDb() {
        // Callers must check for null, because any exception from opening or upgrading is logged
        // and swallowed here.
        try {
            return getWritableDatabase();
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }
}
