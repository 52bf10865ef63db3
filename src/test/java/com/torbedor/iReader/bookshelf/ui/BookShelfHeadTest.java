/*
 * Checks the bookshelf head against the local backends: a book put on the user's cloud shelf
 * appears as the digest line, seconds read today appear as whole minutes, and the startup report
 * goes out once per day. The test seeds backend state under a fresh user name, then opens the
 * shelf and polls the views, because the data arrive asynchronously.
 */
package com.torbedor.iReader.bookshelf.ui;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.showShelf;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import app.bookshelf.StartupReporter;
import app.bookshelf.sign.BookshelfSignManager;

import backend.CloudBackend;
import backend.StandInServer;
import backend.ToolsBackend;

import com.chaozh.iReaderFree.R;
import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.tools.Util;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 书架头部: 云书架上的书的书摘, 本周阅读分钟数; 打开书架时的启动上报 (一天一次) */
@RunWith(RobolectricTestRunner.class)
public class BookShelfHeadTest {

    @Test
    public void theHeadShowsADigestOfAShelfBookAndThisWeeksReadingMinutes() throws Exception {
        StandInServer.start();
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        // nanoTime makes the user name unique, so backend maps shared with other tests in the same
        // JVM hold no earlier cloud books or reading time for it.
        String user = "head_" + System.nanoTime();
        Account.getInstance().saveUserInfo("", user, "1", "读者", "tk", "");
        CloudBackend.addCloudBook(user, 703, "围城", "钱钟书");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Reading time is keyed by date and book id. 2700 seconds today is 2700 / 60 = 45 minutes,
        // the number the read-time view must show.
        ToolsBackend.READ_SECONDS.put(user, new TreeMap<>(Collections.singletonMap(today + "|703", 2700)));
        // Clears the cached sign manager so the shelf builds a new one and fetches this user's
        // data instead of reusing another test's.
        BookshelfSignManager.instance = null;

        BookShelfFragment shelf = showShelf();
        TextView digest = (TextView) shelf.digestLayout.findViewById(R.id.digest_text);
        waitUntil(() -> "《围城》钱钟书".equals(digest.getText().toString()));
        ReadTimeLayout readTime = (ReadTimeLayout) shelf.digestLayout.findViewById(R.id.read_time_layout);
        waitUntil(() -> readTime.timeContainer.getChildCount() == 1
                && "45".equals(((TextView) readTime.timeContainer.getChildAt(0)).getText().toString()));

        // 启动上报, 带包号, 一天只报一次 (阅读器收到答复后记下今天)
        waitUntil(() -> ToolsBackend.INIT_REPORTS.size() == 1
                && Util.isToday(SPHelperTemp.getInstance().getInt(StartupReporter.INIT_DATE_KEY, 0)));
        assertEquals(Device.getPackageId(), ToolsBackend.INIT_REPORTS.get(0).get("package"));
        // Opening the shelf a second time and idling twice gives a second report the chance to go
        // out. The size check then shows that the saved date held it back.
        showShelf();
        BookShelfEditTest.idle();
        BookShelfEditTest.idle();
        assertEquals(1, ToolsBackend.INIT_REPORTS.size());
    }
}
