/*
 * Drives ChargeManager.requestBookAd against AdsBackend with a saved user, then checks which page
 * positions may carry ads and when a repeat request is skipped. Both tests poll with their own
 * waitUntil and idle helpers. These helpers pump the main looper so that server replies posted
 * there get handled.
 */
package app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.AdsBackend;
import backend.StandInServer;

import com.torbedor.iReader.account.Account;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 书籍与用户的广告资格: 向服务器查询, 按用户分组和书的收费起点决定哪些位置出广告 */
@RunWith(RobolectricTestRunner.class)
public class ChargeManagerTest {

    @Test
    public void groupUserGetsAdsBeforeTheBooksChargeBegin() throws Exception {
        StandInServer.start();
        // A unique name per run keeps this user's entries in the shared request log apart.
        String user = "ad_group_" + System.nanoTime();
        Account.getInstance().saveUserInfo("", user, "1", "读者", "tk", "");
        AdsBackend.GROUP_USERS.add(user);
        // Book 90001 starts charging at 5, so positions 0 to 4 may carry ads and position 5 may
        // not.
        AdsBackend.AD_BOOKS.put("90001", 5);
        ChargeManager cm = ChargeManager.getInstance();

        cm.requestBookAd("90001");
        // Waits for both the charge record and the end of the request, so later checks never see a
        // half-handled reply.
        waitUntil(() -> cm.isChargeBegun("90001") && !cm.requesting);
        assertTrue(AdsBackend.USER_BOOK_REQUESTS.contains(user + "|90001"));
        assertTrue(cm.isChargeAllowedFor("90001", 4));
        assertFalse(cm.isChargeAllowedFor("90001", 5));
        assertTrue("a negative position counts as 0", cm.isChargeAllowedFor("90001", -2));

        // 不出广告的书: 有应答但不留收费记录
        cm.requestBookAd("90002");
        waitUntil(() -> AdsBackend.USER_BOOK_REQUESTS.contains(user + "|90002") && !cm.requesting);
        // A reply that leaves no charge record gives nothing to wait on, so the looper is simply
        // pumped.
        idle();
        assertFalse(cm.hasChargeRecord("90002"));
        assertFalse(cm.isChargeAllowedWithin("90002", 0));

        // 三小时内同一本书不再查询
        int asked = AdsBackend.USER_BOOK_REQUESTS.size();
        cm.requestBookAd("90001");
        idle();
        assertEquals(asked, AdsBackend.USER_BOOK_REQUESTS.size());
    }

    @Test
    public void userOutsideTheGroupGetsNoAdsAndWaitsADay() throws Exception {
        StandInServer.start();
        String user = "ad_plain_" + System.nanoTime();
        Account.getInstance().saveUserInfo("", user, "1", "读者", "tk", "");
        AdsBackend.AD_BOOKS.put("90003", -1);
        ChargeManager cm = ChargeManager.getInstance();

        cm.requestBookAd("90003");
        waitUntil(() -> AdsBackend.USER_BOOK_REQUESTS.contains(user + "|90003") && !cm.requesting);
        idle();
        assertFalse(cm.isChargeAllowedWithin("90003", 0));

        int asked = AdsBackend.USER_BOOK_REQUESTS.size();
        // After the refusal the user waits a day, so neither another book nor id 0 reaches the
        // server.
        cm.requestBookAd("90004");
        cm.requestBookAd("0");
        idle();
        assertEquals(asked, AdsBackend.USER_BOOK_REQUESTS.size());
    }

    /**
     * Pumps the main looper 15 times with 20 ms sleeps, about 300 ms, for work that leaves no
     * state to poll.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Fails after 10 seconds; until then it pumps the main looper every 20 ms until the condition
     * holds.
     */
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
