/*
 * Runs a DBAdapter book query for rows where shelfhide <> 1 and returns the cursor. In SQL, rows
 * whose shelfhide is NULL don't match either.
 */
package app.bookshelf2;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;

public final class HiddenBookQuery {
	
	public Cursor queryHiddenBooks() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("shelfhide<>1");
		
		DBAdapter dbAdapter = DBAdapter.getInstance();
		return dbAdapter.queryBooks(buffer.toString(), null, null);
	}
}
