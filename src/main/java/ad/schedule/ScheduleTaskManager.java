/*
 * Keeps named periodic tasks and fires each one as a broadcast, with the task name as the action,
 * once its due time passes. loadTasks must run first. It builds mTaskInfo once from two JSON
 * strings in shared preferences (task definitions and saved due times), then gives any task
 * without a saved time a due time one interval from now. checkAndTrigger and updateTaskInterval do
 * nothing before that. Every change to due times is written back through saveTaskTimes. Intervals
 * are in minutes and never below 60.
 */
package ad.schedule;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.tools.LOG;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定时任务管理类
 */
public class ScheduleTaskManager {
    public static final String TAG_SCHEDULE_TASK = "ScheduleTask";
    public static final String PREFS_KEY_TASK_INFO = "ScheduleTaskInfo";
    public static final String PREFS_KEY_TASK_TIME = "ScheduleTaskTime";
    public static final String JSON_KEY_TASKS = "tasks";
    public static final String JSON_KEY_TIMES = "times";
    public static final String JSON_KEY_NAME = "name";
    public static final String JSON_KEY_INTERVAL = "interval";
    public static final String JSON_KEY_TIMESTAMP = "timestamp";
    public static final int DEFAULT_INTERVAL_MINUTES = 60;

    /**
     * 任务信息
     */
    public class TaskInfo {
        public String taskName;
        public int intervalMinutes;
        /**
         * The next due time in wall-clock ms. 0 means not yet set.
         */
        public long nextTriggerMillis = 0L;
    }

    /**
     * Keyed by task name. It stays null until loadTasks runs, so it also serves as the loaded
     * flag.
     */
    public Map<String, TaskInfo> mTaskInfo;

    public void checkAndTrigger(Context context) {
        LOG.D("schedule2", "checkAndTrigger mTaskInfo: " + mTaskInfo);
        if (mTaskInfo == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        Boolean isSaveTime = false;
        Iterator iterator = mTaskInfo.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TaskInfo> entry = (Map.Entry<String, TaskInfo>) iterator.next();
            TaskInfo taskInfo = entry.getValue();
            // Example: interval 60, current time T. A saved due time below T (overdue) or above
            // T+3600000 (clock moved back) fires now and is reset to T+3600000. Anything in
            // between waits.
            long nextTriggerMillis = taskInfo.nextTriggerMillis;
            //lastTriggerMillis为0时，loadTasks里面会兜底。不会进入以下的逻辑
            if (nextTriggerMillis != 0L && (nextTriggerMillis < currentTime || taskInfo.intervalMinutes * 60 * 1000 + currentTime < nextTriggerMillis)) {
                // 如果记录的触发时间小于当前时间（任务到期了),或者大于从现在起一个间隔之后的时间（修改了系统时间至过去）,则立即触发一次
                // 并将下次执行时间改为从现在开始一个定时间隔之后
                taskInfo.nextTriggerMillis = currentTime + taskInfo.intervalMinutes * 60 * 1000;
                isSaveTime = true;
                LOG.D("schedule2", "checkAndTrigger sendBroadcast name: " + taskInfo.taskName);
                // Receivers must register for the task name itself, since that is the broadcast
                // action.
                context.sendBroadcast(new Intent(taskInfo.taskName));
            }
        }
        // Writes only when at least one due time changed in this pass.
        if (isSaveTime) {
            saveTaskTimes(context);
        }
    }

