/*
 * Wraps a BookInfo in an AlreBexTask, adds it to the shared BookDownloadManager, then toggles that
 * task by the book's uuid.
 */
package app.bookshelf;

import app.download.AlreBexTask;
import app.download2.BookDownloadManager;
import book.BookInfo;

public class TaskSubmitter {

    public void submitTask(BookInfo bookInfo) {
        AlreBexTask alreBexTask = new AlreBexTask(bookInfo);
        BookDownloadManager.getInstance().addTask(alreBexTask);
        BookDownloadManager.getInstance().toggleTask(bookInfo.getUuid());
    }
}
