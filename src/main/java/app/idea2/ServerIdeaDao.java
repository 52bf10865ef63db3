/*
 * Stores server-side reader ideas (content, author, avatar and a JSON extras blob) in the
 * serverIdea table of IdeaDatabase and reads them back as IdeaItem objects. readFromCursor and
 * toContentValues are the two halves of one row mapping that every query and insert relies on.
 * Queries build SQL text with the filter values placed inline and return either a flat list or a
 * map keyed by chapter id, then by group id. Deletes are scoped by book, chapter, group position
 * or the uniquecheck value, and failures are logged rather than thrown.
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

import reader.idea.IdeaItem;

public class ServerIdeaDao extends BaseDao<IdeaItem> {

    public static final String TABLE_NAME = "serverIdea";
    public static final String BOOK_ID = "bookId";
    public static final String CHAPTER_ID = "chapterId";
    public static final String GROUP_ID = "groupid";
    public static final String CIRCLE_ID = "circleid";
    public static final String TOPIC_ID = "topicId";
    public static final String CONTENT = "content";
    public static final String NICK_NAME = "nickName";
    public static final String USER_ID = "userId";
    public static final String IS_PERCENT = "isPercent";
    /**
     * Column that deleteItem matches on, so every stored row needs its unique value filled in
     * before it can be deleted singly.
     */
    public static final String UNIQUE_CHECK = "uniquecheck";
    public static final String AVATAR = "avatar";
    public static final String AVATAR_FRAME = "avatarFrame";
    public static final String EXT1 = "ext1";
    public static final String EXT2 = "ext2";

    /**
     * Shared instance handed out by getInstance; it is created when the class loads.
     */
    public static ServerIdeaDao INSTANCE = new ServerIdeaDao();

    public static ServerIdeaDao getInstance() {
        return INSTANCE;
    }

    @Override
    public String getExtraSql() {
        StringBuilder b = new StringBuilder();
        // Builds one index on (bookId, isPercent), the pair most queries and deletes below filter
        // on, e.g. "CREATE INDEX IF NOT EXISTS serverIdea_bookId_isPercent ON
        // serverIdea(bookId,isPercent)".
        b.append("CREATE INDEX IF NOT EXISTS ").append(getTableName()).append("_bookId_isPercent ON ").append(getTableName()).append("(bookId,isPercent)");
        return b.toString();
    }

    @Override
    public app.store.Database getDatabase() {
        return IdeaDatabase.getInstance();
    }

    @Override
    public IdeaItem readFromCursor(Cursor c) {
        IdeaItem item = new IdeaItem();
        item.bookId = c.getInt(c.getColumnIndex(BOOK_ID));
        item.chapterId = c.getInt(c.getColumnIndex(CHAPTER_ID));
        // groupId is a double, so positions such as 12.5 survive the round trip; the grouping maps
        // below use it as a key.
        item.groupId = c.getDouble(c.getColumnIndex(GROUP_ID));
        item.topic_id = c.getString(c.getColumnIndex(TOPIC_ID));
        item.content = c.getString(c.getColumnIndex(CONTENT));
        item.nickName = c.getString(c.getColumnIndex(NICK_NAME));
        item.userName = c.getString(c.getColumnIndex(USER_ID));
        item.unique = c.getString(c.getColumnIndex(UNIQUE_CHECK));
        item.avatar = c.getString(c.getColumnIndex(AVATAR));
        // ext2 holds the JSON written by extra.toJson() in toContentValues; parse must run before
        // the copies below.
        String exJson = c.getString(c.getColumnIndex(EXT2));
        item.extra.parse(exJson);
        item.circle_id = c.getString(c.getColumnIndex(CIRCLE_ID));
        // The column stores the inverse flag, so 0 means isNotPercent is true and 1 means false.
        item.isNotPercent = c.getInt(c.getColumnIndex(IS_PERCENT)) == 0;
        item.ext1 = c.getInt(c.getColumnIndex(EXT1));

        // These five fields have no columns of their own and live only inside the ext2 JSON, so
        // they are copied out after parsing.
        item.liked = item.extra.liked;
        item.likeNum = item.extra.likeNum;
        item.isAuthor = item.extra.isAuthor;
        item.is_vip = item.extra.isVip;
        item.level = item.extra.level;

        return item;
    }

    @Override
    public ContentValues toContentValues(IdeaItem t) {
        ContentValues cv = new ContentValues();
        cv.put(BOOK_ID, t.bookId);
        cv.put(CHAPTER_ID, t.chapterId);
        cv.put(GROUP_ID, t.groupId);
        cv.put(USER_ID, t.userName);
        cv.put(CIRCLE_ID, t.circle_id);
        cv.put(TOPIC_ID, t.topic_id);
        cv.put(CONTENT, t.content);
        cv.put(NICK_NAME, t.nickName);
        cv.put(UNIQUE_CHECK, t.unique);
        cv.put(AVATAR, t.avatar);
        // Same inverse encoding as readFromCursor: isNotPercent true is written as 0.
        cv.put(IS_PERCENT, t.isNotPercent ? 0 : 1);
        cv.put(EXT1, t.ext1);
        // Only extra is persisted for liked, likeNum, isAuthor, isVip and level, so changes made
        // to the top-level item fields are not saved unless extra holds them too.
        cv.put(EXT2, t.extra.toJson());
        return cv;
    }

    @Override
    public ArrayList<DBAdapter.Column> getColumns() {
        ArrayList<DBAdapter.Column> columns = new ArrayList<>();
        columns.add(new DBAdapter.Column("_id", "integer primary key autoincrement"));
        columns.add(new DBAdapter.Column(BOOK_ID, "integer"));
        columns.add(new DBAdapter.Column(CHAPTER_ID, "integer"));
        // SQLite gives this declared type REAL affinity because it contains "DOUB"; the size
        // arguments have no effect.
        columns.add(new DBAdapter.Column(GROUP_ID, "DOUBLE(0, 17)"));
        columns.add(new DBAdapter.Column(CIRCLE_ID, "text"));
        columns.add(new DBAdapter.Column(TOPIC_ID, "text"));
        columns.add(new DBAdapter.Column(CONTENT, "text"));
        columns.add(new DBAdapter.Column(NICK_NAME, "text"));
        columns.add(new DBAdapter.Column(USER_ID, "text"));
        columns.add(new DBAdapter.Column(IS_PERCENT, "integer"));
        columns.add(new DBAdapter.Column(UNIQUE_CHECK, "text"));
        columns.add(new DBAdapter.Column(AVATAR, "text"));
        columns.add(new DBAdapter.Column(EXT1, "text"));
        columns.add(new DBAdapter.Column(EXT2, "text"));
        return columns;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public long insertOrUpdate(IdeaItem i) {
        return 0L;
    }

    @Override
    public long update(IdeaItem i) {
        return 0L;
    }

    @Override
    public long deleteItem(IdeaItem item) {
        try {
            // Removes every row sharing the item's unique value and returns the number of rows
            // deleted, or -1 if the database call throws.
            return getDatabase().delete(getTableName(), UNIQUE_CHECK + "=?", new String[]{item.unique});
        } catch (Exception e) {
            LOG.e(e);
            return -1;
        }
    }

    /**
     * Runs sql and maps each row through readFromCursor. Returns null if rawQuery throws, an empty
     * list when no rows match, and a partly filled list if a later row fails; the cursor is closed
     * in every case.
     */
    private ArrayList<IdeaItem> queryList(String sql) {
        ArrayList<IdeaItem> items = null;
        Cursor c = null;
        try {
            c = getDatabase().rawQuery(sql, null);
            items = new ArrayList<>();
            while (c.moveToNext()) {
                IdeaItem item = readFromCursor(c);
                items.add(item);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(c);
        }
        return items;
    }

    /**
     * Returns the in-range ideas (isPercent 0) of one chapter whose group id lies in [start, end],
     * both ends included. Any null argument returns null without querying.
     */
    public ArrayList<IdeaItem> queryChapterRange(int bookId, Integer chapterId, Double start, Double end) {
        if (chapterId == null || start == null || end == null) {
            return null;
        }
        String sql = "select * from " + getTableName() + " where " + BOOK_ID + " = " + bookId + " and " + IS_PERCENT + "=0" + " and " + CHAPTER_ID + "=" + chapterId + " and " + GROUP_ID + ">=" + start + " and " + GROUP_ID
            + "<=" + end;
        return queryList(sql);
    }

    /**
     * Returns the percent ideas (isPercent 1) at exactly one group position, compared as a double
     * for equality, so the position must match the stored value exactly.
     */
    public ArrayList<IdeaItem> queryChapterPercent(int bookId, Integer chapterId, Double position) {
        if (chapterId == null || position == null) {
            return null;
        }
        String sql = "select * from " + getTableName() + " where " + BOOK_ID + " = " + bookId + " and " + IS_PERCENT + "=1" + " and " + CHAPTER_ID + "=" + chapterId + " and " + GROUP_ID + "=" + position;
        return queryList(sql);
    }

    /**
     * Loads the ideas of several chapters in one query and returns chapterId -> (groupId ->
     * items). Chapters with no rows are absent from the map, an empty id list returns null, and a
     * failed query returns null.
     */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, ArrayList<IdeaItem>>> queryGroupedByChapters(int bookId, boolean isRange, Integer... chapterIds) {
        if (chapterIds == null || chapterIds.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        for (int i = 0; i < chapterIds.length; i++) {
            sb.append(chapterIds[i]);
            sb.append(",");
        }
        // Drops the trailing comma: ids 3 and 4 give "(3,4," and then "(3,4)".
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        Cursor c = null;
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, ArrayList<IdeaItem>>> map = null;
        try {
            // Sorting by chapter then group id is what lets the loop below detect a new bucket by
            // comparing with the previous row only.
            String sql = "select * from " + getTableName() + " where " + BOOK_ID + "=" + bookId + " and " + IS_PERCENT + "=" + (isRange ? 0 : 1) + " and " + CHAPTER_ID + " in " + sb.toString() + " order by "
                + CHAPTER_ID + "," + GROUP_ID;
            c = getDatabase().rawQuery(sql, null);

            map = new ConcurrentHashMap<>();
            int lastChapter = -1;
            ConcurrentHashMap<Double, ArrayList<IdeaItem>> lastChapterMap = null;
            double lastPoint = -1;
            ArrayList<IdeaItem> lastPointList = null;
            // rows are sorted, so a new chapter or group id starts a new bucket
            while (c.moveToNext()) {
                IdeaItem item = readFromCursor(c);
                if (lastChapter != item.chapterId) {
                    lastChapter = item.chapterId;
                    lastChapterMap = new ConcurrentHashMap<>();
                    map.put(item.chapterId, lastChapterMap);
                    // NaN differs from every double, so the first group of a new chapter always
                    // opens a fresh list. Example: chapter 3 ends at group 2.0 and chapter 4
                    // starts at 2.0; without the reset, chapter 4's items would be added to
                    // chapter 3's list.
                    lastPoint = Double.NaN;
                }
                // Rows with the same chapter and group id share one list, e.g. rows (4, 1.0), (4,
                // 1.0), (4, 2.5) give {1.0: [a, b], 2.5: [c]}.
                if (lastPoint != item.groupId) {
                    lastPoint = item.groupId;
                    lastPointList = new ArrayList<>();
                    lastChapterMap.put(item.groupId, lastPointList);
                }
                lastPointList.add(item);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(c);
        }
        return map;
    }

    /**
     * bookIds is pasted into the IN clause as given, so it must already be a comma-separated
     * number list such as "12,15"; null or empty does nothing.
     */
    public void deleteByBookIds(String bookIds) {
        if (TextUtils.isEmpty(bookIds)) {
            return;
        }
        try {
            String sql = "delete from " + getTableName() + " where " + BOOK_ID + " in (" + bookIds + ")";
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * Removes all ideas of one book, both range and percent kinds.
     */
    public void deleteByBookId(int bookId) {
        try {
            String sql = "delete from " + getTableName() + " where " + BOOK_ID + "=" + bookId;
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * isRange true targets isPercent 0 rows and false targets isPercent 1 rows; null entries in
     * chapterIds are skipped when building the list.
     */
    public void deleteByChapters(int bookId, boolean isRange, ArrayList<Integer> chapterIds) {
        if (chapterIds == null || chapterIds.size() == 0) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        for (int i = 0; i < chapterIds.size(); i++) {
            Integer chapterId = chapterIds.get(i);
            if (chapterId != null) {
                sb.append(chapterId);
                sb.append(",");
            }
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");

        try {
            String sql = "delete from " + getTableName() + " where " + BOOK_ID + "=" + bookId + " and " + IS_PERCENT + "=" + (isRange ? 0 : 1) + " and " + CHAPTER_ID + " in " + sb.toString();
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * Deletes the ideas stored at exactly one group position of one chapter; a null position does
     * nothing.
     */
    public void deleteByGroupId(int bookId, boolean isRange, int chapterId, Double position) {
        if (position == null) {
            return;
        }
        try {
            String sql = "delete from " + getTableName() + " where " + BOOK_ID + "=" + bookId + " and " + IS_PERCENT + "=" + (isRange ? 0 : 1) + " and " + CHAPTER_ID + " = " + chapterId + " and " + GROUP_ID
                + " = " + position;
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * The lower bound is exclusive and the upper inclusive, so start 1.0, end 3.0 removes groups
     * 2.0 and 3.0 but keeps 1.0, unlike queryChapterRange which includes both ends.
     */
    public void deleteByGroupRange(int bookId, boolean isRange, int chapterId, Double start, Double end) {
        if (start == null || end == null) {
            return;
        }
        try {
            String sql = "delete from " + getTableName() + " where " + BOOK_ID + "=" + bookId + " and " + IS_PERCENT + "=" + (isRange ? 0 : 1) + " and " + CHAPTER_ID + " = " + chapterId + " and " + GROUP_ID
                + "> " + start+ " and "+GROUP_ID+"<= "+end;
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * Keeps only the listed chapters of the book and removes the rest, whatever their isPercent
     * value. An empty or null list returns early, so it never wipes the whole book.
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
            LOG.E("log", e.getMessage());
        }
    }
}
