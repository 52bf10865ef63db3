/*
 * Holds the process-wide set of selected shelf entries, keyed by each BookInfo's createTime, and
 * keeps the folder entries in a second map. Adding, removing, toggling and clearing run under the
 * instance lock, and each change that alters the set posts a count callback to every registered
 * listener on the main looper. updateBookById swaps an entry for a fresh database record. Other
 * helpers return snapshots of the selection or check whether every entry meets a condition. The
 * manager also keeps the shelf view mode and the id of the last added entry.
 */
package app.bookshelf2;

import android.os.Handler;

import book.BookInfo;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.voice.entity.ChapterBean;
import app.stats.VoicePlayer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BookshelfManager {

	public ConcurrentHashMap<Long, BookInfo> books = new ConcurrentHashMap<Long, BookInfo>();
	/**
	 * Kept as a subset of books: entries are added only if they are also in books, and removing
	 * from books removes them here too.
	 */
	public ConcurrentHashMap<Long, BookInfo> mFolders = new ConcurrentHashMap<Long, BookInfo>();

	/**
	 * createTime of the last entry added, reset to -1 when that entry is removed.
	 */
	public long currentBookId = -1;

	public boolean flag;

	/** 一次性标记：置位后书架恢复时重新打开菜单 */
	public boolean selectAll;

	public static volatile BookshelfManager instance = null;

	/**
	 * The instance field is volatile, so the first check, made without the lock, sees a fully
	 * built instance.
	 */
	public static BookshelfManager getInstance() {
		if (instance == null) {
			synchronized (BookshelfManager.class) {
				if (instance == null) {
					instance = new BookshelfManager();
				}
			}
		}
		return instance;
	}

	public BookShelfFragment.ShelfMode viewMode = BookShelfFragment.ShelfMode.Normal;

	public static ConcurrentHashMap getBooks(BookshelfManager manager) {
		return manager.books;
	}

	public ConcurrentHashMap<Long, BookInfo> getBookMap() {
		return books;
	}
	
	/**
	 * 返回书籍总数
	 */
	synchronized public int getBookCount() {
		return books.size();
	}

	public long getCurrentBookId() {
		return currentBookId;
	}
	
	public boolean isSelectable() {
		return false;
	}

	/**
	 * The copy is shallow. Later adds and removes don't affect it, but it still shares the same
	 * BookInfo objects.
	 */
	public ConcurrentHashMap<Long, BookInfo> copyBooks() {
		ConcurrentHashMap<Long, BookInfo> copyBooks = new ConcurrentHashMap<Long, BookInfo>();
		copyBooks.putAll(books);
		return copyBooks;
	}

	/**
	 * Copies only the timeout and extra fields onto an entry already present under the same
	 * createTime. Absent entries are ignored and no listener is told.
	 */
	synchronized public void updateBook(BookInfo book) {
		if (book != null && books != null) {
			BookInfo old = books.get(book.createTime);
			if (old != null && old.createTime==book.createTime) {
				old.minTimeout = book.minTimeout;
				old.extra = book.extra;
				old.maxTimeout = book.maxTimeout;
			}
		}
	}

	/** 书的分类等在库里改了之后, 用库里的新记录替换已选中的那条 */
	synchronized public void updateBookById(Long bookId) {
		if (bookId == null || !books.containsKey(bookId)) {
			return;
		}
		BookInfo book = DBAdapter.getInstance().queryBookWithHolder(bookId);
		if (book == null) {
			// The record no longer exists in the database, so the entry is dropped and listeners
			// are told.
			removeBook(bookId);
			return;
		}
		// The count doesn't change, so listeners aren't told. The folder map is updated only if
		// the entry was already a folder.
		books.put(bookId, book);
		if (mFolders.containsKey(bookId)) {
			mFolders.put(bookId, book);
		}
	}

	synchronized public void clearBooks() {
		books.clear();
		mFolders.clear();
		// Listeners are told even if the set was already empty.
		notifyListeners();
	}

	synchronized public boolean containsBook(Long bookId) {
		return books.containsKey(bookId);
	}
	
	synchronized public void addFolder(BookInfo book) {
		// The entry must already be in books, must not already be a folder, and its extra must
		// mark it as a folder.
		if (book != null && !mFolders.containsKey(book.createTime) && books.containsKey(book.createTime)) {
			if (DBAdapter.isFolderTypeBookShelf(book.extra)) {
				mFolders.put(book.createTime, book);
			}
		}
	}
	
	synchronized public void removeFolder(Long folderId) {
		if (mFolders.containsKey(folderId)) {
			mFolders.remove(folderId);
		}
	}
	
	synchronized public void removeBook(Long bookId) {
		// ConcurrentHashMap throws NullPointerException for a null key, so a null id fails here.
		if (books.containsKey(bookId)) {
			if (currentBookId == bookId) {
				currentBookId = -1;
			}
			books.remove(bookId);
			if (mFolders.containsKey(bookId)) {
				mFolders.remove(bookId);
			}
			notifyListeners();
		}
	}

	/**
	 * Returns whether something was removed. toggleSelected relies on this result.
	 */
	synchronized public boolean removeBook(BookInfo book) {
		if (book == null) {
			return false;
		}
		if (books.containsKey(book.createTime)) {
			if (currentBookId == book.createTime) {
				currentBookId = -1;
			}
			books.remove(book.createTime);
			if (mFolders.containsKey(book.createTime)) {
				mFolders.remove(book.createTime);
			}
			notifyListeners();
			return true;
		}
		return false;
	}

	synchronized public boolean addBook(BookInfo book) {
		if (book == null ) {
			return false;
		}
		// A duplicate createTime is rejected without telling listeners.
		if (books.containsKey(book.createTime)) {
			return false;
		}
		currentBookId = book.createTime;
		books.put(book.createTime, book);
		if (DBAdapter.isFolderTypeBookShelf(book.extra)) {
			mFolders.put(book.createTime, book);
		}
		notifyListeners();
		return true;
	}

	/** 已选则取消，未选则加入 */
	synchronized public void toggleSelected(BookInfo book) {
		// Tries removal first and adds only if nothing was removed. The nested synchronized calls
		// work because the lock is reentrant.
		if (book != null && !removeBook(book)) {
			addBook(book);
		}
	}

	synchronized public void setViewMode(BookShelfFragment.ShelfMode viewMode) {
		this.viewMode = viewMode;
	}

	synchronized public BookShelfFragment.ShelfMode getViewMode() {
		return viewMode;
	}

	public interface OnBookCountListener {
		/**
		 * 列表中书籍个数变化回调
		 * 
		 * @param bookCount
		 */
		public void onCountChanged(int bookCount);
	}

	/**
	 * Guarded by the instance lock, and also iterated inside notifyListeners.
	 */
	public final LinkedList<OnBookCountListener> listeners = new LinkedList<OnBookCountListener>();

	/**
	 * 在产生增加或者删除时触发
	 * 
	 * @param listener
	 */
	synchronized public void addListener(
			OnBookCountListener listener) {
		listeners.add(listener);
	}

	/**
	 * 删除增加或者删除触发器
	 * 
	 * @param listener
	 */
	synchronized public void removeListener(
			OnBookCountListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Posts one runnable per listener. The count is read when the runnable runs on the main
	 * thread, not when the change happens, so several quick changes can all report the final
	 * count.
	 */
	private synchronized void notifyListeners() {	
		Handler hander = new Handler(APP.getAppContext().getMainLooper());
		for (final OnBookCountListener listener : listeners) {	
			hander.post(new Runnable() {
				@Override
				public void run() {
					listener.onCountChanged(getBooks(BookshelfManager.this).size());
				}
			});			
		}
	}

	/**
	 * ConcurrentHashMap has no defined order, so the list order doesn't follow insertion order.
	 * The same holds for the two lists below.
	 */
	synchronized public List<Long> getBookIds() {
		List<Long> ids = new ArrayList<Long>();
		Set<Entry<Long, BookInfo>> entrySet = books.entrySet();
		for (Entry<Long, BookInfo> entry : entrySet) {
			ids.add(entry.getKey());
		}
		return ids;
	}

	synchronized public List<BookInfo> getBookItems() {
		List<BookInfo> bookItems = new ArrayList<BookInfo>();
		Set<Entry<Long, BookInfo>> entrySet = books.entrySet();
		for (Entry<Long, BookInfo> entry : entrySet) {
				bookItems.add(entry.getValue());
		}
		return bookItems;
	}

	synchronized public LinkedList<BookInfo> getBookList() {
		LinkedList<BookInfo> bookItems = new LinkedList<BookInfo>();
		for (BookInfo item : books.values()) {
			bookItems.add(item);
		}
		return bookItems;
	}
	
	 /**
	  * True when every entry has bookId 0, and also true when the set is empty.
	  */
	 public boolean allUnread() {
	       if (books == null) {
	            return false;
	        }
	        for (BookInfo item : books.values()) {
	            if (item != null && item.bookId == 0) {
	                continue;
	            }
	            return false;
	        }
	        return true;
	   }

	
	/**
	 * True when some entry's bookId equals the voice player's current chapter book id. False when
	 * no chapter is playing.
	 */
	public boolean containsCurrentChapterBook() {
		if (books == null) {
			return false;
		}
		ChapterBean currentChapterBean = VoicePlayer.getInstance().currentChapter;
		if (currentChapterBean != null) {
			long id = currentChapterBean.mBookId;
			for (BookInfo item : books.values()) {
				if (item != null && item.bookId == id) {
					return true;
				}
			}
		}
		
		return false;
	}
	 
	 /**
	  * Every entry must be of type 26 or 27 with a positive bookId. An empty set gives true.
	  */
	 public boolean allSpecialTypeBooks() {
	        if (books == null) {
	            return false;
	        }
	        for (BookInfo item : books.values()) {
	            if (item != null && (item.bookType == 26 || item.bookType == 27) && item.bookId > 0) {
	                continue;
	            }
	            return false;
	        }
	        return true;
	    }
	 
	 public boolean allSpecialOrUnread() {
	        if (books == null) {
	            return false;
	        }
	        for (BookInfo item : books.values()) {
	            // && binds tighter than ||, so an entry passes with bookId 0, or with type 26/27
	            // and a positive bookId.
	            if (item != null && (item.bookId == 0 || (item.bookType == 26 || item.bookType == 27) && item.bookId > 0)) {
	                continue;
	            }
	            return false;
	        }
	        return true;
	    }

	/**
	 * 返回书籍总数
	 */
	synchronized public int countBooks() {
		return books == null ? 0 : books.size();
	}
}
