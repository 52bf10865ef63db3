/*
 * Describes the editor emoticon-pack table and creates it in the DBAdapter database. getColumns
 * gives the schema, including icon and zip URLs and a version number. createTable builds the SQL
 * with Database.generateCreateTableSql and runs it.
 */
package app.editor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;

import app.store.Database;

/**
 * 编辑器表情包表, 在 DBAdapter 的库中。每行一个表情包。
 */
public class EditorPackDao {
    public static final String TABLE_NAME = "editor_pack";

    public static final String PACK_ID = "packId";
    public static final String NAME = "name";
    public static final String ICON_URL = "iconUrl";
    public static final String ZIP_URL = "zipUrl";
    public static final String VERSION = "version";
    public static final String SORT = "sort";

    public static EditorPackDao instance = new EditorPackDao();

    public static EditorPackDao getInstance() {
        return instance;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    public ArrayList<DBAdapter.Column> getColumns() {
        ArrayList<DBAdapter.Column> columns = new ArrayList<>();
        // _id is the auto-increment row key. packId is a plain integer column, so a repeated pack
        // id is not rejected.
        columns.add(new DBAdapter.Column("_id", "integer primary key autoincrement"));
        columns.add(new DBAdapter.Column(PACK_ID, "integer"));
        columns.add(new DBAdapter.Column(NAME, "text"));
        columns.add(new DBAdapter.Column(ICON_URL, "text"));
        columns.add(new DBAdapter.Column(ZIP_URL, "text"));
        columns.add(new DBAdapter.Column(VERSION, "integer"));
        columns.add(new DBAdapter.Column(SORT, "integer"));
        return columns;
    }

    public void createTable() {
        try {
            // Errors are logged and swallowed, so createTable never throws and gives no sign of
            // success.
            DBAdapter.getInstance().execSQL(Database.generateCreateTableSql(getTableName(), getColumns()));
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
