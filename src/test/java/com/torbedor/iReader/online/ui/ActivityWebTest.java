/*
 * Robolectric's WebView records calls but loads nothing, so engineLoads drives the page lifecycle
 * by hand. It calls the client's page-started callback and fetches the URL over HTTP. For codes of
 * 400 or more it reports a main-frame HTTP error, then reports progress 100 and page finished and
 * runs the looper. The main test follows the shadow's reload count and ShellBackend's per-page
 * load counters, and checks that the error view is a child of the ProgressWebView after a 500 and
 * detached after a 200.
 */
package com.torbedor.iReader.online.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import backend.ShellBackend;
import backend.StandInServer;

import com.chaozh.iReaderFree.R;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 站内网页: 从后台加载 /h5/ 页; 500 时盖上错误页, 重试再次请求; 下拉刷新重新加载; 换到正常页后错误页移除 */
@RunWith(RobolectricTestRunner.class)
public class ActivityWebTest {

    @Test
    public void brokenPageShowsErrorPageRetryReloadsAndAGoodPageClearsIt() throws Exception {
        String base = StandInServer.start();
        String url = base + ShellBackend.PAGE_PATH + "broken_notice";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityWeb.class).putExtra("url", url);
        ActivityWeb activity = Robolectric.buildActivity(ActivityWeb.class, intent).setup().get();
        ProgressWebView page = activity.progressWebView;
        CustomWebView web = page.getWebView();
        // The intent's url is handed to the web view during setup; the real HTTP request comes
        // from engineLoads.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        assertEquals(500, engineLoads(web, url));
        // Count 1: engineLoads has made the only request for this page so far.
        assertEquals(1, (int) ShellBackend.PAGE_LOADS.get("broken_notice"));
        assertSame("the error page covers the web view", page, page.errorView.getParent());

        // Retry calls reload on the web view, which the shadow counts but does not carry out, so
        // engineLoads repeats the request.
        page.errorView.findViewById(R.id.online_error_btn_retry).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(500, engineLoads(web, url));
        assertEquals(2, (int) ShellBackend.PAGE_LOADS.get("broken_notice"));
        // Three children with the error view attached; a second failure must not add another copy.
        assertEquals("still one error page", 3, page.getChildCount());

        String good = base + ShellBackend.PAGE_PATH + "notice";
        // Loads another URL straight on the ProgressWebView; its 200 path must detach the error
        // view.
        page.loadUrl(good);
        assertEquals(200, engineLoads(web, good));
        assertNull("a page that loads removes the error page", page.errorView.getParent());

        // 下拉刷新: 重新请求当前页
        activity.refreshPage(false);
        assertEquals(2, shadowOf(web).getReloadInvocations());
        assertEquals(200, engineLoads(web, good));
        assertEquals(2, (int) ShellBackend.PAGE_LOADS.get("notice"));
    }

    /** Robolectric 没有网页引擎: 像引擎一样请求地址, 并按结果回调 WebView 的 client */
    private static int engineLoads(CustomWebView web, String url) throws Exception {
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        // Each call makes one real request, which is what moves ShellBackend.PAGE_LOADS.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        int code = c.getResponseCode();
        c.disconnect();
        // Any code of 400 or more is reported as an HTTP error; 500 takes this branch, while 200
        // goes straight to the finishing callbacks.
        if (code >= 400) {
            // A minimal request describing a main-frame GET with no redirect, gesture or headers.
            WebResourceRequest request = new WebResourceRequest() {
                @Override
                public Uri getUrl() {
                    return Uri.parse(url);
                }

                @Override
                public boolean isForMainFrame() {
                    return true;
                }

                @Override
                public boolean isRedirect() {
                    return false;
                }

                @Override
                public boolean hasGesture() {
                    return false;
                }

                @Override
                public String getMethod() {
                    return "GET";
                }

                @Override
                public Map<String, String> getRequestHeaders() {
                    return Collections.emptyMap();
                }
            };
            shadowOf(web).getWebViewClient().onReceivedHttpError(web, request, new WebResourceResponse("text/html",
                    "utf-8", code, "Server Error", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])));
        }
        // Progress 100 and then page finished, in the order an engine reports them, then 600 ms of
        // looper time so posted view changes apply before the caller asserts.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return code;
    }
}
