/*
 * Builds the reading settings screen from setting_read, with seven switches and a list choosing
 * how long the screen stays lit. onCreate finds each preference and registers this fragment as its
 * change listener. onResume copies the current Config_Read values into them, so the screen matches
 * the config every time it is shown. onPreferenceChange writes each change through settingHelper.
 * The list is handled first because its value arrives as a string, while the switches deliver
 * Booleans.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;

/**
 * 阅读设置：翻页、信息栏、沉浸式等开关和屏幕常亮时长。每个开关的改动立刻经 SettingHelper 写入阅读配置。
 */
public class FragmentSettingDefault extends AbsReaderFragmentSetting implements Preference.OnPreferenceChangeListener {

    public PreferenceSwitch fullScreenNextPage;
    public PreferenceSwitch volumeKey;
    public PreferenceSwitch immersive;
    public PreferenceSwitch sysBar;
    public PreferenceSwitch topInfoBar;
    public PreferenceSwitch bottomInfoBar;
    public PreferenceSwitch batteryNumber;
    public ListPreference lightUpTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_read);
        fullScreenNextPage = bindSwitch(R.string.setting_key_full_screen_next_page);
        volumeKey = bindSwitch(R.string.setting_key_volume_key);
        immersive = bindSwitch(R.string.setting_key_immersive);
        sysBar = bindSwitch(R.string.setting_key_show_sys_bar);
        topInfoBar = bindSwitch(R.string.setting_key_show_top_info_bar);
        bottomInfoBar = bindSwitch(R.string.setting_key_show_bottom_info_bar);
        batteryNumber = bindSwitch(R.string.setting_key_show_battery_number);
        lightUpTime = (ListPreference) findPreference(getString(R.string.setting_key_light_up_time));
        lightUpTime.setOnPreferenceChangeListener(this);
    }

    /**
     * Looks up a switch by the string resource holding its key and hooks it to this fragment. The
     * cast fails if that key belongs to another preference type.
     */
    private PreferenceSwitch bindSwitch(int keyRes) {
        PreferenceSwitch item = (PreferenceSwitch) findPreference(getString(keyRes));
        item.setOnPreferenceChangeListener(this);
        return item;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A single config read supplies every field below, so all eight preferences reflect the
        // same state.
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        fullScreenNextPage.setChecked(config.mEnableFullScreenNextPage);
        volumeKey.setChecked(config.mEnableVolumeKey);
        immersive.setChecked(config.mEnableShowImmersive);
        sysBar.setChecked(config.mEnableShowSysBar);
        topInfoBar.setChecked(config.mEnableShowTopInfobar);
        bottomInfoBar.setChecked(config.mEnableShowBottomInfobar);
        batteryNumber.setChecked(config.mEnableShowBatteryNumber);
        // The lit time goes through the inherited setIntervalValue, both here and after a change,
        // so both paths show it the same way.
        setIntervalValue(lightUpTime, config.mCustomLightUpTime);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list's own menu never registers for the activity's destroy, so it is closed here.
        lightUpTime.onActivityDestroy();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == lightUpTime) {
            // ListPreference values are strings, so the choice is parsed; for example, "300"
            // becomes 300. A non-numeric entry value would throw NumberFormatException.
            int time = Integer.parseInt(String.valueOf(newValue));
            settingHelper.setCustomLightUpTime(time);
            // Updating the list here refreshes what it shows at once instead of waiting for the
            // next onResume.
            setIntervalValue(lightUpTime, time);
            return true;
        }
        // Only switches reach this point, so the cast to Boolean holds. An unmatched preference
        // still returns true and keeps its new value.
        boolean enable = (Boolean) newValue;
        if (preference == fullScreenNextPage) {
            settingHelper.setFullScreenNextPage(enable);
        } else if (preference == volumeKey) {
            settingHelper.setVolumeKeyEnabled(enable);
        } else if (preference == immersive) {
            settingHelper.setImmersiveMode(enable);
        } else if (preference == sysBar) {
            settingHelper.setSysBarShown(enable);
        } else if (preference == topInfoBar) {
            settingHelper.setTopInfoBarShown(enable);
        } else if (preference == bottomInfoBar) {
            settingHelper.setBottomInfoBarShown(enable);
        } else if (preference == batteryNumber) {
            settingHelper.setBatteryNumberShown(enable);
        }
        return true;
    }
}
