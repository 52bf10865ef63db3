/*
 * Describes the editor emoticon table and creates it in the DBAdapter database. getColumns lists
 * the schema, and createTable turns the table name and columns into SQL through
 * Database.generateCreateTableSql and runs it.
 */
package app.editor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;

import app.store.Database;

/**
 * 编辑器表情表, 在 DBAdapter 的库中。每行一个表情, packId 指向 EditorPackDao 的表情包。
 */
public class EditorEmotDao {
    public static final String TABLE_NAME = "editor_emot";

    public static final String EMOT_ID = "emotId";
    public static final String PACK_ID = "packId";
    public static final String NAME = "name";
    public static final String PATH = "path";
    public static final String SORT = "sort";

    public static EditorEmotDao instance = new EditorEmotDao();

    public static EditorEmotDao getInstance() {
        return instance;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    public ArrayList<DBAdapter.Column> getColumns() {
        ArrayList<DBAdapter.Column> columns = new ArrayList<>();
        // _id is the auto-increment row key. emotId is an ordinary column without a unique
        // constraint, so duplicate emoticon ids are not rejected.
        columns.add(new DBAdapter.Column("_id", "integer primary key autoincrement"));
        columns.add(new DBAdapter.Column(EMOT_ID, "integer"));
        columns.add(new DBAdapter.Column(PACK_ID, "integer"));
        columns.add(new DBAdapter.Column(NAME, "text"));
        columns.add(new DBAdapter.Column(PATH, "text"));
        columns.add(new DBAdapter.Column(SORT, "integer"));
        return columns;
    }

    public void createTable() {
        try {
            // A failure, such as SQL the database rejects, is logged and swallowed, and the caller
            // isn't told whether the table exists.
            DBAdapter.getInstance().execSQL(Database.generateCreateTableSql(getTableName(), getColumns()));
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
