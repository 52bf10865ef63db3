/*
 * Listens for eight app-local download broadcasts and passes each one on in two ways: to an
 * optional DownloadCallback as a small JSON status object, and to the page in a weakly held
 * CustomWebView through WebActionHandler. register and unregister hand the shared instance from
 * getInstance to the Context. Callers therefore get the instance, register it, attach a web view
 * and a callback, and unregister it when done. The callback is read and written under the instance
 * lock, and lastSendTime limits only the progress messages that go to the callback.
 */
package com.torbedor.iReader.fileDownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.LOG;

import java.lang.ref.WeakReference;

import downloadmodel.DownloadCallback;
import app.jsbridge.WebActionHandler;
import app.util2.StringUtil;

import org.json.JSONObject;

public class DownloadReceiver extends BroadcastReceiver {

    /**
     * Set once under the class lock in getInstance; it is volatile so the unlocked first check
     * sees a fully built receiver.
     */
    public static volatile DownloadReceiver instance;

    /**
     * Held weakly so this long-lived singleton does not keep a web view alive; every use checks
     * get() for null again.
     */
    public WeakReference<CustomWebView> webViewRef = null;
    public DownloadCallback callback;
    /**
     * Uptime in milliseconds of the last progress update passed to the callback; it starts at 0,
     * so the first update always goes through.
     */
    public long lastSendTime;

    public static final DownloadReceiver getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (DownloadReceiver.class) {
            if (instance != null) {
                return instance;
            }
            instance = new DownloadReceiver();
        }
        return instance;
    }

    public synchronized void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    private synchronized DownloadCallback getCallback() {
        return callback;
    }

    public void setWebView(CustomWebView csWebView) {
        this.webViewRef = new WeakReference<>(csWebView);
    }

    public final void register(Context context) {
        try {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("com.torbedor.iReader.download.Wait");
            intentFilter.addAction("com.torbedor.iReader.download.Start");
            intentFilter.addAction("com.torbedor.iReader.download.Pause");
            intentFilter.addAction("com.torbedor.iReader.download.Error");
            intentFilter.addAction("com.torbedor.iReader.download.Finish");
            intentFilter.addAction("com.torbedor.iReader.download.Cancel");
            intentFilter.addAction("com.torbedor.iReader.download.Change");
            intentFilter.addAction("com.torbedor.iReader.download.Install");
            // On Android 13 and later the export flag must be given; RECEIVER_NOT_EXPORTED limits
            // delivery to broadcasts from this app. Registration errors are logged, not thrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(instance, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(instance, intentFilter);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public final void unregister(Context context) {
        if (instance == null) {
            return;
        }
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which the catch logs.
            context.unregisterReceiver(instance);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (StringUtil.isEmpty(action)) {
            return;
        }

        Bundle bundle = intent.getExtras();

        // The callback sees every action with a non-zero bookid, even when no page is attached,
        // because this runs before the web view checks. An Install broadcast that carries a bookid
        // also reaches sendStatus; it matches none of the branches there and is sent as an object
        // holding only bookId.
        if (getCallback() != null) {
            sendStatus(action, bundle);
        }
        // Install needs only a non-empty packageName extra, while every other action is forwarded
        // only when it has extras. Progress broadcasts reach the page every time, since the 500 ms
        // limit applies to the callback path alone.
        if (action.equals("com.torbedor.iReader.download.Install")) {
            if (webViewRef == null || webViewRef.get() == null) {
                return;
            }
            String id = intent.getStringExtra("packageName");
            if (StringUtil.isEmpty(id)) {
                return;
            }
            WebActionHandler.downloadHandler.handleInstall(webViewRef.get(), id);

        } else if (null != bundle) {
            if (webViewRef == null || webViewRef.get() == null) {
                return;
            }

            WebActionHandler.dispatchDownloadCallback(webViewRef.get(), action, bundle);
        }
    }

    private synchronized void sendStatus(String action, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // A missing bookid reads as 0, so a missing one and an explicit 0 both drop the message.
        int bookId = bundle.getInt("bookid", 0);
        if (bookId == 0) return;
        if (StringUtil.isEmpty(action)) {
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("bookId", bookId);
            if (action.equals("com.torbedor.iReader.download.Cancel")) {
                obj.put("status", "download_cancel");
            } else if (action.equals("com.torbedor.iReader.download.Wait")) {
                obj.put("status", "download_wait");
            } else if (action.equals("com.torbedor.iReader.download.Start")) {
                obj.put("status", "download_start");
            } else if (action.equals("com.torbedor.iReader.download.Pause")) {
                obj.put("status", "download_pause");
            } else if (action.equals("com.torbedor.iReader.download.Error")) {
                obj.put("status", "download_error");
            } else if (action.equals("com.torbedor.iReader.download.Finish")) {
                obj.put("status", "download_finish");
            } else if (action.equals("com.torbedor.iReader.download.Change")) {
                // put() rejects a NaN or infinite percent with a JSONException, which is
                // caught and logged: the update is dropped and lastSendTime is left as it was.
                float percent = bundle.getFloat("percent", 0);
                obj.put("status", "download_change");
                obj.put("data", percent);
                // progress updates are throttled to one every 500 ms
                long now = SystemClock.uptimeMillis();
                // Example: the first update at uptime 10000 passes (10000 > 0 + 500) and sets
                // lastSendTime to 10000. An update at 10300 is dropped (not above 10500), and one
                // at 10501 is sent. Dropped percents are not queued.
                if (now > lastSendTime + 500) {
                    lastSendTime = now;
                } else {
                    return;
                }
            }
            if (getCallback() != null) {
                getCallback().onStatusChanged(obj);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

}
