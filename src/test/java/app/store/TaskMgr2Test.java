/*
 * Records reading time with TaskMgr.addReadTask and reads it back from TaskMgr2 per user and date,
 * while NetConfig.serverTimeOffset moves the server clock to chosen times of day. seconds() sums
 * one book's rows on one date, and waitUntil polls until a write shows up. The offset is static,
 * so finally resets it to 0 for whatever runs next.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.http.NetConfig;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.DATE;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import readtime.ReadTask;

/**
 * 阅读时长统计 (task.db): 同一天同一本书的时长合并; 跨过零点的一段阅读, 今天只记零点以来的秒数,
 * 其余记到昨天; 今日累计不计听书。
 */
@RunWith(RobolectricTestRunner.class)
public class TaskMgr2Test {

    @Test
    public void readingTimeIsMergedPerDaySplitAtMidnightAndCountedWithoutListening() {
        // A new user per run keeps older rows out of the sums.
        String user = "stats_" + System.nanoTime();
        Account.getInstance().saveUserInfo("", user, "1", "读者", "t0k3n", "");
        TaskMgr mgr = TaskMgr.getInstance();
        long now = System.currentTimeMillis();
        long dayBegin = DATE.getDayBegin(now);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String today = f.format(new Date(now));
        // An hour before today's start falls on the previous date.
        String yesterday = f.format(new Date(dayBegin - 3600_000L));
        try {
            // 服务器时间 00:00:20 时交来 50 秒: 今天 20 秒, 昨天 30 秒
            NetConfig.serverTimeOffset = dayBegin + 20_000L - now;
            mgr.addReadTask("501", "1", 50, "epub");
            waitUntil(() -> seconds(user, yesterday, "501") == 30);
            int first = seconds(user, today, "501");
            // A 2 s tolerance, as real time passes between setting the offset and the write.
            assertEquals(20, first, 2);

            // 中午再读 40 秒, 合并到今天这本书上; 听书另记一行
            NetConfig.serverTimeOffset = dayBegin + 12 * 3600_000L - now;
            // Server time is noon, so all 40 s fall on today.
            mgr.addReadTask("501", "1", 40, "epub");
            waitUntil(() -> seconds(user, today, "501") == first + 40);
            mgr.addReadTask("502", "1", 30, "listen");
            waitUntil(() -> seconds(user, today, "502") == 30);

            assertEquals(30, seconds(user, yesterday, "501"));
            // The accumulated total leaves out the listen row: first + 40.
            assertEquals(first + 40, TaskMgr2.getInstance().getTodayAccumulateDuration(user, today));
            // This one counts it: first = 20 gives 90.
            assertEquals(first + 40 + 30, TaskMgr2.getInstance().getTodayDuration(user));
        } finally {
            NetConfig.serverTimeOffset = 0;
        }
    }

    /**
     * Returns -1 when the book has no row that date, so waits on an exact count never pass on an
     * empty table.
     */
    private static int seconds(String user, String date, String bid) {
        Map<String, List<ReadTask>> map = TaskMgr2.getInstance().getTodayReadTimeMap(user);
        Map<String, Integer> byBook = new HashMap<>();
        for (ReadTask t : map.getOrDefault(date, java.util.Collections.emptyList())) {
            byBook.merge(t.bookId, t.readTime, Integer::sum);
        }
        return byBook.getOrDefault(bid, -1);
    }

    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idleFor moves the looper clock 20 ms, running delayed tasks due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
