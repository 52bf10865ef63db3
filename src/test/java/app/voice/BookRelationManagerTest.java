/*
 * Robolectric tests for BookRelationManager, which links a text book to its audio edition and
 * back. setUp attaches the Application to IreaderApi, points URL at the server returned by
 * StandInServer.start(), and registers a new text/audio id pair in AudioBackend.EDITIONS. Each
 * test calls requestRelation with a collecting callback, waits for the asynchronous answer, and
 * then checks the Relation, the row that RelationDao cached and the server's hit count.
 * dispatchRelation returns false when it gets a null relation, or one that points the same way it
 * was requested.
 */
package app.voice;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.AudioBackend;
import backend.StandInServer;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.voice.entity.Relation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import voice.relation.RelationDao;

/** 关联版本: 读书时问服务端有没有听书版(听书时问文字版), 结果缓存两小时; 没有关联时不回调 */
@RunWith(RobolectricTestRunner.class)
public class BookRelationManagerTest {
    private int mText;
    private int mAudio;

    @Before
    public void setUp() throws Exception {
        // 宿主接入阅读器时交给它的 Application
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        URL.useServer(StandInServer.start());
        // The ids are built from the clock, so each test gets ids that no earlier test has cached
        // in RelationDao or added to EDITIONS. For example, a nanoTime ending in 123456 gives text
        // id 20123456 and audio id 25123456.
        mText = 20000000 + (int) (System.nanoTime() % 1000000);
        mAudio = mText + 5000000;
        synchronized (StandInServer.class) {
            // The entry holds the text id, 0, the audio id and BY_CHAPTER. The first test reads
            // that last flag back through isRelationByChapter.
            AudioBackend.EDITIONS.add(new int[]{mText, 0, mAudio, AudioBackend.BY_CHAPTER});
        }
    }

    @Test
    public void readerFindsTheAudioEditionThenUsesTheCache() {
        List<Relation> got = new ArrayList<>();
        BookRelationManager.getInstance().requestRelation(mText, BookRelationManager.TYPE_READ,
                BookRelationManager.TYPE_READ, got::add);
        // requestRelation answers on another thread, so the first call has to be waited for.
        waitUntil(() -> got.size() == 1);
        Relation r = got.get(0);
        assertEquals(mAudio, r.relationBookId);
        assertTrue(r.isRelationByChapter());
        // The server's answer is stored in RelationDao under the text id and TYPE_READ. That
        // stored row is the cache the second request reads.
        assertEquals(mText, RelationDao.getInstance().queryByBookAndType(mText, BookRelationManager.TYPE_READ).bookId);

        BookRelationManager.getInstance().requestRelation(mText, BookRelationManager.TYPE_READ,
                BookRelationManager.TYPE_READ, got::add);
        // No wait is needed here: the cached row makes the callback fire before requestRelation
        // returns.
        assertEquals(2, got.size());
        // RELATION_HITS counts server lookups for each book id. A count of 1 shows that the second
        // request never reached the server.
        assertEquals(Integer.valueOf(1), AudioBackend.RELATION_HITS.get(mText));
    }

    @Test
    public void listenerFindsTheTextEdition() {
        List<Relation> got = new ArrayList<>();
        BookRelationManager.getInstance().requestRelation(mAudio, BookRelationManager.TYPE_LISTEN,
                BookRelationManager.TYPE_LISTEN, got::add);
        waitUntil(() -> got.size() == 1);
        assertEquals(mText, got.get(0).relationBookId);
        // 关联的方向与来源相同: 无处可跳
        assertFalse(BookRelationManager.getInstance().dispatchRelation(got.get(0), BookRelationManager.TYPE_LISTEN, 0));
    }

    @Test
    public void bookWithoutEditionsGivesNoCallback() {
        List<Relation> got = new ArrayList<>();
        // This id is never added to EDITIONS, so the server has no edition to report for it.
        int lonely = mText + 1;
        BookRelationManager.getInstance().requestRelation(lonely, BookRelationManager.TYPE_READ,
                BookRelationManager.TYPE_READ, got::add);
        // Even an empty answer is written to RelationDao. Waiting for that row is the only sign
        // that the request has finished, because no callback comes.
        waitUntil(() -> RelationDao.getInstance().queryByBookAndType(lonely, BookRelationManager.TYPE_READ) != null);
        waitUntil(() -> true);
        assertTrue(got.isEmpty());
        // A null relation can't be dispatched, so dispatchRelation returns false.
        assertFalse(BookRelationManager.getInstance().dispatchRelation(null, BookRelationManager.TYPE_READ, 0));
    }
}