    public void loadTasks(Context context) {
        // Loads once per instance; later calls keep the in-memory state.
        if (mTaskInfo != null) {
            return;
        }
        // Assigned before reading, so a failed preference read still leaves an empty, non-null
        // map, and checkAndTrigger then finds nothing to run.
        mTaskInfo = new ArrayMap<>();
        String scheduleTaskInfo = "";
        String scheduleTaskTime = "";
        try {
            SharedPreferences sp = context.getSharedPreferences(AdScheduler.SP_NAME, AdScheduler.getMultiProcessMode());
            if (sp != null) {
                scheduleTaskInfo = sp.getString(PREFS_KEY_TASK_INFO, "");
                scheduleTaskTime = sp.getString(PREFS_KEY_TASK_TIME, "");
            }
        } catch (Exception e) {
            return;
        }

        // Empty or malformed JSON throws and stops parsing at that point. Tasks parsed before it
        // stay in the map, and the loop below fills their due times.
        try {
            // 读取设置的预加载任务
            JSONObject tasks = new JSONObject(scheduleTaskInfo);
            JSONArray taskList = tasks.getJSONArray(JSON_KEY_TASKS);

            int size = taskList.length();
            for (int i = 0, j = size; i < j; i++) {
                TaskInfo taskInfo = new TaskInfo();
                JSONObject task = taskList.getJSONObject(i);
                taskInfo.taskName = task.getString(JSON_KEY_NAME);
                taskInfo.intervalMinutes = task.getInt(JSON_KEY_INTERVAL);
                // Intervals under 60 minutes are raised to 60, so no task fires more often than
                // hourly.
                if (taskInfo.intervalMinutes < DEFAULT_INTERVAL_MINUTES) {
                    taskInfo.intervalMinutes = DEFAULT_INTERVAL_MINUTES;
                }
                // 0 marks a due time not yet known. A saved timestamp overwrites it in the next
                // loop.
                taskInfo.nextTriggerMillis = 0L;
                mTaskInfo.put(taskInfo.taskName, taskInfo);
            }

            // 读取执行时间
            JSONObject times = new JSONObject(scheduleTaskTime);
            JSONArray timeList = times.getJSONArray(JSON_KEY_TIMES);
            size = timeList.length();
            for (int i = 0, j = size; i < j; i++) {
                JSONObject time = timeList.getJSONObject(i);
                String name = time.getString(JSON_KEY_NAME);
                long timestamp = time.getLong(JSON_KEY_TIMESTAMP);
                TaskInfo taskInfo = mTaskInfo.get(name);
                // Saved times for names no longer defined are skipped here and drop out at the
                // next save.
                if (taskInfo != null) {
                    taskInfo.nextTriggerMillis = timestamp;
                }
            }
        } catch (JSONException jsonException) {
        }

        long currentTime = System.currentTimeMillis();
        Boolean isSaveTime = false;
        Iterator iterator = mTaskInfo.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TaskInfo> entry = (Map.Entry<String, TaskInfo>) iterator.next();
            TaskInfo taskInfo = entry.getValue();
            // Example: a new task with interval 60, loaded at T, is first due at T+3600000, not
            // immediately.
            if (taskInfo.nextTriggerMillis == 0L) {
                // 如果还没有记录触发时间，则设为当前时间+任务间隔时间
                taskInfo.nextTriggerMillis = currentTime + taskInfo.intervalMinutes * 60 * 1000;
                isSaveTime = true;
            }
        }

        if (isSaveTime) {
            saveTaskTimes(context);
        }
    }

    public void updateTaskInterval(Context context, String name, int interval) {
        // Intervals below 60 are ignored here rather than raised as in loadTasks.
        if (mTaskInfo == null || name == null || interval < DEFAULT_INTERVAL_MINUTES) {
            return;
        }

        TaskInfo taskInfo = mTaskInfo.get(name);
        if (taskInfo == null) {
            return;
        }
        // 更新下次任务时间
        taskInfo.nextTriggerMillis += (interval - taskInfo.intervalMinutes) * 60 * 1000;
        // The due time was just shifted by the interval difference. Example: going from 60 to 120
        // moves due time D to D+3600000; going from 120 to 60 moves it to D-3600000, which
        // checkAndTrigger may then find overdue.
        taskInfo.intervalMinutes = interval;
        saveTaskTimes(context);
    }

    private void saveTaskTimes(Context context) {
        if (mTaskInfo == null) {
            return;
        }
        // Only due times are written. The task definitions under PREFS_KEY_TASK_INFO are left as
        // they are.
        JSONObject config = new JSONObject();
        JSONArray timeList = new JSONArray();

        // If building the JSON throws, the empty string is saved. The next loadTasks then fails to
        // parse the times and schedules every task one interval from that load.
        String result = "";
        try {
            Iterator iterator = mTaskInfo.entrySet().iterator();
            int i = 0;
            while (iterator.hasNext()) {
                Map.Entry<String, TaskInfo> entry = (Map.Entry<String, TaskInfo>) iterator.next();
                TaskInfo taskInfo = entry.getValue();
                JSONObject time = new JSONObject();
                time.put(JSON_KEY_NAME, taskInfo.taskName);
                time.put(JSON_KEY_TIMESTAMP, taskInfo.nextTriggerMillis);
                timeList.put(i, time);
                i++;
            }
            config.put(JSON_KEY_TIMES, timeList);
            result = config.toString();
        } catch (JSONException e) {
        }

        SharedPreferences sp;
        try {
            sp = context.getSharedPreferences(AdScheduler.SP_NAME, AdScheduler.getMultiProcessMode());
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(PREFS_KEY_TASK_TIME, result);
                // commit writes synchronously, so the times are stored before this returns.
                editor.commit();
            }
        } catch (Exception e){

        }


    }
}
