/*
 * Runs on its own thread and inserts a shelf record through DBAdapter for each selected local book
 * that is not yet on the shelf, with no surrounding transaction. The callback gets 0 at the start,
 * 1 when cancelled partway through the list and 2 after the last book.
 */
package app.cloud.sync;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;

import sync.model.LocalBook;

import java.util.List;
import java.util.UUID;

public class BookInsertTask extends Thread {

    public CloudFragment.SelectActionListener callback;
    public List<LocalBook> books;
    public volatile boolean cancelled = false;


    public BookInsertTask(CloudFragment.SelectActionListener callback, List<LocalBook> books) {

        this.callback = callback;
        this.books = books;
        cancelled = false;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        super.run();

        if (callback != null) {
            callback.onActionSelected(0);
        }

        int size = books == null ? 0 : books.size();

        // Cancellation is checked before each book, so books inserted before cancel() stay
        // inserted. A null list gives a size of 0 and goes straight to 2.
        for (int i = 0; i < size; i++) {
            if (cancelled) {
                if (callback != null) {
                    callback.onActionSelected(1);
                }

                return;
            }

            LocalBook book = books.get(i);

            if (book.mSelect && !book.mIsInBookShelf) {
                BookItem bookItem = new BookItem();

                bookItem.mBookID = book.bookId;
                bookItem.mName = book.getBookName();

                // The local path is used only when it is non-empty and the file exists on disk.
                // Otherwise a random UUID string fills mFile, which gives each such book a
                // distinct value.
                if (!TextUtils.isEmpty(book.filePath) && FILE.isExist(book.filePath)) {
                    bookItem.mFile = book.filePath;
                } else {
                    bookItem.mFile = UUID.randomUUID().toString();
                }

                DBAdapter.getInstance().insertBook(bookItem);
            }
        }

        if (callback != null) {
            callback.onActionSelected(2);
        }
    }
}
