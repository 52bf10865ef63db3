/*
 * Exercises LoginHelper's phone flows against the local StandInServer: getting an SMS code,
 * logging in with it and setting a password, plus the refusals for a wrong code, a password login
 * and a malformed number. setUp wires every listener to append a short tag to mEvents, such as
 * sent:true or error:30003. Each test waits for the tag its step should produce before it checks
 * Account.
 */
package account.login;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import auth.LoginHelper;
import backend.AccountBackend;
import backend.StandInServer;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;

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

/**
 * The login page's requests (LoginHelper, as LoginPresenter2 drives it): an SMS code, the code login
 * that registers a new phone and saves the account, setting its password; the password login whose
 * RSA-encrypted data the stand-in cannot read; a wrong code.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

    private final List<String> mEvents = new ArrayList<>();
    private LoginHelper mHelper;

    @Before
    public void setUp() throws Exception {
        // 宿主接入阅读器时交给它的 Application
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        // Each test uses its own phone number, so each test's code SMS is looked up under that
        // number.
        URL.useServer(StandInServer.start());
        mHelper = new LoginHelper(Robolectric.buildActivity(Activity.class).setup().get());
        mHelper.setPhoneListener(new LoginHelper.PhoneListener() {
            @Override
            public void showMessage(String msg) {
                mEvents.add("msg:" + msg);
            }

            @Override
            public void onAuthResult(boolean pass, boolean retry, String sid) {
                mEvents.add("sent:" + pass);
            }
        });
        mHelper.setAuthListener(new LoginHelper.AuthListener() {
            @Override
            public void showProgressMessage(String message) {
            }

            @Override
            public void hideProgress() {
            }

            @Override
            public void onLoginSuccess(boolean result) {
                mEvents.add("success");
            }

            @Override
            public void onNeedPassword(boolean register) {
                mEvents.add("needPassword");
            }
        });
        // Errors are logged by code only, and that code is what the refusal tests wait for.
        mHelper.setErrorListener((code, errorInfo, response) -> mEvents.add("error:" + code));
    }

    @Test
    public void codeLoginRegistersThePhoneAndSavesTheAccount() {
        String phone = "13800138001";
        mHelper.sendVerifyCode(phone, 0, false);
        waitFor("sent:true");
        mHelper.login(LoginType.Phone, phone, codeIn(AccountBackend.lastSmsTo(phone)), null);
        // By the time onNeedPassword arrives, the account is already logged in with this phone, as
        // the asserts below show.
        waitFor("needPassword");
        assertTrue(Account.getInstance().isLogin());
        assertEquals(phone, Account.getInstance().getUserPhone());

        // Setting the password is the last step, and it ends in onLoginSuccess.
        mHelper.submitPassword("secret88", false);
        waitFor("success");
    }

    @Test
    public void wrongCodeIsRefusedAndNothingIsSaved() {
        String phone = "13800138002";
        // The name is captured before the attempt, to show the failed login left the saved account
        // as it was.
        String before = Account.getInstance().getUserName();
        mHelper.sendVerifyCode(phone, 0, false);
        waitFor("sent:true");
        String code = codeIn(AccountBackend.lastSmsTo(phone));
        // Picks a six-digit code sure to differ from the real one: 000000, unless that was the
        // code sent, in which case 111111.
        mHelper.login(LoginType.Phone, phone, code.equals("000000") ? "111111" : "000000", null);
        waitFor("error:30003");
        assertEquals(before, Account.getInstance().getUserName());
    }

    @Test
    public void passwordLoginIsRefusedBecauseItsDataCannotBeRead() {
        mHelper.login(LoginType.TorbedorId, "13800138003", "secret88", null);
        // The refusal arrives as error 30010, and no success tag follows.
        waitFor("error:30010");
        assertFalse(mEvents.contains("success"));
    }

    @Test
    public void badPhoneNumberGetsNoCode() {
        // Five digits is not a phone number: onAuthResult reports false, and showMessage carries
        // the prompt.
        mHelper.sendVerifyCode("12345", 0, false);
        waitFor("sent:false");
        assertTrue(mEvents.contains("msg:请输入正确的手机号"));
    }

    /**
     * Fails the test if the SMS holds no run of six digits; otherwise returns the first such run.
     */
    private static String codeIn(String sms) {
        Matcher m = Pattern.compile("\\d{6}").matcher(sms);
        assertTrue("the code SMS went out", m.find());
        return m.group();
    }

    /**
     * Blocks through waitUntil until the tag has been logged.
     */
    private void waitFor(String event) {
        waitUntil(() -> mEvents.contains(event));
    }
}
