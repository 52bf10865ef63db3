/*
 * Loads a book's gift data through GalvoNoManager from the server, either with one gift placed in
 * CartoonBackend.GIFTS or with none. It then checks the switch, the count and the HTML of the
 * chapter-end patch. loadData is asynchronous, so each test waits for response before reading
 * anything.
 */
package galvono;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.CartoonBackend;
import backend.StandInServer;

import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.URL;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 章末打赏: 书的打赏盒来自服务端; 收到过礼物时章末插页画出作者和送礼的读者, 没收到时开关关着不插页 */
@RunWith(RobolectricTestRunner.class)
public class GalvoNoManagerTest {
    private String mBookId;

    @Before
    public void setUp() throws Exception {
        URL.useServer(StandInServer.start());
        // A book id derived from the clock, starting from 7000000, keeps gifts added by other
        // tests away from this book.
        mBookId = String.valueOf(7000000 + System.nanoTime() % 1000000);
    }

    @Test
    public void chapterEndShowsTheAuthorAndAReadersGift() {
        Map<String, Object> gift = new LinkedHashMap<>();
        gift.put("user_nick", "书友甲");
        gift.put("gift_name", "鲜花");
        gift.put("default_comment", "写得真好");
        synchronized (StandInServer.class) {
            // computeIfAbsent gives the book its own list on first use, and the add happens while
            // holding the StandInServer class lock.
            CartoonBackend.GIFTS.computeIfAbsent(mBookId, k -> new ArrayList<>()).add(gift);
        }
        GalvoNoManager manager = new GalvoNoManager(mBookId);
        manager.loadData();
        waitUntil(() -> manager.response != null);
        assertTrue(manager.isGiftSwitchOn());
        assertEquals(1, manager.getCount());

        // Patch 0 carries UTF-8 HTML that links to this book's author page and names the giver and
        // the comment.
        JNIChapterPatchItem patch = manager.getPatchItem(0);
        String html = new String(patch.htmlData, StandardCharsets.UTF_8);
        assertTrue(html, html.contains("author?bookId=" + mBookId) && html.contains("书友甲") && html.contains("写得真好"));
        // The author name comes back as the prefix 作者 followed by the book id.
        assertEquals("作者" + mBookId, manager.getAuthor().authorName);
    }

    @Test
    public void bookWithoutGiftsGetsNoPatch() {
        GalvoNoManager manager = new GalvoNoManager(mBookId);
        manager.loadData();
        waitUntil(() -> manager.response != null);
        assertFalse(manager.isGiftSwitchOn());
        // With no gifts the switch is off and getPatchItem returns null, so no page is inserted.
        assertNull(manager.getPatchItem(0));
    }
}
