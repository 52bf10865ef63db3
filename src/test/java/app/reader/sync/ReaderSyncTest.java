/*
 * Runs the reader's sync code under Robolectric and checks each result where a user or page would
 * meet it: a toast's text, stored rows, a served response or a listener callback. Results that
 * follow a request are polled with waitUntil rather than asserted at once. joinReader runs before
 * every test, and the last test also serves its own HttpServer.
 */
package app.reader.sync;

import static app.cloud.sync.CloudSyncManagerTest.login;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.TextView;
import android.widget.Toast;

import backend.CloudBackend;
import backend.StandInServer;

import com.chaozh.iReaderFree.R;
import com.dalralia.ireadersdk.IreaderApi;
import com.sun.net.httpserver.HttpServer;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BASE64;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The reader's sync tasks: reader settings backed up to the account and restored from it (none
 * there: the restore fails; no login: the backup is refused); search history (one row per keyword, newest first, trimmed to the
 * limit); local read records (the last ten kept, a damaged value dropped); the web view cache
 * (the files of the server's config fetched and served to pages, the config's validators kept);
 * a book's recommendation zip (downloaded into place and reported as a success; a failed request
 * reported as a failure).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSyncTest {

    @Before
    public void joinReader() throws Exception {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        // URL is switched to the returned server before any test builds a url from it.
        URL.useServer(StandInServer.start());
    }

    @Test
    public void settingsAreBackedUpAndRestored() {
        // For a non-negative nanoTime the suffix has four digits: 123456789 % 9000 = 3789, plus
        // 1000 gives 4789, so the account id ends in 4789 and each run usually gets a new account.
        login("1390028" + (1000 + System.nanoTime() % 9000));
        Robolectric.buildActivity(ActivityBase.class).setup();
        // 15 is what the backup keeps; the value is set to 5 before the restore, so reading 15 at
        // the end proves the restore.
        ConfigMgr.getInstance().getReadConfig().changeCustomLightUpTimeTo(15);
        BackupManager.getInstance().backup(URL.URL_BASE_CLOUD + "/cloud/setting/backup");
        // The outcome shows only as a toast, so the wait compares the latest toast's text.
        waitUntil(() -> APP.getString(R.string.backup_success).equals(lastToast()));

        ConfigMgr.getInstance().getReadConfig().changeCustomLightUpTimeTo(5);
        BackupManager.getInstance().restore(URL.URL_BASE_CLOUD + "/cloud/setting/restore");
        waitUntil(() -> APP.getString(R.string.restore_success).equals(lastToast()));
        assertEquals(15, ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime);
    }

    @Test
    public void restoreWithoutBackupFails() {
        login("1390028" + (1000 + System.nanoTime() % 9000));
        Robolectric.buildActivity(ActivityBase.class).setup();
        BackupManager.getInstance().restore(URL.URL_BASE_CLOUD + "/cloud/setting/restore");
        waitUntil(() -> APP.getString(R.string.restore_error).equals(lastToast()));
    }

    @Test
    public void backupWithoutLoginIsRefused() {
        // Instead of login(), an account with the token bad-token is saved; the backup must answer
        // with backup_error.
        Account.getInstance().saveUserInfo("", "nobody", "phone", "", "bad-token", "");
        Robolectric.buildActivity(ActivityBase.class).setup();
        BackupManager.getInstance().backup(URL.URL_BASE_CLOUD + "/cloud/setting/backup");
        waitUntil(() -> APP.getString(R.string.backup_error).equals(lastToast()));
    }

    @Test
    public void searchHistoryKeepsOneRowPerKeywordUpToTheLimit() {
        HistoryManager history = HistoryManager.getInstance();
        history.clearHistory();
        // 三体 comes twice; the patterns below hold it once, at the front, so a repeat moves up
        // instead of adding a row.
        for (String word : new String[]{"三体", "活着", "围城", "三体"}) {
            history.addHistory(word, 2);
        }
        // Rows are a number, a comma and the keyword, joined by '|', newest first: 三体, 围城, 活着.
        assertTrue(history.getHistory(10, 1).matches("\\d+,三体\\|\\d+,围城\\|\\d+,活着"));
        assertTrue(history.getHistory(2, 2).matches("\\d+,活着"));
        // Three rows become two; the oldest, 活着, is dropped.
        history.trimHistory();
        assertTrue(history.getHistory(10, 1).matches("\\d+,三体\\|\\d+,围城"));
    }

    @Test
    public void readRecordsKeepTheLastTenAndDropADamagedValue() {
        ReadRecordStore records = ReadRecordStore.getInstance();
        // Twelve ids for ten places push out 1 and 2.
        for (int id = 1; id <= 12; id++) {
            records.add(id);
        }
        // 5 is already held and stays at its first place in the expected list, so a repeat neither
        // moves nor duplicates it.
        records.add(5);
        records.save();
        assertEquals(Arrays.asList(3, 4, 5, 6, 7, 8, 9, 10, 11, 12), new ReadRecordStore().records);

        SPHelper.getInstance().setString("ReadRecord", BASE64.encode("7|x|".getBytes()));
        // 7|x| decodes with a non-numeric entry; the whole value is dropped, 7 included.
        assertTrue(new ReadRecordStore().records.isEmpty());
        // Loading it also resets the stored value to the empty string.
        assertEquals("", SPHelper.getInstance().getString("ReadRecord", null));
    }

    @Test
    public void webCacheServesTheConfiguredFilesToPages() throws Exception {
        CloudBackend.putWebFile("/static/css/app.css", "body{color:#333}");
        CloudBackend.putWebFile("/static/js/app.js", "var a=1;");
        // interceptResource and loadValidators are static, so the cache fetched by this instance
        // is read through the class.
        new WebCacheManager().fetchConfig();
        // The page host is not the backend's, so the match rests on the path; lookups stay null
        // until a file is cached.
        waitUntil(() -> WebCacheManager.interceptResource("https://h5.example/static/js/app.js") != null
                && WebCacheManager.interceptResource("https://h5.example/static/css/app.css") != null);
        WebResourceResponse css = WebCacheManager.interceptResource("https://h5.example/static/css/app.css");
        assertEquals("text/css", css.getMimeType());
        assertEquals("body{color:#333}", new Scanner(css.getData(), "UTF-8").useDelimiter("\\A").next());
        assertNull(WebCacheManager.interceptResource("https://h5.example/static/img/a.png"));
        assertTrue(WebCacheManager.loadValidators().startsWith("\""));
    }

    @Test
    public void magazineRecommendZipIsDownloadedAndReportedAsSuccess() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // /rec.zip gets the two bytes PK; every other path gets JSON whose body.zip_url leads back
        // to /rec.zip on this server.
        server.createContext("/", ex -> {
            byte[] body = (ex.getRequestURI().getPath().equals("/rec.zip") ? "PK"
                    : "{\"code\":0,\"body\":{\"zip_url\":\"" + base + "/rec.zip\"}}").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // A one-element array lets the anonymous listener leave a result the waitUntil lambda can
        // read.
        String[] outcome = new String[1];
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rec.zip");
        MagazineRecommendTask task = new MagazineRecommendTask(base + "/rec?");
        task.setListener(new SyncTask.SyncListener() {
            public void onSuccess(String file) { outcome[0] = "success"; }
            public void onFailure(String file) { outcome[0] = "failure"; }
        });
        try {
            task.start(new BookItem("/sdcard/a.epub"), zip.getPath(), 1);
            waitUntil(() -> outcome[0] != null);
        } finally {
            // stop(0) runs even on a timeout; the failure case below needs the server gone.
            server.stop(0);
        }
        assertEquals("success", outcome[0]);
        assertTrue(zip.exists());

        // the server is gone: the request fails
        outcome[0] = null;
        // outcome was cleared above, or the old success would end the wait at once.
        task.start(new BookItem("/sdcard/a.epub"), zip.getPath(), 1);
        waitUntil(() -> outcome[0] != null);
        assertEquals("failure", outcome[0]);
    }

    /** The text of the last toast (the reader's toast has its own view) */
    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // The casts take the toast's view as a ViewGroup whose first child is a TextView.
        return toast == null ? null : String.valueOf(((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText());
    }
}
