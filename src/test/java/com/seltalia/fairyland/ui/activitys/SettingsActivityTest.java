/*
 * Exercises the settings screen. Each row holds a tv_right TextView showing its state, and the
 * right helper reads it. The guest test taps every row and checks the intent it starts through
 * nextStarted, or the toast or dialog it shows. The logged-in test first logs in through
 * LoginActivityTest.logInByPhone. It then feeds a WeChat authorisation through onLogin and logs
 * out through the confirmation dialog, which clears UserManager and restarts MainActivity.
 */
package com.seltalia.fairyland.ui.activitys;

import static com.seltalia.fairyland.HostTestSupport.nextStarted;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seltalia.fairyland.HostTestSupport;
import com.seltalia.fairyland.R;
import com.seltalia.fairyland.common.Constant;
import com.seltalia.fairyland.manager.UserManager;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen: its rows, WeChat authorisation and logging out */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        // The device name is unique per run, and the permission is granted before SettingsActivity
        // is built.
        HostTestSupport.freshDevice("settings-" + System.nanoTime());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void rowsOpenTheirPagesAndDialogs() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A guest has no phone number, so the phone row shows the unbound label.
        assertEquals("未绑定", right(settings, R.id.item_phone));
        assertFalse("a guest has no logout", settings.findViewById(R.id.btn_switch).isShown());

        settings.findViewById(R.id.item_phone).performClick();
        // The phone row opens LoginActivity in bind mode, the same login_flag path that
        // LoginActivityTest drives.
        Intent bind = nextStarted();
        assertEquals(LoginActivity.class.getName(), bind.getComponent().getClassName());
        assertTrue(bind.getBooleanExtra("login_flag", false));
        settings.findViewById(R.id.item_userAgree).performClick();
        // The agreement and privacy rows start the web page with its URL in the "web_url" extra.
        assertEquals(Constant.REGISTER_URL, nextStarted().getStringExtra("web_url"));
        settings.findViewById(R.id.item_privacyAgree).performClick();
        assertEquals(Constant.PRIVACY_URL, nextStarted().getStringExtra("web_url"));
        settings.findViewById(R.id.item_aboutUs).performClick();
        assertEquals(AboutusActivity.class.getName(), nextStarted().getComponent().getClassName());
        settings.findViewById(R.id.item_feedBack).performClick();
        assertEquals(FeedbackActivity.class.getName(), nextStarted().getComponent().getClassName());
        settings.findViewById(R.id.item_wechat).performClick();
        // With no WeChat client installed, the WeChat row only shows the install toast.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.item_invitedCode).performClick();
        AlertDialog invite = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with the invite field left empty is refused.
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper runs its queued work before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入邀请码", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.item_cleanCache).performClick();
        AlertDialog clean = (AlertDialog) ShadowDialog.getLatestDialog();
        clean.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the cache is cleaned, the row's size reads "0KB" and the dialog has closed.
        assertEquals("0KB", right(settings, R.id.item_cleanCache));
        assertFalse(clean.isShowing());
    }

    @Test
    public void authoriseWeChatThenLogOut() {
        String mobile = LoginActivityTest.newMobile();
        LoginActivityTest.logInByPhone(mobile);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // After logging in by phone, the phone row shows that number, and WeChat is still
        // unauthorised.
        assertEquals(mobile, right(settings, R.id.item_phone));
        assertEquals("未授权", right(settings, R.id.item_wechat));

        HashMap<String, Object> res = new HashMap<>();
        res.put("openid", "o" + System.nanoTime());
        res.put("nickname", "阿花");
        res.put("sex", 2);
        // The map has only openid, nickname and sex. The row changes to the nickname once the
        // backend reply is handled, so the test polls for it.
        settings.onLogin("Wechat", res);
        waitUntil(() -> "阿花".equals(right(settings, R.id.item_wechat)));
        assertEquals("微信授权成功", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.btn_switch).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The left button of the custom dialog is the one that carries out the logout.
        confirm.findViewById(R.id.dialog_btn_left).performClick();
        // A null user id and an empty one are both accepted as logged out.
        assertEquals("", UserManager.getInstance().getUserID() == null ? "" : UserManager.getInstance().getUserID());
        assertFalse(UserManager.getInstance().userIsLogin());
        // Logging out starts MainActivity and finishes the settings screen.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    private static String right(SettingsActivity settings, int row) {
        // The method looks up the row view first and then its tv_right child, because every row
        // shares that child id.
        return ((TextView) settings.findViewById(row).findViewById(R.id.tv_right)).getText().toString();
    }
}
