/*
 * Tests ChapterList for books registered in ReaderBackend. fetchChapters downloads the list in the
 * background, fills chapters and writes the book's .chl file, and a new ChapterList for the same
 * book reads that file back through refreshChapters(false). Before each test, the application is
 * attached, the app is set up for the shelf, and URL is pointed at the server. The local waitUntil
 * advances the main looper and also sleeps in real time, so both posted callbacks and background
 * threads can move on.
 */
package app.bookupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.ReaderBackend;
import backend.StandInServer;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 书城书的章节列表(URL_CHAP_LIST_NEW): 下载后存成本书的 .chl, 再开书时从本地读出; 服务器不认识的书没有列表 */
@RunWith(RobolectricTestRunner.class)
public class ChapterListTest {

    @Before
    public void joinReader() throws Exception {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        APP.initOnBookShelf();
        URL.useServer(StandInServer.start());
    }

    @Test
    public void chapterListIsDownloadedKeptAndReadBack() {
        ReaderBackend.addChapters(7301, "第一章 出发", "第二章 <归来>");
        BookItem book = new BookItem();
        book.mBookID = 7301;
        ChapterList list = new ChapterList(book);
        list.fetchChapters();
        // Two chapters are expected because two names were registered for book 7301.
        waitUntil(() -> list.chapters != null && list.chapters.size() == 2);

        // A new ChapterList has not fetched anything itself, so these names can only come from the
        // file the first one saved.
        ArrayList<ChapterItem> again = new ChapterList(book).refreshChapters(false);
        assertEquals(2, again.size());
        assertEquals("第一章 出发", again.get(0).mName);
        // The angle brackets in the name survive saving and reading back unchanged.
        assertEquals("第二章 <归来>", again.get(1).mName);
    }

    @Test
    public void unknownBookHasNoList() {
        BookItem book = new BookItem();
        book.mBookID = 7302;
        ChapterList list = new ChapterList(book);
        // For a book the server does not know, fetchChapters returns null.
        assertNull(list.fetchChapters());
        // Two seconds of looper time let any late callback run, so the checks below see the final
        // state: no list in memory and no .chl file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(list.chapters);
        assertFalse(new File(PATH.getChapListPathName_New(7302)).exists());
    }

    /**
     * Waits up to 10 seconds of wall time and throws AssertionError on timeout; each round
     * advances the main looper 50 ms and sleeps 20 ms, and an interrupt is restored before polling
     * continues.
     */
    static void waitUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
