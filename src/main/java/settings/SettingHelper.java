/*
 * Gives settings screens one object for changing reader options. Most setters pass their value
 * straight to this instance's ConfigChanger; the cartoon setters call CartoonHelper statics; the
 * two URL setters write a web address into a separate SharedPreferences file. That file is opened
 * in an instance initializer, so the app context must already exist when a SettingHelper is
 * constructed.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.Util;

public class SettingHelper {
    public static final String SETTING_PREF_NAME = "SettingHepler";
    public static final String ACCOUNT_SAFETY_URL_KEY = "AccountSafetyUrl";
    public static final String AUTO_BUY_URL_KEY = "AutoBuyUrl";

    public SharedPreferences preferences;
    public ConfigChanger chager = new ConfigChanger();

    {
        // The initializer runs for each new instance before it is used and opens the file named by
        // SETTING_PREF_NAME with the app's preference mode.
        Context context = APP.getAppContext();
        preferences = context.getSharedPreferences(SETTING_PREF_NAME, APP.getPreferenceMode());
    }

    public void setFullScreenNextPage(boolean enable) {
        chager.enableFullScreenNextPage(enable);
    }

    public void setImmersiveMode(boolean enable) {
        chager.enableShowImmersive(enable);
    }

    public void setMindTime(int mindTime) {
        // The value is forwarded without any range check here.
        chager.restMindTimeTo(mindTime);
    }

    public void setTwoPageMode(boolean enable) {
        chager.enableTwoPage(enable);
    }

    public void setCustomLightUpTime(int time) {
        chager.customLightUpTimeTo(time);
    }

    public void setSysBarShown(boolean enable) {
        chager.enableShowSysBar(enable);
    }

    public void setBatteryNumberShown(boolean enable) {
        chager.enableShowBatteryNumber(enable);
    }

    public void setTopInfoBarShown(boolean enable) {
        chager.enableShowTopInfoBar(enable);
    }

    public void setBottomInfoBarShown(boolean enable) {
        chager.enableShowBottomInfoBar(enable);
    }

    public void setVolumeKeyEnabled(boolean enable) {
        chager.enableVolumeKey(enable);
    }

    public void setCloudEnabled(boolean enable) {
        chager.enableCloud(enable);
    }

    public void setReadProgressStyle(int style) {
        chager.restReadProgStyleTo(style);
    }

    public void setAnimationDisabled(boolean enable) {
        // The flag goes to disableAnimation unchanged, whatever the parameter is named.
        chager.disableAnimation(enable);
    }

    public void setCartoonDisplay(boolean auto) {
        CartoonHelper.setCartoonDisplay(auto);
    }

    public void setCartoonFlag(boolean auto) {
        CartoonHelper.setCartoonFlag(auto);
    }

    public void setCartoonOption(boolean biLang) {
        CartoonHelper.setCartoonOption(biLang);
    }

    public void setGlobalRealBook(boolean enable) {
        chager.enableGlobalRealBook(enable);
    }

    public void setAccountSafetyUrl(String url) {

        // TextUtils.isEmpty also returns true for null, so a null URL is ignored.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            return;
        }

        Util.setSetting(preferences, ACCOUNT_SAFETY_URL_KEY, url);
    }

    public void setAutoBuyUrl(String url) {

        // Same validation as setAccountSafetyUrl, stored under AUTO_BUY_URL_KEY.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            return;
        }

        Util.setSetting(preferences, AUTO_BUY_URL_KEY, url);
    }

    public String getDefaultValue() {
        return "";
    }
}
