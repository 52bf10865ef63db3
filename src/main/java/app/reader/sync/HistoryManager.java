/*
 * Keeps a keyword history in the database table history through one shared instance. addHistory
 * deletes any row with the same keyword before inserting, so a keyword is stored once as a fresh
 * row. getHistory pages rows into an "id,info|id,info" string. trimHistory keeps the newest
 * maxCount rows by _id, using the count set by the latest addHistory call.
 */
package app.reader.sync;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;

public class HistoryManager
{
    /**
     * This is the limit trimHistory uses until addHistory sets a new one.
     */
    public int maxCount = 100;
    public static final HistoryManager INSTANCE = new HistoryManager();

    public static HistoryManager getInstance()
    {
        return INSTANCE;
    }

    public void addHistory(String keyword, int maxCount)
    {
        this.maxCount = maxCount;
        HistoryItem item = new HistoryItem();
        item.info = keyword;
        DBAdapter.getInstance().deleteHistory(keyword);
        DBAdapter.getInstance().insertHistory(item);
    }

    public void removeHistory(int historyId)
    {
        DBAdapter.getInstance().deleteHistory(historyId);
    }

    public void clearHistory()
    {
        DBAdapter.getInstance().execSQL("delete from history");
    }

    public String getHistory(int pageSize, int pageNo)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        Cursor cursor = DBAdapter.getInstance().queryHistory(null, null);

        if (cursor.getCount() <= 0)
        {
            cursor.close();
            return "";
        }

        // Pages count from 1: pageSize 10 with pageNo 2 gives rows 10 to 19, and a pageNo of 0 or
        // less is clamped to the first page.
        int begin = (pageNo - 1) * pageSize;
        if (begin < 0)
            begin = 0;
        int end = begin + pageSize;

        int index = 0;
        while (cursor.moveToNext() && index < end)
        {
            if (index >= begin)
            {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String info = cursor.getString(cursor.getColumnIndex("info"));
                // The separator goes before every entry of the page except the first.
                if (index > begin)
                    sb.append("|");

                sb.append(id + "," + info);
            }
            index++;
        }
        cursor.close();
        return sb.toString();
    }

    public void trimHistory()
    {
        try
        {
            // Offset maxCount with limit 1 picks the newest row that falls outside the limit. With
            // maxCount 100 it is the 101st newest, and every row with that _id or lower is then
            // deleted.
            String sql = "select * from history order by _id desc limit " + maxCount + ",1";
            Cursor cursor = DBAdapter.getInstance().execRawQuery(sql);

            if (cursor == null)
                return;

            if (cursor.getCount() <= 0)
            {
                cursor.close();
                return;
            }

            int id = 0;
            if (cursor.moveToNext())
                id = cursor.getInt(cursor.getColumnIndex("_id"));

            cursor.close();

            if (id > 0)
            {
                sql = "delete from history where _id<=" + id;
                DBAdapter.getInstance().execSQL(sql);
            }
        } catch (Throwable e)
        {
            LOG.e(e);
        }
    }
}
