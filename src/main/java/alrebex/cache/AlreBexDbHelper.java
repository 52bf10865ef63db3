/*
 * Opens cloud.db at version 10 for AlreBexDb and, when the file is first created, builds a book
 * table.
 */
package alrebex.cache;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;

public class AlreBexDbHelper extends SQLiteOpenHelper {

    public AlreBexDbHelper() {
        super(IreaderApplication.getInstance(), AlreBexDb.dbName, null, AlreBexDb.dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the table for the account signed in at creation time is made here.
        db.execSQL(AlreBexDb.getSQLCreateBookList());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // upgrades are not supported
    }
}
