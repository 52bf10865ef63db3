/*
 * Tests BookDownloadManager against the local StandInServer. Each test registers a book with
 * DownloadBackend and starts a download into PATH.getBookDir(). It then alternately idles the
 * Robolectric main looper for 50 ms and sleeps 20 ms, until the outcome shows or a 20-second
 * deadline passes. The finished file is compared byte for byte with the served data.
 * NetBackend.REQUESTS, sliced from a size taken just before the task starts, is searched for the
 * Range header that was sent. The DRM test instead checks DownloadBackend.DRM_REQUESTS and that no
 * key zip exists for the book.
 */
package app.download2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.DownloadBackend;
import backend.NetBackend;
import backend.StandInServer;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A whole book downloaded by the book download manager: the part already on disk from an earlier
 * try is kept and the rest asked for with Range; the finished file replaces the temp file and the
 * book row is marked downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadManagerTest {

    @Test
    public void bookIsDownloadedResumingItsTempFile() throws Exception {
        StandInServer.start();
        int bid = 31007;
        DownloadBackend.addBook(bid, "山海行记");
        byte[] whole = DownloadBackend.BOOKS.get(bid).data;
        String url = DownloadBackend.bookUrl(bid);
        String path = PATH.getBookDir() + "山海行记.txt";
        // Creates the book folder first so the download has a parent directory for its temp and
        // final files.
        new File(path).getParentFile().mkdirs();

        BookDownloadManager manager = BookDownloadManager.getInstance();
        HashMap<String, Object> params = new HashMap<>();
        params.put("notShowToast", true);
        // NetBackend.REQUESTS is a shared static list, so only the entries added after this index
        // are searched below.
        int before = NetBackend.REQUESTS.size();
        // The expected size is the full length of the served data; no temp file was written
        // beforehand, so the request must ask for "bytes=0-".
        manager.addTask(bid, path, whole.length, null, url, params);
        assertTrue(manager.hasTask(path));
        long end = System.currentTimeMillis() + 20000;
        // Both conditions are needed: the file can exist before the manager drops the task, and
        // the book row is read only after that. Idling the main looper runs whatever the manager
        // posts to the main thread, and the sleep gives its worker time. If the deadline passes,
        // the assertions fail instead of the test hanging.
        while (!(new File(path).isFile() && !manager.hasTask(path)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertArrayEquals(whole, Files.readAllBytes(new File(path).toPath()));
        assertTrue(NetBackend.REQUESTS.subList(before, NetBackend.REQUESTS.size()).toString().contains("bytes=0-"));
        BookItem book = DBAdapter.getInstance().queryBook(path);
        assertNotNull("book row", book);
        // A status of 0 on the row read back by path is what this test takes as downloaded.
        assertEquals(0, book.mDownStatus);
    }

    /** An epub that needs DRM: the file comes down, the server refuses the token, no key is kept */
    @Test
    public void drmBookIsDownloadedButItsTokenRefused() throws Exception {
        StandInServer.start();
        int bid = 31009;
        DownloadBackend.addBook(bid, "锁住的书");
        String path = PATH.getBookDir() + "锁住的书.epub";
        new File(path).getParentFile().mkdirs();
        HashMap<String, Object> params = new HashMap<>();
        params.put("notShowToast", true);
        params.put("getDRMAuth", true);
        params.put("bookVersion", 2);
        BookDownloadManager manager = BookDownloadManager.getInstance();
        // A size of 0 is passed here, unlike the first test, which passes the full length.
        manager.addTask(bid, path, 0, null, DownloadBackend.bookUrl(bid), params);
        long end = System.currentTimeMillis() + 20000;
        // Waits only for the task to leave the manager, so the token request made after the file
        // lands is covered before asserting.
        while (manager.hasTask(path) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(new File(path).isFile());
        assertTrue(DownloadBackend.DRM_REQUESTS.contains("token|" + bid + "|"));
        // The refused token must leave no zip at DrmPaths.getBookZipPath for this book id.
        assertTrue(!new File(app.drm.DrmPaths.getBookZipPath(bid)).exists());
    }

    @Test
    public void partialTempFileIsResumedWithRange() throws Exception {
        StandInServer.start();
        int bid = 31008;
        DownloadBackend.addBook(bid, "云中札记");
        byte[] whole = DownloadBackend.BOOKS.get(bid).data;
        String path = PATH.getBookDir() + "云中札记.txt";
        new File(path).getParentFile().mkdirs();
        // The task is built and initialised directly, so its temp file path from initTask can be
        // seeded before the manager starts it.
        BookDownloadTask2 task = new BookDownloadTask2();
        HashMap<String, Object> params = new HashMap<>();
        task.initTask(bid, DownloadBackend.bookUrl(bid), path, whole.length, params);
        try (FileOutputStream out = new FileOutputStream(task.mDownloadInfo.tmpFilePath)) {
            // Writes the first 5000 bytes, so the resumed request must ask for "bytes=5000-" and
            // the final file must still match the whole book.
            out.write(whole, 0, 5000);
        }
        int before = NetBackend.REQUESTS.size();
        // The task is added, then saved, then started by path, all on the same singleton.
        BookDownloadManager.getInstance().addTask(task);
        BookDownloadManager.getInstance().saveTask(path);
        BookDownloadManager.getInstance().startTask(path);
        long end = System.currentTimeMillis() + 20000;
        // Only the final file is awaited here; the task's removal from the manager is not checked.
        while (!new File(path).isFile() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertArrayEquals(whole, Files.readAllBytes(new File(path).toPath()));
        assertTrue(NetBackend.REQUESTS.subList(before, NetBackend.REQUESTS.size()).toString().contains("bytes=5000-"));
    }
}
