/*
 * Coordinates three data sets for the cloud screen. The first is a reserve shelf fetched over HTTP
 * and split into pages. The second is an album list fetched page by page. The third is local books
 * synced into a store. Filtering, sorting and store queries run on one worker HandlerThread, and
 * results are posted back to the main looper or to the presenter view's handler. Helper runnables
 * and listeners in this package read and write the public fields directly. The shelf pages are
 * rebuilt and read under this object's lock. loadAssetList must fill albums before loadAlbums or
 * searchAlbums have anything to show.
 */
package cloud.ralrario;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.Album;
import com.torbedor.iReader.plugin.PluginRely;

import app.cloud.sync.CloudSyncManager;
import app.cloud.sync.CloudTask;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.presenter.CloudPresenter;
import alrebex.cache.AlreBexDb;
import sync.model.BookEntry;
import sync.model.FilterOption;
import sync.model.LocalBook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlreBexManager {

    /**
     * onBooksLoaded and onEmpty come from LoadLocalBooksCallbackRunnable, while onCursorLoaded is
     * called with two nulls by BookSyncDoneRunnable when no active books exist.
     */
    public interface BookLoadListener {
        void onCursorLoaded(Cursor cursor, List<String> tags);

        void onBooksLoaded(List<LocalBook> books);

        void onEmpty();
    }

    /**
     * onAlbumsLoaded(null, false) means a fetch succeeded but left nothing to show; onFailed means
     * no fetch has succeeded since the last loadAssetList.
     */
    public interface AlbumListCallback {
        void onAlbumsLoaded(List<BookEntry> entries, boolean hasMore);

        void onFailed();
    }

    public interface ReserveResultListener {
        void onResult(String message, boolean success);
    }

    /**
     * Owned by this instance from construction until release; workHandler queues tasks on its
     * looper, and mainHandler posts to the main thread.
     */
    public HandlerThread  workThread;
    public Handler        workHandler;
    public Handler        mainHandler;
    /**
     * Handle returned by fetchUpdatedBooks, kept so release can cancel it.
     */
    public CloudTask      syncTask;
    /**
     * Set by AssetListPostRunnable: replaced on a first-page load, extended on a load-more.
     */
    public List<Album>    albums;
    /**
     * Rebuilt on every searchAlbums run and then handed to the view.
     */
    public List<BookEntry> localBooks;
    /**
     * Last album page stored; reset to 1 by a fresh load and incremented after each appended page.
     */
    public int            pageIndex = 1;
    /**
     * True when the last album page returned at least one album.
     */
    public boolean        hasMore;
    /**
     * Set true by AssetListPostRunnable once a response with code 0 arrives, and cleared by
     * loadAssetList; loadAlbums uses it to choose between an empty result and onFailed.
     */
    public boolean        fetching;
    /**
     * Cleared when loadCloudShelf sends its request and set only after a string response is
     * handled on the main thread, so it stays false after a failed request.
     */
    public boolean        shelfLoaded;
    /**
     * True after a successful sync and false after a failed one; when true,
     * LoadLocalBooksCallbackRunnable reports even an empty list through onBooksLoaded.
     */
    public boolean        localLoaded;
    /**
     * Guards syncLocalBooks so only one sync runs at a time: cleared when a sync starts, set again
     * by both outcomes in BookSyncListener.
     */
    public boolean        synced = true;
    /**
     * pageAll is the parsed shelf, pageUnread and pageRead split it by isShelf, and pageOther
     * holds filterShelf results; all four are replaced under the lock.
     */
    public FilterOption   pageAll;
    public FilterOption   pageUnread;
    public FilterOption   pageRead;
    public FilterOption   pageOther;

    /**
     * Starting the thread here lets workHandler be built on its looper at once.
     */
    public AlreBexManager() {
        workThread = new HandlerThread("AlreBexWorkThread");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public boolean isShelfLoaded() {
        return shelfLoaded;
    }

    /**
     * Quitting the looper drops tasks still queued on workHandler; a sync task is cancelled only
     * if one was started.
     */
    public void release() {
        workThread.quit();
        if (syncTask != null) {
            syncTask.cancelRequest();
        }
    }

    public boolean isFetching() {
        return fetching;
    }

    public boolean isLocalLoaded() {
        return localLoaded;
    }

    /**
     * On the worker thread, refills pageOther and passes it to onHeaderLoadedForPage on the view's
     * handler. With a keyword it keeps pageAll books whose name or author contains the keyword as
     * a case-sensitive substring, so "an" matches "Man" but not "AN". Without a keyword it copies
     * the books of getPage(pageType). If pageAll has no books, pageOther is returned unchanged.
     */
    public void filterShelf(final String keyword, final CloudPresenter presenter, final int firstPageIndex, final int pageType) {
        workHandler.post(new Runnable() {
            public void run() {
                if (presenter != null && presenter.getView() != null
                        && presenter.getView().getHandler() != null) {
                    final FilterOption result;
                    // Same lock as the parse step in loadCloudShelf, so pages are not replaced
                    // halfway through a filter.
                    synchronized (AlreBexManager.this) {
                    FilterOption local = pageAll;
                    if (local != null && local.books != null && local.books.size() > 0) {
                        pageOther.books = new ArrayList();
                        if (!TextUtils.isEmpty(keyword)) {
                            for (int i = 0; i < pageAll.books.size(); i++) {
                                FilterOption.FilterListener book = (FilterOption.FilterListener) pageAll.books.get(i);
                                if (book.name.contains(keyword) || book.author.contains(keyword)) {
                                    pageOther.books.add(book);
                                }
                            }
                        } else {
                            pageOther.books.addAll(getPage(pageType).books);
                        }
                    }
                    // Captured inside the lock so the posted runnable shows the page filled here,
                    // even if a later shelf load replaces pageOther.
                    result = pageOther;
                    }
                    // The view and its handler are checked again after filtering, because the view
                    // is fetched anew before posting.
                    if (presenter != null && presenter.getView() != null
                            && presenter.getView().getHandler() != null) {
                        presenter.getView().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (presenter != null && presenter.getView() != null) {
                                    presenter.getView().onHeaderLoadedForPage(
                                            result, true, firstPageIndex);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Initialises the local store on every call, even when a sync is already running. It then
     * requests books updated since the store's last update time; BookSyncListener saves them and
     * reports to callback on the main thread.
     */
    public void syncLocalBooks(CloudPresenter presenter, BookLoadListener callback) {
        app.cloud.sync.AlreBexManager.getInstance().initDatabase();
        // While a sync is in flight this returns without calling callback.
        if (!synced) {
            return;
        }
        synced = false;
        syncTask = CloudSyncManager.getInstance().fetchUpdatedBooks(
                new BookSyncListener(this, presenter, callback),
                AlreBexDb.getInstance().getLastUpdateTime());
    }

    /**
     * GETs the reserve shelf. A received string is parsed into the pages under the lock, and the
     * main thread then marks shelfLoaded and either reruns filterShelf (search visible) or shows
     * the page chosen by shelfFilter. A failed request gives the view onHeaderLoaded(null, false).
     */
    public void loadCloudShelf(final CloudPresenter presenter) {
        HttpRequest request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest abstractHttpRequest, int event, Object obj) {
                // event 0 reports a failed request, 5 a received response
                switch (event) {
                    case 0: {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (presenter.getView() != null) {
                                    presenter.getView().onHeaderLoaded(null, false);
                                }
                            }
                        });
                        break;
                    }
                    case 5: {
                        // A non-string response is dropped without notifying the view, and
                        // shelfLoaded stays false.
                        if (obj == null || !(obj instanceof String)) {
                            break;
                        }
                        synchronized (AlreBexManager.this) {
                        pageAll = parseShelf((String) obj);
                        // When the parsed shelf has no books, pageUnread, pageRead and pageOther
                        // keep their earlier objects, while pageAll is replaced.
                        if (pageAll != null && pageAll.books != null
                                && pageAll.books.size() > 0) {
                            pageUnread = new FilterOption();
                            pageRead = new FilterOption();
                            // pageOther starts with a null books list until filterShelf fills it.
                            pageOther = new FilterOption();
                            List unread = new ArrayList();
                            List read = new ArrayList();
                            for (int i = 0; i < pageAll.books.size(); i++) {
                                FilterOption.FilterListener book = (FilterOption.FilterListener) pageAll.books.get(i);
                                // isShelf true goes to pageUnread and false to pageRead; for
                                // example flags true, false, true give two unread and one read.
                                if (book.isShelf) {
                                    unread.add(book);
                                } else {
                                    read.add(book);
                                }
                            }
                            pageUnread.books = unread;
                            pageRead.books = read;
                            pageUnread.tipMessage = pageAll.tipMessage;
                            pageRead.tipMessage = pageAll.tipMessage;
                            pageOther.tipMessage = pageAll.tipMessage;
                        }
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                shelfLoaded = true;
                                if (presenter.getView() != null) {
                                    if (presenter.getView().isSearchVisible()) {
                                        // filterShelf runs on the worker thread and posts its own
                                        // result, so nothing is shown from this branch directly.
                                        filterShelf(CloudPresenter.keyword, presenter, presenter.getView().shelfPageIndex,
                                                presenter.getView().getShelfFilter());
                                    } else {
                                        // shelfFilter 1 shows pageUnread, 2 shows pageRead, and
                                        // any other value shows pageAll.
                                        int type = presenter.getView().shelfFilter;
                                        FilterOption books = pageAll;
                                        switch (type) {
                                            case 1:
                                                books = pageUnread;
                                                break;
                                            case 2:
                                                books = pageRead;
                                                break;
                                            default:
                                                break;
                                        }
                                        presenter.getView().onHeaderLoaded(books, true);
                                    }
                                }
                            }
                        });
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        // Cleared before the request goes out, so isShelfLoaded reports false until the response
        // is handled.
        shelfLoaded = false;
        String url = URL.appendURLParam(URL.URL_CLOUD_RESERVE);
        request.doGet(url);
    }

    /**
     * Reads body.tipMessage and each entry of body.bookList. Missing string fields become empty
     * strings and a missing isShelf becomes false. Any exception, such as from malformed JSON, is
     * swallowed and the partly filled option is returned, so this never returns null but books may
     * be null.
     */
    private FilterOption parseShelf(String json) {
        FilterOption filterOption = new FilterOption();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject body = jsonObject.optJSONObject("body");
            filterOption.tipMessage = body.optString("tipMessage");
            JSONArray books = body.optJSONArray("bookList");
            if (books != null) {
                filterOption.books = new ArrayList();
                for (int i = 0; i < books.length(); i++) {
                    JSONObject book = books.optJSONObject(i);
                    FilterOption.FilterListener filterListener = new FilterOption.FilterListener();
                    filterListener.id = book.optString("id");
                    filterListener.name = book.optString("name");
                    filterListener.author = book.optString("author");
                    filterListener.picUrl = book.optString("picUrl");
                    filterListener.createTime = book.optString("createTime");
                    filterListener.isbn = book.optString("isbn");
                    filterListener.bookUrl = book.optString("bookUrl");
                    filterListener.buyUrl = book.optString("buyUrl");
                    filterListener.bottom = book.optString("bottom");
                    filterListener.isShelf = book.optBoolean("isShelf");
                    filterOption.books.add(filterListener);
                }
            }
        } catch (Exception e) {
        }
        return filterOption;
    }

    /**
     * With no albums, reports on the main thread without sorting. Otherwise SortAlbumsRunnable
     * filters and sorts a copy on the worker thread and delivers it through
     * SortedAlbumsCallbackRunnable.
     */
    public void loadAlbums(int sortType, AlbumListCallback callback) {
        if (albums == null || albums.size() == 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (fetching) {
                        callback.onAlbumsLoaded(null, false);
                    } else {
                        callback.onFailed();
                    }
                }
            });
            return;
        }
        workHandler.post(new SortAlbumsRunnable(this, sortType, callback));
    }

    /**
     * The store query runs on the worker thread; LoadLocalBooksCallbackRunnable reports the result
     * on the main thread.
     */
    public void loadLocalBooksAsync(int statusFilter, BookLoadListener callback) {
        workHandler.post(new LoadLocalBooksRunnable(this, statusFilter, callback));
    }

    /**
     * Blocking store query, so callers run it on the worker thread. statusFilter 0 gives active
     * books, 1 getBooks(true), 2 getBooks(false), 3 books not in the book list, and any other
     * value null.
     */
    List<LocalBook> loadLocalBooks(int statusFilter) {
        switch (statusFilter) {
            case 1:
                return app.cloud.sync.AlreBexManager.getInstance().getBooks(true);
            case 2:
                return app.cloud.sync.AlreBexManager.getInstance().getBooks(false);
            case 0:
                return app.cloud.sync.AlreBexManager.getInstance().getActiveBooks();
            case 3:
                return app.cloud.sync.AlreBexManager.getInstance().getBooksNotInBookList();
            default:
                return null;
        }
    }

    /**
     * Asks for page 1, or the page after pageIndex when loadMore is set, with reqType 0, network
     * only. loadMore also decides whether the result replaces or extends albums. fetching is
     * cleared first so an earlier success does not
     * count while this request is pending.
     */
    public void loadAssetList(CloudPresenter presenter, AlbumListCallback callback, boolean loadMore) {
        AssetListHttpListener listener = new AssetListHttpListener(this, presenter, loadMore, callback);
        fetching = false;
        // With pageIndex 3, loadMore asks for page=4; without loadMore it always asks for page=1.
        PluginRely.getUrlString(HttpRequest.CacheMode.NET_ONLY.getValue(),
                URL.appendURLParam(URL.URL_VOICE_ASSET_LIST + "&page=" + (loadMore ? pageIndex + 1 : 1) + "&reqType=" + 0),
                listener, null);
    }

    /**
     * Maps 0, 1 and 2 to pageAll, pageUnread and pageRead; any other type gives null, so pageOther
     * is not reachable here.
     */
    public FilterOption getPage(int type) {
        switch (type) {
            case 0:
                return pageAll;
            case 1:
                return pageUnread;
            case 2:
                return pageRead;
            default:
                return null;
        }
    }

    /**
     * On the worker thread, rebuilds localBooks from albums and gives it to onCloudBooksLoaded. A
     * keyword keeps albums whose name or author contains it, and SORT_NOT_ON_SHELF applies only
     * when there is no keyword. sortType still picks the sort order in both cases.
     */
    public void searchAlbums(final String keyword, final CloudPresenter presenter, final int firstPageIndex, final int sortType) {
        workHandler.post(new Runnable() {
            public void run() {
                if (presenter != null && presenter.getView() != null
                        && presenter.getView().getHandler() != null) {
                    // Replaced before filling, so with no albums the view receives an empty list
                    // rather than the previous results.
                    localBooks = new ArrayList();
                    if (albums != null && albums.size() > 0) {
                        int i = 0;
                        if (!TextUtils.isEmpty(keyword)) {
                            while (i < albums.size()) {
                                Album album = albums.get(i);
                                if (album.name.contains(keyword) || album.author.contains(keyword)) {
                                    localBooks.add(album);
                                }
                                i++;
                            }
                        } else if (sortType == CloudFragment.SORT_NOT_ON_SHELF) {
                            while (i < albums.size()) {
                                Album album = albums.get(i);
                                // An album counts as not on the shelf when DBAdapter finds no book
                                // ID for its id and type.
                                if (DBAdapter.getInstance().queryBookID(album.id, album.type) == null) {
                                    localBooks.add(album);
                                }
                                i++;
                            }
                        } else {
                            localBooks.addAll(albums);
                        }
                        // SORT_BY_TIME sorts newest first; every other sortType, SORT_NOT_ON_SHELF
                        // included, sorts by ascending pinyin.
                        Collections.sort(localBooks, new Comparator<BookEntry>() {
                            public int compare(BookEntry arg0, BookEntry arg1) {
                                switch (sortType) {
                                    case CloudFragment.SORT_BY_TIME:
                                        if (arg0.getTime() > arg1.getTime()) {
                                            return -1;
                                        }
                                        return arg0.getTime() < arg1.getTime() ? 1 : 0;
                                    default:
                                        return arg0.getPinYin().compareTo(arg1.getPinYin());
                                }
                            }
                        });
                    }

                    if (presenter != null && presenter.getView() != null
                            && presenter.getView().getHandler() != null) {
                        presenter.getView().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (presenter != null && presenter.getView() != null) {
                                    presenter.getView().onCloudBooksLoaded(localBooks,
                                            true, false, firstPageIndex);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Runs on the worker thread. A keyword searches the store; otherwise books are listed for
     * statusFilter through loadLocalBooks. The list, which may be null, goes to onLocalBooksLoaded.
     */
    public void searchLocal(final String keyword, final CloudPresenter presenter, final int firstPageIndex, final int statusFilter) {
        workHandler.post(new Runnable() {
            public void run() {
                if (presenter != null && presenter.getView() != null
                        && presenter.getView().getHandler() != null) {
                    final List<LocalBook> books;
                    if (!TextUtils.isEmpty(keyword)) {
                        books = app.cloud.sync.AlreBexManager.getInstance().search(keyword);
                    } else {
                        books = AlreBexManager.this.loadLocalBooks(statusFilter);
                    }
                    if (presenter != null && presenter.getView() != null
                            && presenter.getView().getHandler() != null) {
                        presenter.getView().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (presenter != null && presenter.getView() != null) {
                                    // The cursor argument is always null here; the list goes in
                                    // the second slot.
                                    presenter.getView().onLocalBooksLoaded(null,
                                            books, true, firstPageIndex);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Builds the book id from LocalBook.bookId or FilterListener.id, leaving it empty for other
     * entry types. When the response's "mes" flag is true, it sends the book to the view's handler
     * in a message with what 920016. Failed requests, non-string bodies and parse errors produce
     * no message.
     */
    public void checkBookExists(final CloudPresenter presenter, final BookEntry book) {
        String id = "";
        if (book instanceof LocalBook) {
            id = String.valueOf(((LocalBook) book).bookId);
        } else if (book instanceof FilterOption.FilterListener) {
            id = ((FilterOption.FilterListener) book).id;
        }
        String url = URL.URL_EXIST_ASSET_BOOK + "&bookId=" + id;
        HttpRequest request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest abstractHttpRequest, int event, Object obj) {
                switch (event) {
                    case 5: {
                        if (obj == null || !(obj instanceof String)) {
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject((String) obj);
                            boolean isNewVersion = json.optBoolean("mes");
                            if (isNewVersion) {
                                Message msg = Message.obtain();
                                msg.what = 920016;
                                msg.obj = book;
                                // Runs on the HTTP listener's thread and reads the view without a
                                // null check.
                                presenter.getView().getHandler().sendMessage(msg);
                            }
                        } catch (Exception e) {
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        request.doGet(URL.appendURLParam(url));
    }

    /**
     * Removes the entry from every page list that has books, so the split and filtered pages stay
     * in step with pageAll; List.remove removes only the first equal element.
     */
    public void removeFromPages(FilterOption.FilterListener listener) {
        if (pageAll != null && pageAll.books != null && pageAll.books.size() > 0) {
            pageAll.books.remove(listener);
        }
        if (pageUnread != null && pageUnread.books != null && pageUnread.books.size() > 0) {
            pageUnread.books.remove(listener);
        }
        if (pageRead != null && pageRead.books != null && pageRead.books.size() > 0) {
            pageRead.books.remove(listener);
        }
        if (pageOther != null && pageOther.books != null && pageOther.books.size() > 0) {
            pageOther.books.remove(listener);
        }
    }
}
