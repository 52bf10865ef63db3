/*
 * Decides whether a cold- or warm-launch splash ad may show by comparing elapsed time with
 * intervals kept in SPHelperTemp, and starts or stops AdService with intents. applyIntervalConfig
 * writes both intervals from a JSON config. recordAdShowTime stamps the last show twice: in
 * seconds in SPHelper, which the cold check reads, and in milliseconds in
 * ActivityBase.mCurrentTime, which the warm check reads. When a check refuses, reportNoAdReason
 * sends an expose event with the reason. The warm interval is cached in memory after its first
 * read, so a later applyIntervalConfig only takes effect once that cache is back at -1.
 */
package ad.schedule;

import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.ad.AdService;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 开屏广告展示间隔及任务服务控制
 */
public class AdScheduler {

    //冷启动开屏广告间隔时间 单位:minute
    public static final String SP_KEY_COLD_INTERVAL = "KEY_SP_COLD_AD_INTERVAL_TIME";

    //热启动开屏广告间隔时间 单位:minute
    public static final String SP_KEY_WARM_INTERVAL = "KEY_SP_WARM_AD_INTERVAL_TIME";
    //第三方开屏广告，上次的展示时间
    public static final String SP_KEY_LAST_AD_TIME = "SP_THIRDAD_LAST_TIME";

    public static final String SP_NAME = "com.torbedor.iReader.SharedPreferences";
    public static final int DEFAULT_COLD_INTERVAL_MINUTES = 15;
    public static final int DEFAULT_WARM_INTERVAL_MINUTES = 15;
    public static final int MILLIS_PER_MINUTE = 1000 * 60;

    public static final String ACTION_UPDATE_TASK_TIME = "action_updatetasktime";
    public static final String ACTION_TASK_TRIGGER = "action_tasktrigger";

    // 热启动广告间隔缓存，避免多次读取 SP
    public static int cachedWarmIntervalMinutes = -1;
    // -100 表示尚未读取，避免每次都通过反射读取
    public static int cachedMultiProcessMode = -100;

    /**
     * 更新任务时间
     *
     * @param context
     * @param name     任务名
     * @param interval 任务时间(分钟)
     */
    public static void updateTaskTime(Context context, String name, int interval) {
        if (context == null) {
            return;
        }
        // The action string lets AdService tell this request apart from ACTION_TASK_TRIGGER. Both
        // are plain startService calls, so the service is created on first use.
        Intent intent = new Intent(context, AdService.class);
        intent.setAction(ACTION_UPDATE_TASK_TIME);
        intent.putExtra("name", name);
        intent.putExtra("interval", interval);
        context.startService(intent);
    }

