/*
 * Handles the actions of the main settings screen. Each open method starts an activity, plugin
 * page or web page from the view's activity, several with a slide-in transition, and most record a
 * click event with page type "setting". Night mode goes through a ConfigChanger created on first
 * use and is applied directly when the host is ActivityMySetting. clearCache and handleMessage
 * share cacheCleaner, which stays non-null while a clean runs and is cleared by message 900.
 * logout registers an OK handler on the activity and posts message 3103 to the current handler.
 */
package settings;

import android.content.Intent;
import android.os.Message;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.setting.ui.ActivityMessageNotification;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.setting.ui.ActivitySettingAccountSafety;
import com.torbedor.iReader.setting.ui.ActivitySettingBackup;
import com.torbedor.iReader.setting.ui.FragmentSetting;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BaseView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.bookshelf.CloudSyncManager;
import app.plugin2.PluginLauncher;
import account.login.LoginLauncher;
import web.WebNavigator;

public class SettingPresenter extends FragmentPresenter<FragmentSetting> {
    public CacheCleaner cacheCleaner;
    public ConfigChanger configChanger;

    public SettingPresenter(FragmentSetting view) {
        super(view);
        // mView is what getBaseView returns to the logout listener.
        mView = view;
    }

    public void setNightMode(boolean on) {
        // Created on first use and then reused by later toggles.
        if (configChanger == null) {
            configChanger =new ConfigChanger();
        }
        configChanger.enableNightMode(on, false);
        // The view or its activity may already be gone, so the UI is updated only when both exist;
        // the event is sent either way.
        if (getView() != null && getView().getActivity() != null) {
            if (getView().getActivity() instanceof ActivityMySetting) {
                ((ActivityMySetting) getView().getActivity()).applyNightMode(on);
            }
        }
        trackEventWithExt("night_mode",on ? "open" : "close");
    }

