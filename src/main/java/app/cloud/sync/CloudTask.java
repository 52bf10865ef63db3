/*
 * Base thread for cloud sync jobs. cancel() stamps the task with the uptime clock and starts it;
 * run() then creates an HttpRequest and either reports 0 for an empty url or calls the subclass's
 * execute(). The static latestStart means only the newest started task reports isRunning as true.
 */
package app.cloud.sync;

import android.os.SystemClock;

import java.util.ArrayList;

import account.login.Cancellable;
import app.http.HttpRequest;
import app.util2.StringUtil;
import sync.model.SyncCallback;

/**
 * 云同步线程
 *
 */
public abstract class CloudTask extends Thread implements Cancellable {

    public ArrayList<Long> ids;
    public String token;
    public SyncCallback callback;
    public String userName;
    public HttpRequest client;
    public String url;
    /**
     * 最新启动的线程时间(计量单位:ms)
     */
    public static long latestStart;
    /**
     * 上次启动时间(计量单位:ms)
     */
    public long startTime;

    public CloudTask(ArrayList<Long> ids, String url, String userName, String token) {
        this.ids = ids;
        this.token = token;
        this.url = url;
        this.userName = userName;

    }

    /**
     * 更新最新启动时间
     */
    public static void refreshLatestStart() {
        synchronized (CloudTask.class) {
            latestStart = SystemClock.uptimeMillis();
        }
    }

    @Override
    public boolean isRunning() {
        synchronized (CloudTask.class) {
            // If A starts at 1000 ms and B at 1500 ms, A now returns false; refreshLatestStart
            // likewise turns off tasks started earlier.
            return latestStart == startTime;
        }
    }


    /**
     * 记录启动时间并启动线程
     */
    @Override
    public void cancel() {
        synchronized (CloudTask.class) {
            latestStart = startTime = SystemClock.uptimeMillis();
            // Thread.start throws IllegalThreadStateException on a second call, so each task
            // launches only once.
            start();
        }
    }

    public void cancelRequest() {
        synchronized (CloudTask.class) {
            if (client != null) {
                client.cancel();
            }
            client = null;
        }
    }


    public abstract void execute();


    @Override
    public void run() {
        client = new HttpRequest();
        if (StringUtil.isEmpty(url)) {
            if (callback != null) {
                callback.onResult(0);
            }
        } else {
            execute();
        }
    }


    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }
}
