/*
 * Wraps a book query cursor and looks up every column index by name once, at construction, so
 * callers can read rows through the stored indexes. A column missing from the query gets index -1.
 * A null cursor leaves all indexes at 0 and all counts at 0. The class also works out a preload
 * count from the paging fields and builds a download-progress snapshot for a book path.
 */
package app.bookshelf2;

import android.database.Cursor;

import book.BookProgress;
import app.download.DownloadInfo2;
import app.download2.BookDownloadManager;

public class BookCursor {

	public int nameIndex;
	public int idIndex;
	public int coverPathIndex;
	public int typeIndex;
	public int coverUsedIndex;

	public int pathIndex;
	public int bookIdIndex;
	public int newChapterCountIndex;

	public int pinyinIndex;
	public int ext3Index;
	public int authorIndex;
	public int readSummaryIndex;
	public int readPercentIndex;
	public int readPositionIndex;

	public int pageSize;
	public int pageNumber;
	public Cursor cursor;
	/**
	 * Row count taken once at construction. getCursorCount asks the cursor each time instead.
	 */
	public int cachedCount;

	public BookCursor(Cursor cursor) {
		this.cursor = cursor;
		if (cursor != null) {
			this.nameIndex = this.cursor.getColumnIndex("name");
			this.idIndex = this.cursor.getColumnIndex("_id");
			this.coverPathIndex = this.cursor.getColumnIndex("coverpath");
			this.typeIndex = this.cursor.getColumnIndex("type");
			this.coverUsedIndex = this.cursor.getColumnIndex("coverusedef");
			this.pathIndex = this.cursor.getColumnIndex("path");
			this.bookIdIndex = this.cursor.getColumnIndex("bookid");
			this.newChapterCountIndex = this.cursor.getColumnIndex("newchapcount");
			this.pinyinIndex = this.cursor.getColumnIndex("pinyin");
			this.ext3Index = this.cursor.getColumnIndex("ext_txt3");

			this.authorIndex = this.cursor.getColumnIndex("author");
			this.readSummaryIndex = this.cursor.getColumnIndex("readsummary");

			this.readPercentIndex = this.cursor.getColumnIndex("readpercent");
			this.readPositionIndex = this.cursor.getColumnIndex("readposition");

			this.cachedCount = this.cursor.getCount();
		}

	}

	public int getCachedCount(){
		return this.cachedCount;
	}
	/**
	 * Returns the larger of the row count and pageSize*pageNumber, e.g. page size 20 on page 3
	 * gives 60 for 45 rows and 70 for 70 rows. Both paging fields start at 0, so the row count is
	 * returned until they are set.
	 */
	public int getPreloadCount() {
		if (getCursorCount() < this.pageSize * this.pageNumber) {
			return this.pageSize * this.pageNumber;
		} else {
			return getCursorCount();
		}

	}

	public Cursor getCursor() {
		return cursor;
	}

	public int getCursorCount() {
		return cursor == null ? 0 : cursor.getCount();
	}
	
	/**
	 * The progress object is keyed by the path's hash, and a null path throws
	 * NullPointerException. With no download record the object keeps its defaults. Otherwise
	 * percent = startSize / fileSize, e.g. 250 / 1000 = 0.25, and a file size of 0 gives 0 so the
	 * division is never done.
	 */
	public BookProgress getReadState(String bookPath) {
		BookProgress item = new BookProgress(bookPath.hashCode());
		DownloadInfo2 info = BookDownloadManager.getInstance().getDownloadInfo(bookPath);
		if (info == null) {
			return item;
		}
		if (info.fileSize == 0) {
			item.percent = 0;
		} else {
			item.percent = (float) info.startSize / (float) info.fileSize;
		}
		item.status = info.status;
		return item;
	}

}
