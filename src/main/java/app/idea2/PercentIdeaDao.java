/*
 * Stores HighlightNote rows in the percentIdea table of the DBAdapter database, each placed by
 * book, chapter and a percent within the chapter. The uniquecheck column is UNIQUE in the schema
 * and is also the key for update and deleteItem, so BaseDao.insertIfNew inserts only when no row
 * has that value. Lookups build SQL on bookId, chapterId, percent, _id or uniquecheck and map rows
 * with readFromCursor, while getNoteCounts folds a book's rows into per-chapter, per-percent
 * counters.
 */
package app.idea2;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.HashMap;

import app.store.Database;
import reader.idea.HighlightNote;
import reader.idea.IdeaCountCache;

/**
 * 按章节百分比定位的点评表
 */
public class PercentIdeaDao extends BaseDao<HighlightNote> {
    public static final String TABLE_NAME = "percentIdea";

    public static final String COL_BOOK_ID = "bookId";
    public static final String COL_CHAPTER_ID = "chapterId";
    public static final String COL_CHAPTER_NAME = "chapterName";
    public static final String COL_REMARK = "remark";
    public static final String COL_POSITION_S = "positionS";
    public static final String COL_POSITION_E = "positionE";
    public static final String COL_SUMMARY = "summary";
    public static final String COL_UNIQUE_CHECK = "uniquecheck";
    public static final String COL_MARK_TIME = "markTime";
    public static final String COL_PERCENT = "percent";
    public static final String COL_NOTE_TYPE = "noteType";
    public static final String COL_EXT1 = "ext1"; // 楼层
    public static final String COL_EXT2 = "ext2";
    public static final String COL_EXT3 = "ext3";

    /**
     * Shared instance built at class load and returned by getInstance.
     */
    public static PercentIdeaDao INSTANCE = new PercentIdeaDao();

    public static PercentIdeaDao getInstance() {
        return INSTANCE;
    }



