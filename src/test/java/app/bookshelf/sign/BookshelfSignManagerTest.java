/*
 * Checks the bookshelf sign-in and the weekly reading time under Robolectric. The sign and digest
 * tests attach the application, point URL at the server from StandInServer.start(), save a new
 * user, and clear BookshelfSignManager.instance so that getInstance builds a manager for that
 * user. In the sign test, requestSign fills signData from a background reply, fetching the sign
 * page with SIGN_PUNCH_PARAM signs in, and a second requestSign puts a new signData in place and
 * updates the day's row in DBAdapter. The reading-time tests fill a ReadTimeLayout through
 * ReadTimeHelper.syncReadTime, from server seconds or from the SPHelperTemp cache.
 */
package app.bookshelf.sign;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import backend.StandInServer;

import com.chaozh.iReaderFree.R;
import com.dalralia.ireadersdk.IreaderApi;
import com.seltalia.fairyland.HostTestSupport;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.sign.ReadTimeLayout;

import backend.CloudBackend;
import backend.ToolsBackend;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 书架签到: 先问服务端今天签没签; 在签到页签到后, 再问就是已签到, 并记进当天的签到数据 */
@RunWith(RobolectricTestRunner.class)
public class BookshelfSignManagerTest {

    @Test
    public void signingOnTheSignPageTurnsTheButtonToSigned() throws Exception {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        URL.useServer(StandInServer.start());
        // The nanoTime suffix gives every run a new user, so sign rows and server sign state left
        // by other tests cannot match.
        String user = "sign_" + System.nanoTime();
        Account.getInstance().saveUserInfo("", user, "1", "读者", "tk", "");
        // Clearing the static instance makes getInstance build a new manager; a kept one could
        // still hold signData from an earlier test and pass the waits at once.
        BookshelfSignManager.instance = null;
        BookshelfSignManager m = BookshelfSignManager.getInstance();

        m.requestSign();
        // requestSign returns before the reply arrives, so signData stays null until the callback
        // sets it.
        waitUntil(() -> m.signData != null);
        assertFalse(m.signData.signed);
        assertEquals("签到", m.signData.signText);
        // The date uses DBAdapter's own format constant, so the query asks for the same key the
        // callback writes.
        String today = new SimpleDateFormat(DBAdapter.SIGN_DATE_FORMAT, Locale.US).format(new Date());
        waitUntil(() -> DBAdapter.getInstance().querySignData(user, today) != null); // 第一次的回调写完库

        // 点签到按钮打开的页面 (onSignClick 的地址)
        String page = HostTestSupport.get(URL.appendURLParam(URL.URL_SIGN_JUMP_DEFAULT) + BookshelfSignManager.SIGN_PUNCH_PARAM);
        // The page body is passed as the failure message so a failed check prints what the server
        // sent; "累计1天" shows this new user's first sign-in was counted.
        assertTrue(page, page.contains("累计1天"));

        // The old object is kept for an identity check: the wait below ends only when the callback
        // installs a different NoticeList object.
        NoticeList before = m.signData;
        m.requestSign();
        waitUntil(() -> m.signData != before);
        assertTrue(m.signData.signed);
        assertEquals("已签到", m.signData.signText);
        // 回调先换 signData 再写库: 等到库里当天那行变成已签到 (之前那行是未签到)
        waitUntil(() -> {
            NoticeList row = DBAdapter.getInstance().querySignData(user, today);
            return row != null && row.signed;
        });
    }

    @Test
    public void theDigestComesFromTheShelfsBooksAndTheWeeksReadingIsShownInMinutes() throws Exception {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        URL.useServer(StandInServer.start());
        String user = "digest_" + System.nanoTime();
        Account.getInstance().saveUserInfo("", user, "1", "读者", "tk", "");
        CloudBackend.addCloudBook(user, 702, "边城", "沈从文");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // READ_SECONDS maps the user to "date|bookId" keys and seconds, here 1830 seconds for book
        // 702 today; 1830 s is 30.5 minutes, and the assertion below expects 30, so the fraction
        // is dropped.
        ToolsBackend.READ_SECONDS.put(user, new TreeMap<>(Collections.singletonMap(today + "|702", 1830)));
        BookshelfSignManager.instance = null;
        BookshelfSignManager m = BookshelfSignManager.getInstance();

        m.initSign(RuntimeEnvironment.getApplication());
        // initSign loads the digests and the read time separately, so the wait needs both to be
        // set.
        waitUntil(() -> m.digestList != null && m.getReadTime() != null);
        // The digest is built from the cloud book added above: the title in 《》 followed by the
        // author.
        assertEquals("《边城》沈从文", m.nextDigest().mDigest);
        ReadTimeLayout layout = new ReadTimeLayout(RuntimeEnvironment.getApplication());
        ReadTimeHelper.syncReadTime(layout);
        assertEquals(30, layout.readMinutes);
    }

    /** 离线时书架显示缓存的本周阅读时长; 缓存是去年同一周的, 就不是本周的, 清掉不显示 */
    @Test
    public void offlineTheReadingTimeCachedInTheSameWeekOfLastYearIsCleared() {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the helper falls back to the cached date and minutes instead of
        // asking the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        Calendar now = Calendar.getInstance();
        // Weeks start on Monday so the week numbers compared below count weeks the same way the
        // check is expected to.
        now.setFirstDayOfWeek(Calendar.MONDAY);
        Calendar lastYear = (Calendar) now.clone();
        // 364 days is exactly 52 weeks back, so the weekday stays the same; the loop then steps
        // back one more week at a time until the week number equals this week's, giving a date in
        // the same week of the previous year.
        lastYear.add(Calendar.DAY_OF_YEAR, -364);
        while (lastYear.get(Calendar.WEEK_OF_YEAR) != now.get(Calendar.WEEK_OF_YEAR)) {
            lastYear.add(Calendar.DAY_OF_YEAR, -7);
        }
        SPHelperTemp.getInstance().setLong(BookshelfSignManager.SHELF_READ_DATE_KEY, lastYear.getTimeInMillis());
        // A nonzero cached time that must be dropped because its date is in the wrong year.
        SPHelperTemp.getInstance().setInt(BookshelfSignManager.SHELF_READ_TIME_KEY, 300);

        ReadTimeLayout layout = new ReadTimeLayout(RuntimeEnvironment.getApplication());
        ReadTimeHelper.syncReadTime(layout);
        assertEquals(0, layout.readMinutes);
        // The default of -1 would come back if the key were removed; getting 0 shows the cache was
        // overwritten with zero.
        assertEquals(0, SPHelperTemp.getInstance().getInt(BookshelfSignManager.SHELF_READ_TIME_KEY, -1));
    }

    /** 本周时长出错后再拿到时长: 分钟两字回来, 出错的字不留在数字旁 */
    @Test
    public void aReadingTimeAfterAnErrorShowsNoErrorText() {
        ReadTimeLayout layout = new ReadTimeLayout(RuntimeEnvironment.getApplication());
        // The error state is set first, so the check shows that setReadMinutes restores the minute
        // label.
        layout.showError();
        layout.setReadMinutes(30);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.shelf_digest_readtime_minute),
                layout.minuteView.getText().toString());
    }
}
