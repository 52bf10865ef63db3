/*
 * Keeps several mode and ad settings, caching three int values in volatile fields that start at -1
 * and are filled from one SharedPreferences file on first read. Setters assign the field first,
 * then persist with apply(), and any failure while persisting is swallowed. The plugin's app fee
 * type overrides freeMode on both read and write, but currentFreeMode only on write. Strings,
 * dialog times and the reward stamp go through SPHelper, with the time and reward keys suffixed by
 * the account user name.
 */
package app.freemode;

import android.content.SharedPreferences;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

public class FreeModeController {
    public volatile int freeMode = -1; // -1 未初始化
    public volatile int currentFreeMode = -1;
    public volatile int freeAd = -1;
    /**
     * Zero or below counts as not loaded, so getFreeAdRewardTime rereads storage each call until a
     * positive value is found.
     */
    public volatile long freeAdRewardTime = 0;


    public String getExpireDate(){
        return SPHelper.getInstance().getString("expire_date_free_mode", "");
    }

    public void setExpireDate(String time){
        SPHelper.getInstance().setString("expire_date_free_mode", time);
    }


    public int getFreeMode() {
        // The plugin fee type wins over any stored value: APP_FEE_TYPE forces 2, APP_FREE_TYPE
        // forces 1, and the cached field is updated to match.
        if(PluginRely.getAppFeeMode() == PluginRely.APP_FEE_TYPE)
        {
            freeMode = 2;
            return 2;
        }
        else if(PluginRely.getAppFeeMode() == PluginRely.APP_FREE_TYPE)
        {
            freeMode = 1;
            return 1;
        }

        if(freeMode == -1) {
            try {
                SharedPreferences sp = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.SharedPreferences", APP.getPreferenceMode());
                // A missing key, or any failure reaching the preferences, yields 2.
                freeMode = sp.getInt("free_mode", 2);
            } catch (Throwable t) {
                freeMode = 2;
            }
        }
        return freeMode;
    }

    public void setFreeMode(int freeMode) {

        // The argument is overridden exactly as in getFreeMode, so setFreeMode(0) under
        // APP_FREE_TYPE stores 1.
        if(PluginRely.getAppFeeMode() == PluginRely.APP_FEE_TYPE)
        {
            freeMode = 2;
        }
        else if(PluginRely.getAppFeeMode() == PluginRely.APP_FREE_TYPE)
        {
            freeMode = 1;
        }

        this.freeMode = freeMode;
        // The field is already set, so a failure here leaves the in-memory value changed and the
        // stored one old.
        try {
            SharedPreferences sp = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.SharedPreferences", APP.getPreferenceMode());
            sp.edit().putInt("free_mode", freeMode).apply();
        } catch (Throwable t) {
        }
    }

    public String getFreeAdUrl(){
        return SPHelper.getInstance().getString("free_ad_url", "");
    }

    public void setFreeAdUrl(String time){
        SPHelper.getInstance().setString("free_ad_url", time);
    }

    public void setExitDialogTime() {
        // Stores seconds truncated to int under a key suffixed with the user name, so each account
        // keeps its own value; the getter returns 0 when it was never set.
        SPHelper.getInstance().setInt("exit_dialog_time"+Account.getInstance().getUserName(), (int) (Util.currentTimeSecond()));
    }

    public int getExitDialogTime() {
        return SPHelper.getInstance().getInt("exit_dialog_time"+Account.getInstance().getUserName(),0);
    }

    public void setRecommendDialogTime() {
        // Same per-user scheme as the exit dialog time, taking seconds from
        // System.currentTimeMillis() instead of Util.
        SPHelper.getInstance().setInt("recommend_dialog_time"+Account.getInstance().getUserName(), (int) (System.currentTimeMillis()/1000));
    }

    public int getRecommendDialogTime() {
        return SPHelper.getInstance().getInt("recommend_dialog_time"+Account.getInstance().getUserName(), 0);
    }

    public void addFreeAdRewardTime(int time) {
        // When nothing is stored the deadline starts from core.getTimeStamp(), otherwise the
        // stored value is extended as it is; time is multiplied by 1000 first, so from stamp T
        // with time 30 the result is T + 30000.
        long adRewardTime = getFreeAdRewardTime();
        if (adRewardTime == 0) {
            adRewardTime = currentTimeStamp();
        }
        adRewardTime += time*1000;
        freeAdRewardTime = adRewardTime;
        SPHelper.getInstance().setLong("free_ad_reward_time"+Account.getInstance().getUserName(), adRewardTime);
    }

    private long currentTimeStamp() {
        return core.getTimeStamp();
    }

    public long getFreeAdRewardTime() {
        if (freeAdRewardTime <= 0) {
            freeAdRewardTime = SPHelper.getInstance().getLong("free_ad_reward_time" + Account.getInstance().getUserName(), 0);
        }
        return freeAdRewardTime;
    }

    public void clearFreeAdRewardTime() {
        freeAdRewardTime = 0;
        SPHelper.getInstance().setLong("free_ad_reward_time" + Account.getInstance().getUserName(), 0);
    }

    public boolean isPaidMode() {
        // Both checks read currentFreeMode, whose default of 2 makes both of them false.
        return getCurrentFreeMode() == 0;
    }

    public boolean isFreeMode() {
        return getCurrentFreeMode() == 1;
    }

    public int getCurrentFreeMode() {
        // Loaded once; the plugin fee type is not applied on this read, only in
        // setCurrentFreeMode.
        if (currentFreeMode == -1) {
            try {
                SharedPreferences sp = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.SharedPreferences", APP.getPreferenceMode());
                currentFreeMode = sp.getInt("current_free_mode", 2);
            } catch (Throwable t) {
                currentFreeMode = 2;
            }
        }
        return currentFreeMode;
    }

    public void setCurrentFreeMode(int currentFreeMode) {

        // Same override as setFreeMode before the value is cached and stored.
        if(PluginRely.getAppFeeMode() == PluginRely.APP_FEE_TYPE)
        {
            currentFreeMode = 2;
        }
        else if(PluginRely.getAppFeeMode() == PluginRely.APP_FREE_TYPE)
        {
            currentFreeMode = 1;
        }

        this.currentFreeMode = currentFreeMode;
        try {
            SharedPreferences sp = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.SharedPreferences", APP.getPreferenceMode());
            sp.edit().putInt("current_free_mode", currentFreeMode).apply();
        } catch (Throwable t) {
        }
    }

    public void setFreeAdDialogUrl(String url){
        SPHelper.getInstance().setString("free_ad_dialog_url", url);
    }

    public String getFreeAdDialogUrl(){
        return SPHelper.getInstance().getString("free_ad_dialog_url", "");
    }

    public int getFreeAd() {
        // -1 triggers a single load; the default for this key is 0, not 2.
        if (freeAd == -1) {
            try {
                SharedPreferences sp = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.SharedPreferences", APP.getPreferenceMode());
                freeAd = sp.getInt("free_ad", 0);
            } catch (Throwable t) {
                freeAd = 0;
            }
        }
        return freeAd;
    }

    public void setFreeAd(int freeAd) {
        this.freeAd = freeAd;
        try {
            SharedPreferences sp = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.SharedPreferences", APP.getPreferenceMode());
            sp.edit().putInt("free_ad", freeAd).apply();
        } catch (Throwable t) {
        }
    }
}
