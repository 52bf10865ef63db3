/*
 * Uploads and prunes the log files of one directory described by a LogUploader. Construction
 * schedules run on ExecutorManager: directly when the configured delay is zero or less, otherwise
 * after the delay on the main looper. A null config or empty directory schedules nothing. run
 * walks the directory once, deleting empty or expired files, and posts each remaining file's text
 * with its MD5, deleting the file when the server answers 200.
 */
package app.logupload;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import app.behavior.HttpRequest;
import app.behavior.HttpResponse;
import thread.ExecutorManager;

/**
 * 按 LogUploader 的设置上传一个目录里的日志: 构造后在 uploadTime 秒后于后台执行。
 * 超过保留天数的日志直接删除; 其余逐个上传(超过 maxSize KB 的只传末尾部分), 服务端返回 200 后删除。
 * 无网络或没有上传地址时日志留在目录里, 等下次配置下发。
 */
public class LogUploadTask implements Runnable {
    public static final long DAY_MS = 24L * 60 * 60 * 1000;

    public final LogUploader config;

    public LogUploadTask(LogUploader config) {
        this.config = config;
        if (config == null || TextUtils.isEmpty(config.getLogDir())) {
            return;
        }
        // uploadTime is in seconds, e.g. 30 gives a 30000 ms delay.
        long delay = config.getUploadTime() * 1000L;
        if (delay <= 0) {
            ExecutorManager.execute(this);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ExecutorManager.execute(LogUploadTask.this);
                }
            }, delay);
        }
    }

    @Override
    public void run() {
        File[] files = new File(config.getLogDir()).listFiles();
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // reserveDays 0 gives keepMs 0, which turns off age-based deletion; empty files are
        // deleted either way.
        long keepMs = config.getReserveDays() * DAY_MS;
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            if (file.length() <= 0 || keepMs > 0 && now - file.lastModified() > keepMs) {
                file.delete();
                continue;
            }
            // Ends the whole pass at the first file that needs uploading when there is no URL or
            // the network type is -1. That file and every later one, even an expired one, stays
            // until the next run.
            if (TextUtils.isEmpty(config.getUrl()) || Device.getNetType() == -1) {
                return;
            }
            if (upload(file)) {
                file.delete();
            }
        }
    }

    private boolean upload(File file) {
        InputStream in = null;
        try {
            long length = file.length();
            long max = config.getMaxSize() * 1024L;
            // Only the last maxSize KB are sent. For example, maxSize 4 with a 10000-byte file
            // gives max 4096, skip 5904 and a 4096-byte buffer. maxSize 0 sends the whole file.
            long skip = max > 0 && length > max ? length - max : 0;
            byte[] data = new byte[(int) (length - skip)];
            in = new FileInputStream(file);
            if (skip > 0) {
                in.skip(skip);
            }
            int read = 0;
            // A read can return fewer bytes than requested, so this loops until the buffer is full
            // or the stream ends; only the bytes actually read are decoded.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n <= 0) {
                    break;
                }
                read += n;
            }
            String message = new String(data, 0, read, "UTF-8");
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("topic", config.getTopic());
            params.put("fileName", file.getName());
            params.put("message", message);
            params.put("messageMD5", MD5.getMD5(message));
            HttpRequest request = new HttpRequest(HttpRequest.METHOD_POST);
            request.setParams(params);
            HttpResponse response = request.execute(config.getUrl());
            return response != null && response.statusCode == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            LOG.e(e);
            return false;
        } finally {
            FILE.close(in);
        }
    }
}
