/*
 * Tests HttpRequest against StandInServer's file host. Each request gets an Events listener before
 * it is started. The listener records every event code and copies the header map carried by event
 * 10. It counts down a latch on the first of codes 0, 5, 6, 7 or 9, whose data becomes the result,
 * and await blocks up to 20 seconds for it. The tests cover posting and reading back files and
 * forms, a Range-resumed download, Last-Modified checks that skip or repeat a download, error
 * messages, and cache modes on one reused channel.
 */
package app.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.NetBackend;
import backend.ShellBackend;
import backend.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reader's http channel against the stand-in file host: GET, POST of bytes and of a form, a
 * download resumed with Range, a conditional download answered 304, and a failing status.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    /**
     * Base URL returned by StandInServer.start; NetBackend's path constants are appended to it.
     */
    private String mBase;

    @Before
    public void setUp() throws Exception {
        mBase = StandInServer.start();
    }

    /** Runs a request and collects its events until the last one (0, 5, 6, 7 or 9) */
    private static final class Events implements HttpEventListener {
        /**
         * Every event code in arrival order; tests inspect the last one and whether progress codes
         * appeared.
         */
        final List<Integer> codes = new ArrayList<>();
        /**
         * Counted down once; any later final event only overwrites last.
         */
        final CountDownLatch done = new CountDownLatch(1);
        Object last;
        Map<String, String> headers;

        @Override
        public synchronized void onHttpEvent(AbstractHttpRequest request, int event, Object data) {
            codes.add(event);
            if (event == 10) {
                // Copied into a LinkedHashMap here, so later changes to the map the request passed
                // cannot alter what the test reads.
                headers = new LinkedHashMap<>((Map<String, String>) data);
            }
            if (event == 0 || event == 5 || event == 6 || event == 7 || event == 9) {
                last = data;
                done.countDown();
            }
        }

        Events await() throws InterruptedException {
            assertTrue("request finished", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    /**
     * Only attaches the listener; the caller starts the request afterwards, so no event can arrive
     * before the listener is set.
     */
    private static Events run(HttpRequest request) {
        Events events = new Events();
        request.setListener(events);
        return events;
    }

    @Test
    public void postedBytesAreServedBackAndFormsAreKept() throws Exception {
        byte[] body = "第一章 开始".getBytes(StandardCharsets.UTF_8);
        HttpRequest post = new HttpRequest();
        Events posted = run(post);
        // The host stores the posted bytes and answers with JSON whose size must equal the UTF-8
        // length of the body.
        post.postBytes(mBase + NetBackend.FILES_PATH + "notes.txt", body);
        JSONObject answer = new JSONObject((String) posted.await().last);
        assertEquals(body.length, answer.getInt("size"));

        HttpRequest get = new HttpRequest();
        Events got = run(get);
        get.getBytes(mBase + NetBackend.FILES_PATH + "notes.txt");
        assertArrayEquals(body, (byte[]) got.await().last);
        // Header names are read in lower case; content-length must match the stored body.
        assertEquals(String.valueOf(body.length), got.headers.get("content-length"));

        Map<String, String> form = new LinkedHashMap<>();
        form.put("nick", "读者 A");
        form.put("level", "3");
        HttpRequest formPost = new HttpRequest();
        Events formed = run(formPost);
        // The form posted to KV_PATH comes back as JSON with each field as a string, including
        // "3".
        formPost.postForm(mBase + NetBackend.KV_PATH, form);
        JSONObject kept = new JSONObject((String) formed.await().last);
        assertEquals("读者 A", kept.getString("nick"));
        assertEquals("3", kept.getString("level"));
    }

    @Test
    public void downloadResumesWithRangeAndIsSkippedWhenNotModified() throws Exception {
        byte[] data = new byte[100 * 1024];
        // A fixed seed gives the same 102400 bytes on every run.
        new Random(7).nextBytes(data);
        String url = NetBackend.publish("book.bin", data);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.bin.tmp");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data, 0, 40000); // an earlier, broken-off download
        }

        HttpRequest resume = new HttpRequest();
        Events events = run(resume);
        // file.length() is 40000 here, so the header reads "bytes=40000-" and the host sends the
        // remaining 62400 bytes.
        resume.addHeader("Range", "bytes=" + file.length() + "-");
        resume.downloadToFile(url, file.getPath());
        Object result = events.await().last;
        assertEquals(Integer.valueOf(7), events.codes.get(events.codes.size() - 1));
        // downloadedBytes counts only this transfer: 102400 - 40000 = 62400, not the whole file.
        assertEquals(data.length - 40000, ((DownloadInfo2) result).downloadedBytes);
        // Codes 4 and 8 must both appear among the events before the final 7.
        assertTrue("progress events came", events.codes.contains(4) && events.codes.contains(8));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The host logs each request as method, file name and Range, followed by a trailing space.
        assertTrue(NetBackend.REQUESTS.contains("GET book.bin bytes=40000- "));

        // the same file asked again with its Last-Modified: 304, nothing downloaded
        String lastModified = events.headers.get("last-modified");
        File copy = new File(file.getParent(), "book.bin.2");
        HttpRequest again = new HttpRequest();
        Events second = run(again);
        // Sends the Last-Modified value from the first download's headers; the host answers 304
        // and the last event is 9.
        again.downloadIfModified(url, copy.getPath(), lastModified);
        second.await();
        assertEquals(Integer.valueOf(9), second.codes.get(second.codes.size() - 1));
        assertEquals(304, again.statusCode);

        // a new version on the host is downloaded again
        Thread.sleep(1100);
        // HTTP dates have one-second resolution, so the sleep above makes the republished file's
        // Last-Modified differ from the saved one, and the conditional download fetches it.
        NetBackend.publish("book.bin", "v2".getBytes(StandardCharsets.UTF_8));
        HttpRequest third = new HttpRequest();
        Events changed = run(third);
        third.downloadIfModified(url, copy.getPath(), lastModified);
        changed.await();
        assertEquals("v2", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        // The request exposes the new Last-Modified, which must differ from the old value.
        assertTrue(third.lastModified != null && !third.lastModified.equals(lastModified));
    }

    @Test
    public void failingStatusOrEmptyUrlGivesAnError() throws Exception {
        HttpRequest missing = new HttpRequest();
        Events events = run(missing);
        missing.downloadFileOverwrite(mBase + NetBackend.FILES_PATH + "absent.bin",
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "absent.bin").getPath());
        // A 404 is reported as "status error:404" and leaves no file at the target path.
        assertEquals("status error:404", events.await().last);
        assertTrue(!new File(RuntimeEnvironment.getApplication().getCacheDir(), "absent.bin").exists());

        HttpRequest empty = new HttpRequest();
        Events none = run(empty);
        // An empty URL fails with "url is null" through the same listener.
        empty.doGet("");
        assertEquals("url is null", none.await().last);
    }

    /** A form upload the host fails: the picture the caller keeps is still on the phone */
    @Test
    public void aFailedFormUploadKeepsTheFileTheCallerKeeps() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.jpg");
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        HttpRequest upload = new HttpRequest();
        Events events = run(upload);
        // With its last argument true, the upload still leaves the picture in place after the host
        // answers 500.
        upload.uploadFormFile(mBase + ShellBackend.PAGE_PATH + "broken_upload", new HashMap<>(), picture.getPath(), true);
        assertEquals("status error:500", events.await().last);
        assertTrue(picture.exists());
    }

    /** One channel fetches a cached page, then another page: the first page's cache keeps its own answer */
    @Test
    public void aLaterRequestOnTheSameChannelLeavesTheEarlierCacheAlone() throws Exception {
        String shelf = NetBackend.publish("shelf.txt", "书架".getBytes(StandardCharsets.UTF_8));
        String ranks = NetBackend.publish("ranks.txt", "排行".getBytes(StandardCharsets.UTF_8));
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        HttpRequest channel = new HttpRequest();
        // One listener serves both requests on this channel, queuing the data of events 0 and 5 so
        // each poll gets the next answer in order.
        channel.setListener((request, event, data) -> {
            if (event == 0 || event == 5) {
                answers.add(data);
            }
        });
        // CACHE_THEN_NET leaves the shelf answer in the cache, where the last request reads it.
        channel.getWithCache(shelf, HttpRequest.CacheMode.CACHE_THEN_NET.getValue(), 0);
        assertEquals("书架", answers.poll(20, TimeUnit.SECONDS));
        // prepare is called before the channel is reused for the second URL.
        channel.prepare();
        // The ranks page uses NET_ONLY; afterwards the shelf entry must still hold "书架".
        channel.getWithCache(ranks, HttpRequest.CacheMode.NET_ONLY.getValue(), 0);
        assertEquals("排行", answers.poll(20, TimeUnit.SECONDS));

        AtomicReference<String> cached = new AtomicReference<>();
        HttpRequest fromCache = new HttpRequest();
        // The callback receives the cached text and returns true.
        fromCache.setCacheCallback(text -> {
            cached.set(text);
            return true;
        });
        // No wait follows this call, so in CACHE_ONLE mode the callback has run by the time
        // getWithCache returns.
        fromCache.getWithCache(shelf, HttpRequest.CacheMode.CACHE_ONLE.getValue(), 0);
        assertEquals("书架", cached.get());
    }
}
