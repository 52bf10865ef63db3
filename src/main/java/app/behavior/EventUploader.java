/*
 * Appends each event as one UTF-8 JSON line to BEvent.LOG_FILE in the config's log directory,
 * creating the directory if needed. It counts successful appends, and when the count reaches the
 * config's cache size it resets the count and schedules an upload through BEvent.trigUploadTimer
 * with the config's delay.
 */
package app.behavior;

import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 一个场景的事件队列: addEvent 把事件按行追加到场景日志目录的 mob_analysis.sjbd,
 * 由 EventUploader2 打包上传 (BEvent.trigUploadTimer). 缓存条数达到 cacheSize 时立即安排上传.
 */
public class EventUploader {
    public final EventConfig config;
    public int cachedCount;

    public EventUploader(EventConfig config) {
        this.config = config;
    }

    /**
     * Synchronized, so appends from different threads to this queue's file do not interleave.
     * Returns false without writing for a null event, a null config or an empty log path.
     */
    public synchronized boolean addEvent(KafkaEvent event) {
        if (event == null || config == null || TextUtils.isEmpty(config.getLogPath())) {
            return false;
        }
        File dir = new File(config.getLogPath());
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(new File(dir, BEvent.LOG_FILE), true)) {
            out.write((event.toJsonString() + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOG.e("EventUploader addEvent", e);
            return false;
        }
        // Only successful writes are counted. A cache size of 0 or less never schedules an upload.
        // With a cache size of 20, the 20th successful add sets the count back to 0 and schedules
        // one. The count is held only in memory.
        cachedCount++;
        if (config.getCacheSize() > 0 && cachedCount >= config.getCacheSize()) {
            cachedCount = 0;
            BEvent.trigUploadTimer(config.getDelayTime(), 2, config);
        }
        return true;
    }
}
