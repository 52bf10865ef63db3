/*
 * Exercises AutoPayHelper's auto-renewal signing against Robolectric's application. A contract
 * request that carries nothing signing it must start nothing. An Alipay signing opened from a page
 * and then returned from with no page waiting is reported by exactly one broadcast, even when the
 * return is notified twice. For callback URIs, an http jscallback comes back decoded, while a
 * javascript one gives an empty string. AutoPayHelper keeps its pending flag and platform in
 * static fields, so tearDown resets them along with the current activity.
 */
package share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.app.APP;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 自动续费签约: 只认带签名的签约数据; 签约没回来时, 结果(未完成)报给页面或广播出去 */
@RunWith(RobolectricTestRunner.class)
public class AutoPayHelperTest {

    /** 宿主接入阅读器时交给它的 Application */
    @Before
    public void joinReader() {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Static state outlives a test; clearing it keeps one test's pending Alipay signing from
        // leaking into the next.
        APP.setCurrActivity(null);
        AutoPayHelper.payPending = false;
        AutoPayHelper.payPlatform = "";
    }

    @Test
    public void unsignedContractIsRefused() throws Exception {
        // Only a charging URI and a type are given, with nothing that signs them, so payPending
        // must stay false and no activity may be started.
        AutoPayHelper.startAutoPay(new JSONObject()
                .put("Charging", "alipays://platformapi/startapp?appId=20000067")
                .put("ChargingType", AutoPayHelper.PLATFORM_ALIPAY));
        assertFalse(AutoPayHelper.payPending);
        // The application shadow's getNextStartedActivity gives null when nothing was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void pendingAlipaySigningIsReportedByBroadcastOnce() {
        // 签约页(网页)打开支付宝
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        APP.setCurrActivity(page);
        AutoPayHelper.openAlipay("alipays://platformapi/startapp?appId=60000157");
        // The view intent is started from the current activity, so it is read from the page's
        // shadow, not the application's.
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(AutoPayHelper.isAlipayPaying());

        // 用户从支付宝回来, 没有页面等着结果
        AutoPayHelper.notifyPayResult(null);
        // The second null notification checks that, once the pending state is cleared, nothing is
        // broadcast again.
        AutoPayHelper.notifyPayResult(null);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Counts only the Alipay sign action among all broadcasts the application sent, so
        // unrelated broadcasts do not disturb the expected count of one.
        assertEquals(1, sent.stream()
                .filter(i -> "com.torbedor.iReader.RECEIVER_AUTO_PAY_SIGN_ZHIFUBAO".equals(i.getAction())).count());
        assertFalse(AutoPayHelper.payPending);
    }

    @Test
    public void callbackOnlyTrustsWebCallbacks() {
        Uri ok = Uri.parse("ireader://autopay?is_success=T&jscallback=http%3A%2F%2F127.0.0.1%2Fsign%2Fdone");
        // The jscallback parameter is percent-encoded in the URI and comes back decoded;
        // is_success=T is read as success, F as failure.
        assertEquals("http://127.0.0.1/sign/done", AutoPayHelper.getJsCallback(ok, ok.getScheme()));
        assertTrue(AutoPayHelper.isPaySuccess(ok));
        Uri script = Uri.parse("ireader://autopay?is_success=F&jscallback=javascript%3Aalert(1)");
        assertEquals("", AutoPayHelper.getJsCallback(script, script.getScheme()));
        assertFalse(AutoPayHelper.isPaySuccess(script));
    }
}
