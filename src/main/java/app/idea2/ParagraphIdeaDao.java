/*
 * Stores IdeaData rows in the paragrahIdea table of the DBAdapter database. Rows are matched by
 * noteid for update and delete, so BaseDao.insertIfNew adds a row only when no row holds that
 * noteid. toContentValues and readFromCursor convert between IdeaData fields and columns, and
 * findByNoteId reads back a single row.
 */
package app.idea2;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import app.store.Database;
import reader.idea.IdeaData;

/**
 * 段落点评表
 */
public class ParagraphIdeaDao extends BaseDao<IdeaData> {
    public static final String TABLE_NAME = "paragrahIdea";

    public static final String COL_IDEA_ID = "ideaid";            //点评id
    public static final String COL_NOTE_ID = "noteid";
    public static final String COL_CHAPTER_ID = "chapterId";
    public static final String COL_CHAPTER_NAME = "chapterName";
    public static final String COL_PARAGRAPH_ID = "paragraphId";
    public static final String COL_PARAGRAPH_OFFSET = "paragraphOffset";
    public static final String COL_NOTES_TYPE = "notesType";
    public static final String COL_IDEA_BOOK_ID = "ideaBookId";
    public static final String COL_VERSION = "version";
    public static final String COL_EXT2 = "ext2"; // 点评楼层
    public static final String COL_EXT3 = "ext3";


    /**
     * One shared instance created at class load; getInstance returns it.
     */
    public static ParagraphIdeaDao INSTANCE = new ParagraphIdeaDao();

    public static ParagraphIdeaDao getInstance() {
        return INSTANCE;
    }


    @Override
    public long update(IdeaData item) {
        long result = 0;
        try {
            // A null item returns 0 without touching the database.
            if (item == null) {
                return 0;
            }
            ContentValues values = toContentValues(item);
            // Every row with this noteid is rewritten; the count of rows changed is returned, 0
            // when none matched or on error.
            result = getDatabase().update(getTableName(), values, COL_NOTE_ID + "=?", new String[]{item.noteId + ""});
        } catch (Exception e) {
            LOG.e(e);
        }
        return result;
    }

    @Override
    public Database getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public ArrayList<DBAdapter.Column> getColumns() {
        ArrayList<DBAdapter.Column> columns = new ArrayList<DBAdapter.Column>();
        // ideaid is the autoincrement primary key; toContentValues never sets it, so SQLite
        // assigns it on insert.
        columns.add(new DBAdapter.Column(COL_IDEA_ID, BaseDao.ID_COLUMN_TYPE));
        columns.add(new DBAdapter.Column(COL_NOTE_ID, "integer"));
        columns.add(new DBAdapter.Column(COL_CHAPTER_ID, "integer"));
        columns.add(new DBAdapter.Column(COL_CHAPTER_NAME, "text"));
        columns.add(new DBAdapter.Column(COL_PARAGRAPH_ID, "integer"));
        columns.add(new DBAdapter.Column(COL_PARAGRAPH_OFFSET, "integer"));
        columns.add(new DBAdapter.Column(COL_NOTES_TYPE, "integer"));
        columns.add(new DBAdapter.Column(COL_IDEA_BOOK_ID, "text"));
        columns.add(new DBAdapter.Column(COL_VERSION, "integer"));
        columns.add(new DBAdapter.Column(COL_EXT2, "text"));
        columns.add(new DBAdapter.Column(COL_EXT3, "text"));
        return columns;
    }

    @Override
    public IdeaData readFromCursor(Cursor c) {
        // Any exception while reading columns is logged and null is returned, so callers must
        // allow null.
        try {
            IdeaData ideaData = new IdeaData();
            // toContentValues does not write ext3, so an update leaves it as stored.
            ideaData.ideaBookId = c.getInt(c.getColumnIndex(COL_IDEA_BOOK_ID));
            ideaData.noteId = c.getLong(c.getColumnIndex(COL_NOTE_ID));
            ideaData.notesType = c.getInt(c.getColumnIndex(COL_NOTES_TYPE));
            ideaData.chapterId = c.getInt(c.getColumnIndex(COL_CHAPTER_ID));
            ideaData.chapterName = c.getString(c.getColumnIndex(COL_CHAPTER_NAME));
            ideaData.paragraphId = c.getDouble(c.getColumnIndex(COL_PARAGRAPH_ID));
            ideaData.paragraphOffset = c.getInt(c.getColumnIndex(COL_PARAGRAPH_OFFSET));
            ideaData.version = c.getInt(c.getColumnIndex(COL_VERSION));

            ideaData.ext2 = c.getInt(c.getColumnIndex(COL_EXT2));
            LOG.I("ParagraphIdeaBean", "ParagraphIdeaBean idea.floor:" + ideaData.ext2);
            return ideaData;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    @Override
    public ContentValues toContentValues(IdeaData ideaData) {
        // Only these nine columns are written; leaving ideaid out means an update never alters the
        // key.
        ContentValues cv = new ContentValues();
        cv.put(COL_NOTE_ID, ideaData.noteId);
        cv.put(COL_NOTES_TYPE, ideaData.notesType);
        cv.put(COL_CHAPTER_ID, ideaData.chapterId);
        cv.put(COL_CHAPTER_NAME, ideaData.chapterName);
        cv.put(COL_PARAGRAPH_ID, ideaData.paragraphId);
        cv.put(COL_PARAGRAPH_OFFSET, ideaData.paragraphOffset);
        cv.put(COL_IDEA_BOOK_ID, ideaData.ideaBookId);
        cv.put(COL_VERSION, ideaData.version);
        cv.put(COL_EXT2, ideaData.ext2);

        return cv;
    }

    @Override
    public long deleteItem(IdeaData ideaData) {
        // Stays -1 only when the delete throws; otherwise it becomes the number of rows with this
        // noteid that were removed.
        long result = -1;
        try {
            // Errors are logged, and -1 is returned.
            result = getDatabase().delete(getTableName(), COL_NOTE_ID + "=?", new String[]{ideaData.noteId + ""});
        } catch (Exception e) {
            LOG.e(e);
        }
        return result;
    }

    /**
     * 通过noteid查询
     */
    public IdeaData findByNoteId(long id) {
        Cursor cursor = null;
        IdeaData item = null;
        try {
            // Selects all columns of rows with this noteid; only the first row is mapped, and the
            // result stays null when none match or the query fails. The cursor is closed in
            // finally even when the query throws.
            cursor = getDatabase().query(getTableName(), null, COL_NOTE_ID + "=?", new String[]{id + ""}, null, null, null);
            if (cursor.moveToFirst()) {
                item = readFromCursor(cursor);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return item;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
