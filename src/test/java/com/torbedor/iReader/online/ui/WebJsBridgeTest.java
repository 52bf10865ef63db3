/*
 * Exercises the JavascriptAction object that CustomWebView exposes to in-app pages. Each test
 * starts the test server and opens a page, either in ActivityWeb or as a WebFragment through
 * WebNavigator. It takes the bridge from the web view's registered JS interface and calls
 * do_command with JSON as a page would. Results are read from what the shadow web view last loaded
 * (javascript: callbacks or new URLs), started activities, sent broadcasts, SMS parameters and the
 * shared database. Most answers are posted, so tests run the main looper with idle or waitUntil
 * before checking.
 */
package com.torbedor.iReader.online.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.seltalia.fairyland.HostTestSupport.get;
import static com.seltalia.fairyland.HostTestSupport.nextStarted;
import static com.seltalia.fairyland.HostTestSupport.smsService;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.webkit.WebViewClient;

import account.login.LaunchPurpose;

import app.jsbridge.BookJsHandler;
import app.jsbridge.DownloadHelper;

import backend.AccountBackend;
import backend.DownloadBackend;
import backend.NetBackend;
import backend.ShellBackend;
import backend.StandInServer;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.fileDownload.UI.ActivityDownload;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.ui.fragment.WebFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Base64;

import share.AutoPayHelper;
import web.WebNavigator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** 站内网页通过 js 接口发命令 (Enable 值), 客户端执行并经 javascript:回调 回答页面 */
@RunWith(RobolectricTestRunner.class)
public class WebJsBridgeTest {

    @Test
    public void pageCommandsAreCarriedOutAndAnswered() throws Exception {
        String base = StandInServer.start();
        BookItem book = new BookItem();
        book.mFile = "/sdcard/books/边城.epub";
        book.mName = "边城";
        book.mBookID = 8123;
        // Book 8123 goes into the shared database, where books from earlier tests in the same
        // process may already sit.
        DBAdapter.getInstance().insertBook(book);
        ActivityWeb activity = open(base + ShellBackend.PAGE_PATH + "shelf_helper");
        CustomWebView web = activity.progressWebView.getWebView();
        JavascriptAction js = bridge(web);

        // clientDo with Enable getBookShelfIds answers by loading javascript:onIds with the shelf
        // ids joined by commas.
        js.do_command("{\"Action\":\"clientDo\",\"Data\":{\"Enable\":\"getBookShelfIds\",\"Callback\":\"onIds\"}}");
        idle();
        // 同一进程里别的测试放上书架的书在前(按阅读时间)
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().matches("javascript:onIds\\('(\\d+,)*8123'\\)"));

