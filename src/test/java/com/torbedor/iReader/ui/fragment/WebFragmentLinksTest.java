/*
 * Checks how the web page's WebViewClient routes tapped links by their query markers. The return
 * value of shouldOverrideUrlLoading tells whether the app took over the link (true) or let the
 * WebView load it (false). Back history and the cover fragment stack show the rest. tap sets the
 * hit test to an anchor so the load looks like a user tap, and history pushes two entries so a
 * clear can be seen.
 */
package com.torbedor.iReader.ui.fragment;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import backend.ShellBackend;
import backend.StandInServer;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.CustomWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** 站内网页里点的链接按地址标记走: launch=newpage 开新页, launch=inpage 本页, tab=gobackbookshelf 本页并清历史, clearhistory=1 载完清历史 */
@RunWith(RobolectricTestRunner.class)
public class WebFragmentLinksTest {

    @Test
    public void linkMarkersRouteThePage() throws Exception {
        String pages = StandInServer.start() + ShellBackend.PAGE_PATH;
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        WebFragment page = WebFragment.createWithUrl(pages + "notice");
        activity.getCoverFragmentManager().startFragment(page);
        waitUntil(() -> page.getProgressView() != null);
        CustomWebView web = page.getProgressView().getWebView();

        // false means the WebView loads the link itself, so no new page opens.
        assertFalse("loaded in this page", tap(web, pages + "notice?launch=inpage"));
        assertSame(page, activity.getCoverFragmentManager().getTopFragment());

        history(web);
        // Loaded in this page, with the history dropped at once.
        assertFalse(tap(web, pages + "notice?tab=gobackbookshelf"));
        assertFalse("history cleared", web.canGoBack());

        history(web);
        assertFalse(tap(web, pages + "notice?launch=inpage&clearhistory=1"));
        // With clearhistory=1 the history is still there right after the tap.
        assertTrue(web.canGoBack());
        // Simulating the end of the load triggers the delayed clear.
        shadowOf(web).getWebViewClient().onPageFinished(web, pages + "notice?launch=inpage&clearhistory=1");
        assertFalse("history cleared once the page is loaded", web.canGoBack());

        String other = pages + "me?launch=newpage";
        // true means the app handled the link by opening a new WebFragment.
        assertTrue("opened in a new page", tap(web, other));
        waitUntil(() -> activity.getCoverFragmentManager().getTopFragment() != page);
        WebFragment opened = (WebFragment) activity.getCoverFragmentManager().getTopFragment();
        waitUntil(() -> opened.getProgressView() != null);
        // The new page loads the link as tapped, markers included.
        assertEquals(other, shadowOf(opened.getProgressView().getWebView()).getLastLoadedUrl());
    }

    /** 用户点了页面里的链接 */
    private static boolean tap(CustomWebView web, String link) {
        // Marks the hit as an anchor with this link, so the client treats the load as a tap on a
        // link.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
    }

    private static void history(CustomWebView web) {
        // Two entries make canGoBack true, so a later clear shows as false.
        shadowOf(web).pushEntryToHistory("a");
        shadowOf(web).pushEntryToHistory("b");
        assertTrue(web.canGoBack());
    }
}
