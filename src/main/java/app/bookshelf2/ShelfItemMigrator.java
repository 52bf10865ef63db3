/*
 * Copies the books of the old booklist table into the shelf-item table on first use.
 * ensureShelfItems decides whether this is needed from a stored flag and a table-exists check,
 * then runs migrate, and reloads the cloud sync manager afterwards when asked to. migrate walks
 * the books from most to least recently read. Books without a folder class become top-level shelf
 * items with increasing positions. Each folder class gets one folder item when its first book is
 * seen, and its books get increasing inner positions.
 */
package app.bookshelf2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

import java.util.LinkedHashMap;

import app.bookshelf.CloudSyncManager;

/**
 * 书架数据迁移
 */
public class ShelfItemMigrator {
    public void migrate() {
        // Nothing is migrated unless the table-creation call reports true.
        boolean shelfSortCreate = DBAdapter.getInstance().createShelfItem();
        if (!shelfSortCreate) {
            return;
        }
        // The flag is stored before any row is copied, so later ensureShelfItems calls return
        // early even if the loop below stops on an exception.
        SPHelperTemp.getInstance().setBoolean("bookshelfItemCreate", true);
        Cursor cursor = null;
        LinkedHashMap<String, Integer> classPosMap = new LinkedHashMap<>();
        try {
            cursor = DBAdapter.getInstance().execRawQuery("select * from booklist order by readlasttime desc");
            // One counter serves both top-level books and folders, so they interleave in reading
            // order: the first plain book or folder gets 1000001, the next 1000002, and so on.
            int pos = 1000000;
            ContentValues cv = new ContentValues();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String bookClass = cursor.getString(cursor.getColumnIndex("class"));
                    // Each of these class values places the book directly on the shelf rather than
                    // in a folder.
                    if (TextUtils.isEmpty(bookClass)
                            || "全部图书".equals(bookClass)
                            || "0".equals(bookClass)
                            || "书架".equals(bookClass)) {
                        //放入当前书架并不显示到书架的图书，放到当前位置
                        int bookId = cursor.getInt(cursor.getColumnIndex("id"));// 是shelfitemid，
                        int bookType = cursor.getInt(cursor.getColumnIndex("type"));
                        // Shelf items that already exist with this id are left alone.
                        if (!DBAdapter.getInstance().queryShelfItemIsExistById(bookId)) {
                            cv.put("shelfItemId", bookId);
                            cv.put("shelfItemClass", "书架");
                            //类型为13的图书置顶
                            int position;
                            int itemType;
                            // Type 13 books get the fixed position 100000000 with item type 5 and
                            // take no counter slot; every other book takes the next counter value.
                            if (bookType == 13) {
                                position = 100000000;
                                itemType = 5;
                            } else {
                                itemType = 1;
                                position = ++pos;//普通位置
                            }
                            DBAdapter.getInstance().insertShelfItem(bookId, itemType, position, -1, "书架");
                        }
                        continue;
                    }
                    int id = cursor.getInt(cursor.getColumnIndex("id"));// 是shelfitemid，
                    // The class is put into the map only at the end of this iteration, so each
                    // folder item is inserted once, for its most recently read book.
                    if (!classPosMap.containsKey(bookClass)) {
                        // 2: 文件夹
                        DBAdapter.getInstance().insertShelfItem(-1, 2, ++pos, -1, bookClass);
                    }
                    String source = cursor.getString(cursor.getColumnIndex("class"));
                    int classInnerPos;
                    // Inner positions restart for each folder at 1000000. For example, three books
                    // in folder "A" get 1000000, 1000001 and 1000002 in reading order.
                    if (classPosMap.get(bookClass) == null) {
                        classInnerPos = 1000000;
                    } else {
                        classInnerPos = classPosMap.get(bookClass) + 1;
                    }
                    // 3: 文件夹内的书
                    DBAdapter.getInstance().insertShelfItem(id, 3, -1, classInnerPos, source);
                    classPosMap.put(bookClass, classInnerPos);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void ensureShelfItems(boolean refreshShelf) {
        // Once the flag is set, every later call returns here.
        boolean hasCreated = SPHelperTemp.getInstance().getBoolean("bookshelfItemCreate", false);
        if (hasCreated) {
            return;
        }
        boolean tableExist = DBAdapter.getInstance().queryShelfItemTableExist();
        // An existing table means migration is treated as done, and only the flag is written.
        if (tableExist) {
            SPHelperTemp.getInstance().setBoolean("bookshelfItemCreate", true);
            return;
        }
        new ShelfItemMigrator().migrate();
        // The shelf is reloaded only when the caller asks for it.
        if (refreshShelf) {
            CloudSyncManager.getInstance().reload();
        }
    }
}