    /**
     * 触发检查任务
     *
     * @param context
     */
    public static void triggerTasks(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, AdService.class);
        intent.setAction(ACTION_TASK_TRIGGER);
        context.startService(intent);
    }

    /**
     * 是否展示热启动广告
     */
    public static boolean isWarmLaunchAdEnable() {
        // Elapsed time since ActivityBase.mCurrentTime was last set. abs keeps the delta
        // non-negative even if the wall clock moved backwards.
        long timeDelta = Math.abs(System.currentTimeMillis() - ActivityBase.mCurrentTime);
        // -1 means the cache is still unread, so only the first call reads preferences.
        if (cachedWarmIntervalMinutes == -1) {
            cachedWarmIntervalMinutes = SPHelperTemp.getInstance().getInt(SP_KEY_WARM_INTERVAL, DEFAULT_WARM_INTERVAL_MINUTES);
        }
        // A stored value of zero or below falls back to 15 minutes, and that fallback is cached
        // too.
        if (cachedWarmIntervalMinutes <= 0) {
            cachedWarmIntervalMinutes = DEFAULT_WARM_INTERVAL_MINUTES;
        }
        // Example: 15 minutes gives 15 * 60 * 1000 = 900000 ms, and an ad shows once timeDelta
        // reaches that.
        int adWarmIntervalTime = cachedWarmIntervalMinutes * 60 * 1000;
        boolean showAd = timeDelta >= adWarmIntervalTime;
        LOG.d("ad2 isWarmLaunchAdEnable adWarmIntervalTime: " + adWarmIntervalTime + " timeDelta: " + timeDelta + " showAd: " + showAd);

        //增加无广告上报逻辑
        if (!showAd && timeDelta > MILLIS_PER_MINUTE) {
            // Only refusals more than one minute after the last stamp are reported, so a launch
            // right after an ad is not counted.
            reportNoAdReason("3-开屏广告热启动时间间隔不满足");
        }
        return showAd;
    }

    /**
     * 记录上一次展示过第三方广告的时间戳
     */
    public static void recordAdShowTime() {
        // Saved as int seconds, which isColdLaunchAdEnable multiplies back by 1000. The in-memory
        // millisecond value feeds isWarmLaunchAdEnable.
        SPHelper.getInstance().setInt(SP_KEY_LAST_AD_TIME, (int) (System.currentTimeMillis() / 1000));
        ActivityBase.mCurrentTime = System.currentTimeMillis();
        LOG.d("ad2 updateAdShowTime----------------");
    }

    /**
     * 是否展示冷启动广告
     *
     * @return
     */
    public static boolean isColdLaunchAdEnable() {
        // With no saved value this is 0, so the delta is the whole time since the epoch and the
        // first cold launch always passes.
        long lastAdTime = SPHelper.getInstance().getInt(SP_KEY_LAST_AD_TIME, 0) * 1000L;

        final long currentTimeMillis = System.currentTimeMillis();
        long timeDelta = Math.abs(currentTimeMillis - lastAdTime);
        // The cast makes the multiplication long. Example: 15 gives 900000 ms. A stored 0, which
        // applyIntervalConfig allows for cold starts, lets every launch pass.
        long timeIntervalLimit = SPHelperTemp.getInstance().getInt(
                SP_KEY_COLD_INTERVAL, DEFAULT_COLD_INTERVAL_MINUTES) * (long) MILLIS_PER_MINUTE;
        boolean showAd = timeDelta >= timeIntervalLimit;
        LOG.d("ad2 isColdLaunchAdEnable timeIntervalLimit: " + timeIntervalLimit + " timeDelta: " + timeDelta + " lastAdTime: " + lastAdTime +",currentTimeMillis:"+currentTimeMillis+" showAd: " + showAd);
        //增加无广告上报逻辑
        if (!showAd) {
            // Unlike the warm check, every cold refusal is reported, with no one-minute floor.
            reportNoAdReason("4-开屏广告冷启动时间间隔不满足");
        }
        return showAd;
    }

    /**
     * 结束服务
     *
     * @param context
     */
    public static void stopAdService(Context context) {
        if (context == null) {
            return;
        }
        context.stopService(new Intent(context, AdService.class));
    }

    /**
     * Looks up Context.MODE_MULTI_PROCESS by reflection and caches it. On any of the caught
     * failures it caches MODE_PRIVATE instead, so reflection runs at most once per process unless
     * it throws something else.
     */
    public static int getMultiProcessMode() {
        if (cachedMultiProcessMode != -100) {
            return cachedMultiProcessMode;
        }
        // 通过反射读取 MODE_MULTI_PROCESS，失败时回退为 MODE_PRIVATE
        try {
            Field field = Context.class.getField("MODE_MULTI_PROCESS");
            cachedMultiProcessMode = field.getInt(null);
            return cachedMultiProcessMode;
        } catch (IllegalArgumentException e) {
            LOG.E("log", e.getMessage());
        } catch (IllegalAccessException e) {
            LOG.E("log", e.getMessage());
        } catch (NoSuchFieldException e) {
            LOG.E("log", e.getMessage());
        }
        cachedMultiProcessMode = Context.MODE_PRIVATE;
        return Context.MODE_PRIVATE;
    }

    /**
     * 解析配置中的展示间隔（冷/热启动），并保存到 SP
     */
    public static void applyIntervalConfig(JSONObject jsonConf) {
        if (jsonConf == null) {
            return;
        }
        int adCodeIntervalTime = jsonConf.optInt("7.7thirdAdIntervalTime",
                DEFAULT_COLD_INTERVAL_MINUTES);
        int warmCodeIntervalTime = jsonConf.optInt("Android_WarmStart",
                DEFAULT_WARM_INTERVAL_MINUTES);
        // The cold interval may be 0 (no wait), but the warm one may not. Negative cold values and
        // non-positive warm values become 15.
        if (adCodeIntervalTime < 0) {
            adCodeIntervalTime = DEFAULT_COLD_INTERVAL_MINUTES;
        }
        if (warmCodeIntervalTime <= 0) {
            warmCodeIntervalTime = DEFAULT_WARM_INTERVAL_MINUTES;
        }
        // Stored in SPHelperTemp, the store both launch checks read.
        SPHelperTemp.getInstance().setInt(SP_KEY_COLD_INTERVAL, adCodeIntervalTime);
        SPHelperTemp.getInstance().setInt(SP_KEY_WARM_INTERVAL, warmCodeIntervalTime);
    }

    /**
     * 上报开屏无广告原因
     *
     * @param reason
     */
    public static void reportNoAdReason(String reason) {
        LOG.d("ad2 reportNoAdReason reason: " + reason);
        HashMap<String, String> maps = new HashMap<>();
        // Fixed page fields, so every no-ad event differs only in show_reason.
        maps.put("page_type", "screen_mine");
        maps.put("page_name", "商业化开屏");
        maps.put("cli_res_type", "expose");
        maps.put("show_reason", reason);
        BEvent.showEvent(maps, true, null);
    }

}
