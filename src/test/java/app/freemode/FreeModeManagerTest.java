/*
 * Tests FreeModeManager against StandInServer, which URL.useServer points the app at. loadFreeInfo
 * and setFreeMode answer through callbacks, so each call stores its result in an AtomicReference
 * that waitUntil polls. The second test builds ad-free info from JSON and saves it. It then checks
 * that neither that manager nor a fresh one reading the cache counts an expired privilege.
 */
package app.freemode;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import backend.StandInServer;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 免费模式: 从服务端取/设阅读模式; 免广告特权只看服务端给的特权与到期时间, 没买过或已到期都不算。
 */
@RunWith(RobolectricTestRunner.class)
public class FreeModeManagerTest {

    @Before
    public void setUp() throws Exception {
        URL.useServer(StandInServer.start());
        // A user name built from System.nanoTime gives each run its own signed-in user.
        Account.getInstance().saveUserInfo("", "free_" + System.nanoTime(), "1", "读者", "t0ken", "");
    }

    @Test
    public void modeIsLoadedAndSwitchedThroughTheServer() {
        FreeModeManager manager = new FreeModeManager();
        AtomicReference<FreeModeInfo> loaded = new AtomicReference<>();
        manager.loadFreeInfo(new FreeModeApi.FreeLoadCallback() {
            @Override
            public void onLoadSuccess(FreeModeInfo info) {
                loaded.set(info);
            }

            @Override
            public void onLoadFail() {
            }
        });
        waitUntil(() -> loaded.get() != null);
        assertEquals(0, loaded.get().getStatus());
        assertFalse("no ad-free privilege was bought", manager.isFreeAd());

        AtomicReference<Object> set = new AtomicReference<>();
        manager.setFreeMode(1, callback(set));
        waitUntil(() -> set.get() != null);
        assertEquals(1, ((FreeModeInfo) set.get()).getStatus());
        // On success the manager keeps info equal to what it hands the callback, so getFreeData
        // matches it.
        assertEquals(manager.getFreeData(), set.get());

        // 刚切过, 当天不能再切回
        AtomicReference<Object> back = new AtomicReference<>();
        manager.setFreeMode(0, callback(back));
        waitUntil(() -> back.get() != null);
        // The refusal arrives through onFail as this message, and the cached status stays 1.
        assertEquals("切换过于频繁，请明天再试", back.get());
        assertEquals(1, manager.getFreeData().getStatus());
        assertFalse(manager.isFreeAd());
    }

    @Test
    public void expiredPrivilegeIsRefused() throws Exception {
        FreeModeManager manager = new FreeModeManager();
        // The value is in seconds, not milliseconds: 86400 seconds before now, so vipExpire is
        // already past.
        long yesterday = System.currentTimeMillis() / 1000 - 24 * 3600;
        manager.saveFreeAdInfo(FreeModeInfo.parseInfo(new JSONObject()
                .put("vipInfo", new JSONObject().put("vipType", 1).put("vipExpire", yesterday))));
        assertFalse(manager.isFreeAd());
        // 新进程只剩缓存(加密的到期时间): 同样不算
        FreeModeManager restarted = new FreeModeManager();
        assertFalse(restarted.isFreeAd());
        // A fresh manager also starts with no free-mode info, even though ad-free info was saved
        // earlier.
        assertNull(new FreeModeManager().getFreeData());
    }

    /**
     * Either outcome lands in the same reference, an info object on success or the message on
     * failure, so one waitUntil covers both and the caller tells them apart by type.
     */
    private static FreeModeApi.FreeFetchCallback callback(AtomicReference<Object> into) {
        return new FreeModeApi.FreeFetchCallback() {
            @Override
            public void onSuccess(FreeModeInfo info) {
                into.set(info);
            }

            @Override
            public void onFail(String msg) {
                into.set(msg);
            }
        };
    }
}
