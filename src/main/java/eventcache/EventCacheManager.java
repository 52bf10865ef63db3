/*
 * Sets up a channel for user-center behavior events: the constructor picks and creates a cache
 * directory, then builds an EventConfig with zero cache size and zero delay and registers it with
 * BEvent together with an EventUploader. Events leave three ways: dispatch queues them on that
 * uploader, postEvent sends one directly, and uploadCache reads the on-disk cache file and posts
 * its lines as one bracketed array. A successful upload deletes the whole log directory. If
 * neither cache directory resolves, init never runs and eventConfig and uploader stay null.
 */
package eventcache;

import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.behavior.BehaviorConfig;
import app.behavior.EventUploader;
import app.behavior.FilterInputStream;
import app.behavior.KafkaEvent;
import app.behavior.RealtimeEventUploader;
import app.behavior.UploadListener;

import behavior.BehaviorTopics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

public class EventCacheManager {
    public String logPath;
    public EventConfig eventConfig;
    public EventUploader uploader;

    public EventCacheManager() {
        try {
            // Prefers the external cache dir; falls back to the internal cache dir when this
            // call throws or returns null.
            File externalCacheDir = BEvent.getAppContext().getExternalCacheDir();
            // Turning null into an exception lets the null case share the catch path with real
            // failures.
            if (externalCacheDir == null) {
                throw new IllegalStateException("external cache dir unavailable");
            }
            logPath = externalCacheDir + File.separator + ".mob_analysis_uc_event";
        } catch (Throwable e) {
            LOG.e("getExternalCacheDir fail", e);
            try {
                logPath = BEvent.getAppContext().getCacheDir() + File.separator + ".mob_analysis_uc_event";
            } catch (Exception e1) {
                LOG.e("getCacheDir fail", e);
                // Returning here skips createDir and init, so every method using eventConfig or
                // uploader depends on one of the two directories resolving.
                return;
            }
        }
        FILE.createDir(logPath);
        init();
    }

    private void init() {
        eventConfig = new EventConfig.Builder()
                .setLogPath(logPath)  //缓存目录
                .setCacheSize(0)  //缓存大小
                .setDelayTime(0L)  //延时上传时间
                .setScene(4)  //要开启行为采集的场景标识
                .setTopic(BehaviorTopics.USER_CENTER_TOPIC)  //上报的事件接入点
                .setUploadListener(new UploadListener() {
                    @Override
                    public boolean onUploadSuccess() {
                        // Removes the log directory itself, including the cache file that
                        // readCacheFile reads.
                        FILE.deleteDirectory(new File(logPath));
                        return true;
                    }

                    @Override
                    public boolean onUploadFail() {
                        return false;
                    }
                })
                .build();
        uploader = new EventUploader(eventConfig);

        FILE.createDir(logPath);
        BEvent.addEventQueue(eventConfig, uploader);
    }

    /**
     * Reads mob_analysis.sjbd under the log path, wrapping the stream in FilterInputStream unless
     * BehaviorConfig.PLAIN_TEXT_CACHE is set, and joins lines with commas: lines {"a":1} and
     * {"b":2} give {"a":1},{"b":2} once the trailing comma is cut. A missing file, an empty file
     * or a read error yields an empty string, since str is assigned only after the whole file is
     * read.
     */
    private String readCacheFile() {
        String filePath = eventConfig.getLogPath() + File.separator + "mob_analysis.sjbd";
        StringBuilder sb = new StringBuilder();
        String str = "";
        File f = new File(filePath);
        if (f.exists()) {
            // 通过FileInputStream获取文件名拿到这个文件。
            BufferedReader br = null;
            InputStreamReader inputStreamReader = null;
            FilterInputStream inputStream = null;
            FileInputStream fr = null;
            try {
                fr = new FileInputStream(f);
                if (BehaviorConfig.PLAIN_TEXT_CACHE) {
                    inputStreamReader = new InputStreamReader(fr);
                } else {
                    inputStream = new FilterInputStream(fr);
                    inputStreamReader = new InputStreamReader(inputStream);
                }
                //读文件中的数据
                br = new BufferedReader(inputStreamReader);
                String line = br.readLine();
                while (line != null) {
                    sb.append(line).append(",");
                    line = br.readLine();
                }
                str = sb.toString();

            } catch (FileNotFoundException e) {
                LOG.E("UserCenter", "readCacheFile::: 找不到指定文件");
            } catch (IOException e) {
                LOG.E("UserCenter", "readCacheFile::: 读取文件失败");
            } finally {
                // 关闭资源
                try {
                    // Closes from the outermost reader inward; an IOException from one close skips
                    // the closes after it.
                    if (br != null) {
                        br.close();
                    }
                    if (inputStreamReader != null) {
                        inputStreamReader.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fr != null) {
                        fr.close();
                    }
                } catch (IOException e) {
                    LOG.E("UserCenter", "readCacheFile::: 关闭IO流时IOException");
                }
            }
        }
        // 去掉拼接最后的,
        return TextUtils.isEmpty(str) ? str : str.substring(0, str.lastIndexOf(","));
    }


    public EventConfig getConfig() {
        return eventConfig;
    }

    /**
     * 触发上传
     */
    public void triggerUpload() {
        BEvent.trigUploadTimer(0, 1, eventConfig);
    }

    /**
     * 上报事件
     */
    public void postEvent(Map<String, String> eventData) {
        // Posts the event directly through a RealtimeEventUploader instead of the queued uploader
        // used by dispatch.
        KafkaEvent event = new KafkaEvent(BehaviorTopics.USER_CENTER_TOPIC, eventData);
        BEvent.post(new RealtimeEventUploader(event, eventConfig));
    }

    /**
     * 将缓存文件中的事件拼成数组上报
     */
    public void uploadCache() {
        // Wraps the comma-joined cache lines in brackets, giving [{"a":1},{"b":2}]; an empty cache
        // gives [] and nothing is posted.
        StringBuilder msg = new StringBuilder();
        msg.append("[");
        msg.append(readCacheFile());
        msg.append("]");
        if (!"[]".equals(msg.toString())) {
            BEvent.post(new RealtimeEventUploader(msg.toString(), eventConfig));
        }
    }

    /**
     * Adds the event to the EventUploader that init registered with BEvent, so it goes through
     * that queue.
     */
    public void dispatch(KafkaEvent event) {
        uploader.addEvent(event);
    }
}
