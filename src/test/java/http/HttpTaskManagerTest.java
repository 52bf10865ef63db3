/*
 * Publishes JSON files on the server through NetBackend and requests them through the
 * HttpTaskManager singleton, asking for string responses. The first part sends two requests for
 * one url back to back, then checks both callbacks, the server's hit count and the cached file.
 * The second part cancels a request right after sending it.
 */
package http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.NetBackend;
import backend.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Merged GET tasks: requests for one url while its fetch is in flight share that fetch; every
 * caller hears the answer, which is also cached in a file. A canceled url answers no one.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTaskManagerTest {

    @Test
    public void sameUrlIsFetchedOnceAndCancelSilencesIt() throws Exception {
        StandInServer.start();
        String url = NetBackend.publish("channel.json", "{\"books\":[101,102]}".getBytes(StandardCharsets.UTF_8));
        AtomicReference<Object> first = new AtomicReference<>();
        AtomicReference<Object> last = new AtomicReference<>();
        AtomicReference<String> cachePath = new AtomicReference<>();
        HttpTaskManager manager = HttpTaskManager.getInstance();
        // Both requests are made before any answer can arrive, so the second one joins the fetch
        // the first started.
        manager.request(url, null, ResponseType.Strings, (key, u, type, result, source) -> first.set(result));
        manager.request(url, null, ResponseType.Strings, (key, u, type, result, source) -> {
            // The key handed to the callback is the path of the file that caches the answer.
            cachePath.set(key);
            last.set(result);
        });
        long end = System.currentTimeMillis() + 20000;
        // Only the later callback is awaited, for up to 20 seconds; both are expected to be set
        // once it is.
        while (last.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("{\"books\":[101,102]}", last.get());
        assertEquals("{\"books\":[101,102]}", first.get());
        // A single hit on the server shows that the two requests shared one fetch.
        assertEquals(1, NetBackend.FILES.get("channel.json").hits);
        assertEquals("{\"books\":[101,102]}", new String(Files.readAllBytes(new File(cachePath.get()).toPath()), StandardCharsets.UTF_8));

        String other = NetBackend.publish("other.json", "[]".getBytes(StandardCharsets.UTF_8));
        AtomicReference<Object> canceled = new AtomicReference<>();
        manager.request(other, null, ResponseType.Strings, (key, u, type, result, source) -> canceled.set(type));
        manager.cancel(other);
        // The 800 ms pause gives time for an answer to arrive if the cancel had not taken effect;
        // the callback must stay unset, and queues must no longer hold the url.
        Thread.sleep(800);
        assertNull(canceled.get());
        assertTrue(!manager.queues.containsKey(other));
    }
}
