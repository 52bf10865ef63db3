/*
 * Checks AdScheduler's launch-ad spacing and AdService's scheduled tasks under Robolectric. The
 * first test feeds interval configs and reads the cold and warm launch gates right after a show is
 * recorded. The second seeds the task table and last-trigger times in AdScheduler's preferences
 * and creates the service. It then counts the task's broadcasts as the service handles trigger and
 * interval-update intents.
 */
package ad.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torbedor.iReader.ad.AdService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** 开屏广告的间隔, 以及广告后台服务按间隔触发定时任务 */
@RunWith(RobolectricTestRunner.class)
public class AdSchedulerTest {

    private static final String TASK = "com.torbedor.ad.task.preload";

    @Test
    public void coldLaunchAdsAreSpacedByTheConfiguredInterval() throws Exception {
        // Sets 30 minutes between ads, through the config key the scheduler reads.
        AdScheduler.applyIntervalConfig(new JSONObject().put("7.7thirdAdIntervalTime", 30));
        AdScheduler.recordAdShowTime();
        assertFalse("shown just now", AdScheduler.isColdLaunchAdEnable());
        assertFalse(AdScheduler.isWarmLaunchAdEnable());

        // 间隔设为 0: 每次冷启动都可出; 负数回到默认 15 分钟
        AdScheduler.applyIntervalConfig(new JSONObject().put("7.7thirdAdIntervalTime", 0));
        assertTrue(AdScheduler.isColdLaunchAdEnable());
        AdScheduler.applyIntervalConfig(new JSONObject().put("7.7thirdAdIntervalTime", -5));
        // The 15-minute default applies, and the show recorded moments ago still falls inside it.
        assertFalse(AdScheduler.isColdLaunchAdEnable());
    }

    @Test
    public void adServiceTriggersDueTasksOncePerInterval() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = app.getSharedPreferences(AdScheduler.SP_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Seeds a 30-minute task last run one second ago; commit writes synchronously, so the
        // values are in place when the service is created.
        sp.edit()
                .putString(ScheduleTaskManager.PREFS_KEY_TASK_INFO,
                        "{\"tasks\":[{\"name\":\"" + TASK + "\",\"interval\":30}]}")
                .putString(ScheduleTaskManager.PREFS_KEY_TASK_TIME,
                        "{\"times\":[{\"name\":\"" + TASK + "\",\"timestamp\":" + (now - 1000) + "}]}")
                .commit();

        ServiceController<AdService> service = Robolectric.buildService(AdService.class).create();
        // Creating the service alone sends the task broadcast once.
        assertEquals(1, triggered(app));
        ScheduleTaskManager.TaskInfo info = service.get().taskManager.mTaskInfo.get(TASK);
        // The 30 stored minutes come back as 60, so the next trigger is about an hour away; the
        // 5-second slack in the next check allows for time spent in create.
        assertEquals("intervals under an hour are raised", 60, info.intervalMinutes);
        long next = info.nextTriggerMillis;
        assertTrue(next >= now + 60 * 60 * 1000L - 5000);

        // 未到期: 再检查不触发
        service.withIntent(new Intent(app, AdService.class).setAction(AdScheduler.ACTION_TASK_TRIGGER)).startCommand(0, 1);
        assertEquals(1, triggered(app));

        // 改间隔: 下次时间顺延, 并存下来
        service.withIntent(new Intent(app, AdService.class).setAction(AdScheduler.ACTION_UPDATE_TASK_TIME)
                .putExtra("name", TASK).putExtra("interval", 120)).startCommand(0, 2);
        assertEquals(next + 60 * 60 * 1000L, info.nextTriggerMillis);
        assertTrue(sp.getString(ScheduleTaskManager.PREFS_KEY_TASK_TIME, "").contains(String.valueOf(info.nextTriggerMillis)));
    }

    /**
     * Counts every recorded broadcast carrying the task's action, so each trigger adds one.
     */
    private static int triggered(Application app) {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (TASK.equals(i.getAction())) {
                actions.add(i.getAction());
            }
        }
        return actions.size();
    }
}
