/*
 * Feeds the main bookshelf grid from the CloudSyncManager singleton, whose SyncItem at each
 * position carries a ShelfItem and, for single entries, a BookInfo. Position 0 may be an ad slot
 * served by the fragment's IAdView. Every other cell is a BookImageView drawn as a book, a folder
 * with up to four covers and a selection badge, or an add entry. Selection lives in the
 * BookshelfManager singleton keyed by createTime. A folder is selected by applying the change to
 * each of its books, and it counts as selected when all of them are.
 */
package app.bookshelf2;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import app.bookshelf.CloudSyncManager;
import app.util2.BitmapUtil;
import book.BookInfo;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import eventcache.ClickStatHelper;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import reader.callback.ProgressListener;
import reader.callback.StringListener;
import com.torbedor.iReader.tools.Util;

import java.util.concurrent.CopyOnWriteArrayList;

public class BookShelfAdapter extends BaseAdapter implements ProgressListener, BookshelfSelector, StringListener {

	public Context context;

	public int					hiddenPosition					= -100;
	public int					lastPosition					= -1;

	public BookShelfFragment fragment;

	// AD BEGIN
	public IAdView adView;
	/**
	 * Set once the shelf parameters have been sent to the ad view; setAdView does not clear it, so
	 * a replacement ad view is not sent them again.
	 */
	public boolean adTransacted;

