/*
 * Covers the reader settings activity and the message notification page. The reading tests open
 * ActivityReaderSetting, reach its fragment by tag after running pending transactions, call
 * preference change listeners directly, and read ConfigMgr's read config back, including from the
 * cartoon page opened with TYPE_CARTOON. The notification test points URL at the server
 * StandInServer starts, logs in a new phone number through LoginHelper with the code taken from
 * AccountBackend, and reopens the page to see what the server and the general config kept.
 */
package com.torbedor.iReader.setting.ui;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import backend.AccountBackend;
import backend.StandInServer;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Config.ConfigMgr;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import account.login.LoginType;
import auth.LoginHelper;
import dialog.MenuDialog;

/** 阅读设置(文字与漫画共用一份阅读配置)和消息通知开关(推送写配置, 作者推送存在服务端) */
@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsTest {

    @Test
    public void readingSettingsWriteTheReadConfigTheComicPageShares() {
        ActivityReaderSetting text = Robolectric.buildActivity(ActivityReaderSetting.class).setup().get();
        text.getFragmentManager().executePendingTransactions();
        // The default page is looked up by its type constant as the fragment tag.
        FragmentSettingDefault page = (FragmentSettingDefault) text.getFragmentManager().findFragmentByTag(ActivityReaderSetting.TYPE_DEFAULT);
        boolean volume = ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey;
        assertEquals(volume, page.volumeKey.isChecked());
        // Flips whichever value the config held, so the test works from either starting state.
        page.volumeKey.getOnPreferenceChangeListener().onPreferenceChange(page.volumeKey, !volume);
        assertEquals(!volume, ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey);
        // The value is passed as a string, as a list preference delivers it; 15 must land in
        // mCustomLightUpTime and make entry index 2 the summary.
        page.lightUpTime.getOnPreferenceChangeListener().onPreferenceChange(page.lightUpTime, "15");
        assertEquals(15, ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime);
        assertEquals(page.lightUpTime.getEntries()[2], page.lightUpTime.getSummary());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityReaderSetting.class)
                .putExtra(ActivityReaderSetting.KEY_SETTING_TYPE, ActivityReaderSetting.TYPE_CARTOON);
        // A separate activity opened with TYPE_CARTOON shows the cartoon page; its volume key
        // switch must show the flipped value because both pages read the same read config.
        ActivityReaderSetting comic = Robolectric.buildActivity(ActivityReaderSetting.class, intent).setup().get();
        comic.getFragmentManager().executePendingTransactions();
        FragmentSettingCartoon comicPage = (FragmentSettingCartoon) comic.getFragmentManager().findFragmentByTag(ActivityReaderSetting.TYPE_CARTOON);
        assertEquals(!volume, comicPage.volumeKey.isChecked());
    }

    /** 转屏重建后阅读设置只有一页, 不叠两份 */
    @Test
    public void recreatingTheReadingSettingsKeepsOnePage() {
        ActivityController<ActivityReaderSetting> controller = Robolectric.buildActivity(ActivityReaderSetting.class).setup();
        // recreate() rebuilds the activity as a rotation would; the child count of
        // activity_zy_setting then shows whether a restored page and a newly added one are
        // stacked.
        controller.recreate();
        controller.get().getFragmentManager().executePendingTransactions();
        ViewGroup pages = (ViewGroup) controller.get().findViewById(R.id.activity_zy_setting);
        assertEquals(1, pages.getChildCount());
    }

    /** 点"屏幕常亮"一行, 弹出列着各个时长的菜单 */
    @Test
    public void tappingTheLightUpTimeRowShowsItsMenu() {
        ActivityReaderSetting activity = Robolectric.buildActivity(ActivityReaderSetting.class).setup().get();
        activity.getFragmentManager().executePendingTransactions();
        FragmentSettingDefault page = (FragmentSettingDefault) activity.getFragmentManager().findFragmentByTag(ActivityReaderSetting.TYPE_DEFAULT);
        // android.R.id.list is the preference list view; its rows are matched by identity against
        // the lightUpTime preference.
        ListView rows = (ListView) page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i) == page.lightUpTime) {
                // Clicks the row holding lightUpTime; a null view is enough for the list to run
                // its item click handling.
                rows.performItemClick(null, i, i);
            }
        }
        MenuDialog menu = (MenuDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // The first child of the menu's content layout holds one view per entry, so its child
        // count equals the number of durations.
        assertEquals(page.lightUpTime.getEntries().length, ((ViewGroup) menu.contentLayout.getChildAt(0)).getChildCount());
    }

    @Test
    public void pushSwitchesGoToTheConfigAndTheAuthorSwitchToTheServer() throws Exception {
        // Routes requests to the server that StandInServer.start() returns, before login and the
        // page need the network.
        URL.useServer(StandInServer.start());
        login();
        FragmentMessageNotification page = open();
        // 服务端的作者推送开关默认开着
        waitUntil(() -> FragmentMessageNotification.autoPushEnabled && page.authorNotificationSwitch.isChecked());
        // Turns the author push off; the reopened page below must read this back from the server.
        page.onPreferenceChange(page.authorNotificationSwitch, false);

        boolean push = ConfigMgr.getInstance().getGeneralConfig().mEnablePush;
        // The receive switch writes straight into the general config, so the assert can follow
        // without waiting.
        page.onPreferenceChange(page.recvNotificationSwitch, !push);
        assertEquals(!push, ConfigMgr.getInstance().getGeneralConfig().mEnablePush);

        // 再打开: 作者推送从服务端读回是关的
        FragmentMessageNotification again = open();
        // autoPushEnabled is static and shared by both pages, so waiting for it to become false
        // confirms the reopened page has the server's value.
        waitUntil(() -> !FragmentMessageNotification.autoPushEnabled);
        assertTrue(!again.authorNotificationSwitch.isChecked());
        assertEquals(!push, again.recvNotificationSwitch.isChecked());
    }

    /**
     * Builds the message notification activity and returns its settingFragment once the pending
     * fragment transaction has run.
     */
    private static FragmentMessageNotification open() {
        ActivityMessageNotification a = Robolectric.buildActivity(ActivityMessageNotification.class).setup().get();
        a.getFragmentManager().executePendingTransactions();
        return a.settingFragment;
    }

    /** 新号码用验证码登录, 和登录页一样 */
    private static void login() {
        // Appends 1000 plus nanoTime % 9000 to the prefix so each run uses a new number; a
        // remainder of 42, for example, ends the number in 1042.
        String phone = "1360013" + (1000 + System.nanoTime() % 9000);
        AtomicBoolean sent = new AtomicBoolean();
        LoginHelper helper = new LoginHelper(null);
        helper.setPhoneListener(new LoginHelper.PhoneListener() {
            @Override
            public void showMessage(String msg) {
            }

            @Override
            public void onAuthResult(boolean pass, boolean retry, String sid) {
                // The pass flag marks that the verification code was sent; waitUntil below blocks
                // until it is true.
                sent.set(pass);
            }
        });
        helper.sendVerifyCode(phone, 0, false);
        waitUntil(sent::get);
        // The code is the first six-digit run in the last SMS AccountBackend recorded for this
        // phone.
        Matcher m = Pattern.compile("\\d{6}").matcher(AccountBackend.lastSmsTo(phone));
        assertTrue(m.find());
        helper.login(LoginType.Phone, phone, m.group(), null);
        // Login is asynchronous; the account holding this phone number marks it as finished.
        waitUntil(() -> phone.equals(Account.getInstance().getUserPhone()));
    }
}
