/*
 * Handles the footer buttons of the dialog shown by WifiWarningRunnable, working through the
 * InstallTask it carries. OK sets APP.mIsWifiPlay, so later InstallTask runs skip the dialog, and
 * then loads the plugin class. Cancel or negative only sends onStop when a callback exists.
 */
package app.plugin;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * Wifi 网络警告响应事件
 */
public class WifiWarningListener implements IDefaultFooterListener {
    public final WifiWarningRunnable warningRunnable;

    public WifiWarningListener(WifiWarningRunnable warningRunnable) {
        this.warningRunnable = warningRunnable;
    }

    @Override
    public void onEvent(int what, Object obj) {
        // Any other event code is ignored.
        switch (what) {
            case EVENT_OK:
                // Set before loading, so it stays set whatever the load result.
                APP.mIsWifiPlay = true;
                if(!PluginLoader.loadPluginClassFor
                        (warningRunnable.
                                installTask.loader,
                                warningRunnable.
                                installTask.platform,
                                warningRunnable.installTask.callback)){
                }
                break;
            case EVENT_CANCEL:
            case EVENT_NEGATIVE:
                if (warningRunnable.installTask.callback != null) {
                    warningRunnable.installTask.callback.onStop();
                }
                break;
        }
    }
}
