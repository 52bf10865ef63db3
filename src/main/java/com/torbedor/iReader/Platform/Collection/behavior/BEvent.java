/*
 * Turns each analytics call into one JSON line holding type, event_id, optional topic, ts and
 * params. A single daemon thread appends that line to LOG_FILE in the config's log directory or in
 * the default cache directory. Lines in the default log are counted, and when sFoldSize lines have
 * piled up or sUploadLogInterval ms have passed, an EventUploader2 run is scheduled on that same
 * thread. Realtime events, and user-center events that have a registered queue, skip the log and
 * run as uploader tasks on the thread. QUEUES holds the registered EventConfig queues, and
 * PENDING_UPLOADS allows only one scheduled upload per config, or per default log, at a time.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.app.APP;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.behavior.BackupTask;
import app.behavior.EventUploader;
import app.behavior.EventUploader2;
import app.behavior.KafkaEvent;
import app.behavior.RealTimeUploader;
import app.behavior.RealtimeEventUploader;

/**
 * 行为采集入口: events are written as JSON lines to the log file of their config (default sLogPath),
 * and EventUploader2 later packs and uploads those files; realtime events go out at once through
 * RealTimeUploader, user-center events through the registered queue.
 */
public class BEvent {
    public static final String LOG_FILE = "mob_analysis.sjbd";

    /** directory of the default event log */
    public static String sLogPath = defaultLogPath();

    /** server config: events per upload, days to keep, upload time, network type, upload interval (ms) */
    public static int sFoldSize;
    public static int sReserveDays;
    public static int sUploadTime;
    public static String sNetType = "-1";
    public static long sUploadLogInterval;

    /**
     * Log writes, realtime sends and scheduled uploads all run on this one thread in the order
     * they were queued. Because of that, sRecorded and sLastUpload change only here. The daemon
     * flag keeps it from holding the process open.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "behavior");
        t.setDaemon(true);
        return t;
    });
    /**
     * A second addEventQueue with an equal config replaces the earlier uploader. If several
     * configs share a scene, which one findConfig returns depends on the map's iteration order.
     */
    private static final Map<EventConfig, EventUploader> QUEUES = new ConcurrentHashMap<>();
    /**
     * Holds the key of each upload that is scheduled but not yet started. add() returns false for
     * a key that is already waiting, which drops repeat triggers.
     */
    private static final Set<Object> PENDING_UPLOADS = ConcurrentHashMap.newKeySet();
    /**
     * Stands in for the null config, because a concurrent key set cannot hold null.
     */
    private static final Object DEFAULT_KEY = new Object();
    /**
     * Counts default-log lines written since the last default upload started. Log lines written
     * for a config are not counted.
     */
    private static int sRecorded;
    /**
     * Set when the class loads, so the first interval is measured from the first use of BEvent.
     */
    private static long sLastUpload = System.currentTimeMillis();

    public static Context getAppContext() {
        return APP.getAppContext();
    }

    /**
     * Returns null when there is no context yet or when anything throws, and logPath() tries again
     * on a later call.
     */
    private static String defaultLogPath() {
        try {
            Context context = getAppContext();
            return context == null ? null : context.getCacheDir() + File.separator + ".mob_analysis";
        } catch (Throwable e) {
            return null;
        }
    }

    public static void event(String eventId) {
        record(null, "event", eventId, null, null);
    }

    public static void event(String eventId, int value) {
        event(eventId, String.valueOf(value));
    }

    public static void event(String eventId, String value) {
        event(eventId, value, null);
    }

    /**
     * When value is null the params map stays empty, so the line holds "params":{}.
     */
    public static void event(String eventId, String value, EventConfig config) {
        ArrayMap<String, String> params = new ArrayMap<>();
        if (value != null) {
            params.put("value", value);
        }
        record(null, "event", eventId, params, config);
    }

    public static void event(String eventId, Map<String, String> params) {
        record(null, "event", eventId, params, null);
    }

