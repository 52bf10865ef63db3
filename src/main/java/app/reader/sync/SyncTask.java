/*
 * Base for per-book sync jobs. start receives the book, a save path and a version, and results go
 * to the SyncListener set through setListener, with the book file path passed to onSuccess or
 * onFailure.
 */
package app.reader.sync;

import com.torbedor.iReader.read.Book.BookItem;

import app.http.HttpEventListener;

public abstract class SyncTask
{
    public SyncListener listener;
    public String url;
    public HttpEventListener httpListener;
    public String bookFile;
    public String savePath;

    public SyncTask(String url)
    {
        this.url = url;
    }

    public void setListener(SyncListener l)
    {
        listener = l;
    }

    public abstract void start(BookItem item, String savePath, int version);

    //----------------------------------------------------------------------------------------------
    public interface SyncListener
    {
        void onSuccess(String file);

        void onFailure(String file);
    }
}
