/*
 * Checks the "Mine" page for a guest and for phone-logged-in readers against StandInServer. It
 * covers the login prompt, the server's nickname, book count and sign state, clearing on logout,
 * the login and sign links, the cached answer shown before the network reply, and the avatar
 * frame. login runs the same SMS code flow as the login screen: it sends a code, reads the code
 * that AccountBackend recorded, and logs in with it. Cloud books are added through CloudBackend
 * before a page is opened with open(), and state that arrives asynchronously is awaited with
 * waitUntil.
 */
package com.torbedor.iReader.ui.fragment;

import static com.seltalia.fairyland.HostTestSupport.nextStarted;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import backend.AccountBackend;
import backend.CloudBackend;
import backend.StandInServer;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;

import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import account.login.LoginType;
import account.login.PhoneLoginListener;
import account.login.PhoneLoginRequest;
import app.uploadicon.AvatarFrameManager;
import auth.LoginHelper;

/** "我的"页: 登录的读者看到服务端给的昵称、书架数、签到; 没登录时是登录提示; 页上的链接 */
@RunWith(RobolectricTestRunner.class)
public class HostMineFragmentTest {

    @Test
    public void showsTheServersDataForTheReaderAndTheLoginPromptWithoutOne() throws Exception {
        URL.useServer(StandInServer.start());
        // Logging out first makes sure the page opens as a guest.
        Account.getInstance().logout();
        HostMineFragment out = open();
        waitUntil(() -> "点击登录".equals(out.headView.titleText.getText().toString()));
        // The book count row is hidden while no one is logged in.
        assertEquals(View.GONE, out.headView.bookNumLayout.getVisibility());

        // A phone number made of a fixed prefix and four digits. If nanoTime % 9000 is 4321, the
        // suffix is 5321 and the expected nickname below is 书友5321, taken with substring(7).
        String phone = "1390013" + (1000 + System.nanoTime() % 9000);
        String user = login(phone);
        // One cloud book on the server, so the count shown should be "1".
        CloudBackend.addCloudBook(user, 701, "围城", "钱锺书");
        HostMineFragment in = open();
        // Waits for the presenter's data first; the nickname and counts come from that data.
        waitUntil(() -> in.mPresenter.getCurrentData() != null);
        waitUntil(() -> ("书友" + phone.substring(7)).equals(in.headView.titleText.getText().toString()));
        assertEquals(View.VISIBLE, in.headView.bookNumLayout.getVisibility());
        assertEquals("1", ((TextView) in.headView.bookNumLayout.getChildAt(0)).getText().toString());
        assertEquals(0, in.mPresenter.getCurrentData().userInfo.noteNum);
        // The server sends a sign record that says the reader has not signed yet.
        assertTrue(in.mPresenter.getCurrentData().sign != null && !in.mPresenter.getCurrentData().sign.isSigned);
    }

    @Test
    public void loggingOutWithThePageOpenClearsTheReadersData() throws Exception {
        URL.useServer(StandInServer.start());
        String phone = "1390016" + (1000 + System.nanoTime() % 9000);
        login(phone);
        HostMineFragment page = open();
        waitUntil(() -> ("书友" + phone.substring(7)).equals(page.headView.titleText.getText().toString()));

        // Logs out while the page stays open; the page must drop the reader's name without being
        // reopened.
        Account.getInstance().logout();
        waitUntil(() -> !page.headView.titleText.getText().toString().contains(phone.substring(7)));
    }

    @Test
    public void aGuestIsAskedToLogInAndTheSignLinkOpensTheSignPage() throws Exception {
        URL.useServer(StandInServer.start());
        Account.getInstance().logout();
        HostMineFragment page = open();
        // A guest touching the books entry is sent to LoginActivity.
        page.mPresenter.onBookClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // 签到页在本页之上打开
        page.mPresenter.onSignClick();
        ActivityBase activity = (ActivityBase) page.getActivity();
        // The sign page opens asynchronously as a WebFragment on the cover stack.
        waitUntil(() -> activity.getCoverFragmentManager().getTopFragment() instanceof WebFragment);
        String url = activity.getCoverFragmentManager().getTopFragment().getArguments().getString(WebFragment.KEY_URL);
        assertTrue(url, url.contains("ca=Sign.Index"));
    }

