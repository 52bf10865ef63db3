/*
 * Exercises BEvent's on-disk log and its uploads against StandInServer. ToolsBackend collects what
 * arrives there: BEHAVIOR_LINES holds uploaded lines per topic, and REALTIME_EVENTS holds realtime
 * events. setUp points BEvent.sLogPath at a new temporary folder for each test, so the log file
 * and packed .iz files start absent. Work handed to BEvent.post runs off the test thread, so tests
 * either poll the server with waitUntil or post a latch through drain.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.behavior.EventUploader2;

import backend.StandInServer;
import backend.ToolsBackend;
import behavior.BehaviorTopics;

import com.google.gson.JsonObject;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 行为事件: 写入日志, 打包压缩后上传到日志服务器; 实时事件直接签名上报 */
@RunWith(RobolectricTestRunner.class)
public class BEventTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File mLogDir;

    @Before
    public void setUp() throws Exception {
        // The server is started before each test so uploads and realtime events have somewhere to
        // go.
        StandInServer.start();
        mLogDir = tmp.newFolder("mob_analysis");
        // The static log path must be set before any event is written, or events would go to the
        // folder of an earlier test.
        BEvent.sLogPath = mLogDir.getAbsolutePath();
    }

    @Test
    public void queuedEventsAreZippedAndPostedToTheLogServer() throws Exception {
        // A unique event id keeps lines from other runs on the shared server from matching.
        String id = "shelf_open_" + System.nanoTime();
        // 默认上传门槛 5 KB: 记够 80 条
        for (int i = 0; i < 80; i++) {
            // Each payload carries a long fixed suffix so that 80 lines exceed the upload
            // threshold.
            BEvent.event(id, "book_" + i + "_abcdefghijklmnopqrstuvwxyz0123456789");
        }
        BEvent.post(new EventUploader2());

        // All 80 lines must reach the server. The first and last checks below confirm the order is
        // kept.
        waitUntil(() -> linesOf(BehaviorTopics.DEFAULT_TOPIC, id).size() == 80);
        List<String> lines = linesOf(BehaviorTopics.DEFAULT_TOPIC, id);
        assertTrue(lines.get(0).contains("book_0_"));
        assertTrue(lines.get(79).contains("book_79_"));
        // The upload's file cleanup happens on the posting thread, so the test drains before
        // checking the folder.
        drain();
        assertFalse("the uploaded log is removed", new File(mLogDir, BEvent.LOG_FILE).exists());
        assertEquals(0, mLogDir.list((d, n) -> n.endsWith(".iz")).length);
    }

    @Test
    public void aLogBelowTheMinimumSizeWaitsOnDisk() throws Exception {
        String id = "small_" + System.nanoTime();
        // A single short event stays under the threshold.
        BEvent.event(id, "one");
        BEvent.post(new EventUploader2());
        // Draining after the post means the upload attempt has run, so the empty server list shows
        // it declined to send.
        drain();

        assertTrue(linesOf(BehaviorTopics.DEFAULT_TOPIC, id).isEmpty());
        assertTrue(new File(mLogDir, BEvent.LOG_FILE).length() > 0);
    }

    @Test
    public void aPackThatFailsKeepsTheLogsForTheNextRun() throws Exception {
        File log = new File(mLogDir, BEvent.LOG_FILE);
        Files.write(log.toPath(), "{\"event_id\":\"kept\"}\n".getBytes(StandardCharsets.UTF_8));
        // 读不出的日志(一个目录)让打包中途失败
        assertTrue(new File(mLogDir, "broken.sjbd").mkdir());
        EventConfig config = new EventConfig();
        config.logPath = mLogDir.getAbsolutePath();
        // A minimum size of 1 byte keeps the size check from stopping the run before packing
        // starts.
        config.minFileSize = 1;
        // run is called directly on the test thread, so its effects can be checked right after it
        // returns.
        new EventUploader2(config).run();

        assertTrue("the log waits for the next run", log.length() > 0);
        assertEquals(0, mLogDir.list((d, n) -> n.endsWith(".iz")).length);
    }

    @Test
    public void realtimeEventIsSignedAndStoredByTheServer() throws Exception {
        String id = "vip_click_" + System.nanoTime();
        Map<String, String> params = new HashMap<>();
        params.put("position", "shelf_top");
        // The third argument true sends the event realtime instead of writing it to the log.
        BEvent.event(id, params, true);

        waitUntil(() -> realtime(id) != null);
        JsonObject event = realtime(id);
        assertEquals("shelf_top", event.getAsJsonObject("params").get("position").getAsString());
        // os_type comes from the public parameters the sender adds, not from the params map given
        // here.
        assertEquals("android", event.getAsJsonObject("public_params").get("os_type").getAsString());
    }

    private static JsonObject realtime(String id) {
        // The map is looked up outside the lock. The scan below holds the map's lock, since the
        // server thread may append to the list.
        List<JsonObject> events = ToolsBackend.REALTIME_EVENTS.get(BID.TOPIC_REALTIME);
        if (events != null) {
            synchronized (ToolsBackend.REALTIME_EVENTS) {
                for (JsonObject e : events) {
                    if (id.equals(e.get("event_id").getAsString())) {
                        return e;
                    }
                }
            }
        }
        return null;
    }

    private static List<String> linesOf(String topic, String eventId) {
        List<String> out = new ArrayList<>();
        List<String> lines = ToolsBackend.BEHAVIOR_LINES.get(topic);
        if (lines != null) {
            synchronized (ToolsBackend.BEHAVIOR_LINES) {
                // A copy of the list is scanned. The id is matched with its quotes, so "small_1"
                // does not match a line for "small_12".
                for (String l : new ArrayList<>(lines)) {
                    if (l.contains("\"" + eventId + "\"")) {
                        out.add(l);
                    }
                }
            }
        }
        return out;
    }

    /** waits until the behaviour thread has run everything posted so far */
    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        BEvent.post(done::countDown);
        // Fails if the posted countdown has not run within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // A 10-second deadline, polled every 20 ms. A timeout throws AssertionError, which fails
        // the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
