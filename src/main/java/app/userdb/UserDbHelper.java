/*
 * Opens the SQLite file "ireader_plugin_user.db" at version 1 and creates one "user" table with an
 * autoincrement _id and TEXT columns for uid, token, platform, login flag and name.
 */
package app.userdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "ireader_plugin_user.db";

    public static final int DB_VERSION = 1;

    public static final String TABLE_NAME = "user";

    public static final String COLUMN_UID = "uid";

    public static final String COLUMN_TOKEN = "token";

    public static final String COLUMN_IS_LOGIN = "isLogin";

    public static final String COLUMN_PLATFORM = "platform";


    public UserDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }


    /**
     * SQLiteOpenHelper calls this only when it first creates the database file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        // IF NOT EXISTS makes the statement do nothing when the table already exists.
        builder.append("CREATE TABLE IF NOT EXISTS ");
        builder.append(TABLE_NAME);
        builder.append("(");
        builder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append(COLUMN_UID + " TEXT,");
        builder.append(COLUMN_TOKEN + " TEXT,");
        builder.append(COLUMN_PLATFORM + " TEXT,");
        // The login flag is stored as TEXT like the other columns; the name column has no
        // constant.
        builder.append(COLUMN_IS_LOGIN + " TEXT,");
        builder.append(" name TEXT");
        builder.append(")");
        db.execSQL(builder.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
