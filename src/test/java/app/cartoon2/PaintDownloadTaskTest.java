/*
 * Page records the what code of every message whose obj is a CacheEvent and still passes the
 * message to ActivityBase. setUp starts the server, builds a Page and registers it with
 * APP.setCurrActivity, so the download messages are delivered to it. The test starts a
 * PaintDownloadTask for an unbought chapter's page address and checks which of two codes arrives.
 */
package app.cartoon2;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import backend.StandInServer;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 漫画画片下载: 下载的结果经 CartoonDownloadManager 的消息告诉当前页面 */
@RunWith(RobolectricTestRunner.class)
public class PaintDownloadTaskTest {

    /** Records the paint download messages the current page gets */
    public static class Page extends ActivityBase {
        /**
         * A copy-on-write list lets the waiting loop read the codes while handleMessage adds them,
         * without locking.
         */
        final List<Integer> messages = new CopyOnWriteArrayList<>();

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj instanceof CacheEvent) {
                messages.add(msg.what);
            }
            return super.handleMessage(msg);
        }
    }

    Page page;
    String server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        URL.useServer(server);
        page = Robolectric.buildActivity(Page.class).setup().get();
        // Registering the page as the current activity is what routes the download manager's
        // messages to it.
        APP.setCurrActivity(page);
    }

    /** A paint of a chapter not bought is refused: the page hears that the download failed, not that it completed */
    @Test
    public void refusedDownloadIsReportedAsFailed() {
        // A fresh id between 4100000 and 4199999, so no earlier run has a bought chapter for it.
        String bookId = String.valueOf(4100000 + System.nanoTime() % 100000);
        // The address names the same book and chapter 7 given to the task, with page p=1.
        PaintDownloadTask task = new PaintDownloadTask(bookId, 7, server + "/zybk/api/cartoon/page?bid=" + bookId + "&cp=7&p=1");
        task.start();

        // The wait ends on either code, so a wrong outcome fails the checks below instead of
        // timing out.
        waitUntil(() -> page.messages.contains(910003) || page.messages.contains(910005));
        assertTrue(page.messages.contains(910003));
        assertFalse(page.messages.contains(910005));
    }
}
