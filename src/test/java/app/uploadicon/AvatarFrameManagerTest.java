/*
 * Logs in a new account, asks AvatarFrameManager for the frame info and waits for its request
 * listener, then calls clearCache before getFrameInfo so the values checked are those kept for the
 * account. The expected id is derived from the user name's hash.
 */
package app.uploadicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.StandInServer;

import com.torbedor.iReader.account.Account;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 头像框: 从服务器取回并按账号保存 */
@RunWith(RobolectricTestRunner.class)
public class AvatarFrameManagerTest {

    @Test
    public void frameIsFetchedAndKeptForTheAccount() throws Exception {
        StandInServer.start();
        String user = "frame_user_" + System.nanoTime();
        Account.getInstance().saveUserInfo("", user, "1", "读者", "tk", "");
        AvatarFrameManager manager = AvatarFrameManager.getInstance();
        AtomicBoolean done = new AtomicBoolean();
        // The listener only sets a flag, which waitUntil polls while idling the main looper.
        manager.setRequestListener(() -> done.set(true));

        manager.requestFrameInfo();
        waitUntil(done::get);

        manager.clearCache();
        AvatarFrameInfo info = manager.getFrameInfo();
        // Java's % keeps the sign, so Math.abs brings it to 0..4: a hash of -7 gives -7 % 5 = -2,
        // so frame_2.
        assertEquals("frame_" + Math.abs(user.hashCode() % 5), info.avatarId);
        assertTrue(info.free);
        // deadline is in seconds; times 1000 compares it with the millisecond clock.
        assertTrue(info.deadline * 1000 > System.currentTimeMillis());
        assertTrue(info.avatarIcon.endsWith(".png"));
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
