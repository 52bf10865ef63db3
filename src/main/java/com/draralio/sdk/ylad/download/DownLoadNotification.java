/*
 * Shows, refreshes and removes one ongoing notification per download task, using a custom layout
 * with an icon, a title, a status text and a progress bar. The constructor gets the notification
 * service and, on Android O and later, creates a quiet low-importance channel. Each of show,
 * updateProgress and pauseOrContinue builds a fresh view with getView, wraps it with getBuilder
 * and posts it under the download's int ID, so each post replaces the task's previous
 * notification. cancel removes it by the same ID. A tap on the notification is sent to
 * YLAdDownloadService with that ID.
 */
package com.draralio.sdk.ylad.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.draralio.sdk.common.util.ExecutorUtil;
import com.draralio.sdk.common.util.PhoneUtil;
import com.draralio.sdk.ylad.R;

/**
 * 本类负责：下载进度的通知栏展示、更新和取消
 */
public class DownLoadNotification {
    /**
     * Used for the package name, the layout, the small bitmap and the PendingIntent.
     */
    private Context context;
    private NotificationManager notificationManager;
    /**
     * Channel ID passed to every builder; it is the package name in all cases.
     */
    private String channlid;

    public DownLoadNotification(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the service is missing, the constructor stops here and channlid stays null, but every
        // public method checks notificationManager first, so nothing is ever built or posted.
        if (notificationManager == null)
            return;

        channlid = context.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = context.getPackageName();
            CharSequence name = "ylsdk";
            // Low importance together with no lights, no vibration and no sound keeps the frequent
            // progress re-posts silent.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setVibrationPattern(new long[]{0});
            mChannel.setSound(null, null);
            channlid = mChannel.getId();
            // Creating a channel whose ID already exists is allowed, so each new instance can
            // repeat this call.
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * 第一次展示进度条通知
     */
    public void show(AdTask task) {
        if (notificationManager == null)
            return;

        RemoteViews view = getView(task);
        // The first post starts the bar at 0 of a maximum of 100.
        view.setProgressBar(R.id.progress_notify, 100, 0, false);
        view.setViewVisibility(R.id.progress_notify, View.VISIBLE);
        // Later calls that post with the same ID replace this notification instead of adding a
        // second one.
        notificationManager.notify(task.getDownload().getIntID(), getBuilder(view));
    }

    /**
     * 更新进度
     */
    public void updateProgress(AdTask task) {
        if (notificationManager == null)
            return;

        // The update runs on the shared executor, and the state is checked only when it runs. So a
        // task that is paused before the runnable executes does not overwrite the paused
        // notification with a running one.
        ExecutorUtil.instance.execute(new Runnable() {
            @Override
            public void run() {
                if (task.getDownload().getState() != AdTask.STATE_RUNNING) {
                    return;
                }

                RemoteViews view = getView(task);
                view.setTextViewText(R.id.notify_des, "下载中：" + task.getDownload().getProgress() + "%，点击暂停");
                // Progress is treated as a percentage because the bar's maximum is 100.
                view.setProgressBar(R.id.progress_notify, 100, task.getDownload().getProgress(), false);
                view.setViewVisibility(R.id.progress_notify, View.VISIBLE);
                notificationManager.notify(task.getDownload().getIntID(), getBuilder(view));
            }
        });
    }

    /**
     * 根据下载状态显示暂停或继续的通知
     */
    public void pauseOrContinue(AdTask task) {
        if (notificationManager == null)
            return;

        // Any state other than running is shown as paused.
        boolean isRuning = task.getDownload().getState() == AdTask.STATE_RUNNING;
        RemoteViews view = getView(task);
        if (!isRuning) {
            view.setTextViewText(R.id.notify_des, "已暂停下载，点击继续");
            // INVISIBLE hides the bar but keeps its space in the layout, so the text does not
            // shift between the paused and running views.
            view.setViewVisibility(R.id.progress_notify, View.INVISIBLE);
            notificationManager.notify(task.getDownload().getIntID(), getBuilder(view));
        } else {
            view.setTextViewText(R.id.notify_des, "下载中：" + task.getDownload().getProgress() + "%，点击暂停");
            view.setViewVisibility(R.id.progress_notify, View.VISIBLE);
            notificationManager.notify(task.getDownload().getIntID(), getBuilder(view));
        }
    }

    public void cancel(AdTask task) {
        if (notificationManager == null)
            return;

        // Uses the same int ID as the posts, so it removes exactly this task's notification.
        notificationManager.cancel(task.getDownload().getIntID());
    }

    /**
     * Wraps the view in an ongoing, non-auto-cancel notification that also carries FLAG_NO_CLEAR.
     * Tapping or clearing all notifications does not remove it, and it stays until cancel is
     * called for the task.
     */
    private Notification getBuilder(RemoteViews remoteViews) {
        Notification notification;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channlid);
        builder.setContent(remoteViews);
        builder.setSmallIcon(R.drawable.yl_icon_howto_rect);
        builder.setDefaults(8).setOngoing(true).setSound(null);
        builder.setAutoCancel(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Priority only affects versions before O; on O and later the channel's importance
            // applies instead.
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        // Each re-post gets the current time as its timestamp.
        builder.setWhen(System.currentTimeMillis());
        notification = builder.build();
        // The flag is added to the built notification because the builder has no setter for it.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }

    /**
     * Builds a new RemoteViews from the layout on every call, so values not set here fall back to
     * the layout defaults.
     */
    private RemoteViews getView(AdTask downloadTask) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_down_notify);
        Bitmap bmp = PhoneUtil.getBitmap(context);
        if (bmp != null)
            remoteViews.setImageViewBitmap(R.id.image_notify, bmp);

        // 当前通知的下载任务 ---> Service中进行具体点击的处理
        Intent intent = new Intent(context, YLAdDownloadService.class);
        intent.putExtra("notify", 1);
        // These extras let the service tell a notification tap apart from other start requests and
        // identify which task was tapped.
        intent.putExtra("notifyID", downloadTask.getDownload().getIntID());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code is the task's int ID, so each task gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one, and FLAG_IMMUTABLE is added
        // where the platform supports it.
        PendingIntent pendingIntent = PendingIntent.getService(context, downloadTask.getDownload().getIntID(), intent, flags);
        remoteViews.setOnClickPendingIntent(R.id.notify_content, pendingIntent);
        // The title is set only when there is at least one material, and it comes from the first
        // one; otherwise the layout's default title stays.
        if (!downloadTask.getExtra().getMaterials().isEmpty()) {
            remoteViews.setTextViewText(R.id.notify_title, downloadTask.getExtra().getMaterials().get(0).getTitle());
        }
        return remoteViews;
    }

}
