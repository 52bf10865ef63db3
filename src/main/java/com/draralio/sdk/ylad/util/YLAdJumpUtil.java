/*
 * Starts the app download for a download ad. download checks the entity, then on the calling
 * thread registers an AdTask with YLAdDownloadService, inserts a row in the download database,
 * marks the ad's Down as downloading and shows a notification; the transfer runs on ExecutorUtil's
 * pool. The worker streams the file into the app's external downloads directory, pushes percentage
 * changes to the task, the Down and the notification, and waits while the task is paused. At the
 * end it unregisters the task, publishes the final state, updates the row, and cancels the
 * notification on the main thread after a delay.
 */
package com.draralio.sdk.ylad.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.draralio.sdk.common.executor.Dispatcher;
import com.draralio.sdk.common.executor.handler.YLCoroutineScope;
import com.draralio.sdk.common.util.ExecutorUtil;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.ylad.download.AdTask;
import com.draralio.sdk.ylad.download.DownLoadNotification;
import com.draralio.sdk.ylad.download.DownState;
import com.draralio.sdk.ylad.download.YLAdDownloadService;
import com.draralio.sdk.ylad.download.db.DBEntity;
import com.draralio.sdk.ylad.download.db.DownloadSQLiteHelper;
import com.draralio.sdk.ylad.entity.ExtraData;
import com.draralio.sdk.ylad.entity.YLAdEntity;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 广告点击后的跳转动作
 */
public class YLAdJumpUtil {
    private static final String TAG = "YLAdJumpUtil";

    /**
     * 用模块自己的下载任务下载广告第一个素材的安装包, 带上广告的请求头: 任务登记到下载服务(点按通知暂停/继续),
     * 记入下载库, 通知栏显示进度, 完成后库中记下安装包路径。返回任务; 无法下载或已在下载时为 null
     */
    public static AdTask download(Context context, final YLAdEntity entity) {
        if (context == null || entity == null || entity.getMaterials() == null || entity.getMaterials().isEmpty()) {
            return null;
        }
        final String url = entity.getMaterials().get(0).getDownloadUrl();
        final ExtraData.Down down = entity.getExtraData().getDown();
        // The DOWNLOAD_ING check stops a second tap from starting a parallel download of the same
        // ad; an ad whose download succeeded or failed can start again.
        if (TextUtils.isEmpty(url) || down.getState() == DownState.DOWNLOAD_ING) return null;
        final Context app = context.getApplicationContext();
        final AdTask task = new AdTask(url, entity);
        YLAdDownloadService.register(task);
        final DBEntity row = new DBEntity();
        // Uses the URL as the request id when the ad has no pid.
        row.setReqID(TextUtils.isEmpty(entity.getPid()) ? url : entity.getPid());
        row.setUrl(url);
        row.setPackageName(down.getPackage_name());
        row.setAppName(down.getApp_name());
        // Stores the whole entity as JSON; transient fields such as header, adReportParams, the
        // download state and the event listener are left out.
        row.setAdDownData(new Gson().toJson(entity));
        row.setState(DownState.DOWNLOAD_ING.ordinal());
        final DownloadSQLiteHelper db = DownloadSQLiteHelper.getInstance(app);
        db.insert(row);
        // From here until the worker finishes, further download calls for this entity return null.
        down.setState(DownState.DOWNLOAD_ING);
        final DownLoadNotification notification = new DownLoadNotification(app);
        notification.show(task);
        ExecutorUtil.instance.execute(new Runnable() {
            @Override
            public void run() {
                // Takes the last path segment, strips any directory part and rejects . and .., so
                // "/files/app.apk?x=1" gives "app.apk"; an empty result becomes ad.apk.
                String name = Uri.parse(url).getLastPathSegment();
                if (name != null) name = new File(name).getName();
                if (".".equals(name) || "..".equals(name)) name = null;
                // Downloads with the same file name overwrite each other.
                File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), TextUtils.isEmpty(name) ? "ad.apk" : name);
                // Stays DOWNLOAD_FAIL unless the copy finishes without an exception.
                DownState state = DownState.DOWNLOAD_FAIL;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    for (Map.Entry<String, String> e : entity.getHeader().entrySet()) {
                        if (e.getKey() != null && e.getValue() != null) c.setRequestProperty(e.getKey(), e.getValue());
                    }
                    // -1 when the server sends no length, and progress is then never updated.
                    long total = c.getContentLengthLong();
                    file.getParentFile().mkdirs();
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            // 通知栏点按暂停时停在这里, 再点继续
                            while (task.getDownload().getState() == AdTask.STATE_PAUSED) Thread.sleep(200);
                            out.write(buffer, 0, n);
                            done += n;
                            // Only whole-percent changes are pushed: with total 1,000,000 and done
                            // 12,345 the progress is 1, and later reads change nothing until done
                            // reaches 20,000. The long product done * 100 keeps large files from
                            // overflowing.
                            if (total > 0 && (int) (done * 100 / total) != task.getDownload().getProgress()) {
                                task.getDownload().setProgress((int) (done * 100 / total));
                                down.setProgress(task.getDownload().getProgress());
                                notification.updateProgress(task);
                            }
                        }
                    } finally {
                        // Runs even when the copy throws; the catch below then logs the error.
                        c.disconnect();
                    }
                    // The path is recorded only after a complete copy.
                    row.setApkPath(file.getPath());
                    state = DownState.DOWNLOAD_SUCCESS;
                } catch (Exception e) {
                    // Any exception, including an interrupted sleep while paused, ends with the
                    // DOWNLOAD_FAIL state.
                    FSLogcat.e(TAG, "download failed: " + e);
                }
                row.setState(state.ordinal());
                task.getDownload().setState(AdTask.STATE_DONE);
                YLAdDownloadService.unregister(task.getDownload().getIntID());
                // 先撤登记再放开重下(同一地址的新任务登记在同一 id 下), 库里的结果最后写
                down.setState(state);
                db.update(row);
                // 进度通知在线程池里异步发出: 稍后再撤(其间又点了重下则留给新任务), 免得晚到的进度把通知又挂上
                YLCoroutineScope.instance.executeDelay(Dispatcher.MAIN, new Runnable() {
                    @Override
                    public void run() {
                        if (down.getState() != DownState.DOWNLOAD_ING) notification.cancel(task);
                    }
                }, 500);
            }
        });
        // Returned before the transfer finishes; callers follow its progress through the task or
        // the notification.
        return task;
    }
}
