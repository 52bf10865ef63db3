/*
 * Opens ActivityQQPayResult with a plain callback intent and reads the last broadcast the
 * application sent. OpenApiFactory.setResultForTest chooses the payment result the activity will
 * see, and tearDown sets it back to -1 with "not paid" after each test. Each test checks the
 * broadcast action against the OK or FAIL constant and, for failures, the code in the
 * KEY_PAY_RESULT_JSON extra.
 */
package com.torbedor.iReader.thirdplatform.qqpay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.mobileqq.openpay.api.OpenApiFactory;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** QQ 钱包回调页: 把支付结果转成成功/失败广播(失败带结果码), 然后关闭自己 */
@RunWith(RobolectricTestRunner.class)
public class ActivityQQPayResultTest {
    private static final String OK = "com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK";
    private static final String FAIL = "com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL";

    @After
    public void tearDown() {
        // Runs after every test so a result set by one test does not reach the next.
        OpenApiFactory.setResultForTest(-1, "not paid");
    }

    @Test
    public void unpaidCallbackBroadcastsFailureAndCloses() throws Exception {
        ActivityController<ActivityQQPayResult> c = open();
        Intent sent = last();
        assertEquals(FAIL, sent.getAction());
        // Result -1 is expected to come out as code -9000 in the JSON payload.
        assertEquals(-9000, new JSONObject(sent.getStringExtra("KEY_PAY_RESULT_JSON")).getInt("code"));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void paidCallbackSetByTheTestBroadcastsSuccess() {
        OpenApiFactory.setResultForTest(0, "");
        ActivityController<ActivityQQPayResult> c = open();
        assertEquals(OK, last().getAction());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void failureCodesMapToPayResults() throws Exception {
        OpenApiFactory.setResultForTest(-1011, "network");
        open();
        // Each case opens a new activity and last() returns the newest broadcast, so earlier ones
        // do not interfere: -1011 gives -9001 and -6 gives -8000.
        assertEquals(-9001, new JSONObject(last().getStringExtra("KEY_PAY_RESULT_JSON")).getInt("code"));
        OpenApiFactory.setResultForTest(-6, "other");
        open();
        assertEquals(-8000, new JSONObject(last().getStringExtra("KEY_PAY_RESULT_JSON")).getInt("code"));
    }

    private static ActivityController<ActivityQQPayResult> open() {
        Intent callback = new Intent(RuntimeEnvironment.getApplication(), ActivityQQPayResult.class);
        return Robolectric.buildActivity(ActivityQQPayResult.class, callback).setup();
    }

    /**
     * Fails with a message when nothing has been broadcast; otherwise returns the newest intent.
     */
    private static Intent last() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue("a result broadcast", !sent.isEmpty());
        return sent.get(sent.size() - 1);
    }
}
