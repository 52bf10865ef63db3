/*
 * Notification settings screen with three switches: receive push, author push and community
 * messages. The constructor attaches a MessageNotificationPresenter. onCreate loads the preference
 * XML, finds the switches by their string-resource keys and registers this fragment as their
 * change listener. Each change is routed by which switch fired: the push and community switches
 * are written through ConfigChanger, while the author switch logs a click event and passes the
 * choice to the presenter. onResume reloads the push and community states from the general config,
 * and onRecvNotificationChanged sets the author switch from a "0" or "1" string.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.preference.Preference;

import androidx.collection.ArrayMap;

import message.MessageNotificationPresenter;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import app.util2.StringUtil;

public class FragmentMessageNotification extends AbsFragmentSetting<MessageNotificationPresenter> implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    public PreferenceSwitchWithSummary recvNotificationSwitch;

    public PreferenceSwitchWithSummary authorNotificationSwitch;

    public PreferenceSwitchWithSummary communityNotificationSwitch;

    /**
     * Created on first use by whichever handler needs it, then reused.
     */
    public ConfigChanger configChanger;

    /**
     * Static, so the last value set by onRecvNotificationChanged is shared by every instance of
     * the fragment.
     */
    public static boolean autoPushEnabled = true;

    public static final String VALUE_OPEN = "open";

    public static final String VALUE_CLOSED = "closed";

    public FragmentMessageNotification() {
        // Set in the constructor so the presenter already exists when AbsFragmentSetting passes on
        // onCreate and the callbacks after it.
        setPresenter(new MessageNotificationPresenter(this));
    }

    private void initPreferences() {
        addPreferencesFromResource(R.xml.setting_message_notification);
        // Must run before registerListeners, which uses the fields filled in here.
        bindPreferences();
        registerListeners();
    }

    /**
     * @description 数据绑定
     */
    private void bindPreferences() {
        recvNotificationSwitch = (PreferenceSwitchWithSummary) findPreference(getString(R.string.setting_key_recv_notification));
        authorNotificationSwitch = (PreferenceSwitchWithSummary) findPreference(getString(R.string.setting_key_author_notification));
        communityNotificationSwitch = (PreferenceSwitchWithSummary) findPreference(getString(R.string.setting_key_community_notification));
    }

    /**
     * @description 监听器注册
     */
    private void registerListeners() {
        // Assumes all three keys exist in the XML; a missing key leaves its field null.
        recvNotificationSwitch.setOnPreferenceChangeListener(this);
        authorNotificationSwitch.setOnPreferenceChangeListener(this);
        communityNotificationSwitch.setOnPreferenceChangeListener(this);
    }

    /**
     * 作者推送提醒
     *
     **/
    public void onAuthorNotificationToggled(boolean value) {
        authorNotificationSwitch.setChecked(!value);
        EventMapData data = new EventMapData();
        data.page_type = "news_notice";
        data.page_name = "消息通知";
        // The click event records "open" or "close", while the presenter receives VALUE_OPEN or
        // VALUE_CLOSED.
        data.cli_res_type = value ? "open" : "close";
        data.block_name = "作者推送提醒";
        Util.clickEvent(data);
        // Passes 4 and the open or closed value to the presenter.
        presenter.setNotificationSwitch(4, value ? VALUE_OPEN : VALUE_CLOSED);
    }

    /**
     * 互动消息
     *
     **/
    public void onCommunityNotificationToggled(boolean value) {
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }
        // The new state is applied before the click event is logged.
        configChanger.enableCommunityTipSwitch(value);
        EventMapData data = new EventMapData();
        data.page_key = "news_notice";
        data.page_name = "消息通知";
        if (!value) {
            data.cli_res_type = "close";
        } else {
            data.cli_res_type = "open";
        }
        data.block_name = "互动消息";
        Util.clickEvent(data);
    }

    /**
     * "0" 关闭作者推送提醒, "1" 开启作者推送提醒
     */
    public void onRecvNotificationChanged(String autoSyn) {
        // Null or empty input is ignored, and so is any string other than "0" or "1".
        if (StringUtil.isEmpty(autoSyn)) {
            return;
        }

        switch (autoSyn) {
            case "0":
                //关闭推送
                autoPushEnabled = false;
                authorNotificationSwitch.setChecked(false);
                break;
            case "1":
                //开启推送
                autoPushEnabled = true;
                authorNotificationSwitch.setChecked(true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Every registered preference is a switch, so newValue is a Boolean; returning true lets
        // the preference keep the new state.
        boolean value = (Boolean) newValue;
        if (preference == recvNotificationSwitch) {
            onPushSwitchChanged(value);
        } else if (preference == authorNotificationSwitch) {
            onAuthorNotificationToggled(value);
        } else if (preference == communityNotificationSwitch) {
            onCommunityNotificationToggled(value);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so changes made elsewhere appear here; the author switch is
        // not reloaded here.
        recvNotificationSwitch.setChecked(ConfigMgr.getInstance().getGeneralConfig().mEnablePush);
        communityNotificationSwitch.setChecked(ConfigMgr.getInstance().getGeneralConfig().mEnableCommunityTip);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false leaves click handling to the default behaviour.
        return false;
    }

    /**
     * 通知推送开关
     */
    public void onPushSwitchChanged(boolean value) {
        if (configChanger == null) {
            configChanger = new ConfigChanger();
        }
        configChanger.enablePushSwitch(value);
        ArrayMap<String, String> map = new ArrayMap<>();
        // The mu0503 event carries tg "1" when push is enabled and "0" when it is disabled.
        map.put("tg", value ? "1" : "0");
        BEvent.event("mu0503", map);
    }
}
