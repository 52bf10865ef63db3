/*
 * Drives the phone login screen under Robolectric against HostBackend, which records the SMS code
 * sent to each number so a test can read it back and type it in. Each test starts from a fresh
 * device with the phone-state permission granted. A test fills the fields, taps send and next,
 * waits with waitUntil for the asynchronous replies, and then checks what the UserManager
 * singleton holds: token, mobile, user id or WeChat fields. The static helpers logInByPhone and
 * newMobile are shared with other test classes that need a logged-in user.
 */
package com.seltalia.fairyland.ui.activitys;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import backend.HostBackend;

import com.seltalia.fairyland.HostTestSupport;
import com.seltalia.fairyland.R;
import com.seltalia.fairyland.manager.UserManager;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Phone/SMS login, binding a phone (login_flag), WeChat login */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        // The device name gets System.nanoTime appended, so each test run uses a name no earlier
        // run used.
        HostTestSupport.freshDevice("login-" + System.nanoTime());
        // The permission is granted before any activity is built, so LoginActivity starts with it
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void phoneAndSmsCodeLogIn() {
        String mobile = newMobile();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.etLoginMobile);
        TextView send = login.findViewById(R.id.tvLoginSendcode);

        // Seven digits is too short, so the tap is refused with a toast.
        phone.setText("1381234");
        send.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());

        phone.setText(mobile);
        HostTestSupport.pauseBetweenTaps();
        // The field formats the eleven digits with two spaces, so 13 characters are shown, in the
        // grouping the trailing comment gives.
        assertEquals(13, phone.getText().length()); // 138 1234 5678
        send.performClick();
        // A successful send disables the button and starts a 60-second countdown in its label.
        assertFalse(send.isEnabled());
        assertEquals("（60）重新获取", send.getText().toString());
        // The code arrives asynchronously, so the test polls the backend until a code for this
        // number is recorded.
        waitUntil(() -> HostBackend.smsTo(mobile) != null);
        // Advancing the main looper's clock by 30 s moves the countdown into the thirties. The
        // regex accepts any value from 30 to 39, which leaves room for the exact tick timing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(send.isEnabled());
        assertTrue(send.getText().toString().matches("（3\\d）重新获取"));
        // A further 32 s brings the total to 62 s, past the 60-second countdown, so the button is
        // enabled again and shows the plain retry label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertTrue(send.isEnabled());
        assertEquals("重新获取", send.getText().toString());

        String code = HostBackend.smsTo(mobile);
        ((EditText) login.findViewById(R.id.etLoginCode)).setText(code.equals("1111") ? "2222" : "1111");
        login.findViewById(R.id.tvLoginNext).performClick();
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected code must leave no token behind.
        assertTrue(UserManager.getInstance().getTokenID().isEmpty());

        ((EditText) login.findViewById(R.id.etLoginCode)).setText(code);
        HostTestSupport.pauseBetweenTaps();
        login.findViewById(R.id.tvLoginNext).performClick();
        // A successful login finishes the activity, so isFinishing is the signal that the reply
        // has been handled.
        waitUntil(login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(mobile, UserManager.getInstance().getMobile());
        assertTrue(UserManager.getInstance().userIsLogin());
        assertFalse(UserManager.getInstance().getTokenID().isEmpty());
    }

    @Test
    public void loginFlagBindsAnotherPhoneToTheSameUser() {
        String first = newMobile();
        logInByPhone(first);
        String userId = UserManager.getInstance().getUserID();

        String second = newMobile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("login_flag", true);
        LoginActivity bind = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals("绑定手机号", ((TextView) bind.findViewById(R.id.tvLoginNext)).getText().toString());
        assertFalse(bind.findViewById(R.id.tvLoginWx).isShown());
        ((EditText) bind.findViewById(R.id.etLoginMobile)).setText(second);
        bind.findViewById(R.id.tvLoginSendcode).performClick();
        waitUntil(() -> HostBackend.smsTo(second) != null);
        ((EditText) bind.findViewById(R.id.etLoginCode)).setText(HostBackend.smsTo(second));
        bind.findViewById(R.id.tvLoginNext).performClick();
        waitUntil(bind::isFinishing);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(second, UserManager.getInstance().getMobile());
        assertEquals(userId, UserManager.getInstance().getUserID());
    }

    @Test
    public void weChatNeedsTheClientAndItsAuthorisationLogsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvLoginWx).performClick();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());

        // 微信授权的结果(ShareSDK 回调 onLogin)
        String openid = "o" + System.nanoTime();
        HashMap<String, Object> res = new HashMap<>();
        res.put("openid", openid);
        res.put("unionid", "u" + openid);
        res.put("nickname", "小明");
        res.put("headimgurl", "http://img.example/h.png");
        res.put("sex", 1);
        login.onLogin("Wechat", res);
        // The login finishes the activity once the backend has answered the WeChat data.
        waitUntil(login::isFinishing);
        assertEquals(openid, UserManager.getInstance().getWxOpenid());
        assertEquals("小明", UserManager.getInstance().getWxName());
        assertTrue(UserManager.getInstance().userIsLogin());
    }

    /** Logs in through the login screen with a fresh code */
    public static void logInByPhone(String mobile) {
        // This builds a new login screen, sends a code, reads it from HostBackend, submits it and
        // waits for the screen to finish. It fails the calling test if no token was stored.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etLoginMobile)).setText(mobile);
        login.findViewById(R.id.tvLoginSendcode).performClick();
        waitUntil(() -> HostBackend.smsTo(mobile) != null);
        ((EditText) login.findViewById(R.id.etLoginCode)).setText(HostBackend.smsTo(mobile));
        login.findViewById(R.id.tvLoginNext).performClick();
        waitUntil(login::isFinishing);
        assertNotEquals("", UserManager.getInstance().getTokenID());
        HostTestSupport.pauseBetweenTaps();
    }

    public static String newMobile() {
        // The number is "139" followed by nanoTime mod 100000000, zero-padded to eight digits,
        // which always gives eleven digits. For example, nanoTime 123456789012 gives 56789012, so
        // the number is "13956789012".
        return "139" + String.format("%08d", System.nanoTime() % 100000000L);
    }
}
