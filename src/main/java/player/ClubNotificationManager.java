/*
 * Holds one instance that removes the audio playback notification from the system tray.
 */
package player;

import android.app.NotificationManager;
import android.content.Context;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.service.AudioNotificationServiceBase;

/**
 * 听书播放通知
 */
public class ClubNotificationManager {
    /**
     * Created when the class loads, so every caller shares the same instance with no lazy setup.
     */
    private static final ClubNotificationManager INSTANCE = new ClubNotificationManager();

    public static ClubNotificationManager getInstance() {
        return INSTANCE;
    }

    /**
     * 去掉播放通知(各播放服务共用一个通知 id)
     */
    public void cancel() {
        NotificationManager manager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, and then there is nothing to cancel.
        if (manager != null) {
            manager.cancel(AudioNotificationServiceBase.NOTIFICATION_ID);
        }
    }
}