    public HighlightNote findById(long id) {
        Cursor cursor = null;
        try {
            // id is inlined as a number into the SQL; only the first matching row is mapped, and
            // null is returned when none matches or on error.
            String sql = "select * from " + getTableName() + " where _id=" + id;
            cursor = getDatabase().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                return readFromCursor(cursor);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return null;
    }




    public HashMap<Integer, HashMap<Double, IdeaCountCache.Counter>> getNoteCounts(long bookId) {
        HashMap<Integer, HashMap<Double, IdeaCountCache.Counter>> result = new HashMap<Integer, HashMap<Double, IdeaCountCache.Counter>>();
        HashMap<Double, IdeaCountCache.Counter> chapterItem = null;
        Cursor cursor = null;

        int recordChapterId = -1;
        double recordPercent = 0;
        IdeaCountCache.Counter percentItem = null;

        try {
            // Ordering by chapterId then percent lets one pass group rows: equal values arrive
            // together, so a new map or counter is made only when the value changes. Rows (3, 0.1,
            // type 2), (3, 0.1, type 1), (3, 0.4, type 2), (5, 0.1, type 1) give {3: {0.1: total
            // 2, privateTotal 1; 0.4: total 1, privateTotal 0}, 5: {0.1: total 1, privateTotal
            // 1}}.
            String sql = "select * from " + getTableName() + " where " + COL_BOOK_ID + "= " + bookId + " order by " + COL_CHAPTER_ID + "," + COL_PERCENT;
            cursor = getDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                int chapterId = cursor.getInt(cursor.getColumnIndex(COL_CHAPTER_ID));
                double percent = cursor.getDouble(cursor.getColumnIndex(COL_PERCENT));
                int noteType = cursor.getInt(cursor.getColumnIndex(COL_NOTE_TYPE));
                if (chapterId != recordChapterId) {
                    chapterItem = new HashMap<Double, IdeaCountCache.Counter>();
                    result.put(chapterId, chapterItem);
                    recordChapterId = chapterId;
                    // 新章节需要新的计数项
                    percentItem = null;
                }
                // Percents are compared with exact double equality, so only identical stored
                // values share a counter.
                if (percentItem == null || percent != recordPercent) {
                    percentItem = new IdeaCountCache.Counter();
                    chapterItem.put(percent, percentItem);
                    recordPercent = percent;
                }
                percentItem.total++;
                // Every row adds to total; rows whose noteType is anything other than 2 also add
                // to privateTotal.
                if (noteType != 2) {
                    percentItem.privateTotal++;
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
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
        // _id is the autoincrement primary key; toContentValues never sets it, so SQLite assigns
        // it.
        columns.add(new DBAdapter.Column(ID_COLUMN, BaseDao.ID_COLUMN_TYPE));

        columns.add(new DBAdapter.Column(COL_BOOK_ID, "integer"));
        columns.add(new DBAdapter.Column(COL_CHAPTER_ID, "integer"));
        columns.add(new DBAdapter.Column(COL_CHAPTER_NAME, "text"));
        columns.add(new DBAdapter.Column(COL_REMARK, "text"));
        columns.add(new DBAdapter.Column(COL_POSITION_S, "text"));
        columns.add(new DBAdapter.Column(COL_POSITION_E, "text"));
        columns.add(new DBAdapter.Column(COL_SUMMARY, "text"));
        // The UNIQUE constraint makes SQLite reject a second row with an existing uniquecheck
        // value on plain insert.
        columns.add(new DBAdapter.Column(COL_UNIQUE_CHECK, "text UNIQUE"));
        columns.add(new DBAdapter.Column(COL_MARK_TIME, "text"));
        // SQLite gives this declared type REAL affinity because it contains "DOUB", so percent is
        // stored as a floating value.
        columns.add(new DBAdapter.Column(COL_PERCENT, "DOUBLE(0, 17)"));
        columns.add(new DBAdapter.Column(COL_NOTE_TYPE, "integer"));
        columns.add(new DBAdapter.Column(COL_EXT1, "text"));
        columns.add(new DBAdapter.Column(COL_EXT2, "text"));
        columns.add(new DBAdapter.Column(COL_EXT3, "text"));
        return columns;
    }

    @Override
    public HighlightNote readFromCursor(Cursor c) {
        HighlightNote item = new HighlightNote();
        item.id = c.getInt(c.getColumnIndex(ID_COLUMN));
        item.bookId = c.getInt(c.getColumnIndex(COL_BOOK_ID));
        item.chapterId = c.getInt(c.getColumnIndex(COL_CHAPTER_ID));
        item.chapterName = c.getString(c.getColumnIndex(COL_CHAPTER_NAME));
        item.remark = c.getString(c.getColumnIndex(COL_REMARK));
        item.positionS = c.getString(c.getColumnIndex(COL_POSITION_S));
        item.positionE = c.getString(c.getColumnIndex(COL_POSITION_E));
        item.summary = c.getString(c.getColumnIndex(COL_SUMMARY));
        item.unique = c.getString(c.getColumnIndex(COL_UNIQUE_CHECK));
        // markTime is read as a long into style, the field toContentValues writes back to that
        // column.
        item.style = c.getLong(c.getColumnIndex(COL_MARK_TIME));
        item.percent = c.getDouble(c.getColumnIndex(COL_PERCENT));
        item.noteType = c.getInt(c.getColumnIndex(COL_NOTE_TYPE));
        item.chapterName = c.getString(c.getColumnIndex(COL_CHAPTER_NAME));
        item.floor = c.getInt(c.getColumnIndex(COL_EXT1));
        LOG.I("PercentIdeaBean", "PercentIdeaBean idea.floor:" + item.floor);
        return item;
    }

    @Override
    public ContentValues toContentValues(HighlightNote item) {
        ContentValues cv = new ContentValues();
        cv.put(COL_BOOK_ID, Long.valueOf(item.bookId));
        cv.put(COL_CHAPTER_ID, item.chapterId);
        cv.put(COL_CHAPTER_NAME, item.chapterName);
        cv.put(COL_REMARK, item.remark);
        cv.put(COL_POSITION_S, item.positionS);
        cv.put(COL_POSITION_E, item.positionE);
        cv.put(COL_SUMMARY, item.summary);
        cv.put(COL_UNIQUE_CHECK, item.unique);
        // A style of 0 is replaced by System.currentTimeMillis(), so a note saved with style 0
        // reads back with its save time in style; any other value is written unchanged.
        long styleTs = item.style == 0 ? System.currentTimeMillis() : item.style;
        cv.put(COL_MARK_TIME, styleTs);
        cv.put(COL_PERCENT, item.percent);
        cv.put(COL_NOTE_TYPE, item.noteType);
        cv.put(COL_EXT1, item.floor);

        return cv;
    }

    public boolean existsUnique(String unique) {
        Cursor cursor = null;
        try {
            String sql = "select * from " + getTableName() + " where " + COL_UNIQUE_CHECK + "=?";
            cursor = getDatabase().rawQuery(sql, new String[]{unique});
            // True when at least one row has this uniquecheck; false when none does or the query
            // fails.
            return cursor.getCount() > 0;
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return false;
    }

    /**
     * 从游标中获取一系列的列表
     */
    private ArrayList<HighlightNote> queryList(String sql) {
        // The list is created only after rawQuery succeeds, so a failing query yields null, a read
        // error partway yields the rows read so far, and no rows yield an empty list.
        Cursor c = null;
        ArrayList<HighlightNote> list = null;
        try {
            c = getDatabase().rawQuery(sql, null);
            list = new ArrayList<HighlightNote>();
            while (c.moveToNext()) {
                list.add(readFromCursor(c));
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }
        return list;
    }

    /**
     * 通过书id把点评类查询出来
     */
    public ArrayList<HighlightNote> findByBookId(long bookId) {
        // All rows of the book, sorted by markTime descending.
        return queryList("select * from " + getTableName() + " where " + COL_BOOK_ID + "=" + bookId + " order by " + COL_MARK_TIME + " desc");
    }

    /**
     * 通过唯一码查询点评
     */
    public HighlightNote findByUnique(String unique) {
        Cursor cursor = null;
        try {
            // Same lookup as existsUnique but maps the first matching row; null when none matches
            // or on error.
            String sql = "select * from " + getTableName() + " where " + COL_UNIQUE_CHECK + "=?";
            cursor = getDatabase().rawQuery(sql, new String[]{unique});
            if (cursor.moveToFirst()) {
                return readFromCursor(cursor);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return null;
    }


    @Override
    public long update(HighlightNote item) {
        long result = 0;
        try {
            // Rewrites every row with the item's uniquecheck, including a fresh markTime when
            // style is 0; returns rows changed, 0 when none matched or on error.
            result = getDatabase().update(getTableName(), toContentValues(item), COL_UNIQUE_CHECK + "=?", new String[]{item.unique});
        } catch (Exception e) {
            LOG.e(e);
        }
        return result;
    }


    /**
     * 删除一本指定书的全部点评
     */
    public void deleteByBookId(long bookId) {
        try {
            // Removes every row of this book; errors are only logged, so the caller gets no count
            // or failure signal.
            getDatabase().delete(getTableName(), COL_BOOK_ID + "=?", new String[]{String.valueOf(bookId)});
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 找到指定范围的 点评
     * @param bookId 书籍id
     * @param chapterId 章节id
     * @param percentS 开始的百分率
     * @param percentE 结束的百分率
     */
    public ArrayList<HighlightNote> findInRange(long bookId, int chapterId, double percentS, double percentE) {
        // Both bounds are inclusive, and the upper bound is sent as an addition SQLite evaluates
        // itself. For bookId 7, chapter 2 and range 0.25 to 0.5 the clause reads bookId=7 and
        // chapterId=2 and percent>=0.25 and percent<= 0.5+0.0000000000000001.
        String sql = "select * from " + getTableName() + " where " + COL_BOOK_ID + "=" + bookId
                + " and " + COL_CHAPTER_ID + "=" + chapterId
                + " and " + COL_PERCENT + ">=" + String.valueOf(percentS)
                + " and " + COL_PERCENT + "<= " + percentE + "+0.0000000000000001";
        return queryList(sql);
    }

    /**
     * 根据id删除点评
     */
    public void deleteById(long id) {
        try {
            Database db = getDatabase();
            // Deletes by the _id primary key; errors are logged and not reported to the caller.
            db.delete(getTableName(), ID_COLUMN + "=?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    public long deleteItem(HighlightNote item) {
        long result = -1;
        try {
            // Deletes rows whose uniquecheck equals item.getUnique(); the result stays -1 only
            // when the delete throws.
            result = getDatabase().delete(getTableName(), COL_UNIQUE_CHECK + "=?", new String[]{item.getUnique()});
        } catch (Exception e) {
            LOG.e(e);
        }
        return result;
    }


    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
