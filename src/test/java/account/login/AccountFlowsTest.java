/*
 * Drives account entry points end to end against a local StandInServer: an SMS uplink login, the
 * login and content checks before posting, a logout sent through the control service, and
 * account-change callbacks. Each test starts logged out and records what the callbacks report as
 * strings in mEvents. It then waits for those strings with waitUntil, because the work finishes on
 * other threads. login() supplies a freshly logged-in phone account when a test needs one.
 */
package account.login;

import static com.seltalia.fairyland.HostTestSupport.smsService;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.telephony.SmsManager;

import backend.AccountBackend;
import backend.StandInServer;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.download.plug.IPCService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * 账号的其余入口: 短信上行登录, 发布内容前的权限检查(登录、内容), 外部控制服务的登出,
 * 以及账号变化送到监听者。
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowsTest {

    /**
     * Shared event log that the callbacks append to; login() clears it so a test's assertions see
     * only its own events.
     */
    private final List<String> mEvents = new ArrayList<>();
    private ActivityBase mActivity;

    @Before
    public void setUp() throws Exception {
        // Points every request URL at the newly started server, then logs out so earlier tests
        // leave no account behind.
        URL.useServer(StandInServer.start());
        Account.getInstance().logout();
        // A live activity whose shadow records the activities the posting test expects to be
        // started.
        mActivity = Robolectric.buildActivity(ActivityBase.class).setup().get();
    }

    @Test
    public void smsUplinkLoginSendsTheSmsThenPollsTheServer() throws Exception {
        smsService();
        // Grants SEND_SMS before the login tries to send its message.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        SmsLogin sms = new SmsLogin();
        sms.listener = new LoginListener() {
            @Override
            public void onLoginStart() {
            }

            @Override
            public void onLoginResult(boolean success, String response, int code, String msg, String pcodeSid,
                                      boolean newlyBound, boolean merged) {
                mEvents.add(success + ":" + code);
            }
        };
        // In this flow, calling this is what sends the uplink SMS; the shadow SmsManager keeps the
        // last message so its destination and text can be read back.
        sms.getCurrentUserName();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(SmsLogin.DEFAULT_CHANNEL, sent.getDestinationAddress());
        // 用户手机发出的短信到了网关, 客户端轮询到登录结果
        String phone = "1350013" + (1000 + System.nanoTime() % 9000);
        // Feeds the sent text to the server as if it came from this phone, which completes the
        // login the client is polling for.
        AccountBackend.smsReceived(phone, sent.getText());
        waitUntil(() -> !mEvents.isEmpty());
        // Exactly one result arrives: success with code 0.
        assertEquals("[true:0]", mEvents.toString());
        assertEquals(phone, Account.getInstance().getUserPhone());
    }

    @Test
    public void postingNeedsALoginAndContentWithoutLinks() {
        Runnable ok = () -> mEvents.add("ok");
        Runnable topic = () -> mEvents.add("topic");
        // 没登录: 提示语为空时直接打开登录页
        LoginLauncher.authorizeWithCheck("idea", ok, null, "", "", "好书", topic);
        waitUntil(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        // Logs in and clears mEvents, so the next two posting checks run as a signed-in user.
        login();
        // For content carrying a link, the test expects the topic runnable to fire, not ok.
        LoginLauncher.authorizeWithCheck("idea", ok, null, "", "", "加我 http://x.cn", topic);
        waitUntil(() -> !mEvents.isEmpty());
        // Link-free content with an empty first argument runs ok, which gives the order topic then
        // ok.
        LoginLauncher.authorizeWithCheck("", ok, null, "", "", "这本书值得一读", topic);
        waitUntil(() -> mEvents.size() == 2);
        assertEquals("[topic, ok]", mEvents.toString());
    }

    @Test
    public void controlServiceLogsOutAndTheListenersHearIt() {
        login();
        // Kept so it can be matched as the old name in the change event after logout.
        String name = Account.getInstance().getUserName();
        IAccountChangeCallback listener = new IAccountChangeCallback() {
            @Override
            public boolean onBeforeAccountChange(String oldName, String newName) {
                return true;
            }

            @Override
            public boolean onAfterAccountChange(String oldName, String newName) {
                return mEvents.add("changed:" + oldName + "->" + newName);
            }
        };
        AccountChangeNotifier.getInstance().addListener(listener);
        // Starts IPCService with the logout action in its intent extras; startCommand(0, 1) passes
        // flags 0 and start id 1.
        Robolectric.buildService(IPCService.class, new Intent().putExtra(IPCService.actionKey, IPCService.logoutAction))
                .create().startCommand(0, 1);
        // After logout the new name prints as empty, so the event ends right after the arrow.
        waitUntil(() -> mEvents.contains("changed:" + name + "->"));
        assertFalse(Account.getInstance().isLogin());
        // The notifier is a singleton, so the listener is removed to keep it out of later tests.
        AccountChangeNotifier.getInstance().removeListener(listener);
    }

    @Test
    public void aLoginAsAnotherUserTellsTheRequestsCallbackBeforeAndAfter() {
        BaseLoginRequest request = new BaseLoginRequest() {
        };
        request.loginType = LoginType.Phone;
        request.setAccountChangeCallback(new IAccountChangeCallback() {
            @Override
            public boolean onBeforeAccountChange(String oldName, String newName) {
                return mEvents.add("before:" + oldName + "->" + newName);
            }

            @Override
            public boolean onAfterAccountChange(String oldName, String newName) {
                return mEvents.add("after:" + oldName + "->" + newName);
            }
        });
        // A code 0 response naming user u61 counts as a login; the old name is empty because setUp
        // logged out.
        assertTrue(request.parseLoginResponse("{\"code\":0,\"msg\":\"\",\"body\":{\"name\":\"u61\","
                + "\"reg_type\":\"1\",\"zyeid\":\"z61\"}}"));
        // The before callback comes ahead of the after callback, and both get the same old and new
        // names.
        assertEquals("[before:->u61, after:->u61]", mEvents.toString());
    }

    /** 新号码用验证码登录, 和登录页一样 */
    private void login() {
        String phone = "1350013" + (1000 + System.nanoTime() % 9000);
        auth.LoginHelper helper = new auth.LoginHelper(mActivity);
        helper.setPhoneListener(new auth.LoginHelper.PhoneListener() {
            @Override
            public void showMessage(String msg) {
            }

            @Override
            public void onAuthResult(boolean pass, boolean retry, String sid) {
                mEvents.add("sent");
            }
        });
        // Asks for a code by SMS, then waits for onAuthResult, which logs sent.
        helper.sendVerifyCode(phone, 0, false);
        waitUntil(() -> mEvents.contains("sent"));
        // Takes the first run of six digits in the last SMS the server sent to this phone as the
        // code.
        Matcher m = Pattern.compile("\\d{6}").matcher(AccountBackend.lastSmsTo(phone));
        assertTrue(m.find());
        helper.login(LoginType.Phone, phone, m.group(), null);
        waitUntil(() -> Account.getInstance().isLogin());
        mEvents.clear();
    }
}
