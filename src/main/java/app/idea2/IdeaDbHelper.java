/*
 * SQLite helper for idea.db at version 3, stored under dir when one is given and by bare name
 * otherwise; table creation runs the create and extra SQL of ServerIdeaDao and ServerIdeaNumDao,
 * and upgradeTables is empty, so a version change leaves existing tables as they are.
 */
package app.idea2;

import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.app.IreaderApplication;

import app.util2.StringUtil;

import reader.idea.AppSqliteHelper;

public class IdeaDbHelper extends AppSqliteHelper {

    public static final String DB_NAME = "idea.db";

    public static final int DB_VERSION = 3;

    public IdeaDbHelper(String dir) {
        super(IreaderApplication.getInstance(),
                !StringUtil.isEmpty(dir) ? dir + DB_NAME : DB_NAME,
                null,
                DB_VERSION);
    }

    @Override
    public void createTables(SQLiteDatabase db) {
        db.execSQL(ServerIdeaDao.getInstance().buildCreateTableSql());
        db.execSQL(ServerIdeaDao.getInstance().getExtraSql());
        db.execSQL(ServerIdeaNumDao.getInstance().buildCreateTableSql());
        db.execSQL(ServerIdeaNumDao.getInstance().getExtraSql());
    }


    @Override
    public void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
