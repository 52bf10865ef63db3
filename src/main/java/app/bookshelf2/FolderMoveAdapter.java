/*
 * Lists shelf folders as grid cells for choosing a move destination. Each cell shows the folder
 * name and up to four book covers read straight from the database. Folder rows come from a
 * ShelfItemCursor. With showAllItem the grid gains a leading cell for books without a category,
 * and every later position shifts by one. Each getView runs a fresh query for that cell's books
 * and closes that cursor before returning. The BookshelfSelector methods report nothing as
 * selectable and ignore selection requests.
 */
package app.bookshelf2;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import app.util2.BitmapUtil;
import book.BookInfo;
import com.torbedor.iReader.bookshelf.ui.BookImageFolderView;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.ViewGridMoveToFolder;
import com.torbedor.iReader.tools.Util;

public class FolderMoveAdapter extends BaseAdapter implements BookshelfSelector {

	public Context context;

	public ShelfItemCursor cursorData;

	public boolean showAllItem;

	public FolderMoveAdapter(Context context, ViewGridMoveToFolder gridView, Cursor cursor, boolean showAllItem) {

		this.context = context;
		cursorData = new ShelfItemCursor(context, cursor);
		this.showAllItem = showAllItem;
	}

	@Override
	public int getItemCount() {

		return getCount();
	}

	@Override
	public int getCount() {

		// Example: three folder rows with showAllItem give four cells, with position 0 as the
		// uncategorized entry.
		return showAllItem ? cursorData.getCursorCount() + 1 : cursorData.getCursorCount();
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		BookImageFolderView itemView = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = (BookImageFolderView) inflater.inflate(R.layout.bookshelf_grid_folder_item, null);
		} else {
			itemView = (BookImageFolderView) convertView;
		}
		itemView.stopCovers();
		itemView.resetState();
		itemView.setFolderMode(true);

		Cursor cursor = null;
		// The leading cell lists books that have no category, using the all-class string as its
		// click path and the without-category text as its label.
		if (showAllItem && position == 0) {
			cursor = DBAdapter.getInstance().queryAllBookWithoutCategory();

			itemView.setClickPath(APP.getString(R.string.bksh_all_class));
			itemView.setBottomLabel(new WrappedTextDrawable(), context.getResources().getString(R.string.bookshelf__general__without_category));
		} else {
			// Shifts back by one, so the first folder row backs position 1 when the leading cell
			// is shown.
			position = showAllItem ? position - 1 : position;
			ShelfItem item = cursorData.getShelfItem(position);
			itemView.setClickPath(item.name);
			cursor = DBAdapter.getInstance().queryShelfItemBooks(item.name, null, null);
			itemView.setBottomLabel(new WrappedTextDrawable(), item.name);
		}

		itemView.resetState();

		itemView.setFolderMode(true);

		if (cursor != null) {

			// Reads at most four books, and each is loaded into the cover slot that matches its
			// row index.
			for (int i = 0; i < 4; i++) {
				if (cursor.moveToNext()) {
					BookInfo book = DBAdapter.getInstance().creatHolder(cursor);
					if (book != null) {
						// Books of type 5 get four extra fields from their catalog row, looked up
						// by createTime. If the row is missing or the lookup fails, the book keeps
						// its existing values.
						if (book.bookType == 5) {
							Cursor offsetCursor = null;
							try {
								offsetCursor = DBAdapter.getInstance().queryCatalogItemById(book.createTime);
								if (offsetCursor.moveToFirst()) {
									book.offset = offsetCursor.getInt(offsetCursor.getColumnIndex("resource_type"));
									book.resourceName = offsetCursor.getString(offsetCursor.getColumnIndex("resource_name"));
									book.length = offsetCursor.getInt(offsetCursor.getColumnIndex("resource_id"));
									book.count = offsetCursor.getInt(offsetCursor.getColumnIndex("resource_version"));
								}
							}catch (Exception e){
								// catalog data is optional; the book is shown without it
							}finally {
								Util.close(offsetCursor);
							}
						}

						BookSHUtil.prepareBook(book);
						itemView.addBookIfRoom(book);

						switch (i) {
							case 0:
								itemView.loadBookCover(context, 0, BitmapUtil.getDefaultCover(book.bookType), book.bookPath, book.isSelected, false, book.isHidden, book.hidden);
								break;
							case 1:
								itemView.loadBookCover(context, 1, BitmapUtil.getDefaultCover(book.bookType), book.bookPath, book.isSelected, false, book.isHidden, book.hidden);
								break;
							case 2:
								itemView.loadBookCover(context, 2, BitmapUtil.getDefaultCover(book.bookType), book.bookPath, book.isSelected, false, book.isHidden, book.hidden);
								break;
							case 3:
								itemView.loadBookCover(context, 3, BitmapUtil.getDefaultCover(book.bookType), book.bookPath, book.isSelected, false, book.isHidden, book.hidden);
								break;
						}
					}
				} else {
					// Each missing row up to four posts an invalidate, so a folder with fewer than
					// four books still redraws.
					itemView.postInvalidate();
				}
			}
		}

		if (cursor != null) {
			// The books cursor is closed here, after the cover loads have been started for this
			// cell.
			cursor.close();
		}

		return itemView;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	/**
	 * Selection is disabled here: setItemSelected ignores requests, and the two queries below
	 * always return false.
	 */
	@Override
	public void setItemSelected(int index, boolean selected) {

	}

	@Override
	public boolean isItemSelected(int index) {

		return false;
	}

	@Override
	public boolean canSelectItem(int index) {

		return false;
	}

}
