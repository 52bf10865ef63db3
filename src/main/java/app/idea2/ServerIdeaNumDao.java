/*
 * Keeps per-position idea counts in the serverIdeaNum table of the same IdeaDatabase used for the
 * ideas themselves. IdeaStat fields are reused as the row: start holds the book id, end the
 * chapter id, position the group id, type the count and isPrivate the inverse of isPercent.
 * queryNums reads these rows back into chapterId -> (groupId -> count), keeping one count per
 * position, and the delete methods clear counts by book or chapter. Errors are logged and
 * swallowed, so callers see null, -1 or no change.
 */
package app.idea2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import reader.idea.IdeaStat;

public class ServerIdeaNumDao extends BaseDao<IdeaStat> {
    public static final String TABLE_NAME = "serverIdeaNum";
    public static final String BOOK_ID = "bookId";
    public static final String CHAPTER_ID = "chapterId";
    public static final String GROUP_ID = "groupid";
    public static final String IS_PERCENT = "isPercent";
    /**
     * Holds the idea count for one position; it is written from and read back into IdeaStat.type.
     */
    public static final String NUM = "num";
    public static final String EXT1 = "ext1";
    public static final String EXT2 = "ext2";

    public static ServerIdeaNumDao INSTANCE = new ServerIdeaNumDao();

    public static ServerIdeaNumDao getInstance() {
        return INSTANCE;
    }

    @Override
    public app.store.Database getDatabase() {
        return IdeaDatabase.getInstance();
    }

    @Override
    public String getExtraSql() {
        StringBuilder b = new StringBuilder();
        b.append("CREATE INDEX IF NOT EXISTS ").append(getTableName()).append("_bookId_isPercent ON ").append(getTableName()).append("(bookId,isPercent)");
        return b.toString();
    }

