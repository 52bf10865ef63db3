/*
 * Tests the recharge path from an order result to a payment outcome. PayInfo.parse takes the
 * Payinfo string out of the order JSON, and sendResult passes it on. The outcome returns as one of
 * two broadcast actions, plus a toast on the open page. The result forced on PayTask decides the
 * outcome, and tearDown clears it so each test starts from the default unpaid answer.
 */
package app.pay;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.torbedor.iReader.setting.ui.ActivitySettingAutoBuy;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 支付宝充值: 订单结果里的 Payinfo 经页面的消息(617)交给 AlipayPayer, 支付结果回到页面(提示)并广播。
 * 没有支付宝: 计费替身答"未支付"(用户取消), 只有测试自己设的结果才算支付成功。
 */
@RunWith(RobolectricTestRunner.class)
public class AlipayPayerTest {
    /**
     * The two outcome actions; waitForBroadcast accepts either one.
     */
    private static final String OK = "com.torbedor.iReader.RECEIVER_FEE_ZHIFUBAO_OK";
    private static final String FAIL = "com.torbedor.iReader.RECEIVER_FEE_ZHIFUBAO_FAIL";

    @After
    public void tearDown() {
        // Clearing the forced result keeps a success set in one test from leaking into the next.
        PayTask.setResultForTest(null);
    }

    @Test
    public void unpaidOrderEndsInFailureMessageAndBroadcast() throws Exception {
        // An activity is set up so there is an open page to show the outcome toast.
        Robolectric.buildActivity(ActivitySettingAutoBuy.class).setup();
        pay("partner=\"2088\"&out_trade_no=\"A1001\"&total_fee=\"6.00\"");

        Intent result = waitForBroadcast();
        assertEquals(FAIL, result.getAction());
        // No result was forced here, so the default answer must produce the FAIL action with
        // status 6001.
        assertEquals("6001", result.getStringExtra("status"));
        waitUntil(() -> "充值失败".equals(toastText()));
    }

    @Test
    public void paidAnswerReachesSuccess() throws Exception {
        // The forced answer carries resultStatus 9000 and order number A1002, which must come back
        // in the broadcast's result extra.
        PayTask.setResultForTest("resultStatus={9000};memo={};result={out_trade_no=\"A1002\"&success=\"true\"}");
        Robolectric.buildActivity(ActivitySettingAutoBuy.class).setup();
        pay("partner=\"2088\"&out_trade_no=\"A1002\"&total_fee=\"6.00\"");

        Intent result = waitForBroadcast();
        assertEquals(OK, result.getAction());
        assertEquals("9000", result.getStringExtra("status"));
        assertTrue(result.getStringExtra("result").contains("A1002"));
        waitUntil(() -> "支付成功".equals(toastText()));
    }

    @Test
    public void orderWithoutPayinfoIsNotPaid() throws Exception {
        PayInfo info = new PayInfo();
        // An order JSON without a Payinfo key must make parse return false and leave payInfo as
        // the empty string rather than null.
        assertFalse(info.parse(new JSONObject().put("Charging", "x")));
        assertEquals("", info.payInfo);
    }

    /** 充值页拿到订单结果后做的事 */
    private static void pay(String payinfo) throws Exception {
        PayInfo info = new PayInfo();
        assertTrue(info.parse(new JSONObject().put("Payinfo", payinfo)));
        // Runs only after parse returned true, so sendResult works on the parsed string.
        info.sendResult();
    }

    private static Intent waitForBroadcast() {
        // A one-element array lets the lambda hand out what it found; each poll rescans every
        // broadcast, so the last matching intent wins.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            for (Intent i : sent) {
                if (OK.equals(i.getAction()) || FAIL.equals(i.getAction())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null until a toast with a LinearLayout view exists, so waitUntil keeps polling
        // instead of failing on a cast.
        if (toast == null || !(toast.getView() instanceof LinearLayout)) {
            return null;
        }
        return String.valueOf(((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).getText());
    }
}