    /**
     * Sends with a null topic, so a realtime event without a topic key in params goes to
     * BID.TOPIC_REALTIME.
     */
    public static void event(String eventId, Map<String, String> params, boolean realTime) {
        event(null, realTime, eventId, params, false, null);
    }

    /**
     * A realtime event is sent at once (to topic, else BID.TOPIC_REALTIME); a failed send comes back
     * through addRealtimeFailedEvent. Others go to the log.
     */
    public static void event(String topic, boolean realTime, String eventId, Map<String, String> params, boolean newEvent, EventConfig config) {
        if (!realTime) {
            record(topic, newEvent ? "event_new" : "event", eventId, params, config);
            return;
        }
        // Copies params so the caller's map is never changed when the topic key is added.
        ArrayMap<String, String> data = new ArrayMap<>();
        if (params != null) {
            data.putAll(params);
        }
        // A topic key the caller already put in params takes priority over the topic argument.
        if (!data.containsKey(RealTimeUploader.TOPIC_KEY)) {
            data.put(RealTimeUploader.TOPIC_KEY, TextUtils.isEmpty(topic) ? BID.TOPIC_REALTIME : topic);
        }
        RealTimeUploader uploader = new RealTimeUploader(eventId, data);
        uploader.setConfig(config);
        post(uploader);
    }

    public static void clickEvent(Map<String, String> params, boolean newEvent, EventConfig config) {
        // Every click line has event_id "click", and only the type shows whether it is new.
        // showEvent works the same way with "show".
        record(null, newEvent ? "click_new" : "click", "click", params, config);
    }

    public static void showEvent(Map<String, String> params, boolean newEvent, EventConfig config) {
        record(null, newEvent ? "show_new" : "show", "show", params, config);
    }

    public static void eventObject(String eventId, Map<String, Object> data) {
        record(null, "event", eventId, data, null);
    }

    public static void eventObjectNew(String topic, Map<String, Object> data) {
        // With a null eventId, record writes an empty event_id.
        record(topic, "event_new", null, data, null);
    }

    /** 用户中心事件: sent through the queue registered for the user-center scene, else logged */
    public static void eventUc(Map<String, String> params) {
        EventConfig config = findConfig(EventConfig.SCENE_UC_EVENT);
        // With no user-center queue registered, the event is written to the default log with type
        // "uc", and it counts toward the upload threshold.
        if (config == null) {
            record(null, "uc", null, params, null);
            return;
        }
        post(new RealtimeEventUploader(new KafkaEvent(config.getTopic(), params), config));
    }

    /** a user-center event whose send failed goes back into its queue */
    public static void postUcEvent(KafkaEvent event) {
        // The event is silently dropped if no user-center queue is registered or the event is
        // null.
        EventConfig config = findConfig(EventConfig.SCENE_UC_EVENT);
        EventUploader uploader = config == null ? null : QUEUES.get(config);
        if (uploader != null && event != null) {
            uploader.addEvent(event);
        }
    }

    public static void addEventQueue(EventConfig config, EventUploader uploader) {
        if (config == null || uploader == null) {
            return;
        }
        QUEUES.put(config, uploader);
        // A config that runs on app start gets an upload scheduled after its own delay, with type
        // 1.
        if (config.runOnAppStart()) {
            trigUploadTimer(config.getDelayTime(), 1, config);
        }
    }

    /** keeps a realtime event that could not be sent, so the next log upload carries it */
    public static void addRealtimeFailedEvent(String eventId, Map<String, String> params) {
        // Has no config, so it goes to the default log and counts toward sFoldSize like any other
        // default line.
        record(BID.TOPIC_REALTIME, "realtime", eventId, params, null);
    }

