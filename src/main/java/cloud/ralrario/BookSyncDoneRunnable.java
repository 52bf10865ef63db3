/*
 * Main-thread follow-up to a successful sync, where count is the store's active-book count after
 * saving. It marks localLoaded, reruns searchLocal when search is visible, calls onCursorLoaded
 * with nulls when count is 0, and otherwise loads books for the view's status filter.
 */
package cloud.ralrario;

import app.presenter.CloudPresenter;

class BookSyncDoneRunnable implements Runnable {
    final BookSyncListener listener;
    final int count;

    public BookSyncDoneRunnable(BookSyncListener listener, int count) {
        this.listener = listener;
        this.count = count;
    }

    public void run() {
        listener.manager.localLoaded = true;
        if (listener.presenter != null && listener.presenter.getView() != null) {
            if (listener.presenter.getView().isSearchVisible()) {
                listener.manager.searchLocal(CloudPresenter.keyword, listener.presenter,
                        listener.presenter.getView().localPageIndex,
                        listener.presenter.getView().getStatusFilter());
            } else if (count == 0) {
                listener.callback.onCursorLoaded(null, null);
            } else {
                listener.manager.loadLocalBooksAsync(listener.presenter.getView().getStatusFilter(), listener.callback);
            }
        }
    }
}
