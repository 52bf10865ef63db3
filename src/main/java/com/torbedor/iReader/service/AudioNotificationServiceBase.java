/*
 * Runs an ongoing foreground media notification for an audio feature. Each subclass supplies the
 * intent actions, the service type and the activity to open. onStartCommand routes each action:
 * show builds the notification and posts it through updatePlayState, update swaps the play/pause
 * icon, clear tears the service down, and the stop/start foreground actions release or reacquire
 * the wake and Wi-Fi locks. The static currentServiceType and previousAction are shared by every
 * subclass, so only the type that showed last goes foreground, and showing a new type sends the
 * previous type its clear action. Icons are tinted and turned into bitmaps before they go into the
 * RemoteViews layout.
 */
package com.torbedor.iReader.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.TintAwareDrawable;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.notification.NotificationChannelHelper;

import app.util2.BitmapUtil;
import app.util2.StringUtil;

public abstract class AudioNotificationServiceBase extends Service {

    /**
     * Marks that no service type has shown a notification yet; currentServiceType starts at this
     * value, which turns off the hand-off to a previous type in onStartCommand.
     */
    public static final int INVALID_VALUE = -1;

    /**
     * Every subclass posts under this one id, so a newly shown type's notification takes the place
     * of the previous one.
     */
    public static final int NOTIFICATION_ID = 7001001;

    /**
     * Keys read from show and update intents; on show, the whole extras bundle is also forwarded
     * to the activity opened by tapping the notification.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_COVER_PATH = "coverpath";
    public static final String EXTRA_COVER_URL = "coverurl";
    public static final String EXTRA_STATUS = "status";

    /**
     * Reads the field when called, so the cover-loading listener always writes into the
     * RemoteViews built by the latest showNotification.
     */
    public static RemoteViews getRemoteViews(AudioNotificationServiceBase service) {
        return service.remoteViews;
    }

    /**
     * Set to true only for status 3; updatePlayState compares against it to skip reposting when
     * nothing changed, and the show action resets it to false.
     */
    public boolean isPaused;

    /**
     * Built lazily and only on API 24+; below that the create methods return null.
     */
    public Notification.Action playAction;
    public Notification.Action pauseAction;
    public Notification.Action closeAction;

    public WifiManager.WifiLock wifiLock;

    public PowerManager.WakeLock wakeLock;
    public RemoteViews remoteViews;
    public Notification notification;
    public NotificationManager notificationManager;
    public PendingIntent contentIntent;

    /**
     * The clear action sets this to false, and updatePlayState then returns without posting, so
     * status updates that arrive after a clear do not post again.
     */
    public boolean isActive = true;

    /**
     * Static and shared by all subclasses: the service type that last handled a show action, and
     * that type's clear action, which is replayed when another type takes over.
     */
    public static int currentServiceType = -1;
    public static String previousAction;
    /**
     * Computed on the first loadTintedIcon call and never reset, so that first tint applies for
     * the rest of the process.
     */
    public static ColorStateList tintList;
    public static boolean isSpecialDevice;
    public static int titleColor, messageColor;

    public AlarmManager alarmManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * stopForegroundService releases the locks and removes the notification before the service
     * stops itself.
     */
    private void dismiss() {
        stopForegroundService();
        stopSelf();
    }

