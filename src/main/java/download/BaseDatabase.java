/*
 * Stores batch download tasks in the batch_download table through the shared DBAdapter, using
 * column names imported from BatchDownloadDao. A row is keyed by book type, book id and chapter
 * id. saveTasks replaces rows by that key inside one transaction, updateTask and deleteTask
 * address the same key, and queryAllTasks rebuilds tasks ordered by time. Each database method
 * logs and swallows its errors instead of throwing.
 */
package download;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.util.ArrayList;

import static download.BatchDownloadDao.*;

/**
 * 批量下载任务的存取(表 batch_download, 见 BatchDownloadDao)。未完成的任务重启后从这里恢复。
 */
public class BaseDatabase {
    private static final BaseDatabase sInstance = new BaseDatabase();

    public static BaseDatabase getInstance() {
        return sInstance;
    }

    /**
     * 按加入时间排序; 读失败时返回已读出的部分
     */
    public ArrayList<DownloadTask> queryAllTasks() {
        ArrayList<DownloadTask> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = DBAdapter.getInstance().rawQuery("select * from " + TABLE_NAME + " order by " + TIME, null);
            while (cursor != null && cursor.moveToNext()) {
                // Tasks are rebuilt through the five-argument constructor, and status, progress
                // and time are restored afterwards. The stored file path is not read back.
                DownloadTask task = new DownloadTask(
                        cursor.getInt(cursor.getColumnIndex(BOOK_ID)),
                        cursor.getString(cursor.getColumnIndex(BOOK_NAME)),
                        cursor.getInt(cursor.getColumnIndex(CHAPTER_ID)),
                        cursor.getString(cursor.getColumnIndex(CHAPTER_NAME)),
                        cursor.getInt(cursor.getColumnIndex(BOOK_TYPE)));
                task.status = DownloadStatus.fromValue(cursor.getInt(cursor.getColumnIndex(STATUS)));
                task.mDownloadInfo.progress = cursor.getInt(cursor.getColumnIndex(PROGRESS));
                task.time = cursor.getLong(cursor.getColumnIndex(TIME));
                list.add(task);
            }
        } catch (Exception e) {
            // A failure partway through keeps the tasks already added to the list. The cursor is
            // closed in finally either way.
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return list;
    }

    /**
     * 同一 key 的行先删后插, 保证每章一行
     */
    public void saveTasks(ArrayList<DownloadTask> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        DBAdapter db = DBAdapter.getInstance();
        try {
            db.beginTransaction();
            for (DownloadTask task : tasks) {
                // Deleting before inserting keeps one row per key even when the task is already
                // stored. Because the batch is one transaction, a failure before
                // setTransactionSuccessful rolls back every task in it.
                deleteRow(db, task);
                db.insert(TABLE_NAME, null, toValues(task));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            try {
                // endTransaction has its own guard, so a failure there is logged rather than
                // thrown.
                db.endTransaction();
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    public void updateTask(DownloadTask task) {
        try {
            // Matches the same three-column key as deleteRow, and rewrites every column, the key
            // included, from the task.
            DBAdapter.getInstance().update(TABLE_NAME, toValues(task), BOOK_TYPE + "=? and " + BOOK_ID + "=? and " + CHAPTER_ID + "=?",
                    new String[]{String.valueOf(task.type), String.valueOf(task.bookId), String.valueOf(task.chapterId)});
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public void deleteTask(DownloadTask task) {
        try {
            deleteRow(DBAdapter.getInstance(), task);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void deleteRow(DBAdapter db, DownloadTask task) {
        db.delete(TABLE_NAME, BOOK_TYPE + "=? and " + BOOK_ID + "=? and " + CHAPTER_ID + "=?",
                new String[]{String.valueOf(task.type), String.valueOf(task.bookId), String.valueOf(task.chapterId)});
    }

    private ContentValues toValues(DownloadTask task) {
        ContentValues values = new ContentValues();
        values.put(BOOK_ID, task.bookId);
        values.put(CHAPTER_ID, task.chapterId);
        values.put(BOOK_TYPE, task.type);
        values.put(BOOK_NAME, task.bookName);
        values.put(CHAPTER_NAME, task.chapterName);
        values.put(FILE_PATH, task.getFilePath());
        // A null status is stored as 0, and progress is narrowed to int.
        values.put(STATUS, task.status == null ? 0 : task.status.value);
        values.put(PROGRESS, (int) task.mDownloadInfo.progress);
        values.put(TIME, task.time);
        return values;
    }
}
