/*
 * Wraps a cursor over shelf item rows, looks up column indexes by name at construction, and turns
 * one row into a ShelfItem. getShelfItem reads only the shelfItem* columns, while the book column
 * indexes are kept for callers. With a null cursor the count is 1 and each call returns a new item
 * of type 5, so count and items agree.
 */
package app.bookshelf2;

import android.content.Context;
import android.database.Cursor;

public class ShelfItemCursor {

	public int nameIndex;
	public int idIndex;
	public int coverPathIndex;
	public int typeIndex;
	public int coverUsedIndex;

	public int pathIndex;
	public int bookIdIndex;
	public int newChapterCountIndex;

	public int authorIndex;
	public int readSummaryIndex;
	public int readPercentIndex;
	public int readPositionIndex;
	public int classIndex;

	public int shelfItemIdIndex;
	public int shelfItemTypeIndex;
	public int shelfItemOrderIndex;
	public int shelfItemOrderInFolderIndex;
	public int shelfItemClassIndex;

	public int pageSize;
	public int pageNumber;
	public Cursor cursor;

	/**
	 * The context is not used.
	 */
	public ShelfItemCursor(Context context, Cursor cursor) {
		this(cursor);
	}

	public ShelfItemCursor(Cursor cursor) {
		this.cursor = cursor;
		if (cursor != null) {
			this.nameIndex = cursor.getColumnIndex("name");
			this.idIndex = cursor.getColumnIndex("_id");
			this.coverPathIndex = cursor.getColumnIndex("coverpath");
			this.typeIndex = cursor.getColumnIndex("type");
			this.coverUsedIndex = cursor.getColumnIndex("coverusedef");
			this.pathIndex = cursor.getColumnIndex("path");
			this.bookIdIndex = cursor.getColumnIndex("bookid");
			this.newChapterCountIndex = cursor.getColumnIndex("newchapcount");
			this.authorIndex = cursor.getColumnIndex("author");
			this.readSummaryIndex = cursor.getColumnIndex("readsummary");
			this.readPercentIndex = cursor.getColumnIndex("readpercent");
			this.readPositionIndex = cursor.getColumnIndex("readposition");
			this.classIndex = cursor.getColumnIndex("class");
			this.shelfItemIdIndex = cursor.getColumnIndex("shelfItemId");
			this.shelfItemTypeIndex = cursor.getColumnIndex("shelfItemType");
			this.shelfItemOrderIndex = cursor.getColumnIndex("shelfItemOrder");
			this.shelfItemOrderInFolderIndex = cursor.getColumnIndex("shelfItemOrderInFolder");
			this.shelfItemClassIndex = cursor.getColumnIndex("shelfItemClass");

		}

	}

	public Cursor getCursor() {
		return cursor;
	}

	public int getCursorCount() {
		return cursor != null ? cursor.getCount() : 1;
	}

	public ShelfItem getShelfItem(int position) {
		if (cursor == null) {
			ShelfItem item = new ShelfItem();
			item.type = 5;
			return item;
		}
		// Positions past the end are clamped to the last row, e.g. 10 rows and position 12 read
		// row 9. On an empty cursor the position becomes -1, moveToPosition fails, and the result
		// is null.
		if (position >= cursor.getCount()) {
			position = cursor.getCount() - 1;
		}
		boolean move = cursor.moveToPosition(position);
		ShelfItem shelfItem = null;
		if (move) {
			// Any error while reading, such as a missing column at index -1, gives null instead of
			// throwing.
			try {
				ShelfItem item = new ShelfItem();
				
				item.shelfItemId = cursor.getInt(shelfItemIdIndex);
				item.type = cursor.getInt(shelfItemTypeIndex);
				item.order = cursor.getInt(shelfItemOrderIndex);
				item.orderInFolder = cursor.getInt(shelfItemOrderInFolderIndex);
				// The name comes from the shelfItemClass column, not from name.
				item.name = cursor.getString(shelfItemClassIndex);
				shelfItem = item;
			} catch (Exception e) {
			}
		}
		return shelfItem;

	}
}