    @Test
    public void theCachedPageShowsFirstThenTheNetworksAnswer() throws Exception {
        URL.useServer(StandInServer.start());
        String user = login("1390014" + (1000 + System.nanoTime() % 9000));
        CloudBackend.addCloudBook(user, 703, "边城", "沈从文");
        HostMineFragment first = open();
        // The first page's network answer shows one book.
        waitUntil(() -> "1".equals(bookNum(first)));
        // The cache file name is the hashCode of the converted mine URL inside the plugin cache
        // dir; this is the file the page reads at startup.
        String cache = PluginRely.getCacheDir() + MineRely.getConversionUrl(URL.URL_MINE).hashCode();
        // Waits until the answer with myBook 1 has been written to the cache before the server
        // changes.
        waitUntil(() -> String.valueOf(FILE.read(cache)).contains("\"myBook\":1"));

        // The second book exists only on the server; the cache still says 1.
        CloudBackend.addCloudBook(user, 704, "城南旧事", "林海音");
        HostMineFragment second = open();
        // Checked without waiting: the cached answer must be on screen as soon as the page opens.
        assertEquals("the cached answer at once", "1", bookNum(second));
        // The network reply then replaces it with 2.
        waitUntil(() -> "2".equals(bookNum(second)));
    }

    @Test
    public void theAvatarFrameIsFetchedAndDrawnAroundTheAvatar() throws Exception {
        URL.useServer(StandInServer.start());
        login("1390015" + (1000 + System.nanoTime() % 9000));
        AvatarFrameManager.getInstance().requestFrameInfo(); // 书架页每次显示时请求
        // Waits until the frame URL is known before opening, so the page has a frame to fetch.
        waitUntil(() -> MineRely.getAvatarFrameUrl() != null);
        HostMineFragment page = open();
        // 头像框图取回后渐显, 到全显
        waitUntil(() -> page.headView.avatarView.nextBitmap != null && page.headView.avatarView.progress == 1f);
    }

    /**
     * The count text is the first child of the book count row.
     */
    private static String bookNum(HostMineFragment f) {
        return ((TextView) f.headView.bookNumLayout.getChildAt(0)).getText().toString();
    }

    private static HostMineFragment open() {
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        HostMineFragment f = new HostMineFragment();
        // commitNow attaches the fragment synchronously, so its views exist when open() returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f;
    }

    /** 手机号加短信验证码登录, 和登录页一样; 返回账号名 */
    private static String login(String phone) {
        AtomicReference<Boolean> sent = new AtomicReference<>();
        // No context is passed; only the phone listener is used here.
        LoginHelper helper = new LoginHelper(null);
        helper.setPhoneListener(new LoginHelper.PhoneListener() {
            @Override
            public void showMessage(String msg) {
            }

            @Override
            public void onAuthResult(boolean pass, boolean retry, String sid) {
                // Records whether sending the code passed; null means there is no answer yet.
                sent.set(pass);
            }
        });
        helper.sendVerifyCode(phone, 0, false);
        waitUntil(() -> sent.get() != null);
        // Takes the first six digits in the SMS that AccountBackend recorded for this phone as the
        // code.
        Matcher m = Pattern.compile("\\d{6}").matcher(AccountBackend.lastSmsTo(phone));
        assertTrue(m.find());
        AtomicReference<Boolean> done = new AtomicReference<>();
        PhoneLoginRequest request = new PhoneLoginRequest();
        request.setCallback(new PhoneLoginListener() {
            @Override
            public void onLoginStart() {
            }

            @Override
            public void onLoginResult(boolean success, String response, int code, String msg, String pcodeSid,
                                      boolean newlyBound, boolean merged) {
                done.set(success);
            }
        });
        request.login(LoginType.Phone, phone, m.group(), null);
        waitUntil(() -> done.get() != null);
        // A failed login stops the test here instead of leaving a guest for the caller.
        assertTrue(done.get());
        // The account name after login, which CloudBackend uses to attach books to this reader.
        return Account.getInstance().getUserName();
    }
}
