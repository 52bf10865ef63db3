/*
 * Tests chapter packs for ebk3 books through three entry points. PackDownloader fetches packs from
 * a start chapter and reports progress through a listener. PackageDownloadManager takes a fee URL
 * and a pack URL, appends the bought chapter to the book and opens the reader.
 * ChapterDownloadQueue downloads a reserved zip by key. setUp starts StandInServer and makes an
 * ActivityBase current, so the reader Intent can be read from its shadow. Each test waits with
 * HostTestSupport.waitUntil before checking chapter files with core.checkEbk3ChapCRC.
 */
package app.download2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.DownloadBackend;
import backend.StandInServer;

import com.seltalia.fairyland.HostTestSupport;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.ui.BookBrowserFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.core.TipStrings;

/** 章节包: 目录面板的整包下载, 打包下载追加进书, 预留章节的 zip 下载 */
@RunWith(RobolectricTestRunner.class)
public class PackDownloaderTest {

    ActivityBase activity;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        APP.setCurrActivity(activity);
    }

    /** Pack after pack is unpacked into the chapter folder until the pack with the last chapter */
    @Test
    public void packsAreFetchedUntilTheLastChapter() {
        int bid = 32011;
        DownloadBackend.addChapterBook(bid, "雁门关外", 12, false);
        String bookPath = PATH.getBookDir() + "雁门关外.ebk3";
        AtomicBoolean done = new AtomicBoolean();
        PackDownloader downloader = PackDownloader.getInstance();
        // The listener is given a flag that marks the end; compareAndSet(false, end) latches the
        // first true, so later calls cannot turn it back off.
        downloader.setProgressListener((progress, end) -> done.compareAndSet(false, end));
        downloader.requestPackDownload(bid, 1, bookPath, 0);
        // The book path counts as pending as soon as the request returns, before any pack arrives,
        // and no longer once the end is reported.
        assertTrue(downloader.isPackPending(bookPath));

        HostTestSupport.waitUntil(done::get);
        // All 12 chapter files, indices 0 through 11, must exist and pass the CRC check.
        for (int c = 0; c < 12; c++) {
            assertTrue("chapter " + c, core.checkEbk3ChapCRC(PATH.getChapPathName(bid, c)));
        }
        assertFalse(downloader.isPackPending(bookPath));
    }

    @Test
    public void unpaidBookGetsNoPack() {
        int bid = 32012;
        DownloadBackend.addChapterBook(bid, "未购之书", 8, false);
        DownloadBackend.PRICED.add(bid);
        String bookPath = PATH.getBookDir() + "未购之书.ebk3";
        PackDownloader.getInstance().requestPackDownload(bid, 1, bookPath, 0);

        HostTestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
        // The toast's view is a ViewGroup whose first child holds the text, which must be
        // TipStrings.BUY_FAILED.
        TextView toast = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(TipStrings.BUY_FAILED, toast.getText().toString());
        assertFalse(PackDownloader.getInstance().isPackPending(bookPath));
        // No pack was unpacked, so even chapter 0 has no file.
        assertFalse(new File(PATH.getChapPathName(bid, 0)).exists());
    }

    /** The pack bought from chapter 1: unpacked, the book header fetched, chapter 1 appended and opened */
    @Test
    public void packIsAppendedToTheBookAndOpened() throws Exception {
        int bid = 32013;
        DownloadBackend.addChapterBook(bid, "大漠孤烟", 7, false);
        String bookPath = PATH.getBookDir() + "大漠孤烟.ebk3";
        // The fee URL is URL.URL_CHAP_FEE with the book id and "&cp=1&pack=1" appended; the pack
        // URL is built from the server address held in a system property.
        String feeUrl = URL.URL_CHAP_FEE + bid + "&cp=1&pack=1";
        String packUrl = System.getProperty(StandInServer.SERVER_PROPERTY) + "/zybk/api/book/pack";
        // Starts from chapter 1 of 7. The reader must open at index 0, and the book must hold the
        // header plus backend chapter 1 without its last 4 bytes.
        PackageDownloadManager.getInstance().startPackDownload(bid, "0", 1, 7, feeUrl, packUrl, bookPath);

        HostTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(bookPath, reader.getStringExtra(BookBrowserFragment.KEY_FILE_PATH));
        assertEquals(0, reader.getIntExtra(BookBrowserFragment.KEY_GOTO_CHAPTER, -1));
        byte[] chap = DownloadBackend.chapterBytes(bid, 1);
        assertEquals(new String(DownloadBackend.header(bid), UTF_8) + new String(chap, 0, chap.length - 4, UTF_8),
                new String(Files.readAllBytes(new File(bookPath).toPath()), UTF_8));
        // Chapters beyond the appended one are still unpacked as files; index 4 is checked.
        assertTrue(core.checkEbk3ChapCRC(PATH.getChapPathName(bid, 4)));
    }

    /** A chapter reserved in the zip queue: its archive comes down and is unpacked into chapter files */
    @Test
    public void queuedZipIsUnpackedIntoChapters() {
        int bid = 32014;
        DownloadBackend.addChapterBook(bid, "江南烟雨", 9, false);
        ChapterDownloadQueue queue = ChapterDownloadQueue.getInstance();
        // The reservation key is 7 and the pack starts at startChapID=6; files for indices 5 to 8
        // of the 9-chapter book are checked below.
        queue.addTask(7, System.getProperty(StandInServer.SERVER_PROPERTY) + "/zybk/api/book/pack?bid=" + bid + "&startChapID=6");
        queue.startTask(7);

        // The download counts as done once the queue's tasks collection is empty.
        HostTestSupport.waitUntil(() -> queue.tasks.isEmpty());
        for (int c = 5; c < 9; c++) {
            assertTrue("chapter " + c, core.checkEbk3ChapCRC(PATH.getChapPathName(bid, c)));
        }
    }
}
