/*
 * Runs loadLocalBooks for status on the worker thread and hands the list, which may be null, to
 * LoadLocalBooksCallbackRunnable on the main thread.
 */
package cloud.ralrario;

import java.util.List;

import sync.model.LocalBook;

class LoadLocalBooksRunnable implements Runnable {
    final AlreBexManager manager;
    final int status;
    final AlreBexManager.BookLoadListener callback;

    public LoadLocalBooksRunnable(AlreBexManager manager, int status, AlreBexManager.BookLoadListener callback) {
        this.manager = manager;
        this.status = status;
        this.callback = callback;
    }

    public void run() {
        List<LocalBook> books = manager.loadLocalBooks(status);
        manager.mainHandler.post(new LoadLocalBooksCallbackRunnable(this, books));
    }
}
