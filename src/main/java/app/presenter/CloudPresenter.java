/*
 * Drives a three-tab screen in which tab 0 lists local books, tab 1 lists online albums and tab 2
 * shows the cloud shelf, all fed by one shared AlreBexManager model. Each load or search
 * increments that tab's page counter on the fragment and hands the new value to a callback, which
 * returns it to the view together with the result. Callbacks hold the presenter only weakly and
 * drop results once the presenter or its view is gone. onViewCreated starts the first recent,
 * category and shelf loads, and onDestroy releases the model.
 */
package app.presenter;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import cloud.ralrario.AlreBexManager;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import sync.model.BookEntry;
import sync.model.FilterOption;
import sync.model.LocalBook;

import java.lang.ref.WeakReference;
import java.util.List;

public class CloudPresenter extends FragmentPresenter<CloudFragment> {

    /**
     * Static, so one value is shared by every instance of this presenter. search stores the term
     * here and loadPageData resets it to empty.
     */
    public static volatile String keyword;
    public AlreBexManager model = new AlreBexManager();

    public CloudPresenter(CloudFragment fragment) {
        super(fragment);
    }

    /**
     * Returns early when no view is attached or when the model flag checked for the tab is false.
     * A tab value outside 0 to 2 passes the check, scrolls to the top and shows loading, but no
     * case in the inner switch starts a load.
     */
    public void loadPageData(final int tab, final int page) {
        CloudFragment view = getView();
        if (view == null) {
            return;
        }
        // The keyword is cleared before the tab check, so even a call that then returns early
        // drops the current search term.
        keyword = "";
        switch (tab) {
            case 0:
                if (!model.isLocalLoaded()) {
                    return;
                }
                break;
            case 1:
                if (!model.isFetching()) {
                    return;
                }
                break;
            case 2:
                if (!model.isShelfLoaded()) {
                    return;
                }
                break;
        }
        view.scrollToTop(tab);
        // The loading indicator and the model request run later on the view's handler, not inside
        // this call.
        view.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mView.showLoading(tab);

                switch (tab) {
                    case 0: {
                        LocalListCallback listener = new LocalListCallback(CloudPresenter.this);
                        // Pre-increment: if localPageIndex was 4, both the fragment's counter and
                        // the listener become 5, so a result from an older request comes back with
                        // a lower index.
                        listener.pageIndex = ++getView().localPageIndex;
                        model.loadLocalBooksAsync(page, listener);
                        break;
                    }
                    case 1: {
                        OnlineListCallback listener = new OnlineListCallback(CloudPresenter.this);
                        listener.pageIndex = ++getView().cloudPageIndex;
                        model.loadAlbums(page, listener);
                        break;
                    }
                    case 2: {
                        // The shelf page is read synchronously from the model in a second posted
                        // task, with no callback and no page counter.
                        getView().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                getView().onHeaderLoaded(
                                        model.getPage(page),
                                        model.isShelfLoaded());
                            }
                        });
                        break;
                    }
                }
            }
        });
    }

    /**
     * The term goes to the search plugin under the "keyWord" key with request code 3.
     */
    public void launchSearch(String keyword) {
        Bundle bundle = new Bundle();
        bundle.putString("keyWord", keyword);
        PluginFactory.launchSearchPlugin(getView().getActivity(), bundle, 3);
    }

    /**
     * Syncs local books through the same LocalListCallback and counter scheme that tab 0 uses.
     */
    public void loadCategory() {
        LocalListCallback listener = new LocalListCallback(this);
        listener.pageIndex = ++getView().localPageIndex;
        model.syncLocalBooks(this, listener);
    }

    /**
     * force is passed straight to the model's asset-list load, and the result arrives through an
     * OnlineListCallback with a fresh cloud page index.
     */
    public void loadRecent(boolean force) {
        OnlineListCallback listener = new OnlineListCallback(this);
        listener.pageIndex = ++getView().cloudPageIndex;
        model.loadAssetList(this, listener, force);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        model.release();
    }

    /**
     * Starts the recent list, then the local category sync, then the shelf refresh, without
     * checking any of the model's loaded flags.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadRecent(false);
        loadCategory();
        refresh();
    }

    public void openAlbumPlayer(int reqType, int id) {
        Bundle bundle = new Bundle();
        bundle.putInt("reqType", reqType);
        bundle.putInt("albumId", id);
        bundle.putBoolean("isPlay", false);
        PluginRely.startActivityOrFragment(mView.getActivity(), "page://main/ClubPlayerActivity", bundle);
    }

    /**
     * Only tabs whose model flag is true are searched, each with its own incremented counter and
     * the fragment's current filter or sort. With no view attached, only the keyword is stored.
     */
    public void search(String key) {
        keyword = key;
        if (getView() != null) {
            if (model.isLocalLoaded()) {
                getView().showLoading(0);
                model.searchLocal(key, this, ++getView().localPageIndex, getView().getStatusFilter());
            }
            if (model.isFetching()) {
                getView().showLoading(1);
                model.searchAlbums(key, this, ++getView().cloudPageIndex, getView().getSortType());
            }
            if (model.isShelfLoaded()) {
                getView().showLoading(2);
                model.filterShelf(key, this, ++getView().shelfPageIndex, getView().getShelfFilter());
            }
        }
    }

    public void refresh() {
        model.loadCloudShelf(this);
    }

    public void checkBookExists(BookEntry entry) {
        model.checkBookExists(this, entry);
    }

    public void setFilterListener(FilterOption.FilterListener listener) {
        model.removeFromPages(listener);
    }

    /**
     * Routes every outcome to onLocalBooksLoaded: empty sends null data with false, a list sends a
     * null cursor with the books, and a cursor sends the cursor with the orphan names.
     */
    public static class LocalListCallback implements AlreBexManager.BookLoadListener {

        public int pageIndex;
        /**
         * A weak reference lets the presenter be collected while a request is pending, which is
         * why every callback re-checks get() and the view before using them.
         */
        public WeakReference<CloudPresenter> presenterRef;

        public LocalListCallback(CloudPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onEmpty() {
            if (presenterRef != null
                    && presenterRef.get() != null
                    && presenterRef.get().getView() != null) {
                presenterRef.get().getView().onLocalBooksLoaded(null, null, false, pageIndex);
            }
        }

        @Override
        public void onBooksLoaded(List<LocalBook> books) {
            if (presenterRef != null
                    && presenterRef.get() != null
                    && presenterRef.get().getView() != null) {
                presenterRef.get().getView().onLocalBooksLoaded(null, books, true, pageIndex);
            }
        }

        @Override
        public void onCursorLoaded(Cursor cursor, List<String> orphans) {
            if (presenterRef != null
                    && presenterRef.get() != null
                    && presenterRef.get().getView() != null) {
                presenterRef.get().getView().onLocalBooksLoaded(cursor, orphans, true, pageIndex);
            }
        }
    }

    /**
     * Failure reports false for both success and more pages, while success passes on the model's
     * hasMore flag with this callback's page index.
     */
    public static class OnlineListCallback implements AlreBexManager.AlbumListCallback {

        public int pageIndex;
        public WeakReference<CloudPresenter> presenterRef;

        public OnlineListCallback(CloudPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onFailed() {
            if (presenterRef != null
                    && presenterRef.get() != null
                    && presenterRef.get().getView() != null) {
                presenterRef.get().getView().onCloudBooksLoaded(null, false, false, pageIndex);
            }
        }

        @Override
        public void onAlbumsLoaded(List<BookEntry> books, boolean hasMore) {
            if (presenterRef != null
                    && presenterRef.get() != null
                    && presenterRef.get().getView() != null) {
                presenterRef.get().getView().onCloudBooksLoaded(books, true, hasMore, pageIndex);
            }
        }
    }

}
