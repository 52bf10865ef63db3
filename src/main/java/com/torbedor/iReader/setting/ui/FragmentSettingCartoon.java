/*
 * Shows three comic reading switches backed by the shared read config. onCreate inflates
 * setting_cartoon and registers this fragment as the change listener for all three. onResume
 * reloads their checked state from ConfigMgr, so changes made on the text reading screen show up
 * on return. onPreferenceChange forwards each toggle to settingHelper.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.preference.Preference;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * 漫画阅读设置：音量键翻页、全屏点击翻下页、沉浸式，与文字阅读共用同一份阅读配置
 */
public class FragmentSettingCartoon extends AbsReaderFragmentSetting implements Preference.OnPreferenceChangeListener {

    public PreferenceSwitch volumeKey;
    public PreferenceSwitch fullScreenNextPage;
    public PreferenceSwitch immersive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_cartoon);
        // The casts require the XML to declare these keys as PreferenceSwitch entries. A missing
        // key yields null and fails at the listener calls below.
        volumeKey = (PreferenceSwitch) findPreference(getString(R.string.setting_key_volume_key));
        fullScreenNextPage = (PreferenceSwitch) findPreference(getString(R.string.setting_key_full_screen_next_page));
        immersive = (PreferenceSwitch) findPreference(getString(R.string.setting_key_immersive));
        volumeKey.setOnPreferenceChangeListener(this);
        fullScreenNextPage.setOnPreferenceChangeListener(this);
        immersive.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading in onResume rather than onCreate keeps the switches in step with the config
        // each time the screen is shown.
        volumeKey.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey);
        fullScreenNextPage.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage);
        immersive.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // All three registered preferences are switches, so newValue is always a Boolean here.
        // Returning true lets the switch keep its new state.
        boolean enable = (Boolean) newValue;
        if (preference == volumeKey) {
            settingHelper.setVolumeKeyEnabled(enable);
        } else if (preference == fullScreenNextPage) {
            settingHelper.setFullScreenNextPage(enable);
        } else if (preference == immersive) {
            settingHelper.setImmersiveMode(enable);
        }
        return true;
    }
}
