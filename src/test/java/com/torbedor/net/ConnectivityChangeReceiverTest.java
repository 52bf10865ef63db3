/*
 * Drives the connectivity receiver registered in the manifest by sending system
 * CONNECTIVITY_ACTION broadcasts that carry a shadow NetworkInfo. The test then reads the stored
 * type back through DeviceInfor and inspects the app's own change broadcasts, which Robolectric
 * records. The single test runs mobile, Wi-Fi, a repeated Wi-Fi report and a disconnect, in that
 * order. The order matters because each step's expectation depends on the type the step before it
 * stored.
 */
package com.torbedor.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.torbedor.iReader.app.DeviceInfor;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** 系统的网络广播: 记下新的网络类型, 类型真的变了才转发 com.torbedor.iReader.net.change */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeReceiverTest {

    private static final String CHANGE = "com.torbedor.iReader.net.change";

    @Test
    public void typeIsRecordedAndOnlyRealChangesAreBroadcast() {
        Application app = RuntimeEnvironment.getApplication();

        send(app, ConnectivityManager.TYPE_MOBILE);
        // TYPE_MOBILE is stored as 1 here, and Wi-Fi as 3 below, so the stored value is the
        // receiver's own code and not the ConnectivityManager constant (0 and 1).
        assertEquals(1, DeviceInfor.getLastNetType(app));
        // Counting the change broadcasts before the switch keeps the later checks independent of
        // any sent earlier, such as one for this first mobile report.
        int before = changes(app).size();

        send(app, ConnectivityManager.TYPE_WIFI);
        assertEquals(3, DeviceInfor.getLastNetType(app));
        List<Intent> changes = changes(app);
        assertEquals(before + 1, changes.size());
        Intent change = changes.get(changes.size() - 1);
        // The previous type travels in lastType and the new one in newType; the default of 0
        // differs from both expected values, so a missing extra fails the check.
        assertEquals(1, change.getIntExtra("lastType", 0));
        assertEquals(3, change.getIntExtra("newType", 0));

        // 同一网络的重复广播: 不再通知
        send(app, ConnectivityManager.TYPE_WIFI);
        assertEquals(before + 1, changes(app).size());

        // 断网
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A report with isConnected false and the DISCONNECTED state is expected to be stored as
        // -1 and sent as the newType of the last change broadcast.
        lost.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
                NetworkInfo.State.DISCONNECTED));
        deliver(app, lost);
        assertEquals(-1, DeviceInfor.getLastNetType(app));
        assertEquals(-1, changes(app).get(changes(app).size() - 1).getIntExtra("newType", 0));
    }

    private static void send(Application app, int type) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        deliver(app, intent);
    }

    /** 系统发出的广播, 交给清单里登记的接收器 */
    private static void deliver(Application app, Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper; idling the looper runs the
        // receiver before the assertions read its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Intent> changes(Application app) {
        // getBroadcastIntents lists every intent the app sent, including the system-action ones
        // this test sends itself, so only those with the change action are kept.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> CHANGE.equals(i.getAction())).collect(Collectors.toList());
    }
}
