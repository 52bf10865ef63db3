/*
 * Main-thread delivery of a local book list; nothing happens when callback is null.
 */
package cloud.ralrario;

import java.util.List;

class LoadLocalBooksCallbackRunnable implements Runnable {
    final LoadLocalBooksRunnable loadRunnable;
    final List books;

    public LoadLocalBooksCallbackRunnable(LoadLocalBooksRunnable loadRunnable, List books) {
        this.loadRunnable = loadRunnable;
        this.books = books;
    }

    public void run() {
        if (loadRunnable.callback != null) {
            // localLoaded true with an empty list gives onBooksLoaded; localLoaded false with a
            // null or empty list gives onEmpty.
            if (loadRunnable.manager.isLocalLoaded() || books != null && books.size() > 0) {
                loadRunnable.callback.onBooksLoaded(books);
            } else {
                loadRunnable.callback.onEmpty();
            }
        }
    }
}
