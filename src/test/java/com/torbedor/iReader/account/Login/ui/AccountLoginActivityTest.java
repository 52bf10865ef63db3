/*
 * Drives LoginActivity pages under Robolectric against StandInServer, reading each SMS code back
 * from AccountBackend. register is the shared setup: it opens the login page for result from
 * mCaller, logs a new number in by code, sets a password and returns the number. Other tests then
 * log out, open the account-safety page, or sign in a platform account, and take the LoginActivity
 * intent those pages start. open builds every LoginActivity and records its controller in mOpened,
 * so closeAll can destroy them. Pages inside LoginActivity are cover fragments, and topOf waits
 * for the wanted fragment type to reach the top.
 */
package com.torbedor.iReader.account.Login.ui;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import backend.AccountBackend;
import backend.StandInServer;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.setting.ui.ActivitySettingAccountSafety;
import com.torbedor.iReader.setting.ui.FragmentSettingAccountSafe;
import com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import account.login.LoginLauncher;

/** 阅读器的登录页: 手机号加验证码登录(新号码先设密码), 登录结果交回发起方; 忘记密码、修改密码都验证码后设新密码 */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginActivityTest {

    /**
     * The activity that starts login pages for result in open(). It is rebuilt before each test.
     */
    private ActivityBase mCaller;
    /**
     * Values handed to the login callback, in the order they arrive.
     */
    private final List<Boolean> mResults = new ArrayList<>();
    /**
     * Controllers of every LoginActivity built by open, in creation order.
     */
    private final List<ActivityController<LoginActivity>> mOpened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Request URLs are pointed at the started server before any account call. The logout then
        // clears any login kept from an earlier test.
        URL.useServer(StandInServer.start());
        Account.getInstance().logout();
        mCaller = Robolectric.buildActivity(ActivityBase.class).setup().get();
    }

    /** 关掉的页面由系统销毁, 它们的登录结果接收者随之注销 */
    @After
    public void closeAll() {
        for (ActivityController<LoginActivity> c : mOpened) {
            // Pause, stop, destroy is the lifecycle order an activity must go through before it is
            // destroyed.
            c.pause().stop().destroy();
        }
        // Clearing the list matters because register calls closeAll mid-test and @After calls it
        // again. Without it the same controllers would be destroyed twice.
        mOpened.clear();
    }

    @Test
    public void codeLoginOfANewPhoneSetsAPasswordAndReturnsTheAccount() {
        String phone = register();
        // register must produce exactly one callback value, and it must be true.
        assertEquals("[true]", mResults.toString());
        assertTrue(Account.getInstance().isLogin());
        assertEquals(phone, Account.getInstance().getUserPhone());
    }

    @Test
    public void setPasswordPageEnterAndExitAnimationsLoad() {
        LoginSetpwdFragment setPwd = LoginSetpwdFragment.newInstance("sid", false);
        // onCreateAnimation returns an animation resource id. Loading it fails the test if the
        // resource is missing or malformed.
        AnimationUtils.loadAnimation(mCaller, setPwd.onCreateAnimation(true));
        AnimationUtils.loadAnimation(mCaller, setPwd.onCreateAnimation(false));
        AnimationUtils.loadAnimation(mCaller, new LoginForgetpwdFragment().onCreateAnimation(true));
    }

    @Test
    public void forgottenPasswordIsResetByCodeAndThePhoneFilledIn() {
        String phone = register();
        // Logging out after register makes the login page open as for a signed-out user.
        Account.getInstance().logout();
        LoginActivity login = open();
        LoginFragment page = (LoginFragment) login.getCoverFragmentManager().getTopFragment();
        // Switching from the code form to the password form reveals the forgot-password link.
        page.switchTypeButton.performClick();
        page.passwordView.forgetPasswordView.performClick();
        LoginForgetpwdFragment forget = topOf(login, LoginForgetpwdFragment.class);
        // The forget page takes a code for the same registered number.
        enterCode(forget.pcodeView, phone);

        LoginSetpwdFragment setPwd = topOf(login, LoginSetpwdFragment.class);
        LoginViewSetPwd form = setPwd.getView().findViewById(com.chaozh.iReaderFree.R.id.setpwd);
        form.passwordView.setInputText("newsecret9");
        form.submitButton.performClick();
        // 设好新密码回到登录页, 账号密码页填上了这个号码
        waitUntil(() -> login.getCoverFragmentManager().getTopFragment() == page);
        assertEquals(phone, page.passwordView.accountView.getInputText().toString());
    }

    @Test
    public void accountSafePageShowsThePhoneAndChangesThePasswordByCode() {
        String phone = register();
        ActivitySettingAccountSafety safety = Robolectric.buildActivity(ActivitySettingAccountSafety.class).setup().get();
        FragmentSettingAccountSafe safe = safety.settingFragment;
        // The safety page loads the account asynchronously, so the test waits until it reports a
        // bound phone equal to the registered one.
        waitUntil(() -> safe.phoneBound && phone.equals(String.valueOf(safe.bindPhone.getSummary())));

        // 修改密码: 登录页以修改密码方式打开, 号码已填好不能改; 验证码通过后设新密码
        safe.onPreferenceClick(safe.changePwd);
        // The click starts the login page asynchronously. peek waits without consuming the intent,
        // and get then takes it.
        waitUntil(() -> shadowOf(safety).peekNextStartedActivityForResult() != null);
        LoginActivity login = open(shadowOf(safety).getNextStartedActivityForResult().intent);
        LoginFragment page = (LoginFragment) login.getCoverFragmentManager().getTopFragment();
        assertEquals(phone, page.pcodeView.getPhone());
        // In change-password mode the number is filled in and its field disabled.
        assertTrue(!page.pcodeView.phoneView.isEnabled());
        enterCode(page.pcodeView, phone);
        LoginSetpwdFragment setPwd = topOf(login, LoginSetpwdFragment.class);
        LoginViewSetPwd form = setPwd.getView().findViewById(com.chaozh.iReaderFree.R.id.setpwd);
        form.passwordView.setInputText("changed888");
        form.submitButton.performClick();
        waitUntil(login::isFinishing);
        // The login page must finish with RESULT_OK once the new password is set.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void changePasswordByTheOldOneRefusesAWrongOne() {
        register();
        LoginActivity login = openFromSafePage(true);
        LoginFragment page = (LoginFragment) login.getCoverFragmentManager().getTopFragment();
        page.switchTypeButton.performClick();
        LoginViewChangePwdByPwd form = page.changePwdView;
        // A wrong old password. register set "secret888".
        form.oldPasswordView.setInputText("wrong0000");
        form.newPasswordView.setInputText("changed888");
        form.submitButton.performClick();
        // The toast text is read from the first child of the toast's view and compared with the
        // authorize_failure string.
        waitUntil(() -> ShadowToast.getLatestToast() != null && APP.getString(com.chaozh.iReaderFree.R.string.authorize_failure)
                .equals(((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString()));
        // A refused old password must leave the page open.
        assertTrue(!login.isFinishing());
        // The correct old password is the one register set.
        form.oldPasswordView.setInputText("secret888");
        form.submitButton.performClick();
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void accountSafePageBindsAPhoneToAPlatformAccount() {
        // A platform account with no phone is saved as the logged-in user.
        AccountBackend.Acc acc = AccountBackend.platformSignIn("weixin");
        Account.getInstance().saveUserInfo("", acc.name, acc.regType, acc.nick, acc.token, "");
        // A phone like "13900131234": the prefix plus 1000 to 9999 when the remainder is
        // non-negative.
        String phone = "1390013" + (1000 + System.nanoTime() % 9000);
        LoginActivity login = openFromSafePage(false);
        LoginFragment page = (LoginFragment) login.getCoverFragmentManager().getTopFragment();
        enterCode(page.pcodeView, phone);
        LoginViewSetPwd form = topOf(login, LoginSetpwdFragment.class).getView().findViewById(com.chaozh.iReaderFree.R.id.setpwd);
        form.passwordView.setInputText("secret888");
        form.submitButton.performClick();
        waitUntil(login::isFinishing);
        // Binding a phone to a platform account keeps that account as the logged-in user.
        assertEquals(acc.name, Account.getInstance().getUserName());
        // 回到账号与安全页, 它重新查询并显示号码
        mSafety.pause().resume();
        FragmentSettingAccountSafe safe = mSafety.get().settingFragment;
        waitUntil(() -> safe.phoneBound && phone.equals(String.valueOf(safe.bindPhone.getSummary())));
    }

    @Test
    public void bindingAPhoneOfAnotherAccountFromAPageMergesIntoIt() {
        String phone = register();
        // The name of the account that owns the registered phone, before a platform account
        // replaces it.
        String owner = Account.getInstance().getUserName();
        AccountBackend.Acc acc = AccountBackend.platformSignIn("qq");
        Account.getInstance().saveUserInfo("", acc.name, acc.regType, acc.nick, acc.token, "");
        // startBindPhoneLogin is given no activity. The test reads the started intent from this
        // newly built page.
        ActivityBase page = Robolectric.buildActivity(ActivityBase.class).setup().get();
        LoginLauncher.startBindPhoneLogin();
        LoginActivity login = open(shadowOf(page).getNextStartedActivityForResult().intent);
        enterCode(((LoginFragment) login.getCoverFragmentManager().getTopFragment()).pcodeView, phone);
        waitUntil(login::isFinishing);
        // Binding a phone that already belongs to another account switches the login to that
        // owner.
        assertEquals(owner, Account.getInstance().getUserName());
    }

    /**
     * Set by openFromSafePage and kept, so a test can later resume the safety page.
     */
    private ActivityController<ActivitySettingAccountSafety> mSafety;

    /** 账号与安全页上点修改密码或绑定手机, 打开它要的登录页 */
    private LoginActivity openFromSafePage(boolean changePwd) {
        // The controller is kept, not just the activity, so the page's lifecycle can be driven
        // later.
        mSafety = Robolectric.buildActivity(ActivitySettingAccountSafety.class).setup();
        FragmentSettingAccountSafe safe = mSafety.get().settingFragment;
        safe.onPreferenceClick(changePwd ? safe.changePwd : safe.bindPhone);
        waitUntil(() -> shadowOf(mSafety.get()).peekNextStartedActivityForResult() != null);
        return open(shadowOf(mSafety.get()).getNextStartedActivityForResult().intent);
    }

    /** 在登录页用新号码登录并设密码, 直到页面带着结果关闭; 返回号码 */
    private String register() {
        // The suffix is 1000 to 9999 when the remainder is non-negative, e.g. remainder 234 gives
        // "13700131234".
        String phone = "1370013" + (1000 + System.nanoTime() % 9000);
        LoginActivity login = open();
        LoginFragment page = (LoginFragment) login.getCoverFragmentManager().getTopFragment();
        enterCode(page.pcodeView, phone);

        // 新号码注册后先设密码, 设好即登录完成: 页面关闭, 结果交回
        LoginSetpwdFragment setPwd = topOf(login, LoginSetpwdFragment.class);
        LoginViewSetPwd form = setPwd.getView().findViewById(com.chaozh.iReaderFree.R.id.setpwd);
        // "short" must leave submit disabled, while "secret888" is accepted.
        form.passwordView.setInputText("short");
        assertTrue(!form.submitButton.isEnabled());
        form.passwordView.setInputText("secret888");
        form.submitButton.performClick();
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The login page is destroyed before the caller test goes on.
        closeAll();
        return phone;
    }

    private LoginActivity open() {
        // Request code 7, with each login result appended to mResults.
        LoginLauncher.loginForResult(mCaller, 7, mResults::add);
        return open(shadowOf(mCaller).getNextStartedActivityForResult().intent);
    }

    private LoginActivity open(Intent intent) {
        // Each controller is recorded before the wait, so closeAll destroys it even if the wait
        // fails.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        mOpened.add(c);
        // The first cover fragment is added after setup, so the test waits for it.
        waitUntil(() -> c.get().getCoverFragmentManager().getTopFragment() != null);
        return c.get();
    }

    /** 填号码, 同意协议, 取验证码, 从短信里抄下验证码, 提交 */
    private static void enterCode(LoginViewPcode view, String phone) {
        view.setPhone(phone);
        view.agreementView.setChecked(true);
        view.getCodeView.performClick();
        // The view enters STATE_COUNTDOWN after the code request, and the test then reads the SMS.
        waitUntil(() -> view.state == LoginViewPcode.STATE_COUNTDOWN);
        // The first run of six digits in the last SMS sent to that number is the code. If none is
        // found the test fails.
        Matcher m = Pattern.compile("\\d{6}").matcher(AccountBackend.lastSmsTo(phone));
        assertTrue(m.find());
        view.codeView.setInputText(m.group());
        view.submitButton.performClick();
    }

    private static <T> T topOf(LoginActivity login, Class<T> type) {
        // Waits until the top fragment has the wanted type, then returns it cast.
        waitUntil(() -> type.isInstance(login.getCoverFragmentManager().getTopFragment()));
        return type.cast(login.getCoverFragmentManager().getTopFragment());
    }
}
