/*
 * Checks that reading time recorded by TaskMgr reaches the server as a per-book total. It starts
 * the server from StandInServer, saves a new user in Account, adds two sessions for the same book,
 * and after each waits until TaskMgr2 reports the seconds for today before uploading.
 * ToolsBackend.READ_SECONDS holds what the server received, keyed by user and then by keys ending
 * in "|" plus the book id, and seconds() sums those entries.
 */
package com.torbedor.iReader.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.store.TaskMgr2;

import backend.StandInServer;
import backend.ToolsBackend;

import com.torbedor.iReader.account.Account;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import readtime.ReadTask;

/** 阅读时长任务: 记录后以表单上报, 服务器按用户、日期、书累计 */
@RunWith(RobolectricTestRunner.class)
public class TaskMgrTest {

    @Test
    public void readTimeIsRecordedThenReported() throws Exception {
        StandInServer.start();
        String user = "reader_" + System.nanoTime();
        Account.getInstance().saveUserInfo("", user, "1", "读者", "t0k3n", "");
        TaskMgr mgr = TaskMgr.getInstance();

        mgr.addReadTask("10086", "1", 30, "epub");
        waitUntil(() -> recorded(user) >= 30); // sessions end apart: the second adds to the first
        mgr.addReadTask("10086", "2", 20, "epub");
        waitUntil(() -> recorded(user) >= 50);
        // Upload starts only after both sessions are recorded, so the server should receive 30 +
        // 20 = 50 seconds.
        mgr.uploadTasks(user);

        // Also waiting for uploading to turn false keeps the assert from reading the total while
        // sending is still in progress.
        waitUntil(() -> seconds(user, "10086") > 0 && !mgr.uploading);
        assertEquals(50, seconds(user, "10086"));
        assertFalse(mgr.uploading);
    }

    /** the records are written on the task thread: seconds recorded today */
    private static int recorded(String user) {
        int sum = 0;
        try {
            // Sums the read time over every task list returned for today; any exception counts as
            // zero, so the wait simply retries.
            for (List<ReadTask> tasks : TaskMgr2.getInstance().getTodayReadTimeMap(user).values()) {
                for (ReadTask task : tasks) {
                    sum += task.getReadTime();
                }
            }
        } catch (Exception e) {
            return 0;
        }
        return sum;
    }

    private static int seconds(String user, String bid) {
        Map<String, Integer> m = ToolsBackend.READ_SECONDS.get(user);
        int sum = 0;
        if (m != null) {
            synchronized (ToolsBackend.READ_SECONDS) {
                for (Map.Entry<String, Integer> e : m.entrySet()) {
                    // Matches every key for this book whatever comes before the bar, so entries
                    // under different prefixes add together.
                    if (e.getKey().endsWith("|" + bid)) {
                        sum += e.getValue();
                    }
                }
            }
        }
        return sum;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
