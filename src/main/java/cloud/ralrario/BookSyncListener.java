/*
 * Receives the result of fetchUpdatedBooks. Both outcomes set synced back to true first, so the
 * next syncLocalBooks can start. Both then count active books in the store on the callback's
 * thread before posting the matching runnable to the main handler.
 */
package cloud.ralrario;

import java.util.List;

import app.presenter.CloudPresenter;
import sync.model.BookListCallback;
import sync.model.LocalBook;

class BookSyncListener implements BookListCallback<LocalBook> {
    final AlreBexManager manager;
    final CloudPresenter presenter;
    final AlreBexManager.BookLoadListener callback;

    public BookSyncListener(AlreBexManager manager, CloudPresenter presenter, AlreBexManager.BookLoadListener callback) {
        this.manager = manager;
        this.presenter = presenter;
        this.callback = callback;
    }

    @Override
    public void onSuccess(int total, List<LocalBook> books, int unchanged, int added) {
        manager.synced = true;
        if (books != null && books.size() > 0) {
            // An empty or null list skips saving but still counts and reports.
            app.cloud.sync.AlreBexManager.getInstance().saveBooks(books);
        }
        // The total passed in is replaced by the store's own active count.
        total = app.cloud.sync.AlreBexManager.getInstance().countActive();
        manager.mainHandler.post(new BookSyncDoneRunnable(this, total));
    }

    @Override
    public void onFail(String failReason) {
        manager.synced = true;
        manager.mainHandler.post(new BookSyncFailRunnable(this, app.cloud.sync.AlreBexManager.getInstance().countActive()));
    }
}
