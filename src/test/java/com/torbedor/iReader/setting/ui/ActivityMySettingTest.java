/*
 * Checks the settings screen that ActivityMySetting hosts through its FragmentSetting. Preference
 * changes and clicks are called directly on the fragment, and results are read from ConfigMgr,
 * from the activities recorded as started, from the result code set on finish, and from the cover
 * fragment stack. Tests that need an account or network point URL at the server from
 * StandInServer.start().
 */
package com.torbedor.iReader.setting.ui;

import static com.seltalia.fairyland.HostTestSupport.pauseBetweenTaps;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.fragment.WebFragment;

import backend.AccountBackend;
import backend.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** 设置页: 夜间模式开关写进配置并跟着页面走; 各行打开各自的页面(备份恢复、阅读设置) */
@RunWith(RobolectricTestRunner.class)
public class ActivityMySettingTest {

    @Test
    public void nightSwitchAndRowsDoTheirActions() {
        ActivityController<ActivityMySetting> c = Robolectric.buildActivity(ActivityMySetting.class).setup();
        // Idles the main looper so the fragment's preferences exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentSetting setting = c.get().settingFragment;
        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        assertEquals(night, setting.nightModeSwitch.isChecked());

        // Calls the switch's change listener directly with the opposite value; the config follows,
        // and after pause and resume the switch must show the value stored in the config.
        setting.nightModeSwitch.getOnPreferenceChangeListener().onPreferenceChange(setting.nightModeSwitch, !night);
        assertEquals(!night, ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        c.pause().resume();
        assertEquals(!night, setting.nightModeSwitch.isChecked());

        setting.clickable = true;
        setting.onPreferenceClick(setting.shelfBackupRestore);
        Intent backup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivitySettingBackup.class.getName(), backup.getComponent().getClassName());

        // 离开时把推送开关作为结果交回
        c.get().finish();
        assertTrue(c.get().isFinishing());
        assertEquals(ConfigMgr.getInstance().getGeneralConfig().mEnablePush,
                shadowOf(c.get()).getResultCode() == android.app.Activity.RESULT_OK);
        // 还原, 别的页面不受影响
        setting.nightModeSwitch.getOnPreferenceChangeListener().onPreferenceChange(setting.nightModeSwitch, night);
    }

    @Test
    public void accountRowOfALoggedInUserOpensTheAccountSafetyPage() throws Exception {
        URL.useServer(StandInServer.start());
        // Signs in through the backend and saves the returned user so the page sees a logged-in
        // account; the finally block logs out so later tests start signed out.
        AccountBackend.Acc acc = AccountBackend.platformSignIn("weixin");
        Account.getInstance().saveUserInfo("", acc.name, acc.regType, acc.nick, acc.token, "");
        try {
            ActivityController<ActivityMySetting> c = Robolectric.buildActivity(ActivityMySetting.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            FragmentSetting setting = c.get().settingFragment;
            pauseBetweenTaps();
            setting.onPreferenceClick(setting.changePwd);
            Intent safety = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(ActivitySettingAccountSafety.class.getName(), safety.getComponent().getClassName());
        } finally {
            Account.getInstance().logout();
        }
    }

    @Test
    public void feedbackOpensTheFeedbackPage() throws Exception {
        URL.useServer(StandInServer.start());
        ActivityController<ActivityMySetting> c = Robolectric.buildActivity(ActivityMySetting.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The presenter pushes a web fragment asynchronously; its URL argument must carry the
        // feedback route ca=Feedback.Index.
        c.get().settingFragment.presenter.openFeedback();
        waitUntil(() -> c.get().getCoverFragmentManager().getTopFragment() instanceof WebFragment);
        String url = c.get().getCoverFragmentManager().getTopFragment().getArguments().getString(WebFragment.KEY_URL);
        assertTrue(url, url.contains("ca=Feedback.Index"));
    }
}
