/*
 * Posted by InstallTask when the net type test fails and mIsWifiPlay is false. It shows the
 * play_tip dialog with the no_wifi_tts_tip message, and a WifiWarningListener holding this
 * runnable handles the buttons.
 */
package app.plugin;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;

/**
 * Wifi 网络警告
 */
public class WifiWarningRunnable implements Runnable {
    public final InstallTask installTask;

    public WifiWarningRunnable(InstallTask installTask) {
        this.installTask = installTask;
    }

    @Override
    public void run() {
        APP.showDialog(APP.getString(R.string.play_tip), APP
                        .getString(R.string.no_wifi_tts_tip),
                new WifiWarningListener(this), null
        );
    }
}
