/*
 * Tests chapter downloads for ebk3 books. setUp starts StandInServer and makes a Robolectric
 * ActivityBase the current activity, so the reader launch can be read from its shadow. Each test
 * registers a chapter book with DownloadBackend and starts one request. It then waits with
 * HostTestSupport.waitUntil on what that request produces: a started reader Intent, a chapter
 * file, or the AutoBuyConfig charge state. DownloadBackend.CHAPTER_REQUESTS holds "bid|number"
 * entries, which are used to count fetches or to rule them out.
 */
package app.download2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import backend.DownloadBackend;
import backend.StandInServer;

import com.seltalia.fairyland.HostTestSupport;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.ui.BookBrowserFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.pay.AutoBuyConfig;

/** 在线 ebk3 书的章节: 先计费, 再下载章节, 校验 CRC, 追加进书并打开阅读页 */
@RunWith(RobolectricTestRunner.class)
public class ChapDownloadManagerTest {

    ActivityBase activity;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        // The tests read started Intents from this activity's shadow, so it has to be the one APP
        // holds.
        APP.setCurrActivity(activity);
    }

    /** The book file is not there yet: its header comes first, then the checked chapter is appended */
    @Test
    public void chapterIsFetchedCheckedAppendedAndOpened() throws Exception {
        int bid = 32001;
        DownloadBackend.addChapterBook(bid, "长河落日", 12, false);
        String bookPath = PATH.getBookDir() + "长河落日.ebk3";
        new File(bookPath).getParentFile().mkdirs();
        ChapDownloadManager manager = ChapDownloadManager.getInstance();
        // The manager is given chapter index 4, while the backend records and serves chapter 5, so
        // the two numberings are one apart; the reader is opened at 4.
        manager.downloadChapterWithUrl(bid, 4, bookPath, manager.buildChapUrl(bid, 4), "");

        HostTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(bookPath, reader.getStringExtra(BookBrowserFragment.KEY_FILE_PATH));
        assertEquals(4, reader.getIntExtra(BookBrowserFragment.KEY_GOTO_CHAPTER, -1));
        byte[] chap = DownloadBackend.chapterBytes(bid, 5);
        // The book file must be the header followed by the chapter minus its last 4 bytes; a
        // 1000-byte chapter, for example, adds 996 bytes.
        assertEquals(new String(DownloadBackend.header(bid), UTF_8) + new String(chap, 0, chap.length - 4, UTF_8),
                new String(Files.readAllBytes(new File(bookPath).toPath()), UTF_8));
        // the CRC held, so the chapter was not fetched again from a backup address
        assertEquals(1, Collections.frequency(DownloadBackend.CHAPTER_REQUESTS, bid + "|5"));
    }

    /** The reader's read-ahead: the chapter after the page is fetched, checked and kept for later */
    @Test
    public void readAheadChapterIsKept() {
        int bid = 32003;
        DownloadBackend.addChapterBook(bid, "塞上曲", 9, false);
        CapDownloadManager manager = CapDownloadManager.getInstance();
        // Asking for index 6 leads to a fetch recorded as "bid|7", the same one-apart numbering as
        // above.
        String chapPath = manager.requestChapter(bid, 6);

        HostTestSupport.waitUntil(() -> new File(chapPath).exists() && !manager.hasTask(chapPath));
        // The kept chapter file must pass core.checkEbk3ChapCRC on its own.
        assertTrue(core.checkEbk3ChapCRC(chapPath));
        assertEquals(1, Collections.frequency(DownloadBackend.CHAPTER_REQUESTS, bid + "|7"));
    }

    /** A chapter of a book not bought: the fee check answers with a price, nothing is downloaded */
    @Test
    public void unpaidChapterIsNotDownloaded() {
        int bid = 32002;
        DownloadBackend.addChapterBook(bid, "锁章之书", 12, false);
        // Adding the id to PRICED makes the fee check answer with a price for this book.
        DownloadBackend.PRICED.add(bid);
        String chapPath = ChapDownloadManager.getInstance().requestChapter(bid, 2, 0);

        // No Intent or file appears in this case, so the test waits for AutoBuyConfig to reach
        // STATE_CHARGE; its buy info must name the requested chapter path.
        HostTestSupport.waitUntil(() -> AutoBuyConfig.getInstance().getState() == AutoBuyConfig.STATE_CHARGE);
        assertEquals(chapPath, AutoBuyConfig.getInstance().getBuyInfo().getPath());
        assertFalse(new File(chapPath).exists());
        // Index 2 would be fetched as "bid|3", so that entry must be absent.
        assertFalse(DownloadBackend.CHAPTER_REQUESTS.contains(bid + "|3"));
    }
}
