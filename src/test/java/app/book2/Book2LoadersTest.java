/*
 * Runs BookReadLoader and RelatedBookLoader against ReaderBackend through the local server. Each
 * callback is collected in a list, and the test waits on the list's size so each load is checked
 * in order. Results are PageUpdateInfo or TingBookInfo objects, and the string fail marks a
 * failure callback.
 */
package app.book2;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import backend.ReaderBackend;
import backend.StandInServer;

import bookinfo.PageUpdateInfo;

import com.torbedor.iReader.app.URL;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 在线阅读的一章(book/read)和一本书关联的听书(book/relateting), 从服务端取 */
@RunWith(RobolectricTestRunner.class)
public class Book2LoadersTest {

    @Test
    public void aPublishedChapterIsShownAndOneNotYetOutIsNot() throws Exception {
        URL.useServer(StandInServer.start());
        // Book 9301 gets two chapters, so chapter 2 is the last published one.
        ReaderBackend.addChapters(9301, "序章", "第一章 出发");
        List<Object> got = new ArrayList<>();
        // The listener appends the chapter on success or fail on failure, so got.size() counts
        // finished loads.
        BookReadLoader loader = new BookReadLoader(new BookReadLoader.ChapterListener() {
            @Override
            public void onSuccess(PageUpdateInfo chapter) {
                got.add(chapter);
            }

            @Override
            public void onLoadFail() {
                got.add("fail");
            }
        });
        loader.loadChapter("9301", "2");
        waitUntil(() -> got.size() == 1);
        assertEquals(1, ((PageUpdateInfo) got.get(0)).status);
        assertEquals("第一章 出发", ((PageUpdateInfo) got.get(0)).content);
        // Chapter 3 is past the end: onSuccess is still called, but with status 0 rather than a
        // failure.
        loader.loadChapter("9301", "3");
        waitUntil(() -> got.size() == 2);
        assertEquals(0, ((PageUpdateInfo) got.get(1)).status);
        // 没有这本书: 失败
        loader.loadChapter("9399", "1");
        waitUntil(() -> got.size() == 3);
        assertEquals("fail", got.get(2));
    }

    @Test
    public void theRelatedAudioBookIsFoundAndABookWithoutOneFails() throws Exception {
        URL.useServer(StandInServer.start());
        // 9302 maps to audio book 5302; the array holds its id and then its name.
        ReaderBackend.RELATED.put(9302, new String[]{"5302", "三体(有声)"});
        List<Object> got = new ArrayList<>();
        RelatedBookLoader.RelatedListener l = new RelatedBookLoader.RelatedListener() {
            @Override
            public void onSuccess(TingBookInfo info) {
                got.add(info);
            }

            @Override
            public void onFail() {
                got.add("fail");
            }
        };
        RelatedBookLoader.getInstance().loadRelated("9302", l);
        waitUntil(() -> got.size() == 1);
        assertEquals("三体(有声)", ((TingBookInfo) got.get(0)).bookName);
        assertEquals("5302", ((TingBookInfo) got.get(0)).bookId);
        // 9303 has no entry, which leads to onFail.
        RelatedBookLoader.getInstance().loadRelated("9303", l);
        waitUntil(() -> got.size() == 2);
        assertEquals("fail", got.get(1));
        // 空书号什么也不做
        RelatedBookLoader.getInstance().loadRelated("", l);
        // The only trace checked is cacheTimes, which gets no entry.
        assertNull(RelatedBookLoader.getInstance().cacheTimes.get(""));
    }
}
