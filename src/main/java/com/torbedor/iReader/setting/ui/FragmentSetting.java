/*
 * Builds the main settings screen from an XML layout, finds each row by its string key, removes
 * rows that feature switches turn off, and sends row clicks to a SettingPresenter that opens the
 * matching screen or action. In onCreate the XML is inflated, the presenter is created, the rows
 * are looked up and then the listeners are attached, in that order. onResume syncs the night-mode
 * switch with ConfigMgr, adds or drops the logout row to match the login state, and then removes
 * rows that the current mode or switches hide. Clicks are matched to rows by reference against the
 * stored fields, and the clickable flag can block all of them.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.preference.Preference;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import helper.LoginHelper;

import account.login.LoginLauncher;

import settings.SettingPresenter;

public class FragmentSetting extends AbsFragmentSetting<SettingPresenter> implements Preference.OnPreferenceClickListener
        , Preference.OnPreferenceChangeListener {

    /**
     * Each field is set in initPreferences and compared by reference in onPreferenceClick to
     * choose which action runs.
     */
    public Preference advanceSetting;
    public PreferenceRightIcon changePwd;
    public Preference plugin;
    public Preference fontItem;
    public Preference shelfBackupRestore;
    public PreferenceRightIcon aboutItem;
    public Preference exitLogin;
    public PreferenceSwitch nightModeSwitch;
    public Preference readPref;
    public Preference infoEdit;
    public Preference cacheClear;
    public Preference privacyPolicy;
    public Preference agreement;

    /**
     * When false, onPreferenceClick ignores every row. It starts as true and nothing in this class
     * changes it.
     */
    public boolean clickable = true;

    /**
     * Every row is looked up before any is removed, so the fields still point at rows that are
     * later taken off the screen.
     */
    private void initPreferences() {
        advanceSetting = findPreference(getString(R.string.setting_key_advance_setting));
        changePwd = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_login_change_pwd));
        plugin = findPreference(getString(R.string.setting_key_my_plug));
        fontItem = findPreference(getString(R.string.setting_key_my_font));
        shelfBackupRestore = findPreference(getString(R.string.setting_key_my_shelf_backup_restore));
        aboutItem = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_my_about));
        exitLogin = findPreference(getString(R.string.setting_key_setting_exit_login));
        nightModeSwitch = (PreferenceSwitch) findPreference(getString(R.string.setting_key_night_mode));
        readPref = findPreference(getString(R.string.setting_key_my_read_pref));
        infoEdit = findPreference(getString(R.string.setting_key_my_info_edit));
        cacheClear = findPreference(getString(R.string.setting_key_my_cache_clear));
        privacyPolicy = findPreference(getString(R.string.setting_key_my_privacy_policy));
        agreement = findPreference(getString(R.string.setting_key_my_agreement));
        // The plugin row here and the cache-clear row below are dropped with no condition. The
        // reading-preference row stays only when PluginRely.getSelectCategorySwitch() returns
        // true.
        removePreference2(getString(R.string.setting_key_my_plug));//插件
        hideUnsupportedPreferences();
        removePreference2(getString(R.string.setting_key_my_cache_clear));//缓存清除
        if (!PluginRely.getSelectCategorySwitch()) {//偏好开关
            removePreference2(getString(R.string.setting_key_my_read_pref));
        }
    }


    /**
     * Returns the row that has this key if the screen still holds one. Otherwise it builds a
     * PreferenceCenterHoriz with the given title and key and appends it to the end of the root
     * screen, so repeated calls with the same key add at most one row.
     */
    public Preference getOrCreatePreference(String key, String title) {
        Preference preference = findPreference(key);
        if (preference == null) {
            preference = new PreferenceCenterHoriz(getActivity());
            preference.setTitle(title);
            preference.setKey(key);
            getPreferenceScreen().addPreference(preference);
        }
        return preference;
    }

    /**
     * The privacy-policy and agreement rows are removed from the root screen only when
     * LoginHelper.isPrivacyEntryEnabled() returns false.
     */
    public void hideUnsupportedPreferences() {

        if (!LoginHelper.isPrivacyEntryEnabled()) {
            getPreferenceScreen().removePreference(privacyPolicy);
            getPreferenceScreen().removePreference(agreement);
        }
    }

    /**
     * Sets up the logged-out state: the about row loses its line and the logout row is dropped.
     * After a later login, onResume adds the logout row back through getOrCreatePreference.
     */
    public void resetLoginPreferences() {
        aboutItem.setLineVisible(false);
        removePreference2(getString(R.string.setting_key_setting_exit_login));
    }

    /**
     * Must run after initPreferences, because each line dereferences a field that method sets. The
     * night-mode switch reports through the change listener, while every other row uses the click
     * listener.
     */
    public void bindClickListeners() {
        advanceSetting.setOnPreferenceClickListener(this);
        changePwd.setOnPreferenceClickListener(this);
        plugin.setOnPreferenceClickListener(this);
        fontItem.setOnPreferenceClickListener(this);
        shelfBackupRestore.setOnPreferenceClickListener(this);
        aboutItem.setOnPreferenceClickListener(this);
        exitLogin.setOnPreferenceClickListener(this);
        readPref.setOnPreferenceClickListener(this);
        infoEdit.setOnPreferenceClickListener(this);
        cacheClear.setOnPreferenceClickListener(this);
        privacyPolicy.setOnPreferenceClickListener(this);
        agreement.setOnPreferenceClickListener(this);
        nightModeSwitch.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be inflated before initPreferences runs, because findPreference only sees
        // rows that already exist.
        addPreferencesFromResource(R.xml.setting_my);
        presenter = new SettingPresenter(this);
        setPresenter(presenter);
        initPreferences();
        bindClickListeners();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The cast to boolean relies on the night-mode switch being the only row that reports
        // changes here. Returning true lets the switch keep its new state.
        boolean isChecked = (boolean) newValue;
        if (preference == nightModeSwitch) {
            presenter.setNightMode(isChecked);
        }
        return true;
    }

    /**
     * 设置行点击监听
     *
     * @param preference 行
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A click is acted on only when clickable is true and Util.inQuickClick(200L) reports no
        // recent click, which keeps a double tap from opening a screen twice. The method returns
        // true either way.
        if (clickable && !Util.inQuickClick(200L)) {
            if (preference == advanceSetting) {
                BEvent.event("readSet_0");
                presenter.openReadSetting();
            } else if (preference == changePwd) {
                // The password row needs both an account and an active login. Otherwise the login
                // activity opens instead of account safety.
                if (Account.getInstance().hasAccount() && Account.getInstance().isLoggedIn()) {
                    presenter.openAccountSafety();
                } else {
                    LoginLauncher.openLoginActivity(getActivity());
                }
            } else if (preference == aboutItem) {
                BEvent.event("mu08");
                presenter.openAbout();
            } else if (preference == fontItem) {
                BEvent.event("Typeface0");
                presenter.openFont();
            } else if (preference == shelfBackupRestore) {
                presenter.openBackup();
            } else if (preference == exitLogin) {
                presenter.logout();
            } else if (preference == readPref) {
                presenter.openPreference();
            } else if (preference == infoEdit) {
                presenter.openUserInfo();
            } else if (preference == cacheClear) {
                presenter.clearCache();
            } else if (preference == privacyPolicy) {
                presenter.openPrivacyPolicy();
            } else if (preference == agreement) {
                presenter.openUserAgreement();
            }
        }
        return true;
    }

    /**
     * 控制界面内容显示
     */
    @Override
    public void onResume() {
        super.onResume();
        // The switch is read back from ConfigMgr on every resume, so it shows night mode as it is
        // now, even if it was changed on another screen.
        nightModeSwitch.setChecked(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        if (Account.getInstance().isLoggedIn()) {
            aboutItem.setLineVisible(true);
            // exitLogin is reassigned because the row may have been removed while the user was
            // logged out. The listener is attached again because a newly created row has none.
            exitLogin = getOrCreatePreference(getString(R.string.setting_key_setting_exit_login), getString(R.string.setting_exit_login));
            exitLogin.setOnPreferenceClickListener(this);
        } else {
            resetLoginPreferences();
        }

        // The restore-fee row is kept only while FreeControl reports the current free mode.
        if (!FreeControl.getInstance().isCurrentFreeMode()) {
            removePreference2(getString(R.string.setting_key_my_restore_fee));
        }
        // This check comes after the login block, so when the login switch is off, the logout and
        // profile rows are removed even if they were just added above.
        if (!PluginRely.getLoginSwitch()) {
            //登录入口
            removePreference2(getString(R.string.setting_key_setting_exit_login));
            //个人信息
            removePreference2(getString(R.string.setting_key_my_info_edit));
        }
    }
}
