/*
 * Maps a notification type to a channel id and, on Android O and later, registers that channel
 * with the system NotificationManager the first time the type is requested. getChannelId runs the
 * matching create method before it returns the id. Each created channel is cached in a static
 * volatile field, and the null check on that field stops later calls from building and registering
 * the channel again. Below Android O the create methods return at once and only the id string is
 * used.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.torbedor.iReader.app.APP;

/**
 * 通知渠道工具类
 *
 */
public class NotificationChannelHelper {

    /**
     * 活动通知 渠道id
     */
    public static final String CHANNEL_ID_ACTIVITY = "1";

    /**
     * 活动通知 渠道名称
     */
    public static final String CHANNEL_NAME_ACTIVITY = "活动通知";
    /**
     * 音频通知 渠道名称
     */
    public static final String CHANNEL_NAME_AUDIO = "音频通知";


    /**
     * Type codes for getChannelId. Any value other than TYPE_AUDIO or TYPE_PROGRESS, TYPE_ACTIVITY
     * included, resolves to the activity channel.
     */
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_PROGRESS = 3;

    public static final String CHANNEL_ID_PROGRESS = "3";

    /**
     * 音频通知 渠道id
     */
    public static final String CHANNEL_ID_AUDIO = "2";
    /**
     * 进度通知 渠道名称
     */
    public static final String CHANNEL_NAME_PROGRESS = "进度通知";

    /**
     * Cached channels, null until first created. They stay null below Android O because the create
     * methods return before assigning them.
     */
    public static volatile NotificationChannel activityChannel;
    public static volatile NotificationChannel audioChannel;
    public static volatile NotificationChannel progressChannel;


    /**
     * 获取通知渠道id
     * 1: 活动通知； 2：音频通知 3:进度通知
     *
     */
    public static String getChannelId(int type) {
        switch (type) {
            case TYPE_AUDIO:
                createAudioChannel();
                return CHANNEL_ID_AUDIO;
            case TYPE_PROGRESS:
                createProgressChannel();
                return CHANNEL_ID_PROGRESS;
        }

        // Reached for TYPE_ACTIVITY and for any unknown type, so for example 0 or 7 both yield
        // CHANNEL_ID_ACTIVITY.
        createActivityChannel();
        return CHANNEL_ID_ACTIVITY;
    }

    /**
     * 创建进度通知渠道
     */
    public static void createProgressChannel() {
        // NotificationChannel exists only from API 26, so earlier releases create nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (progressChannel == null) {
            // Progress and audio channels use IMPORTANCE_LOW, so their notifications make no
            // sound, while the activity channel uses IMPORTANCE_DEFAULT.
            progressChannel = new NotificationChannel(CHANNEL_ID_PROGRESS, CHANNEL_NAME_PROGRESS, NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(progressChannel);
            }
        }
    }

    /**
     * 创建活动通知渠道
     */
    public static void createActivityChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (activityChannel == null) {
            activityChannel = new NotificationChannel(CHANNEL_ID_ACTIVITY, CHANNEL_NAME_ACTIVITY, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(activityChannel);
            }
        }

    }

    /**
     * 创建音频通知渠道
     */
    public static void createAudioChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (audioChannel == null) {
            audioChannel = new NotificationChannel(CHANNEL_ID_AUDIO, CHANNEL_NAME_AUDIO, NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(audioChannel);
            }
        }
    }


}