    public static void addRealtimeFailedEvent(String eventId, String data) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("data", data);
        record(BID.TOPIC_REALTIME, "realtime", eventId, params, null);
    }

    public static void post(Runnable task) {
        if (task != null) {
            EXECUTOR.execute(task);
        }
    }

    /**
     * Schedules one EventUploader2 run for the config's log dir (null: the default log) after delay ms.
     * type: 1 started by the app, 2 the next batch after an upload.
     */
    public static void trigUploadTimer(long delay, int type, final EventConfig config) {
        final Object key = config == null ? DEFAULT_KEY : config;
        // Returns without scheduling when the default log has no directory, or when an upload for
        // this key is already waiting. A config with no log path is still scheduled.
        if ((config == null && logPath() == null) || !PENDING_UPLOADS.add(key)) {
            return;
        }
        EXECUTOR.schedule(() -> {
            // The key is removed before the upload runs, so a trigger that arrives during a long
            // upload can schedule the next run.
            PENDING_UPLOADS.remove(key);
            if (config == null) {
                // Only the default log resets its counters, and this happens when the run starts,
                // not when it finishes.
                sLastUpload = System.currentTimeMillis();
                sRecorded = 0;
            }
            // Runs on the event thread itself, so log writes queued behind it wait until the
            // upload returns. Negative delays become 0, for example a delay of -5 runs
            // immediately.
            new EventUploader2(config).run();
        }, Math.max(0, delay), TimeUnit.MILLISECONDS);
    }

    public static void updateConfig(int foldSize, int reserveDays, int uploadTime, String netType, long uploadLogInterval) {
        sFoldSize = foldSize;
        sReserveDays = reserveDays;
        sUploadTime = uploadTime;
        sNetType = netType;
        sUploadLogInterval = uploadLogInterval;
        // An empty netType still replaces sNetType but leaves BackupTask's filter as it was. A
        // reserveDays of 0 or below likewise keeps the current MAX_KEEP_DAYS.
        if (!TextUtils.isEmpty(netType)) {
            BackupTask.netTypeFilter = netType;
        }
        if (reserveDays > 0) {
            BackupTask.MAX_KEEP_DAYS = reserveDays;
        }
    }

    private static EventConfig findConfig(int scene) {
        for (EventConfig config : QUEUES.keySet()) {
            if (config.getScene() == scene) {
                return config;
            }
        }
        return null;
    }

    private static void record(String topic, String type, String eventId, Map<String, ?> params, final EventConfig config) {
        // Built on the caller's thread, so ts is the time of the call, not the time of the write.
        final JSONObject line = new JSONObject();
        try {
            line.put("type", type);
            line.put("event_id", eventId == null ? "" : eventId);
            if (topic != null) {
                line.put("topic", topic);
            }
            line.put("ts", System.currentTimeMillis());
            line.put("params", params == null ? new JSONObject() : new JSONObject(params));
        } catch (Exception e) {
            // If building the line fails, for example on a null params key, the event is dropped
            // before anything is queued.
            return;
        }
        post(() -> {
            // An empty or missing config log path falls back to the default directory.
            String dir = config != null && !TextUtils.isEmpty(config.getLogPath()) ? config.getLogPath() : logPath();
            // Stops after the write for any non-null config, even one whose line went to the
            // default log, so only config-less lines are counted.
            if (dir == null || !append(new File(dir, LOG_FILE), line.toString()) || config != null) {
                return;
            }
            sRecorded++;
            // With sFoldSize 50, the 50th line sets full. A value of 0 turns this rule off.
            boolean full = sFoldSize > 0 && sRecorded >= sFoldSize;
            // With an interval of 600000 and the last upload 11 minutes ago, due is true. A value
            // of 0 turns this rule off.
            boolean due = sUploadLogInterval > 0 && System.currentTimeMillis() - sLastUpload >= sUploadLogInterval;
            if (full || due) {
                // The counters reset only when the upload starts, so every line until then
                // triggers again, and PENDING_UPLOADS rejects those repeats.
                trigUploadTimer(0, 1, null);
            }
        });
    }

    private static String logPath() {
        if (sLogPath == null) {
            sLogPath = defaultLogPath();
        }
        return sLogPath;
    }

    /**
     * Returns false only when the directory cannot be created or the write throws. Each call opens
     * the file in append mode, adds one newline-ended UTF-8 line, and closes it.
     */
    private static boolean append(File file, String line) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
