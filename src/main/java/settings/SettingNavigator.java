/*
 * Opens the two settings activities. The reader-settings one carries its type in the
 * "setting_type" extra and is started for a result with request code 17.
 */
package settings;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;

/**
 * 设置页面导航
 */
public class SettingNavigator {
    public static void openMySetting(Activity host) {
        Intent intent = new Intent(host, ActivityMySetting.class);
        host.startActivity(intent);
    }

    public static void openReaderSetting(Activity host, String setType) {
        Intent i = new Intent(host, ActivityReaderSetting.class);
        i.putExtra("setting_type", setType);
        // The host only builds the intent; the launch goes through APP, so a result goes to
        // whatever APP starts it from.
        APP.startActivityForResult(i, 17);
    }
}