        // Enable download with no other data starts ActivityDownload from the application context.
        js.do_command("{\"Data\":{\"Enable\":\"download\"}}");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityDownload.class.getName(), started.getComponent().getClassName());

        js.do_command("{\"Data\":{\"Enable\":\"User\",\"Action\":\"logout\"}}");
        // The logout is handled on the main looper, hence the idle before checking the activity.
        idle();
        assertTrue("logging out closes the page", activity.isFinishing());
    }

    @Test
    public void aPageDownloadsAnAppHearsItsProgressAndAsksItsStatus() throws Exception {
        String base = StandInServer.start();
        // A 256 KiB file is published, and its length is checked once downloaded.
        String apk = NetBackend.publish("notes.apk", new byte[256 * 1024]);
        CustomWebView web = open(base + ShellBackend.PAGE_PATH + "apps").progressWebView.getWebView();
        JavascriptAction js = bridge(web);
        // The progress callback is registered before apkDown so the page hears this download's
        // status changes.
        js.do_command("{\"Action\":\"UseApp\",\"Data\":{\"AppAction\":\"RegisterProgressCallbackSingle\",\"Callback\":\"onApp\"}}");
        js.do_command("{\"Action\":\"UseApp\",\"Data\":{\"AppAction\":\"apkDown\",\"Url\":\"" + apk + "\",\"AppData\":"
                + "{\"ApkName\":\"notes.apk\",\"ShowName\":\"笔记\",\"ApkPackageName\":\"org.example.notes\",\"id\":\"77\"}}}");
        // 下载完成: 回调里是包名和状态 400 (安装包已在本地)
        waitUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl())
                .startsWith("javascript:onApp('{\"PackageName\":\"org.example.notes\",\"Id\":\"\",\"Status\":400"));
        // The file lands at DownloadHelper's path for the ApkName and has the full published
        // length.
        assertEquals(256 * 1024, new File(DownloadHelper.getFullPath("notes.apk")).length());

        // Two apps in one status query: the one just downloaded and one that was never requested.
        String status = "{\"Action\":\"UseApp\",\"Data\":{\"AppAction\":\"CheckAppStatus\",\"Callback\":\"onStatus\",\"AppList\":["
                + "{\"PackageName\":\"org.example.notes\",\"Id\":\"77\",\"ApkName\":\"notes.apk\"},"
                + "{\"PackageName\":\"org.example.other\",\"Id\":\"78\",\"ApkName\":\"other.apk\"}]}}";
        // 下载线程的最后一次进度回调可能晚于这次询问到达页面: 那时再问一次
        waitUntil(() -> {
            js.do_command(status);
            idle();
            return String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:onStatus");
        });
        // Each entry keeps the Id it was asked with; the downloaded app reports status 400 and
        // progress 99, the other status 100 and progress 0, both with version -1.
        assertEquals("javascript:onStatus('{\"result\":[{\"PackageName\":\"org.example.notes\",\"Id\":\"77\",\"Status\":400,"
                + "\"Version\":-1,\"Progress\":99},{\"PackageName\":\"org.example.other\",\"Id\":\"78\",\"Status\":100,"
                + "\"Version\":-1,\"Progress\":0}]}')", shadowOf(web).getLastLoadedUrl());
    }

    /** 以 WebFragment 打开的网页 (WebNavigator): 应用下完、装好的状态都经下载广播回到这一页 */
    @Test
    public void aPageShownAsFragmentHearsItsAppDownloadAndInstall() throws Exception {
        String base = StandInServer.start();
        // A 2 MiB file, so the page can hear an in-progress status before the finished one.
        String apk = NetBackend.publish("maps.apk", new byte[2 * 1024 * 1024]);
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        WebNavigator.open(activity, base + ShellBackend.PAGE_PATH + "apps");
        waitUntil(() -> activity.getCoverFragmentManager().getTopFragment() instanceof WebFragment
                && ((WebFragment) activity.getCoverFragmentManager().getTopFragment()).getProgressView() != null);
        CustomWebView web = ((WebFragment) activity.getCoverFragmentManager().getTopFragment()).getProgressView().getWebView();
        JavascriptAction js = bridge(web);
        // This registration names the package, so the callbacks are for org.example.maps.
        js.do_command("{\"Action\":\"UseApp\",\"Data\":{\"AppAction\":\"RegisterProgressCallbackSingle\",\"Callback\":\"onMaps\",\"packName\":\"org.example.maps\"}}");
        js.do_command("{\"Action\":\"UseApp\",\"Data\":{\"AppAction\":\"apkDown\",\"Url\":\"" + apk + "\",\"AppData\":"
                + "{\"ApkName\":\"maps.apk\",\"ShowName\":\"地图\",\"ApkPackageName\":\"org.example.maps\",\"versioncode\":3,\"id\":\"81\"}}}");
        // Shared prefix of every callback for this package; the status value follows it.
        String answer = "javascript:onMaps('{\"PackageName\":\"org.example.maps\",\"Id\":\"\",\"Status\":";
        // 主线程一件一件地跑, 记下页面收到的每个回调: 下载中(200)带着进度, 然后下完(400)
        Set<String> heard = new HashSet<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The finished callback as it looks after the progress number is replaced with P.
        String done = answer + "400,\"Version\":-1,\"Progress\":P}')";
        // Runs main-looper tasks one at a time instead of idling in bulk, so each intermediate
        // javascript: URL is seen before a later one replaces it; it stops after 20000 rounds or
        // once the finished callback is heard.
        for (int i = 0; i < 20000 && !heard.contains(done); i++) {
            if (main.isIdle()) {
                Thread.sleep(1);
                main.idleFor(Duration.ofMillis(1));
            } else {
                main.runOneTask();
            }
            // Replaces any progress number, e.g. "Progress":37.5 becomes "Progress":P, so the set
            // holds one entry per distinct status.
            heard.add(String.valueOf(shadowOf(web).getLastLoadedUrl()).replaceAll("\"Progress\":[\\d.]+", "\"Progress\":P"));
        }
        assertTrue(heard.toString(), heard.contains(done) && heard.contains(answer + "200,\"Version\":-1,\"Progress\":P}')"));

        // 系统装好了这个应用: 页面收到新状态和装上的版本
        PackageInfo installed = new PackageInfo();
        installed.packageName = "org.example.maps";
        installed.versionCode = 3;
        // Registers the package with version 3 in the shadow package manager before the broadcast,
        // so a lookup made on receipt finds it.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        // ACTION_PACKAGE_ADDED carries the package as a package: URI.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.maps")));
        // The page is answered with status 300 and the installed version 3.
        waitUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(answer + "300,\"Version\":3"));
    }

    @Test
    public void anOutsidePageGetsNoBridge() throws Exception {
        StandInServer.start();
        // An address outside the test server: the web view gets no object under the bridge's
        // interface name.
        ActivityWeb activity = open("https://example.org/ad.html");
        assertNull(bridge(activity.progressWebView.getWebView()));
    }

    @Test
    public void aPageDownloadsBooksOntoTheShelf() throws Exception {
        String base = StandInServer.start();
        // page() opens the store through WebNavigator, and bridge() takes its interface.
        JavascriptAction js = bridge(page(base + ShellBackend.PAGE_PATH + "store"));
        String[] names = {"溪山集", "云水谣"};
        for (int i = 0; i < 2; i++) {
            // addBook returns the published size, which is sent on as FileSize.
            int size = DownloadBackend.addBook(33001 + i, names[i]);
            js.do_command("{\"Action\":\"download\",\"jsonClientAddToBookshelfOnly\":true,\"Data\":{\"DownloadInfo\":{\"FileId\":" + (33001 + i) + ",\"FileName\":\""
                    + names[i] + ".txt\",\"FileSize\":" + size + ",\"DownloadUrl\":\"" + DownloadBackend.bookUrl(33001 + i) + "\"}}}");
        }
        // 少了文件名: 书没加上, 页面所在页收到加入失败
        js.do_command("{\"Action\":\"download\",\"Data\":{\"DownloadInfo\":{\"FileId\":33009}}}");
        // 下载线程同时在发广播: 先取一份再遍历
        Intent failed = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
                .filter(i -> BookJsHandler.ACTION_BOOK_RESULT.equals(i.getAction()) && i.getIntExtra("bookid", 0) == 33009)
                .findFirst().get();
        assertFalse(failed.getBooleanExtra("success", true));
        // 按章卖的书: 页面上读书按钮的命令下好第一章和书头后打开阅读器
        DownloadBackend.addChapterBook(33003, "竹径", 4, false);
        // Fetches the book's button data from the server and runs the cmd of the first body entry
        // as a page command.
        js.do_command(new JSONObject(get(base + "/zybk/api/book/button?bid=33003")).getJSONArray("body").getJSONObject(0).getString("cmd"));
        // The reader is started on the .ebk3 file named after the book in the book directory.
        assertEquals(PATH.getBookDir() + "竹径.ebk3", nextStarted().getStringExtra(BookBrowserFragment.KEY_FILE_PATH));
        for (int i = 0; i < 2; i++) {
            String path = PATH.getBookDir() + names[i] + ".txt";
            // Books download in the background, so this waits for the record to exist with
            // mDownStatus 0 before comparing bytes.
            waitUntil(() -> DBAdapter.getInstance().queryBook(path) != null && DBAdapter.getInstance().queryBook(path).mDownStatus == 0);
            assertArrayEquals(DownloadBackend.BOOKS.get(33001 + i).data, Files.readAllBytes(new File(path).toPath()));
        }
    }

    /** 页面下载带计费地址的整本书: 免费的和已购的经计费应答下到文件、上书架; 未购的打开付费页, 不下载 */
    @Test
    public void aPageFeeDownloadGoesThroughTheFeeAnswer() throws Exception {
        String base = StandInServer.start();
        JavascriptAction js = bridge(page(base + ShellBackend.PAGE_PATH + "store"));
        String[] names = {"春水集", "秋声赋", "夏夜记"};
        // 33032 and 33033 are priced and only 33033 is bought, leaving 33031 free and 33032
        // unpaid.
        DownloadBackend.PRICED.addAll(java.util.Arrays.asList(33032, 33033));
        DownloadBackend.BOUGHT.add(33033);
        for (int i = 0; i < 3; i++) {
            int size = DownloadBackend.addBook(33031 + i, names[i]);
            // Each command carries a FeeUrl with the book id and rt=3, so the download goes
            // through the fee answer.
            js.do_command("{\"Action\":\"download\",\"Data\":{\"DownloadInfo\":{\"FileId\":" + (33031 + i) + ",\"FileName\":\"" + names[i]
                    + ".txt\",\"FileSize\":" + size + ",\"DownloadUrl\":\"" + DownloadBackend.bookUrl(33031 + i) + "\",\"FeeUrl\":\""
                    + base + "/zybk/api/chapter/fee?bid=" + (33031 + i) + "&rt=3\"}}}");
        }
        // 免费的书下完就打开阅读页, 付费未买的一本打开付费页
        nextStarted(ActivityFee.class);
        for (int i : new int[]{0, 2}) {
            String path = PATH.getBookDir() + names[i] + ".txt";
            waitUntil(() -> DBAdapter.getInstance().queryBook(path) != null && DBAdapter.getInstance().queryBook(path).mDownStatus == 0);
            assertArrayEquals(DownloadBackend.BOOKS.get(33031 + i).data, Files.readAllBytes(new File(path).toPath()));
        }
        // 33032 (秋声赋) is priced but not bought, so no file is written for it.
        assertFalse(new File(PATH.getBookDir() + "秋声赋.txt").isFile());
    }

    @Test
    public void aPageOrderAndRechargeEndNotPaid() throws Exception {
        String base = StandInServer.start();
        JavascriptAction js = bridge(page(base + ShellBackend.PAGE_PATH + "fee"));
        // An order with a charging type and a Payinfo; its payment ends in one failure broadcast,
        // counted by notPaid.
        js.do_command("{\"Action\":\"order\",\"Data\":{\"DownloadInfo\":{\"Type\":1,\"DownloadUrl\":\"" + DownloadBackend.bookUrl(33011)
                + "\",\"Ebk3DownloadUrl\":\"\",\"FileName\":\"竹影.txt\",\"FileId\":33011,\"FeeUnit\":10},\"Charging\":{\"FeeType\":\"1\"},"
                + "\"ChargingType\":\"alipay\",\"SmsInfo\":{\"Payinfo\":\"out_trade_no=B33011&total_fee=3.00\"}}}");
        waitUntil(() -> notPaid() == 1);
        // 有声专辑的批量订购: 专辑上书架
        js.do_command("{\"Action\":\"order\",\"Data\":{\"albumId\":33012,\"action\":\"club_3\",\"fromType\":\"batch\","
                + "\"reqType\":26,\"albumName\":\"山居笔记\",\"player\":\"林间\"}}");
        assertEquals("山居笔记", DBAdapter.getInstance().queryBookID(33012, 26).mName);
        // 没有订购地址的付费页打开充值页: 点 30 元一档, 按钮发出页面里的 recharge 命令
        URL.useServer(base);
        // A saved user, so ActivityFee can open the recharge page.
        Account.getInstance().saveUserInfo("", "payer33011", "1", "读者", "t0ken", "");
        CustomWebView recharge = Robolectric.buildActivity(ActivityFee.class).setup().get().progressWebView.getWebView();
        String html = get(shadowOf(recharge).getLastLoadedUrl());
        // Cuts out the array literal after var RECHARGE= (13 characters) up to ;</script>, parses
        // it as JSON and sends element 1 as the command.
        bridge(recharge).do_command(new JSONArray(html.substring(html.indexOf("var RECHARGE=") + 13, html.indexOf(";</script>"))).get(1).toString());
        waitUntil(() -> notPaid() == 2);
        // 充值数据里没有 Payinfo: 不去支付
        js.do_command("{\"Action\":\"recharge\",\"Data\":{\"ChargingType\":\"alipay\",\"Charging\":{}}}");
        // No payment is started, so after idling the failure count is still 2.
        idle();
        assertEquals(2, notPaid());
    }

    @Test
    public void aPageBindsAPhoneAndSavesTheLogin() throws Exception {
        String base = StandInServer.start();
        URL.useServer(base);
        smsService();
        // Grants SEND_SMS to the application so the bind command can send its message.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // Signs in a platform account through the account backend and saves it as the current
        // user.
        AccountBackend.Acc acc = AccountBackend.platformSignIn("weixin");
        Account.getInstance().saveUserInfo("", acc.name, "weixin", acc.nick, acc.token, "");
        CustomWebView web = page(base + ShellBackend.PAGE_PATH + "account");
        JavascriptAction js = bridge(web);
        // bindPhone sends Command to TailNo by SMS; ResultUrl points at the bind result on the
        // server.
        js.do_command("{\"Action\":\"bindPhone\",\"Data\":{\"TailNo\":\"106900\",\"Command\":\"#BIND:" + acc.name
                + "\",\"ResultUrl\":\"" + base + "/open/bind/result\"}}");
        // 少了尾号: 不发短信
        js.do_command("{\"Action\":\"bindPhone\",\"Data\":{\"Command\":\"BD 9\"}}");
        // The destination is the first command's tail number; the second command sent nothing that
        // replaced it.
        assertEquals("106900", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // 用户手机发的短信到了网关; 发出 5 秒后本页打开结果页, 结果页存下带手机号的登录数据
        String phone = "1390013" + (1000 + System.nanoTime() % 9000);
        // Delivers the sent text to the backend as if it came from this phone.
        AccountBackend.smsReceived(phone, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // Six seconds of looper time passes the five-second delay before the result page opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        String result = get(shadowOf(web).getLastLoadedUrl());
        // Cuts out the text between var LOGIN= (10 characters) and ;iReaderJS and sends it as a
        // command, which saves the login with the phone.
        js.do_command(result.substring(result.indexOf("var LOGIN=") + 10, result.indexOf(";iReaderJS")));
        assertEquals(phone, Account.getInstance().getUserPhone());
        // 改密码: 取到账号资料后打开改密码页, 带着绑上的手机号
        js.do_command("{\"Action\":\"changePassword\",\"Data\":{}}");
        Intent change = nextStarted();
        assertEquals(LaunchPurpose.CHANGE_PWD, change.getSerializableExtra("LauncherFor"));
        assertEquals(phone, change.getStringExtra("LoginPhoneNum"));
        js.do_command("{\"Action\":\"launchBindPhone\",\"Data\":{\"ActionType\":\"goUrl\"}}");
        assertEquals(LaunchPurpose.BIND_PHONE, nextStarted().getSerializableExtra("LauncherFor"));

        // 自动注册: 注册短信未到网关时查询答"短信尚未到达", 没有登录数据, 留在本页
        String register = "{\"Action\":\"autoRegister\",\"Data\":{\"TailNo\":\"106901\",\"Command\":\"#REG:u" + phone + "\",\"CheckUrl\":\""
                + base + "/open/login/sms?unique_id=u" + phone + "\",\"RedirectUrl\":\"" + base + ShellBackend.PAGE_PATH + "welcome\"}}";
        // The URL before registering, kept to show that the page stays put.
        String here = shadowOf(web).getLastLoadedUrl();
        js.do_command(register);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Waits for the latest dialog to close before checking the page.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        idle();
        assertEquals(here, shadowOf(web).getLastLoadedUrl());
        // 注册短信到了网关, 查询地址给出新账号的登录数据, 本页转到跳转地址
        js.do_command(register);
        // The registration SMS arrives from another number: 1380013 plus the last four digits of
        // phone.
        AccountBackend.smsReceived("1380013" + phone.substring(7), "#REG:u" + phone);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(base + ShellBackend.PAGE_PATH + "welcome"));
        assertEquals("1380013" + phone.substring(7), Account.getInstance().getUserPhone());

        // 听书: 没装听书应用, 本页打开它的下载地址
        js.do_command("{\"Action\":\"startListening\",\"Data\":{\"minVersion\":3,\"packageName\":\"org.example.listen\",\"downloadUrl\":\""
                + base + "/listen.apk\",\"data\":\"{}\"}}");
        idle();
        assertEquals(base + "/listen.apk", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aPageAutoPaySigningIsRefusedAndItsReturnReachesThePage() throws Exception {
        String pages = StandInServer.start() + ShellBackend.PAGE_PATH;
        CustomWebView web = page(pages + "vip");
        // 签约数据不是用代码里公钥对应的私钥加密的: 解不出, 不打开支付宝
        String contract = Base64.getEncoder().encodeToString("未签名的签约".repeat(8).getBytes(StandardCharsets.UTF_8));
        bridge(web).do_command("{\"Action\":\"signToPay\",\"Data\":{\"ChargingType\":\"alipay\",\"Charging\":\"" + contract + "\"}}");
        // No automatic payment is pending and no activity was started.
        assertFalse(AutoPayHelper.payPending);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "ireader://autopay?is_success=T&jscallback=" + Uri.encode(pages + "signed")));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(pages + "signed"));
        waitUntil(() -> "javascript:alipaySign(1)".equals(shadowOf(web).getLastLoadedUrl()));
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://autopay?is_success=T#Intent;scheme=ireader;end"));
        idle();
        assertEquals("no callback page: not signed", "javascript:alipaySign(0)", shadowOf(web).getLastLoadedUrl());
    }

    /** 网页在阅读器页面栈上打开: WebNavigator.open → WebFragment */
    private static CustomWebView page(String url) {
        // A new ActivityBase for each page opened.
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        // open must accept the URL and return true.
        assertTrue(WebNavigator.open(activity, url));
        waitUntil(() -> activity.getCoverFragmentManager().getTopFragment() instanceof WebFragment
                && ((WebFragment) activity.getCoverFragmentManager().getTopFragment()).getProgressView() != null);
        return ((WebFragment) activity.getCoverFragmentManager().getTopFragment()).getProgressView().getWebView();
    }

    /** 计费替身答"未支付"的次数 */
    private static long notPaid() {
        // Counts every broadcast with the fee failure action that the application has sent, taken
        // from a copy of the list.
        return new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
                .filter(i -> "com.torbedor.iReader.RECEIVER_FEE_ZHIFUBAO_FAIL".equals(i.getAction())).count();
    }

    private static ActivityWeb open(String url) {
        // Opens ActivityWeb directly with the url extra, unlike page().
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityWeb.class).putExtra("url", url);
        return Robolectric.buildActivity(ActivityWeb.class, intent).setup().get();
    }

    private static JavascriptAction bridge(CustomWebView web) {
        // Returns the object registered under JS_INTERFACE_NAME, or null when the page was given
        // none.
        return (JavascriptAction) shadowOf(web).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME);
    }

    private static void idle() {
        // 300 ms of main-looper time lets posted answers reach the web view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
