/*
 * Fetches books by id from DownloadBackend through the local server, then follows them into
 * DBAdapter and the book directory. Two paths start a fetch: SchemeRouter.handleUri on an ireader
 * download link, and TaskSubmitter.submitTask on a shelf row. BookDownloadManager holds the
 * resulting task. As the lookups show, the task is keyed by the file path for a link and by the
 * BookInfo uuid for a shelf row.
 */
package app.bookshelf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import app.download.DownloadTask;
import app.download2.BookDownloadManager;
import backend.DownloadBackend;
import backend.StandInServer;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A book fetched by id (shelf/add): from an ireader:// link, and for a cloud shelf book with no file */
@RunWith(RobolectricTestRunner.class)
public class ShelfBookFetchTest {

    /**
     * Polls for up to 20 seconds, advancing the main looper 50 ms per pass; it does not throw on
     * timeout, so the assertions after it report what did not happen.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void deepLinkPutsTheBookOnTheShelf() throws Exception {
        StandInServer.start();
        DownloadBackend.addBook(32001, "松间集");
        // The file is named after the book, with .txt, in the book directory.
        String path = PATH.getBookDir() + "松间集.txt";
        SchemeRouter.handleUri(Uri.parse("ireader://app/downloadbook?bookid=32001"));
        // Waits until the row exists and its download status has reached 0, the value the finished
        // asserts expect.
        await(() -> DBAdapter.getInstance().queryBook(path) != null && DBAdapter.getInstance().queryBook(path).mDownStatus == 0);
        // The saved file must match the server's bytes exactly.
        assertArrayEquals(DownloadBackend.BOOKS.get(32001).data, Files.readAllBytes(new File(path).toPath()));
        BookItem row = DBAdapter.getInstance().queryBook(path);
        assertEquals(32001, row.mBookID);
        assertEquals(0, row.mDownStatus);
    }

    @Test
    public void cloudShelfBookIsDownloadedAndItsTaskEnds() throws Exception {
        StandInServer.start();
        DownloadBackend.addBook(32002, "竹外书");
        BookItem cloud = new BookItem();
        cloud.mBookID = 32002;
        cloud.mName = "竹外书";
        cloud.mFile = "c0ffee-cloud-32002";
        // A cloud shelf row: a non-zero status and a file name with no file on disk behind it.
        cloud.mDownStatus = 3;
        long id = DBAdapter.getInstance().insertBook(cloud);
        book.BookInfo info = DBAdapter.getInstance().queryBookWithHolder(id);
        new TaskSubmitter().submitTask(info);
        String path = PATH.getBookDir() + "竹外书.txt";
        BookDownloadManager manager = BookDownloadManager.getInstance();
        // Done once the row's status drops to 0.
        await(() -> DBAdapter.getInstance().queryBook(id).mDownStatus == 0);
        assertArrayEquals(DownloadBackend.BOOKS.get(32002).data, Files.readAllBytes(new File(path).toPath()));
        // A finished task is no longer held by the manager.
        assertFalse(manager.hasTask(info.getUuid()));
    }

    /** An id the server does not know: no command comes back and the shelf task stops */
    @Test
    public void unknownCloudBookStopsItsTask() throws Exception {
        StandInServer.start();
        book.BookInfo info = new book.BookInfo();
        // A bare BookInfo with an id the server has no book for.
        info.bookId = 32999;
        new TaskSubmitter().submitTask(info);
        BookDownloadManager manager = BookDownloadManager.getInstance();
        await(() -> manager.getTask(info.getUuid()).mDownloadInfo.status == DownloadTask.STATUS_PAUSE);
        assertEquals(DownloadTask.STATUS_PAUSE, manager.getTask(info.getUuid()).mDownloadInfo.status);
    }

    /** A priced book not bought: the fee address refuses, the task stops and no file comes down */
    @Test
    public void unboughtBookIsRefused() throws Exception {
        StandInServer.start();
        DownloadBackend.addBook(32003, "未买集");
        // PRICED makes the backend refuse the fee request for this id.
        DownloadBackend.PRICED.add(32003);
        String path = PATH.getBookDir() + "未买集.txt";
        BookDownloadManager manager = BookDownloadManager.getInstance();
        SchemeRouter.handleUri(Uri.parse("ireader://app/downloadbook?bookid=32003"));
        // The task exists under the path but is paused, and no file was written.
        await(() -> manager.hasTask(path) && manager.getTask(path).mDownloadInfo.status == DownloadTask.STATUS_PAUSE);
        assertEquals(DownloadTask.STATUS_PAUSE, manager.getTask(path).mDownloadInfo.status);
        assertFalse(new File(path).isFile());
    }
}
