/*
 * Robolectric tests for the web page's JsBridge: the activity loads a URL, each test takes the
 * object registered as "JsBridge" from the ShadowWebView, calls its methods directly and reads the
 * last `javascript:` string the WebView evaluated. As the asserts show, answers come back as
 * `javascript:callback('1', ...)` on success and `callback('0', ...)` on failure. Because answers
 * arrive asynchronously, `waitUntil` keeps running the main looper until the expected script shows
 * up. The last test checks that the login token and phone hash reach pages on the server's base
 * URL but come back empty for a page on another host.
 */
package com.draralio.sdk.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import backend.StandInServer;

import com.draralio.sdk.data.user.YLUser;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.service.AdConfigService;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** 网页页的 JsBridge: 页面的调用经 callJS 回到页面的回调函数 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void pageCallsAreAnsweredThroughCallJs() throws Exception {
        // The base URL returned here serves both as the page address and as the target of the
        // page's requests.
        String base = StandInServer.start();
        Intent intent = new Intent().putExtra("url", base + "/video/channel").putExtra("title", "活动");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(base + "/video/channel", shadow.getLastLoadedUrl());
        // The bridge is the object the activity registered with the WebView under the name
        // "JsBridge".
        JsBridge bridge = (JsBridge) shadow.getJavascriptInterface("JsBridge");

        // 页面让 SDK 代发请求: 应答原样交给回调
        bridge.onSendH5Request("{\"url\":\"" + base + "/video/channel\"}", "onChannels");
        // `String.valueOf` turns the null seen before any script has run into the string "null",
        // so `startsWith` cannot throw while polling.
        waitUntil(() -> String.valueOf(shadow.getLastEvaluatedJavascript()).startsWith("javascript:onChannels('1',"));
        assertTrue(shadow.getLastEvaluatedJavascript().contains("推荐"));

        // 参数不是 JSON: 回调得到失败
        bridge.onSendH5Request("not json", "onBad");
        // Parameters that fail to parse as JSON get code '0' and a fixed error message, with no
        // request sent.
        waitUntil(() -> "javascript:onBad('0','data format error')".equals(shadow.getLastEvaluatedJavascript()));

        // 参数里的引号不会打断 JS 字符串
        bridge.callJS("echo", "it's");
        // In the Java literal the expected script reads `it\'s`: the single quote is
        // backslash-escaped inside the JS string argument.
        waitUntil(() -> "javascript:echo('it\\'s')".equals(shadow.getLastEvaluatedJavascript()));
    }

    @Test
    public void pageRewardVideoRequestIsAnsweredWhenNoSourceHasAnAd() throws Exception {
        String base = StandInServer.start();
        String slot = YLAdConstants.AdName.REWARD_VIDEO.value;
        // The first call's result is ignored; polling repeats the call until it returns a config,
        // so the reward slot is configured before the page asks for an ad.
        AdConfigService.service.getAdConfig(slot);
        waitUntil(() -> AdConfigService.service.getAdConfig(slot) != null);
        Intent intent = new Intent().putExtra("url", base + "/video/channel");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        ShadowWebView shadow = shadowOf((WebView) activity.findViewById(R.id.web_view));
        JsBridge bridge = (JsBridge) shadow.getJavascriptInterface("JsBridge");

        // With no ad source able to serve, the callback gets only '0', and the loading dialog
        // opened for the request must be closed again.
        bridge.onRewardVideoAdTrigger("{}", "onReward");
        waitUntil(() -> "javascript:onReward('0')".equals(shadow.getLastEvaluatedJavascript()));
        assertFalse("loading dialog closed", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void userTokenGoesOnlyToPagesOfTheVideoServer() throws Exception {
        String base = StandInServer.start();
        // The page's bridge reads its credentials from this singleton user.
        YLUser.getInstance().setUser(new YLUser.User("reader0007", "yltoken", "mhash"));
        WebActivity own = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", base + "/video/channel")).setup().get();
        JsBridge ownBridge = (JsBridge) shadowOf((WebView) own.findViewById(R.id.web_view)).getJavascriptInterface("JsBridge");
        assertEquals("yltoken", ownBridge.getYltoken());
        assertEquals("mhash", ownBridge.getPhoneHash());

        // 其他网站的页面拿不到登录凭据
        WebActivity other = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", "http://news.example/article")).setup().get();
        JsBridge otherBridge = (JsBridge) shadowOf((WebView) other.findViewById(R.id.web_view)).getJavascriptInterface("JsBridge");
        // A page on another host gets empty strings instead of the credentials, and the user JSON
        // it reads leaves out the token.
        assertEquals("", otherBridge.getYltoken());
        assertEquals("", otherBridge.getPhoneHash());
        assertFalse(otherBridge.getUser().contains("yltoken"));
        // The user singleton outlives the test, so it is cleared to keep later tests logged out.
        YLUser.getInstance().setUser(null);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Same polling loop as in the other tests: ten seconds of wall time, running due looper
        // tasks and sleeping 20 ms between checks.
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
