package app.download2;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.DownloadBackend;
import backend.NetBackend;
import backend.StandInServer;

import app.pay.AutoBuyConfig;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginRely;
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
        new File(path).getParentFile().mkdirs();

        BookDownloadManager manager = BookDownloadManager.getInstance();
        HashMap<String, Object> params = new HashMap<>();
        params.put("notShowToast", true);
        int before = NetBackend.REQUESTS.size();
        manager.addTask(bid, path, whole.length, null, url, params);
        assertTrue(manager.hasTask(path));
        long end = System.currentTimeMillis() + 20000;
        while (!(new File(path).isFile() && !manager.hasTask(path)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertArrayEquals(whole, Files.readAllBytes(new File(path).toPath()));
        assertTrue(NetBackend.REQUESTS.subList(before, NetBackend.REQUESTS.size()).toString().contains("bytes=0-"));
        BookItem book = DBAdapter.getInstance().queryBook(path);
        assertNotNull("book row", book);
        assertEquals(0, book.mDownStatus);
    }

    /**
     * A store page hands two books with their fee address (PluginRely, as the plugin does): the fee
     * check sends the free one on to its file; the priced one not bought stops at its price.
     */
    @Test
    public void feeAddressLeadsToTheFileOrToThePrice() throws Exception {
        String base = StandInServer.start();
        DownloadBackend.addBook(31011, "春水集");
        int size = DownloadBackend.addBook(31012, "秋声赋");
        DownloadBackend.PRICED.add(31012);
        int before = NetBackend.REQUESTS.size();
        for (int bid : new int[]{31011, 31012}) {
            String name = bid == 31011 ? "春水集" : "秋声赋";
            PluginRely.addToBookShelf(-1, "{\"Data\":{\"DownloadInfo\":{\"Type\":1,\"FileId\":" + bid + ",\"FileName\":\"" + name
                    + ".txt\",\"DownloadUrl\":\"" + DownloadBackend.bookUrl(bid) + "\",\"FeeUrl\":\"" + base
                    + "/zybk/api/chapter/fee?bid=" + bid + "&rt=3\"},\"bookCatalog\":{\"bookId\":" + bid + ",\"type\":0}}}");
        }
        String free = PATH.getBookDir() + "春水集.txt";
        waitUntil(() -> new File(free).isFile() && AutoBuyConfig.getInstance().getChargeInfo() != null
                && AutoBuyConfig.getInstance().getChargeInfo().bookId == 31012);
        assertArrayEquals(DownloadBackend.BOOKS.get(31011).data, Files.readAllBytes(new File(free).toPath()));
        assertEquals(size / 10240 + 1, AutoBuyConfig.getInstance().getChargeInfo().price, 0);
        assertFalse(new File(PATH.getBookDir() + "秋声赋.txt").isFile());
        assertFalse(NetBackend.REQUESTS.subList(before, NetBackend.REQUESTS.size()).toString().contains("bid=31012"));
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
        manager.addTask(bid, path, 0, null, DownloadBackend.bookUrl(bid), params);
        long end = System.currentTimeMillis() + 20000;
        while (manager.hasTask(path) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(new File(path).isFile());
        assertTrue(DownloadBackend.DRM_REQUESTS.contains("token|" + bid + "|"));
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
        BookDownloadTask2 task = new BookDownloadTask2();
        HashMap<String, Object> params = new HashMap<>();
        task.initTask(bid, DownloadBackend.bookUrl(bid), path, whole.length, params);
        try (FileOutputStream out = new FileOutputStream(task.mDownloadInfo.tmpFilePath)) {
            out.write(whole, 0, 5000);
        }
        int before = NetBackend.REQUESTS.size();
        BookDownloadManager.getInstance().addTask(task);
        BookDownloadManager.getInstance().saveTask(path);
        BookDownloadManager.getInstance().startTask(path);
        long end = System.currentTimeMillis() + 20000;
        while (!new File(path).isFile() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertArrayEquals(whole, Files.readAllBytes(new File(path).toPath()));
        assertTrue(NetBackend.REQUESTS.subList(before, NetBackend.REQUESTS.size()).toString().contains("bytes=5000-"));
    }
}
