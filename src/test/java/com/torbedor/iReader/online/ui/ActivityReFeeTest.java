/*
 * Launches ActivityReFee with and without a url extra and checks what its web view loaded, its
 * window gravity, and whether it finishes.
 */
package com.torbedor.iReader.online.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;

import backend.ShellBackend;
import backend.StandInServer;

import com.chaozh.iReaderFree.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 支付页: 底部弹出的窗口里加载计费页; 关闭键发出消息 603, 窗口随之关闭 */
@RunWith(RobolectricTestRunner.class)
public class ActivityReFeeTest {

    @Test
    public void feePageOpensAtTheBottomAndClosesOnMessage603() throws Exception {
        String url = StandInServer.start() + ShellBackend.PAGE_PATH + "fee_order";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityReFee.class).putExtra("url", url);
        ActivityReFee activity = Robolectric.buildActivity(ActivityReFee.class, intent).setup().get();
        // The url extra is loaded unchanged into the activity's web view.
        assertEquals(url, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(Gravity.BOTTOM, activity.getWindow().getAttributes().gravity);
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.online_fee_x).performClick();
        // The close reaches the activity through the main looper, so 300 ms is run before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAnAddressThePageCloses() throws Exception {
        StandInServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityReFee.class);
        // Without a url extra the activity is already finishing once setup returns.
        assertTrue(Robolectric.buildActivity(ActivityReFee.class, intent).setup().get().isFinishing());
    }
}
