/*
 * Tests BookKeyHelper.joinBookshelf for a cloud book whose file is not on disk. The download runs
 * through the singleton BookDownloadManager, so the tests poll the manager's task for the file
 * path and the shelf row in DBAdapter. For a free book, the file must match the server's data and
 * the row must carry the book id with mDownStatus 0. For a book listed in DownloadBackend.PRICED,
 * the task must end with status 2 and no file may be written.
 */
package app.cloud.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.DownloadBackend;
import backend.StandInServer;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.download2.BookDownloadManager;
import sync.model.LocalBook;

/**
 * "加入书架" on the cloud shelf for a book not on disk: the task fetches the whole-book fee address,
 * which sends a free book on to its file; an unpaid book is refused and nothing is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class BookKeyHelperTest {

    @Test
    public void cloudBookJoinsTheShelfWithItsFile() throws Exception {
        LocalBook book = cloudBook(31021, "城南旧事");
        String path = book.getFilePath();
        BookKeyHelper.joinBookshelf(book, null, null, null);
        BookDownloadManager manager = BookDownloadManager.getInstance();
        DBAdapter db = DBAdapter.getInstance();
        // The wait needs three things: the task gone from the manager, a row for the path, and
        // that row's mDownStatus at 0. queryBook is called twice on each pass.
        waitFor(() -> !manager.hasTask(path) && db.queryBook(path) != null && db.queryBook(path).mDownStatus == 0);
        assertArrayEquals(DownloadBackend.BOOKS.get(31021).data, Files.readAllBytes(new File(path).toPath()));
        BookItem row = db.queryBook(path);
        assertEquals(31021, row.mBookID);
        assertEquals(0, row.mDownStatus);
    }

    @Test
    public void unpaidBookIsRefused() throws Exception {
        LocalBook book = cloudBook(31022, "未买的书");
        // Listing the id in PRICED makes the server refuse the whole-book download.
        DownloadBackend.PRICED.add(31022);
        String path = book.getFilePath();
        BookKeyHelper.joinBookshelf(book, null, null, null);
        BookDownloadManager manager = BookDownloadManager.getInstance();
        // The wait ends once the task's status is no longer 1; the status it then holds is checked
        // below.
        waitFor(() -> manager.getTask(path).mDownloadInfo.status != 1);
        assertFalse(new File(path).exists());
        assertEquals(2, manager.getTask(path).mDownloadInfo.status);
    }

    /**
     * Each call starts the server, registers the book with DownloadBackend, and creates the parent
     * directory of the target file.
     */
    private static LocalBook cloudBook(int bid, String name) throws Exception {
        StandInServer.start();
        DownloadBackend.addBook(bid, name);
        LocalBook book = new LocalBook();
        book.bookId = bid;
        book.bookName = name;
        book.fileName = name + ".txt";
        new File(book.getFilePath()).getParentFile().mkdirs();
        return book;
    }

    /**
     * Advances the main looper in 50 ms steps for up to 20 seconds and returns silently on
     * timeout, leaving the assertions after it to report the failure.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