	public static final int TYPE_BOOK = 0;
	public static final int TYPE_AD = 1;


	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Only the first position is ever checked for the ad slot; any other position is treated
		// as a book cell whatever its item type.
		if (position == 0) {
			CloudSyncManager.SyncItem holder = CloudSyncManager.getInstance().getItem(position);
			ShelfItem item = holder == null ? null : holder.item;
			// type 6 is the ad slot
			if (item != null && 6 == item.type) {
				return TYPE_AD;
			}
		}
		return TYPE_BOOK;
	}

	/**
	 * 转载AD之后，传参shelf模式hint
	 */
	private void transactShelfParams() {
		// Guarded by adTransacted, so the shelf_set_params command is sent at most once per
		// adapter however often the ad cell is rebound.
		if (!adTransacted && adView != null) {
			adTransacted = true;
			Bundle extra = new Bundle();
			extra.putString("transact_command", "shelf_set_params");
			adView.transact(extra, null);
		}
	}

	public void setAdView(IAdView view){
		this.adView = view;
	}

	public IAdView getAdView() {
		return adView;
	}
	// AD END

	public BookShelfAdapter(Context context, BookShelfFragment fragment) {

		this.context = context;
		this.fragment = fragment;
	}

	@Override
	public boolean isItemSelected(int index) {
		boolean sRet = false;

		// A folder counts as selected only when each of its non-null books is held by the manager.
		// An empty or missing folder starts at true and stays true because the loop never runs.
		// Example: for a folder of three books with the first two selected, the loop stops at the
		// third and returns false.
		CloudSyncManager.SyncItem holder = CloudSyncManager.getInstance().getItem(index);

		if (holder != null) {
			if (CloudSyncManager.isFolder(holder)) {
				CopyOnWriteArrayList<BookInfo> books = CloudSyncManager.getInstance().getFolder(holder.item.name);
				int count = books == null ? 0 : books.size();
				sRet = true;

				for (int i = 0; i < count; i++) {
					BookInfo book = books.get(i);
					if (book == null) {
						continue;
					}
					sRet = BookshelfManager.getInstance().containsBook(book.createTime);
					if (!sRet) {
						break;
					}
				}
			} else {

				BookInfo book = holder.book;
				if (book != null) {
					sRet = BookshelfManager.getInstance().containsBook(book.createTime);
				}
			}
		}

		return sRet;
	}

	@Override
	public int getCount() {

		return CloudSyncManager.getInstance().getLocalCount();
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		if(getItemViewType(position) == TYPE_AD){
			// The ad view is fetched from the fragment the first time the ad cell is drawn and
			// then reused; it is returned directly and convertView is ignored.
			if(adView==null){
				adView = fragment.getAdView();
			}
			transactShelfParams();
			return (View) adView;
		}else {


			int oldBookId = -1;
			BookImageView itemView = null;
			// A recycled ad view can still arrive here, so it is replaced by a new BookImageView
			// instead of being cast. New cells get a fixed height from Util.dipToPixel2(172).
			if (convertView == null
					|| convertView instanceof IAdView) {
				itemView = new BookImageView(context);
				AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Util.dipToPixel2(172));
				itemView.setId(R.id.iv_item_view);
				itemView.setLayoutParams(p);
			} else {
				itemView = (BookImageView) convertView;
				itemView.stopCovers();
			}


			CloudSyncManager.SyncItem holder = CloudSyncManager.getInstance().getItem(position);
			ShelfItem item = holder == null ? null : holder.item;
			// With no ShelfItem at this position the cell is returned invisible. A later bind that
			// finds an item makes it visible again.
			if (item == null) {

				itemView.setVisibility(View.INVISIBLE);
				return itemView;
			} else if(itemView.getVisibility() == View.INVISIBLE){
				itemView.setVisibility(View.VISIBLE);
			}

			int type = item.type;

			itemView.setPlaceholderRes(R.drawable.bookshelf__folder_item_view__background);

			// Each case builds this value, and it becomes the cell's content description after the
			// switch; unknown types leave it empty.
			String contentDesc = "";
			BookInfo book = null;
			// 1: book, 2: folder, 5: add button; type 13 books link to the book store
			switch (type) {
				case 1:
					contentDesc = "";
					if (contentDesc.equals("")) {
						contentDesc = "bookshelf_ebook_cover";
					}
					// The old first book's id is read before resetState, so offsets survive when
					// the same book is rebound.
					if (itemView.getBookAt(0) != null) {
						oldBookId = itemView.getBookAt(0).bookId;
					}

					itemView.resetState();
					itemView.setFolderMode(false);

					book = holder.book;
					if (book != null) {
						// append book name
						contentDesc = contentDesc + "/" + book.bookName;

						if (book.bookId != oldBookId) {
							itemView.resetCoverOffsets();
						}
						if (book.bookType == 13) {
							itemView.setBottomLabelWithOffset(new WrappedTextDrawable(), APP.getString(R.string.jump_to_book_store), R.color.color_A6222222);// #A6222222
						} else {
							itemView.setBottomLabel(new WrappedTextDrawable(), book.bookName);
						}

						BookSHUtil.prepareBook(book);
						itemView.addBookIfRoom(book);

						BookShelfFragment.ShelfMode mode = BookshelfManager.getInstance().getViewMode();
						if (mode == BookShelfFragment.ShelfMode.Edit_Normal || mode == BookShelfFragment.ShelfMode.Eidt_Drag) {
							// In either edit mode the store-link entry is hidden, and outside edit
							// mode it is shown again. The hidden-position check after the switch
							// skips type 13, so it cannot override this.
							if (book.bookType == 13){
								itemView.setVisibility(View.INVISIBLE);
							}else{
								if (BookshelfManager.getInstance().containsBook(book.createTime)) {
									BookshelfManager.getInstance().updateBook(book);
									itemView.setViewState(BookImageView.ViewState.Selected);
								} else {
									itemView.setViewState(BookImageView.ViewState.Edit);
								}
							}
						} else {
							itemView.setViewState(BookImageView.ViewState.Normal);
							if (book.bookType == 13){
								itemView.setVisibility(View.VISIBLE);
							}
						}
						String path = PATH.getBookCoverPath(book.uuid);
						path = book.bookPath;
						itemView.loadBookCover(context, 10, BitmapUtil.getDefaultCover(book.bookType), path, book.isSelected, false, book.isHidden, book.hidden);
					}

					break;
				case 2:
					contentDesc = "bookshelf_folder_cover";
					if (itemView.getBookAt(0) != null) {
						oldBookId = itemView.getBookAt(0).bookId;
					}

					itemView.resetState();
					itemView.setFolderMode(true);
					itemView.setClickPath(item.name);

					itemView.setBottomLabel(new WrappedTextDrawable(), item.name);
					// Passes this adapter as the listener; its onString toggles a whole folder by
					// name.
					itemView.setClickListener(this);

					BookShelfFragment.ShelfMode mode = BookshelfManager.getInstance().getViewMode();
					// A folder is drawn in the Edit state, never Selected; its selection shows as
					// the badge count instead.
					if (mode == BookShelfFragment.ShelfMode.Edit_Normal || mode == BookShelfFragment.ShelfMode.Eidt_Drag) {
						itemView.setViewState(BookImageView.ViewState.Edit);
					} else {
						itemView.setViewState(BookImageView.ViewState.Normal);

					}

					// Walks the whole folder. Every selected book adds to the badge and goes to
					// updateBook, but only indices 0 to 3 get a cover. Example: six books with the
					// second and sixth selected give a badge of 2 and covers for the first four.
					CopyOnWriteArrayList<BookInfo> bookList = CloudSyncManager.getInstance().getFolder(item.name);
					int count = bookList == null ? 0 : bookList.size();
					boolean needInalidate = true;
					int badge = 0;
					for (int i = 0; i < count; i++) {
						book = bookList.get(i);
						if (book == null) {
							continue;
						}
						if (BookshelfManager.getInstance().containsBook(book.createTime)) {

							if (book != null) {
								BookshelfManager.getInstance().updateBook(book);
							}

							badge++;
						}

						// Badge counting has to run before this skip, or selected books after the
						// fourth would not be counted.
						if (i > 3) {
							continue;
						}

						PATH.getBookCoverPath(book.uuid);
						book.bookPath = book.bookPath;

						// If any of the first four books has the id the cell showed before,
						// offsets are kept; otherwise they are reset after the loop.
						needInalidate = oldBookId == book.bookId ? false : needInalidate;

						BookSHUtil.prepareBook(book);
						itemView.addBookIfRoom(book);


						// The list index is used as the cover slot, so a null entry among the
						// first four leaves its slot unfilled.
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

					if (needInalidate) {
						itemView.resetCoverOffsets();
					}

					itemView.setBadgeCount(badge);

					break;
				// Follows the single-book case, but the content description starts with
				// bookshelf_plus_cover and offsets are reset up front.
				case 5:
					contentDesc = "bookshelf_plus_cover";
					itemView.resetCoverOffsets();
					if (contentDesc.equals("")) {
						contentDesc = "bookshelf_ebook_cover";
					}
					oldBookId = -1;
					if (itemView.getBookAt(0) != null) {
						oldBookId = itemView.getBookAt(0).bookId;
					}

					itemView.resetState();
					itemView.setFolderMode(false);

					book = holder.book;
					if (book != null) {
						// append book name
						contentDesc = contentDesc + "/" + book.bookName;

						if (book.bookId != oldBookId) {
							itemView.resetCoverOffsets();
						}

						if (book.bookType == 13) {
							itemView.setBottomLabelWithOffset(new WrappedTextDrawable(), APP.getString(R.string.jump_to_book_store), R.color.color_A6222222);
						} else {
							itemView.setBottomLabel(new WrappedTextDrawable(), book.bookName);
						}

						BookSHUtil.prepareBook(book);
						itemView.addBookIfRoom(book);

						// mode is declared in the case 2 code of the same switch, so Java requires
						// it to be assigned here before it is read.
						mode = BookshelfManager.getInstance().getViewMode();
						if (mode == BookShelfFragment.ShelfMode.Edit_Normal || mode == BookShelfFragment.ShelfMode.Eidt_Drag) {
							if (book.bookType == 13){
								itemView.setVisibility(View.INVISIBLE);
							}else{
								if (BookshelfManager.getInstance().containsBook(book.createTime)) {
									BookshelfManager.getInstance().updateBook(book);
									itemView.setViewState(BookImageView.ViewState.Selected);
								} else {
									itemView.setViewState(BookImageView.ViewState.Edit);
								}
							}
						} else {
							itemView.setViewState(BookImageView.ViewState.Normal);
							if (book.bookType == 13){
								itemView.setVisibility(View.VISIBLE);
							}
						}

						String path = PATH.getBookCoverPath(book.uuid);
						path = book.bookPath;
						itemView.loadBookCover(context, 10, BitmapUtil.getDefaultCover(book.bookType), path, book.isSelected, false, book.isHidden, book.hidden);
					}
					break;
				default:
					break;
			}
			Util.setContentDesc(itemView, contentDesc);

			// book holds the holder's book in cases 1 and 5, but for a folder it holds the last
			// list entry the loop read. Folders whose last entry is non-null and not type 13
			// therefore also follow hiddenPosition.
			if(null != book && 13 != book.bookType){
				if (hiddenPosition == position) {
					itemView.setVisibility(View.INVISIBLE);
				} else {
					itemView.setVisibility(View.VISIBLE);
				}
			}


			// Only on API level 15 exactly are the first two cells explicitly invalidated.
			if ((position == 0 || position == 1) && Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 == Build.VERSION.SDK_INT) {
				itemView.invalidate();
			}
			return itemView;
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

		// DataSetObservable.unregisterObserver throws IllegalArgumentException for null, so a null
		// observer is ignored.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

	@Override
	public void setProgress(int progress) {

		// hiddenPosition starts at -100, which matches no cell; setProgress chooses the one cell
		// drawn invisible.
		hiddenPosition = progress;
	}

	@Override
	public int getProgress() {

		return hiddenPosition;
	}

	@Override
	public boolean canSelectItem(int position) {

		// Only items of types 1, 2 and 3 may be selected; a missing item or any other type,
		// including the ad slot, cannot.
		boolean sRet = false;
		CloudSyncManager.SyncItem holder = CloudSyncManager.getInstance().getItem(position);
		ShelfItem item = holder == null ? null : holder.item;
		if (item != null) {
			switch (item.type) {
				case 1:
				case 2:
				case 3:
					sRet = true;
					break;
				default:
					break;
			}
		}
		return sRet;
	}

	@Override
	public int getItemCount() {

		return getCount();
	}

	@Override
	public void setItemSelected(int position, boolean select) {

		CloudSyncManager.SyncItem holder = CloudSyncManager.getInstance().getItem(position);
		boolean sRet = false;
		if (holder != null) {
			// For a folder the request is applied to each non-null book, and the result is true if
			// at least one of them changed.
			if (CloudSyncManager.isFolder(holder)) {
				CopyOnWriteArrayList<BookInfo> books = CloudSyncManager.getInstance().getFolder(holder.item.name);
				int count = books == null ? 0 : books.size();
				for (int i = 0; i < count; i++) {
					BookInfo book = books.get(i);
					if (book != null) {
						boolean bRet = select ? BookshelfManager.getInstance().addBook(book) : BookshelfManager.getInstance().removeBook(book);
						if (bRet) {
							sRet = true;
						}
					}
				}
			} else {
				// A non-folder item goes straight to the manager with holder.book.
				sRet = select ? BookshelfManager.getInstance().addBook(holder.book) : BookshelfManager.getInstance().removeBook(holder.book);
			}

			// No listener is called here; the redraw alone shows the change.
			if (sRet) {
				this.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onString(String name) {

		// Toggles the folder named in the click. If all its books are selected they are all
		// removed; otherwise they are all added.
		if (TextUtils.isEmpty(name)) {
			return;
		}

		CopyOnWriteArrayList<BookInfo> bookList = CloudSyncManager.getInstance().getFolder(name);
		int count = bookList == null ? 0 : bookList.size();
		// result stays 0 only when every non-null book is already selected. For an empty folder it
		// also stays 0, and the second pass then changes nothing.
		int result = 0;
		for (int i = 0; i < count; i++) {
			BookInfo book = bookList.get(i);
			if (book == null) {
				continue;
			}

			if (!BookshelfManager.getInstance().containsBook(book.createTime)) {

				result = 1;
				break;
			}
		}

		boolean bRet = false;
		for (int i = 0; i < count; i++) {
			BookInfo book = bookList.get(i);
			if (book == null) {
				continue;
			}

			// Example: three books with two selected give result 1, so addBook adds the third and
			// bRet becomes true.
			boolean changed = result == 0 ? BookshelfManager.getInstance().removeBook(book) : BookshelfManager.getInstance().addBook(book);

			if (changed) {
				bRet = true;
			}
		}

		if (bRet) {
			// 统计代码
			if (result != 0) {
				ClickStatHelper.onClickEvent("choose_file", "", "", "", "", "edit");
			}
			this.notifyDataSetChanged();
		}

	}

}
