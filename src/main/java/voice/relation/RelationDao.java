/*
 * Maps Relation entities to the relation table through BaseDao, using an eagerly created shared
 * instance. The column list, readFromCursor and toContentValues must stay in step. ext1 stores
 * relationListener, while ext2 and ext3 are created but neither read nor written here. Each insert
 * also prunes old rows. Lookups and deletes match by book id together with relation type, or by a
 * list of book ids.
 */
package voice.relation;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.idea2.BaseDao;
import app.store.Database;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.Relation;

import java.util.ArrayList;

public class RelationDao extends BaseDao<Relation> {

    public static final String BOOK_ID_COLUMN = "bookid";
    public static final String RELATION_BOOK_ID_COLUMN = "relationBookId";
    public static final String RELATION_FINE_BOOK_ID_COLUMN = "relationFineBookId";
    public static final String RELATION_BOOK_TYPE_COLUMN = "relationBookType";
    public static final String RELATION_TYPE_COLUMN = "relationtType";

    public static final String TIME_COLUMN = "time";
    public static final String EXT1_COLUMN = "ext1";
    public static final String EXT2_COLUMN = "ext2";
    public static final String EXT3_COLUMN = "ext3";

    public static RelationDao instance = new RelationDao();

    public static RelationDao getInstance() {
        return instance;
    }

    @Override
    public Database getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return "relation";
    }

    /**
     * Inserts through BaseDao first, then deletes rows whose time is below now minus 7,200,000 ms;
     * e.g. at 10,000,000 the cutoff is 2,800,000. A failed prune is logged, and the insert's
     * result is still returned.
     */
    @Override
    public long insert(Relation obj) {
        long ret = super.insert(obj);
        Database db = getDatabase();
        long time = System.currentTimeMillis();
        // drop relations older than two hours
        time = time - DateUtils.HOUR_IN_MILLIS * 2;
        try {
            db.delete(getTableName(), TIME_COLUMN + "<" + time, null);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return ret;
    }

    /**
     * Defines the table schema: an autoincrement _id, integer ids and types, and text columns for
     * time and the three extras.
     */
    @Override
    public ArrayList<DBAdapter.ColumnDef> getColumns() {
        ArrayList<DBAdapter.ColumnDef> columns = new ArrayList<DBAdapter.ColumnDef>();
        columns.add(new DBAdapter.ColumnDef("_id", "integer primary key autoincrement"));
        columns.add(new DBAdapter.ColumnDef(BOOK_ID_COLUMN, "integer"));
        columns.add(new DBAdapter.ColumnDef(RELATION_BOOK_ID_COLUMN, "integer"));
        columns.add(new DBAdapter.ColumnDef(RELATION_FINE_BOOK_ID_COLUMN, "integer"));
        columns.add(new DBAdapter.ColumnDef(RELATION_BOOK_TYPE_COLUMN, "integer"));
        columns.add(new DBAdapter.ColumnDef(RELATION_TYPE_COLUMN, "integer"));
        columns.add(new DBAdapter.ColumnDef(TIME_COLUMN, "text"));
        columns.add(new DBAdapter.ColumnDef(EXT1_COLUMN, "text"));
        columns.add(new DBAdapter.ColumnDef(EXT2_COLUMN, "text"));
        columns.add(new DBAdapter.ColumnDef(EXT3_COLUMN, "text"));
        return columns;
    }

    @Override
    public Relation readFromCursor(Cursor res) {
        Relation item = null;
        try {
            item = new Relation();
            item.id = res.getLong(res.getColumnIndex("_id"));
            item.bookId = res.getInt(res.getColumnIndex(BOOK_ID_COLUMN));
            item.relationBookId = res.getInt(res.getColumnIndex(RELATION_BOOK_ID_COLUMN));
            item.relationFineBookId = res.getInt(res.getColumnIndex(RELATION_FINE_BOOK_ID_COLUMN));
            item.relationBookType = res.getInt(res.getColumnIndex(RELATION_BOOK_TYPE_COLUMN));
            item.relationType = res.getInt(res.getColumnIndex(RELATION_TYPE_COLUMN));

            item.time = res.getLong(res.getColumnIndex(TIME_COLUMN));
            item.relationListener = res.getString(res.getColumnIndex(EXT1_COLUMN));
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return item;
    }

    /**
     * Leaves out _id, so inserts get a new id, and update keys rows by item.id in its where clause
     * instead.
     */
    @Override
    public ContentValues toContentValues(Relation item) {
        ContentValues values = new ContentValues();
        values.put(BOOK_ID_COLUMN, item.bookId);
        values.put(RELATION_BOOK_ID_COLUMN, item.relationBookId);
        values.put(RELATION_FINE_BOOK_ID_COLUMN, item.relationFineBookId);
        values.put(RELATION_BOOK_TYPE_COLUMN, item.relationBookType);
        values.put(RELATION_TYPE_COLUMN, item.relationType);

        values.put(TIME_COLUMN, item.time);
        values.put(EXT1_COLUMN, item.relationListener);
        return values;
    }

    /**
     * Returns what db.update returns, or 0 if it throws.
     */
    @Override
    public long update(Relation item) {
        Database db = getDatabase();
        long id = 0;
        try {
            ContentValues values = toContentValues(item);
            id = db.update(getTableName(), values, "_id=" + item.id, null);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return id;
    }


    /**
     * Returns only the first row matching both type and book id, or null when none matches or the
     * query fails. The cursor is closed in finally either way.
     */
    public Relation queryByBookAndType(int bookId, int type) {
        Database db = getDatabase();
        String query = "select * from " + getTableName() + " where " + RELATION_TYPE_COLUMN + "=" + type + " and " + BOOK_ID_COLUMN + "=" + bookId;
        Cursor cur = null;
        Relation item = null;
        try {
            cur = db.rawQuery(query, null);
            if (cur.moveToFirst()) {
                item = readFromCursor(cur);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cur);
        }
        return item;
    }

    /**
     * Deletes every row with the object's relation type and book id, not only the row with its
     * _id. A null object returns 0 without touching the database.
     */
    @Override
    public long deleteItem(Relation obj) {
        if (obj == null)
            return 0;
        Database db = getDatabase();
        long id = 0;
        try {
            id = db.delete(getTableName(), RELATION_TYPE_COLUMN + "=" + obj.relationType + " and " + BOOK_ID_COLUMN + "=" + obj.bookId, null);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return id;
    }

    /**
     * 根据书籍id删除详情关联
     */
    public void deleteByBookIds(String ids) {
        // Null or empty input returns without running any statement.
        if (TextUtils.isEmpty(ids)) {
            return;
        }

        try {
            Database db = getDatabase();
            // ids is placed as-is inside the IN list, so it must be comma-separated numbers such
            // as 12,34, giving delete from relation where bookid in (12,34).
            String query = "delete from " + getTableName() + " where " + BOOK_ID_COLUMN + " in (" + ids + ")";
            db.execSQL(query);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }


}