    @Override
    public ArrayList<DBAdapter.Column> getColumns() {
        ArrayList<DBAdapter.Column> columns = new ArrayList<>();
        columns.add(new DBAdapter.Column("_id", "integer primary key autoincrement"));
        columns.add(new DBAdapter.Column(BOOK_ID, "integer"));
        columns.add(new DBAdapter.Column(CHAPTER_ID, "integer"));
        columns.add(new DBAdapter.Column(GROUP_ID, "DOUBLE(0, 17)"));
        columns.add(new DBAdapter.Column(IS_PERCENT, "integer"));
        columns.add(new DBAdapter.Column(NUM, "integer"));
        columns.add(new DBAdapter.Column(EXT1, "text"));
        columns.add(new DBAdapter.Column(EXT2, "text"));
        return columns;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public IdeaStat readFromCursor(Cursor c) {
        IdeaStat ret = new IdeaStat();
        // Reads by position rather than by name, which depends on "select *" returning the columns
        // in getColumns order: _id at 0, then bookId, chapterId, groupid, isPercent, num.
        ret.start = c.getInt(1);
        ret.end = c.getInt(2);
        ret.position = c.getDouble(3);
        // isPercent 0 becomes isPrivate true, mirroring the encoding in toContentValues.
        ret.isPrivate = c.getInt(4) == 0;
        ret.type = c.getInt(5);
        return ret;
    }

    @Override
    public ContentValues toContentValues(IdeaStat ideaStat) {
        ContentValues values = new ContentValues();
        values.put(BOOK_ID, ideaStat.start);
        values.put(CHAPTER_ID, ideaStat.end);
        values.put(GROUP_ID, ideaStat.position);
        values.put(NUM, ideaStat.type);
        // isPrivate true is stored as isPercent 0, which is what queryNums selects when isRange is
        // true.
        values.put(IS_PERCENT, ideaStat.isPrivate ? 0 : 1);
        return values;
    }

    /**
     * Returns the new row id, or -1 when the insert throws; the exception is dropped without
     * logging.
     */
    @Override
    public long insert(IdeaStat ideaStat) {
        long ret = -1;
        try {
            ret = getDatabase().insert(getTableName(), null, toContentValues(ideaStat));
        } catch (Exception e) {
        }
        return ret;
    }

    public long insertOrUpdate(IdeaStat ideaStat) {
        return 0L;
    }

    @Override
    public long update(IdeaStat ideaStat) {
        return 0L;
    }

    @Override
    public long deleteItem(IdeaStat ideaStat) {
        // 与 toContentValues 同一映射: start/end/position 存在 bookId/chapterId/groupid
        try {
            // Returns the number of deleted rows, or -1 on failure.
            return getDatabase().delete(getTableName(), BOOK_ID + "=? and " + CHAPTER_ID + "=? and " + GROUP_ID + "=?",
                    new String[]{String.valueOf(ideaStat.start), String.valueOf(ideaStat.end), String.valueOf(ideaStat.position)});
        } catch (Exception e) {
            LOG.e(e);
            return -1;
        }
    }

    /**
     * bookIds must be a ready comma-separated list such as "12,15"; null or empty returns without
     * touching the table.
     */
    public void deleteByBookIds(String bookIds) {
        if (TextUtils.isEmpty(bookIds)) {
            return;
        }
        try {
            String sql = "delete from " + getTableName() + " where " + BOOK_ID + " in (" + bookIds + ")";
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Returns chapterId -> (groupId -> count) for the given chapters. An empty id list returns
     * null, and a failed query returns null as well.
     */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> queryNums(int bookId, boolean isRange, Integer... chapterIds) {
        if (chapterIds == null || chapterIds.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        for (int i = 0; i < chapterIds.length; i++) {
            sb.append(chapterIds[i]);
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        Cursor c = null;
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> map = null;
        try {
            String sql = "select * from " + getTableName() + " where " + BOOK_ID + " = " + bookId + " and " + IS_PERCENT + "=" + (isRange ? 0 : 1) + " and " + CHAPTER_ID + " in " + sb.toString() + " order by "
                + CHAPTER_ID + "," + GROUP_ID;
            c = getDatabase().rawQuery(sql, null);
            map = new ConcurrentHashMap<>();
            int lastChapter = -1;
            ConcurrentHashMap<Double, Integer> lastChapterMap = null;
            double lastPoint = -1;

            // rows are sorted, so only the first row of each chapter and group id is taken
            while (c.moveToNext()) {
                IdeaStat item = readFromCursor(c);
                if (lastChapter != item.end) {
                    lastChapter = item.end;
                    lastChapterMap = new ConcurrentHashMap<>();
                    map.put(item.end, lastChapterMap);
                    // Reset to NaN so the first position of each chapter is always stored, even if
                    // it equals the last position of the previous chapter.
                    lastPoint = Double.NaN;
                }
                // Example: rows (chapter 4, group 1.0, num 7) and (4, 1.0, 9) give {4: {1.0: 7}},
                // since the second row repeats the position and is ignored.
                if (lastPoint != item.position) {
                    lastPoint = item.position;
                    lastChapterMap.put(item.position, item.type);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }
        return map;
    }

    public void deleteByBookId(int bookId) {
        try {
            String sql = "delete from " + getTableName() + " where " + BOOK_ID + "=" + bookId;
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * isRange true clears isPercent 0 rows and false clears isPercent 1 rows for the listed
     * chapters; an empty list does nothing.
     */
    public void deleteByChapters(int bookId, boolean isRange, Integer... chapterIds) {
        if (chapterIds == null || chapterIds.length == 0) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        for (int i = 0; i < chapterIds.length; i++) {
            sb.append(chapterIds[i]);
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        try {
            String sql = "delete from " + getTableName() + " where " + BOOK_ID + "=" + bookId + " and " + IS_PERCENT + "=" + (isRange ? 0 : 1) + " and " + CHAPTER_ID + " in " + sb.toString();
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Removes counts for every chapter of the book that is not listed, of both kinds; null entries
     * are left out of the list and an empty list deletes nothing.
     */
    public void deleteChaptersNotIn(int bookId, ArrayList<Integer> chapters) {
        if (chapters == null || chapters.size() == 0) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        for (int i = 0; i < chapters.size(); i++) {
            Integer chapterId = chapters.get(i);
            if (chapterId != null) {
                sb.append(chapterId);
                sb.append(",");
            }
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");

        try {
            String sql = "delete from " + getTableName() + " where " + BOOK_ID + "=" + bookId + " and " + CHAPTER_ID + " not in " + sb.toString();
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