    public void openFeedback() {
        PluginLauncher.openUrl(getView().getActivity(), URL.appendURLParam(URL.URL_MY_FEEDBACK), null);
    }
    public void openAccountSafety() {
        APP.startActivity(new Intent(getView().getActivity(), ActivitySettingAccountSafety.class));
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in,
                R.anim.push_left_out);
        trackEvent("safety");
    }

    public void openBackup() {
        APP.startActivity(new Intent(getView().getActivity(), ActivitySettingBackup.class));
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in,
                R.anim.push_left_out);
        trackEvent("backup");
    }

    public void openUserInfo(){
        // The action checks the view again because after a login it may run later, when the screen
        // may be gone.
        Runnable action = new Runnable() {
            @Override
            public void run() {
                if (getView() != null && getView().getActivity() != null) {
                    String editUrl = Util.pinUrlParam(URL.URL_USER_INFO, "");
                    PluginLauncher.openUrl(getView().getActivity(), editUrl, null);
                }
            }
        };
        // A logged-in user gets the page at once; otherwise the action is handed to the login
        // flow. The event is recorded in both cases.
        if (PluginRely.isLoginSuccess()) {
            action.run();
        } else {
            LoginLauncher.loginWithDelay(getView().getActivity(), action, 0);
        }
        trackEvent("data_edit");
    }



    public void openPreference() {
        if (getView() == null || getView().getActivity() == null) {
            return;
        }
        // The fragment path is the plugin's path plus "/ModifyReadPreferenceFragment". A null
        // fragment opens nothing, but the event is still recorded.
        BaseFragment fragment = PluginLauncher.createFragment(PluginLauncher.getPluginPath("pluginwebdiff_bookstore3") + "/ModifyReadPreferenceFragment", null);
        if (fragment != null) {
            ((ActivityBase)getView().getActivity()).getCoverFragmentManager().startFragment(fragment);
        }
        trackEvent("preference");
    }

    public void openFont() {
        Plugin.startFont(getView().getActivity(), null, 0);
        trackEvent("font");
    }

    public void openReadSetting() {
        SettingNavigator.openReaderSetting(getView().getActivity(), "default");
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in,
                R.anim.push_left_out);
        trackEvent("read_set");
    }

    public void openMessageNotification() {
        APP.startActivity(new Intent(getView().getActivity(), ActivityMessageNotification.class));
        Util.overridePendingTransition(getView().getActivity(), R.anim.push_left_in,
                R.anim.push_left_out);
    }
    public void openPrivacyPolicy(){
        // Both legal pages are built on URL.URL_BASE_PHP and opened with no analytics event.
        String privacyUrl = URL.URL_BASE_PHP + "/fe3/zybook/other/statement/privacyagreement.html";
        WebNavigator.open(privacyUrl);
    }
    public void openUserAgreement(){
        String privacyUrl = URL.URL_BASE_PHP + "/fe3/zybook/other/statement/agreement.html";
        WebNavigator.open(privacyUrl);
    }
    public void openAbout() {
        PluginLauncher.openUrl(APP.getCurrActivity(), PluginLauncher.buildFragmentUrl("AboutFragment"), null);
        trackEvent("about");
    }

    public void clearCache() {
        // A clean starts only when none is running, so a second tap during a clean records another
        // event and does nothing else. handleMessage clears the field on code 900 so a later tap
        // can clean again.
        if (cacheCleaner == null) {
            cacheCleaner = new CacheCleaner(getView().getHandler(), PATH.getCacheDir());
            cacheCleaner.clean();
        }
        trackEvent("clear_cache");
    }

    public void logout() {
        BEvent.event("exit_login");
        ((ActivityBase) getView().getActivity()).setDialogEventListener(
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int id, Object in) {
                        // Only OK acts. Downloads are stopped before the account logs out, then
                        // the fragment's login preferences are reset and the shelf sync cache is
                        // cleared.
                        if (id == EVENT_OK) {
                            BatchDownloaderManager.instance().stopAllDownloads();
                            Account.getInstance().logout();
                            ((FragmentSetting) getBaseView(SettingPresenter.this)).resetLoginPreferences();

                            //重置书架同步数据
                            CloudSyncManager.getInstance().resetCache();
                        }
                    }
                }, null);
        // The title and tip strings, the button array resource and code 3103 are posted to the
        // current app handler; the listener registered above is what acts on the choice.
        Message msg = new Message();
        String[] strings = new String[]{
                APP.getString(R.string.logout_account),
                APP.getString(R.string.logout_account_tip)
        };
        msg.what = 3103;
        msg.arg1 = R.array.alert_btn_d;
        msg.arg2 = 0;
        msg.obj = strings;
        APP.getCurrHandler().sendMessage(msg);
        trackEvent("logoff");
    }

    private void trackEvent(String resType) {
        // Every event from this screen shares page_type "setting" and differs only in
        // cli_res_type.
        EventMapData event = new EventMapData();
        event.page_type = "setting";
        event.cli_res_type = resType;
        Util.clickEvent(event);
    }

    private void trackEventWithExt(String resType,String flag) {
        EventMapData event = new EventMapData();
        event.page_type = "setting";
        event.cli_res_type = resType;
        // Adds an ext map with the single key "type", for example "open" when night mode is turned
        // on.
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type",flag);
        event.ext = ext;
        Util.clickEvent(event);
    }

    /**
     * Static accessor used by the anonymous logout listener.
     */
    public static BaseView getBaseView(SettingPresenter presenter) {
        return presenter.mView;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean success = false;
        switch (msg.what) {
            // Code 900 drops the cleaner so clearCache can run again, sends empty message 4
            // through APP and shows a success toast. Any other code goes to the superclass.
            case 900:
                success = true;
                cacheCleaner = null;
                APP.sendEmptyMessage(4);
                APP.showToast(APP.getResources().getString(R.string.clean_cache_succ));
                break;
        }
        return success || super.handleMessage(msg);
    }
}
