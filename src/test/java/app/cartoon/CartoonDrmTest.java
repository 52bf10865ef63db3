/*
 * Requests a DRM token for a comic chapter the user has not bought, on a separate thread because
 * requestToken waits until it has a result. The test treats the thread's end as completion, then
 * reads the failure state, the server's code and message from the shared DrmState, confirms the
 * server received the request, and checks that no chapter token file was kept.
 */
package app.cartoon;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.drm.DrmPaths;

import backend.CartoonBackend;
import backend.StandInServer;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 漫画章节的 DRM 令牌: 没买的章节服务端不给令牌, 下载线程得到失败与服务端的原因, 本地不留令牌 */
@RunWith(RobolectricTestRunner.class)
public class CartoonDrmTest {

    @Test
    public void unboughtChapterGetsNoToken() throws Exception {
        URL.useServer(StandInServer.start());
        Account.getInstance().saveUserInfo("", "comic_reader", "1", "读者", "t0ken", "");
        // The id is 4000000 plus nanoTime mod 1000000 (for example a nanoTime ending in 123456
        // gives 4123456), so earlier runs are unlikely to have used this book.
        String bookId = String.valueOf(4000000 + System.nanoTime() % 1000000);
        CartoonDrm.DrmState state = new CartoonDrm.DrmState();
        // 下载线程上取令牌(取到结果前一直等)
        Thread download = new Thread(() -> new CartoonDrm(bookId, 12, false, state).requestToken());
        download.start();
        // The thread ends only after requestToken returns, so its end marks a finished request.
        waitUntil(() -> !download.isAlive());

        assertEquals(CartoonDrm.DrmState.STATE_FAILED, state.state);
        assertEquals(CartoonBackend.CODE_NOT_BOUGHT, state.resultCode);
        assertEquals("章节未购买", state.resultMessage);
        // The server records each token request as "bookId|chapter".
        assertTrue(CartoonBackend.TOKEN_REQUESTS.contains(bookId + "|12"));
        assertFalse(FILE.isExist(DrmPaths.getChapterFilePath(Integer.parseInt(bookId), 12)));
    }
}