    /**
     * The broadcast action is the app package name followed by the subclass's exit suffix; request
     * code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per distinct action string.
     */
    private Notification.Action createCloseAction() {
        if (closeAction == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            closeAction = new Notification.Action(R.drawable.notification_close, "Close", PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getExitAction()), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return closeAction;
    }

    /**
     * The pause and play actions send the same play broadcast, so the receiver gets one command in
     * both states and only the icon and label differ.
     */
    private Notification.Action createPauseAction() {
        if (pauseAction == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pauseAction = new Notification.Action(R.drawable.pause, "Pause", PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getPlayAction()), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return pauseAction;
    }

    private Notification.Action createPlayAction() {
        if (playAction == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            playAction = new Notification.Action(R.drawable.play, "Play", PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getPlayAction()), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return playAction;
    }

    /**
     * White on the listed special devices; otherwise the textColor of NotificationInfo up to
     * KitKat and of NotificationTitle after it.
     */
    public static ColorStateList getDefaultTintList() {
        if (isSpecialDevice) {
            return ColorStateList.valueOf(Color.WHITE);
        } else {
            return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ?
                    createTextColorList(false) : createTextColorList(true);
        }
    }

    /**
     * Compares the upper-cased model name for exact equality; for example "mi note 2" becomes "MI
     * NOTE 2" and matches, while "MI NOTE 2 PRO" does not, and an empty model gives false.
     */
    public static final boolean checkSpecialDevice() {
        String[] SPECIAL_DEVICES = new String[]{"OPPO A33", "MI NOTE 2"};
        String currentDevice = DeviceInfor.mModelNumber;
        if (!TextUtils.isEmpty(currentDevice)) {
            currentDevice = currentDevice.toUpperCase();
            final int endIndex = SPECIAL_DEVICES.length;
            for (int i = 0; i < endIndex; i++) {
                if (TextUtils.equals(currentDevice, SPECIAL_DEVICES[i])) return true;
            }
        }
        return false;
    }

    /**
     * The locks are always reacquired, but the notification goes back to the foreground only if
     * this type still owns it and has already built one.
     */
    private void refreshForeground() {
        acquireLocks(APP.getAppContext());
        if (getServiceType() == currentServiceType) {
            if (notification != null) {
                startForeground(NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * The type id must be distinct for each subclass, because ownership of the shared foreground
     * notification is decided by comparing it with currentServiceType.
     */
    public abstract int getServiceType();

    public abstract String getStartForegroundAction();

    public abstract String getStopForegroundAction();

    public abstract String getClearAction();

    public abstract String getShowAction();

    public abstract String getUpdateAction();

    public abstract Class getActivityClass();

    public abstract String getExitAction();

    public abstract String getPlayAction();

    /**
     * stopForeground(true) also removes the notification; any exception it throws is swallowed, so
     * the locks are released first either way.
     */
    private void stopForegroundService() {
        releaseLocks();
        try {
            super.stopForeground(true);
        } catch (Exception e) {

        }
    }

    /**
     * Synchronized with acquireLocks; a lock object is set to null only after it was held and
     * released, so an unheld lock stays and is reused later.
     */
    public synchronized void releaseLocks() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseLocks();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android passes a null intent when it restarts the service, and in that case no action is
        // handled.
        if (intent != null) {
            String action = intent.getAction();
            if (getShowAction().equals(action)) {
                isActive = true;
                isPaused = false;
                // A different type owned the notification: its saved clear action is replayed
                // through PluginRely.startService. The values are copied into finals because the
                // statics are overwritten just below, before the posted runnable runs.
                if (currentServiceType != INVALID_VALUE
                        && !StringUtil.isEmpty(previousAction)
                        && (currentServiceType != getServiceType())
                        && (APP.getCurrHandler() != null)) {
                    final int prevServiceType = currentServiceType;
                    final String prevAction = previousAction;
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            PluginRely.startService(prevServiceType, null, null, prevAction);
                        }
                    });
                }
                // Claims ownership, so updatePlayState and refreshForeground in this service now
                // go foreground.
                currentServiceType = getServiceType();
                previousAction = getClearAction();
                String titile = intent.getStringExtra(EXTRA_TITLE);
                String message = intent.getStringExtra(EXTRA_MESSAGE);
                String coverPath = intent.getStringExtra(EXTRA_COVER_PATH);
                String coverUrl = intent.getStringExtra(EXTRA_COVER_URL);
                // A missing status defaults to 0, which is not 3, so the play icon is shown.
                int status = intent.getIntExtra(EXTRA_STATUS, 0);
                showNotification(message, titile, coverPath, coverUrl, status, intent.getExtras());
            } else if (getUpdateAction().equals(action)) {
                int status = intent.getIntExtra(EXTRA_STATUS, 0);
                updatePlayState(status, false);
            } else if (getClearAction().equals(action)) {
                // dismiss runs first; isActive is set to false afterwards, which blocks any later
                // updatePlayState from posting.
                dismiss();
                isActive = false;
            } else if (getStopForegroundAction().equals(action)) {
                stopForegroundService();
            } else if (getStartForegroundAction().equals(action)) {
                refreshForeground();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static entry point for code that holds a service reference and wants to push a status
     * change.
     */
    public static void updatePlayState(AudioNotificationServiceBase service, int status, boolean shouldUpdate) {
        service.updatePlayState(status, shouldUpdate);
    }

    /**
     * Returns true, which steers showNotification and updatePlayState to the custom RemoteViews
     * layout.
     */
    public static boolean useBuilderNotification() {
        return true;
    }

    private void showNotification(String message, String title, String coverPath, String coverUrl, final int status, Bundle extras) {
        // The cover is requested at 48 dp square, converted to pixels for this device's density.
        int coverWidth = Util.dipToPixel2(this, 48);
        int coverHeight = Util.dipToPixel2(this, 48);
        Intent intent = new Intent();
        intent.setClass(this, getActivityClass());
        intent.putExtras(extras);
        // Request code 0 with FLAG_UPDATE_CURRENT, so each show replaces the extras of the
        // existing PendingIntent with the new intent's extras.
        contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (!useBuilderNotification() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Notification.Builder builder = new Notification.Builder(this)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setActions(createPauseAction(), createCloseAction())
                    .setContentIntent(contentIntent)
                    .setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1))
                    .setColor(Color.parseColor("#FFFFFF"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                builder.setChannelId(NotificationChannelHelper.getChannelId(2));
            notification = builder.build();
        } else {
            // Layout and view ids pass through Util.getHostId before use; both buttons broadcast
            // the package name plus the subclass's play or exit suffix.
            remoteViews = new RemoteViews(getPackageName(), Util.getHostId(R.layout.tts_notification_bar));
            //设置按钮事件
            remoteViews.setOnClickPendingIntent(Util.getHostId(R.id.btn_notification_play),
                    PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getPlayAction()), PendingIntent.FLAG_UPDATE_CURRENT));
            remoteViews.setOnClickPendingIntent(Util.getHostId(R.id.btn_notification_exit),
                    PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + getExitAction()), PendingIntent.FLAG_UPDATE_CURRENT));

            remoteViews.setTextViewText(Util.getHostId(R.id.tex_notification_titile), title);
            remoteViews.setTextViewText(Util.getHostId(R.id.tex_notification_msg), message);

            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContent(remoteViews)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentIntent(contentIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                builder.setChannelId(NotificationChannelHelper.getChannelId(2));
            notification = builder.build();

            // Applies the text colours and default icons, then a bundled placeholder cover that
            // stays until the real cover loads.
            updateRemoteViews(remoteViews);
            remoteViews.setImageViewBitmap(Util.getHostId(R.id.img_notification_cover), VolleyLoader.getInstance().get(this, R.drawable.booklist_channel_cover));
            // The cover is loaded only when there is a URL or a local path; a failed load leaves
            // the placeholder in place.
            if (!TextUtils.isEmpty(coverUrl) || !TextUtils.isEmpty(coverPath))
            VolleyLoader.getInstance().get(coverUrl, coverPath, new ImageListener() {
                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    // Skips invalid bitmaps, then reposts with shouldUpdate true, because the
                    // status has not changed and the pause-flag comparison alone would skip the
                    // repost.
                    if (!BitmapUtil.isBitmapInvalid(response.mBitmap) && getRemoteViews(AudioNotificationServiceBase.this) != null) {
                        getRemoteViews(AudioNotificationServiceBase.this).setImageViewBitmap(Util.getHostId(R.id.img_notification_cover), response.mBitmap);
                        updatePlayState(status, true);
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            }, coverWidth, coverHeight);
        }

        // Assigned only after the build. Until then updatePlayState returns early, so a cover
        // callback that arrives during the load call above only stores the bitmap, and the repost
        // below shows it.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This always reposts, so the freshly built notification is shown with the current status.
        updatePlayState(status, true);
    }

    private void updatePlayState(int status, boolean shouldUpdate) {
        try {
            // Every call blocks the calling thread for 40 ms first, including calls from
            // onStartCommand on the main thread.
            Thread.sleep(40);
        } catch (Exception e) {

        }

        // Nothing is posted until showNotification has set up the manager, the content intent and
        // the notification.
        if (notificationManager == null || contentIntent == null || notification == null) {
            return;
        }

        if (!isActive) return;

        // For example, with isPaused false, status 3 sets it true, switches the button to the
        // pause icon and reposts; a second status 3 with shouldUpdate false changes nothing and
        // posts nothing.
        boolean isPaused = status == 3 ? true : false;
        if (this.isPaused != isPaused || shouldUpdate) {
            this.isPaused = isPaused;
            if (!useBuilderNotification() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (notification.actions != null) {
                    notification.actions[0] = status == 3 ? createPauseAction() : createPlayAction();
                }
            } else {
                if (status == 3) {
                    remoteViews.setImageViewBitmap(Util.getHostId(R.id.btn_notification_play),
                            loadTintedIcon(R.drawable.img_tts_notification_pause));
                } else {
                    remoteViews.setImageViewBitmap(Util.getHostId(R.id.btn_notification_play),
                            loadTintedIcon(R.drawable.img_tts_notification_play));
                }
            }

            // Uses the same monitor as the lock methods. Only the type that owns the notification
            // calls startForeground, and any failure is logged rather than thrown.
            synchronized (this) {
                try {
                    if (getServiceType() == currentServiceType) {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        }
    }

    /**
     * Creates each lock the first time it is needed and acquires it only if it is not held, so
     * repeated calls do not stack holds. A partial wake lock keeps the CPU running, and a
     * high-performance Wi-Fi lock keeps Wi-Fi up.
     */
    public synchronized void acquireLocks(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zyWakeLock");
        }
        if (wakeLock != null && !wakeLock.isHeld())
            wakeLock.acquire();

        if (wifiLock == null) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zyTrPlayWifiLock");
        }
        if (wifiLock != null && !wifiLock.isHeld())
            wifiLock.acquire();
    }

    /**
     * mutate() keeps the tint from changing the shared drawable state that other users of the
     * resource see. The tinted drawable is then drawn into a bitmap, because the icon is set on
     * the RemoteViews as a bitmap.
     */
    public static Bitmap loadTintedIcon(int resourceId) {
        if (tintList == null) tintList = getDefaultTintList();
        Drawable drawable = ContextCompat.getDrawable(APP.getAppContext(), resourceId);
        Drawable tinted = drawable.mutate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tinted.setTintList(tintList);
        } else if (drawable instanceof TintAwareDrawable) {
            ((TintAwareDrawable) drawable).setTintList(tintList);
        }
        return BitmapUtil.drawableToBitmap(drawable);
    }

    /**
     * Refreshes the static isSpecialDevice flag on every call. On special devices both text lines
     * are forced to white; the play button always starts with the pause icon until updatePlayState
     * sets the real state.
     */
    public static void updateRemoteViews(RemoteViews remoteViews) {
        isSpecialDevice = checkSpecialDevice();
        if (remoteViews != null) {
            if (isSpecialDevice) {
                titleColor = Color.WHITE;
                messageColor = Color.WHITE;
                remoteViews.setTextColor(Util.getHostId(R.id.tex_notification_titile), titleColor);
                remoteViews.setTextColor(Util.getHostId(R.id.tex_notification_msg), messageColor);
            }

            remoteViews.setImageViewBitmap(Util.getHostId(R.id.btn_notification_play), loadTintedIcon(R.drawable.img_tts_notification_pause));
            remoteViews.setImageViewBitmap(Util.getHostId(R.id.btn_notification_exit), loadTintedIcon(R.drawable.img_tts_notification_exit));
        }
    }

    /**
     * textColor
     **/
    @SuppressWarnings("deprecation")
    public static ColorStateList createTextColorList(boolean primary) {
        // Reads android:textColor from the chosen style, where true selects NotificationTitle and
        // false selects NotificationInfo; the TypedArray is recycled after the single value is
        // read.
        int[] attrs = new int[]{android.R.attr.textColor};
        int resId = primary ? R.style.NotificationTitle : R.style.NotificationInfo;
        TypedArray ta = APP.getAppContext().getTheme().obtainStyledAttributes(resId, attrs);
        ColorStateList colorStateList = ta.getColorStateList(0);
        ta.recycle();
        return colorStateList;
    }

}
