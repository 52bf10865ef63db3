package com.draralio.sdk.ylad.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告应用下载的后台服务。下载任务登记在此; 点击通知(notify=1, notifyID)在下载中与暂停之间切换。
 */
public class YLAdDownloadService extends Service {
    private static final Map<Integer, AdTask> TASKS = new ConcurrentHashMap<>();

    private DownLoadNotification notification;

    public static void register(AdTask task) {
        TASKS.put(task.getDownload().getIntID(), task);
    }

    public static AdTask unregister(int notifyID) {
        return TASKS.remove(notifyID);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notification = new DownLoadNotification(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getIntExtra("notify", 0) == 1) {
            AdTask task = TASKS.get(intent.getIntExtra("notifyID", 0));
            if (task != null) {
                AdTask.Download download = task.getDownload();
                download.setState(download.getState() == AdTask.STATE_RUNNING
                        ? AdTask.STATE_PAUSED : AdTask.STATE_RUNNING);
                notification.pauseOrContinue(task);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
