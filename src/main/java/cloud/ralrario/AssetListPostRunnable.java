/*
 * Applies a successful album page on the main thread. It stores the list, updates pageIndex and
 * hasMore, and then refreshes the view through searchAlbums when search is visible, through
 * loadAlbums when albums exist, or with an empty result.
 */
package cloud.ralrario;

import java.util.List;

import app.presenter.CloudPresenter;

class AssetListPostRunnable implements Runnable {
    final AssetListHttpListener listener;
    final List albums;

    public AssetListPostRunnable(AssetListHttpListener listener, List albums) {
        this.listener = listener;
        this.albums = albums;
    }

    public void run() {
        // Set before the view check, so loadAlbums later reports an empty result instead of
        // onFailed even if the view is gone now.
        listener.manager.fetching = true;
        if (listener.presenter != null && listener.presenter.getView() != null) {
            if (!listener.append) {
                listener.manager.albums = albums;
                listener.manager.pageIndex = 1;
            } else if (listener.manager.albums != null && albums != null) {
                listener.manager.albums.addAll(albums);
                listener.manager.pageIndex++;
            }
            // A page with zero albums or a null list sets hasMore to false.
            listener.manager.hasMore = albums != null && albums.size() > 0;
            if (listener.presenter.getView().isSearchVisible()) {
                listener.manager.searchAlbums(CloudPresenter.keyword, listener.presenter,
                        listener.presenter.getView().cloudPageIndex,
                        listener.presenter.getView().getSortType());
            } else if (listener.manager.albums != null && listener.manager.albums.size() > 0) {
                listener.manager.loadAlbums(listener.presenter.getView().sortType, listener.callback);
            } else {
                listener.callback.onAlbumsLoaded(null, false);
            }
        }
    }
}
