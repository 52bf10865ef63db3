/*
 * Starts TaskManager twice against the local server and records each task the listener runs by its
 * what number. After the first start it checks both tasks ran, their files were written, and the
 * offset saved under ServerDateLen equals NetConfig.serverTimeOffset. The second start is judged
 * by its POST init line in NetBackend.REQUESTS and by no task running again. @Before calls
 * PATH.init() so the work directory exists before any task file is written.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.http.NetConfig;
import backend.NetBackend;
import backend.StandInServer;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import task.TaskManager;

/**
 * Server-scheduled tasks: the start-up request posts the task ids to URL_INIT_MSG_TASK; the tasks
 * the server answers are stored and run (inline data, or data fetched from the url the task
 * names), and the server clock offset is taken from the answer's Date header. A second start asks
 * only for the tasks it has no file of, and runs nothing again.
 */
@RunWith(RobolectricTestRunner.class)
public class InitTaskTest {

    @Before
    public void startReader() {
        PATH.init(); // 阅读器启动时建立工作目录, 任务文件存在 backup/ 下
    }

    @Test
    public void startupTasksAreFetchedStoredAndRun() throws Exception {
        StandInServer.start();
        // Keyed by what with version|data as the value; a task run twice would overwrite its
        // entry, so the size counts distinct tasks.
        Map<Integer, String> ran = new TreeMap<>();
        ConfigEventListener listener = new ConfigEventListener() {
            // Config events are ignored; only message events count as runs.
            @Override
            public void onConfigEvent(int what, String tag, String cid, String oldVal, String newVal) {
            }

            @Override
            public void onMessageEvent(int what, int interval, String version, String path, String data) {
                ran.put(what, version + "|" + data);
            }
        };
        TaskManager.getInstance().startTask(RuntimeEnvironment.getApplication(), listener, "N");
        TaskManager.getInstance().flush();
        waitUntil(() -> ran.size() == 2);

        assertEquals("3|{\"switch\":1}", ran.get(2));
        assertEquals("5|{\"task\":17,\"version\":\"5\"}", ran.get(17)); // fetched from the task's url
        assertTrue(TaskManager.getInstance().checkInitialized());
        assertTrue(new File(TaskStore.getInstance().getFilePath("2")).isFile());
        assertTrue(TaskStore.getInstance().readTaskFile("17").contains("\"version\":\"5\""));
        long offset = SPHelperTemp.getInstance().getLong("ServerDateLen", Long.MIN_VALUE);
        // Found and within 5 s: the server and the test share a clock, and a Date header counts
        // whole seconds.
        assertTrue("offset from the Date header was saved", offset != Long.MIN_VALUE && Math.abs(offset) < 5000);
        assertEquals(offset, NetConfig.serverTimeOffset);

        // 再次启动: 任务文件都在且未到期, 只问没有文件的任务, 什么也不再执行
        ran.clear();
        // Requests logged from this index on belong to the second start.
        int before = NetBackend.REQUESTS.size();
        TaskManager.getInstance().startTask(RuntimeEnvironment.getApplication(), listener, "N");
        TaskManager.getInstance().flush();
        waitUntil(() -> NetBackend.REQUESTS.subList(before, NetBackend.REQUESTS.size()).stream().anyMatch(r -> r.startsWith("POST init")));
        String asked = NetBackend.REQUESTS.subList(before, NetBackend.REQUESTS.size()).stream()
                .filter(r -> r.startsWith("POST init")).findFirst().get();
        // The regex finds 2 or 17 as a whole id after '=' or ',' and before ',' or the end: ',17,'
        // matches, while ',25,' and '=6,' do not.
        assertFalse(asked, asked.matches(".*[=,](2|17)(,.*|$)"));
        assertTrue(asked, asked.contains("6,"));
        // Half a second of looper time passes before checking that nothing ran.
        idle(500);
        assertTrue(ran.isEmpty());
    }

    /**
     * Runs for the full time, with no condition to end early.
     */
    private static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep();
        }
    }

    /**
     * Idles before the first check, so posted work runs before the condition is read; throws after
     * 20 s.
     */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
