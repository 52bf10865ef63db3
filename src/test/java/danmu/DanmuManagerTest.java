/*
 * Exercises DanmuManager against the server started by StandInServer. One manager sends a comment
 * for page 2 of a book, and a second manager loads that page's list and the per-page counts.
 * CartoonBackend.DANMUS shows what the server stored. The requests run off the test thread, so
 * each step waits on danmuCount or the owner's readCounts before asserting.
 */
package danmu;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.cartoon.BookCache;

import backend.CartoonBackend;
import backend.StandInServer;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 漫画弹幕: 发一条, 别的读者翻到这一页时取到它(在它的弹道上), 章节的每页弹幕数也跟着变 */
@RunWith(RobolectricTestRunner.class)
public class DanmuManagerTest {
    private String mBookId;

    @Before
    public void setUp() throws Exception {
        // URL points at the freshly started server before any request is made, and the saved user
        // info gives the requests an account.
        URL.useServer(StandInServer.start());
        Account.getInstance().saveUserInfo("", "danmu_reader", "1", "读者", "t0ken", "");
        // A book id derived from the clock keeps comments stored by earlier tests out of this
        // run's page.
        mBookId = String.valueOf(3000000 + System.nanoTime() % 1000000);
    }

    @Test
    public void publishedDanmuReachesOtherReadersOfThePage() {
        BookCache.PageEntry page = page();
        DanmuManager mine = new DanmuManager();
        mine.sendDanmu("  这一页画得真好\n", page);
        waitUntil(() -> mine.danmuCount == 1);
        // The server keys comments by book id, the book's chapterCount 7 and the page index 2,
        // joined by '|'. The stored content has had its leading spaces and trailing newline
        // trimmed.
        List<java.util.Map<String, Object>> kept = CartoonBackend.DANMUS.get(mBookId + "|7|2");
        assertEquals("这一页画得真好", kept.get(0).get("content"));

        BookCache.PageEntry other = page();
        DanmuManager theirs = new DanmuManager();
        theirs.loadDanmuList(other);
        waitUntil(() -> theirs.danmuCount == 1);
        List<Danmu> onArc = theirs.arcs.get(0).getDanmus();
        // The sent comment is expected as the last entry on the first arc of the reader who loaded
        // the page.
        assertEquals("这一页画得真好", onArc.get(onArc.size() - 1).content);

        theirs.loadReadCounts(other);
        waitUntil(() -> other.owner.readCounts != null && other.owner.readCounts.get(2) != null);
        // readCounts maps a page index to its comment count, so page 2 now reads 1.
        assertEquals(Integer.valueOf(1), other.owner.readCounts.get(2));
    }

    @Test
    public void danmuSentOnAViewTooShortForAnyArcIsCounted() {
        DanmuManager manager = new DanmuManager();
        // A view 1 pixel high leaves room for no arc, yet the sent comment must still raise
        // danmuCount to 1.
        manager.layout(0, 0, 400, 1);
        manager.sendDanmu("好看", page());
        waitUntil(() -> manager.danmuCount == 1);
    }

    @Test
    public void emptyDanmuIsNotSent() {
        DanmuManager manager = new DanmuManager();
        manager.sendDanmu("", page());
        // An empty string is refused before any request is made, so currentRequest stays null and
        // nothing is counted.
        assertNull(manager.currentRequest);
        assertEquals(0, manager.danmuCount);
    }

    private BookCache.PageEntry page() {
        BookCache book = new BookCache();
        book.bookId = mBookId;
        book.chapterCount = 7;
        book.title = "漫画" + mBookId;
        // Each call builds a new BookCache, so the two managers share only the book id and never
        // the cache object.
        BookCache.PageEntry page = new BookCache.PageEntry(book);
        page.index = 2;
        return page;
    }
}
