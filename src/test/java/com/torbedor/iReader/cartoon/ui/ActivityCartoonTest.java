/*
 * Drives ActivityCartoon end to end against CartoonBackend: the purchase view for unbought
 * chapters, the order and payment flow, decoded pages in pager and list modes, night mode,
 * bookmarks, catalog navigation and the mobile-data prompt. Each test goes through start, which
 * points URLs at the server, sets a network type on the shadow ConnectivityManager, sets a current
 * activity to launch from, picks a book id from nanoTime, and builds the activity from the
 * captured intent. Menu entries are found by their visible text with find, and click taps the
 * first or the last match because some labels appear twice.
 */
package com.torbedor.iReader.cartoon.ui;

import static com.seltalia.fairyland.HostTestSupport.get;
import static com.seltalia.fairyland.HostTestSupport.nextStarted;
import static com.seltalia.fairyland.HostTestSupport.visibleTexts;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.cartoon.CartoonUtils;

import backend.CartoonBackend;
import backend.StandInServer;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * 漫画阅读页(经 CartoonUtils.startCartoonActivity 打开): 收费章显示购买页; 免费章的页经解码器显示;
 * 翻页与条漫模式、夜间模式、书签、目录页; 用流量时先问
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityCartoonTest {

    @Test
    public void unboughtChapterShowsThePurchaseView() throws Exception {
        URL.useServer(StandInServer.start());
        // The nanoTime offset keeps the book id unique, so the fee-request log check is not met by
        // another test's request.
        int bookId = 5000000 + (int) (System.nanoTime() % 1000000);
        // Two chapters past the free ones, so the chapter is paid and not yet bought.
        int chapter = CartoonBackend.FREE_CHAPTERS + 2;

        // 从当前界面(书架之类)打开
        APP.setCurrActivity(Robolectric.buildActivity(Activity.class).setup().get());
        CartoonUtils.startCartoonActivity(bookId, chapter, 1, false, 0);
        Intent intent = nextStarted();
        assertEquals(ActivityCartoon.class.getName(), intent.getComponent().getClassName());
        ActivityCartoon activity = Robolectric.buildActivity(ActivityCartoon.class, intent).setup().get();

        // The price is shown as a double; for example, a CHAPTER_PRICE of 5 appears as 价格：5.0.
        String price = "价格：" + (double) CartoonBackend.CHAPTER_PRICE;
        // Waits for the price because the fee information arrives from the server after setup.
        waitUntil(() -> visibleTexts(activity.getWindow().getDecorView()).contains(price));
        List<String> texts = visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("第" + chapter + "话"));
        assertTrue(texts.toString(), texts.contains(activity.getString(com.chaozh.iReaderFree.R.string.cartoon_sale_buy)));
        // The backend logged a fee request for exactly this book and chapter.
        assertTrue(CartoonBackend.FEE_REQUESTS.contains(bookId + "|" + chapter));
    }

    /**
     * 登录后在收费的第 5 话点"购买本话": 付费页打开这一话的订购页, 页面的购买(order 命令)到支付替身是"未支付";
     * 服务端记为已购的第 6 话直接显示图, 没有购买页
     */
    @Test
    public void buyOpensTheChapterOrderPageAndABoughtChapterReads() throws Exception {
        // A saved user makes the order the backend records carry this user name.
        Account.getInstance().saveUserInfo("", "comic_buyer", "1", "读者", "t0ken", "");
        int chapter = CartoonBackend.FREE_CHAPTERS + 2;
        // The four-argument start opens the paid chapter directly and waits for no page view,
        // since this chapter shows the purchase view instead.
        ActivityCartoon activity = start(7700000, false, ConnectivityManager.TYPE_WIFI, chapter);
        click(activity, activity.getString(com.chaozh.iReaderFree.R.string.cartoon_sale_buy), false);
        Intent fee = nextStarted();
        assertEquals(ActivityFee.class.getName(), fee.getComponent().getClassName());
        ActivityFee feePage = Robolectric.buildActivity(ActivityFee.class, fee).setup().get();
        // Reads the URL the fee page's web view last loaded and fetches that page's body from the
        // server.
        String page = get(shadowOf(feePage.progressWebView.getWebView()).getLastLoadedUrl());
        assertTrue(page, page.contains("购买第" + chapter + "话 " + CartoonBackend.CHAPTER_PRICE + "阅饼"));
        assertTrue(CartoonBackend.ORDERS.contains("comic_buyer|" + activity.cartoonReader.getBookId() + "|" + chapter));
        // 点页面的"购买": 按钮经页面的 js 接口发出 ORDER 命令
        ((JavascriptAction) shadowOf(feePage.progressWebView.getWebView()).getJavascriptInterface(CustomWebView.JS_INTERFACE_NAME))
                .do_command(page.substring(page.indexOf("var ORDER=") + 10, page.indexOf(";</script>")));
        // The ORDER command was cut from the page text between "var ORDER=" (10 characters) and
        // ";</script>" and passed to the JS interface, as the page's button would do. The
        // broadcast list is copied before streaming so the check runs on a snapshot, and the fail
        // broadcast shows the payment did not go through.
        waitUntil(() -> new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
                .anyMatch(i -> "com.torbedor.iReader.RECEIVER_FEE_ZHIFUBAO_FAIL".equals(i.getAction())));

        // Chapter 6 is recorded as bought and then opened. It must render a page bitmap and show
        // no buy button.
        synchronized (StandInServer.class) {
            CartoonBackend.BOUGHT.add(activity.cartoonReader.getBookId() + "|" + (chapter + 1));
        }
        CartoonUtils.startCartoonActivity(Integer.parseInt(activity.cartoonReader.getBookId()), chapter + 1, 1, false, 0);
        ActivityCartoon bought = Robolectric.buildActivity(ActivityCartoon.class, nextStarted()).setup().get();
        waitUntil(() -> bought.pagerAdapter != null && bought.pagerAdapter.getCurrentView() != null
                && bought.pagerAdapter.getCurrentView().getBitmap() != null);
        assertFalse(visibleTexts(bought.getWindow().getDecorView()).contains(activity.getString(com.chaozh.iReaderFree.R.string.cartoon_sale_buy)));
    }

    /** 免费章: 章节头与各页从服务端下载, 经解码器解出图来显示在翻页模式里 */
    @Test
    public void freeChapterShowsItsDecodedPages() throws Exception {
        ActivityCartoon activity = openFreeChapter(7000000, false);
        // Checks the shown bitmap against the backend's page width, and the counter text for page
        // 1 of PAGES in chapter 1.
        assertEquals(CartoonBackend.PAGE_WIDTH, activity.pagerAdapter.getCurrentView().getBitmap().getWidth());
        assertTrue(visibleTexts(activity.getWindow().getDecorView()).toString(),
                visibleTexts(activity.getWindow().getDecorView()).contains("第1话 (1/" + CartoonBackend.PAGES + ")"));
    }

    /** 菜单"更多"里切换上下滑动(条漫列表)与左右翻页, 列表里也显示解出的页 */
    @Test
    public void moreMenuSwitchesBetweenListAndPageModes() throws Exception {
        ActivityCartoon activity = openFreeChapter(7100000, false);
        // With last set to true, the entry in the bottom menu grid is taken, following the rule
        // described on menu.
        menu(activity, activity.getString(com.chaozh.iReaderFree.R.string.zy_menu_more), true);
        // The mode options are found by their tags UP_DOWN and LEFT_RIGHT once the more panel is
        // showing.
        waitUntil(() -> activity.getWindow().getDecorView().findViewWithTag("UP_DOWN") != null);
        activity.getWindow().getDecorView().findViewWithTag("UP_DOWN").performClick();
        assertEquals(View.VISIBLE, activity.listView.getVisibility());
        assertEquals(View.GONE, activity.pagerView.getVisibility());
        // List mode builds its own page views, so the test waits until the first list row also
        // holds a decoded bitmap.
        waitUntil(() -> activity.listView.getChildCount() > 0
                && ((CartoonPageView) activity.listView.getChildAt(0)).getBitmap() != null);

        activity.getWindow().getDecorView().findViewWithTag("LEFT_RIGHT").performClick();
        assertEquals(View.VISIBLE, activity.pagerView.getVisibility());
        assertEquals(View.GONE, activity.listView.getVisibility());
    }

    /** 菜单"夜间"打开夜间模式(页面加暗影, 配置记下), 再点回到日间 */
    @Test
    public void nightItemTogglesNightMode() throws Exception {
        ActivityCartoon activity = openFreeChapter(7200000, false);
        menu(activity, activity.getString(com.chaozh.iReaderFree.R.string.menu_setting_read_mode_night), true);
        // Night mode is both saved in the read config and applied as a shadow layer over the page.
        assertTrue(ConfigMgr.getInstance().getReadConfig().isNightMode());
        assertTrue(activity.nightShadowLayout.shadowEnabled);

        // Tapping the day entry turns both the config flag and the shadow off again.
        click(activity, activity.getString(com.chaozh.iReaderFree.R.string.menu_setting_read_mode_day), true);
        assertFalse(ConfigMgr.getInstance().getReadConfig().isNightMode());
        assertFalse(activity.nightShadowLayout.shadowEnabled);
    }

    /** 书架上的漫画: 第 2 页上从"更多"加书签; 目录页的书签页列出它, 点它回到这一页 */
    @Test
    public void bookmarkIsListedOnTheChapterScreenAndOpensItsPage() throws Exception {
        // onShelf adds the comic to the shelf first. The refusal test shows that a comic not on
        // the shelf gets no bookmark.
        ActivityCartoon activity = openFreeChapter(7300000, true);
        // Turns to page 2 and waits for the reader's page index before adding the mark, so the
        // mark is made on page 2.
        activity.pagerView.turnDown();
        waitUntil(() -> activity.cartoonReader.getPageIndex() == 2);
        // With last set to false, the first match is taken, which is the top-bar entry.
        menu(activity, activity.getString(com.chaozh.iReaderFree.R.string.cartoon_menu_more), false);
        click(activity, activity.getString(com.chaozh.iReaderFree.R.string.read_more_add_mark), false);
        assertTrue(activity.cartoonReader.hasBookmark());

        // The catalog opens the chapter screen, whose bookmark list must show the mark with
        // chapter 1 as its summary.
        menu(activity, activity.getString(com.chaozh.iReaderFree.R.string.zy_menu_catalog), true);
        ActivityCartoonChapters chapters = Robolectric.buildActivity(ActivityCartoonChapters.class, nextStarted()).setup().get();
        assertEquals("第1话", ((BookMark) chapters.markAdapter.getItem(0)).mSummary);
        // Clicking the mark starts a new reader intent. The reader is first turned back to page 1
        // so that delivering the intent visibly moves it to page 2.
        chapters.markList.performItemClick(chapters.markAdapter.getView(0, null, chapters.markList), 0, 0);
        Intent open = nextStarted();
        assertEquals(ActivityCartoon.class.getName(), open.getComponent().getClassName());
        activity.pagerView.turnUp();
        waitUntil(() -> visibleTexts(activity.getWindow().getDecorView()).contains("第1话 (1/" + CartoonBackend.PAGES + ")"));
        activity.onNewIntent(open);
        waitUntil(() -> visibleTexts(activity.getWindow().getDecorView()).contains("第1话 (2/" + CartoonBackend.PAGES + ")"));
    }

    /** 不在书架上的漫画加不了书签: 提示失败 */
    @Test
    public void bookmarkOnAComicNotOnTheShelfIsRefused() throws Exception {
        ActivityCartoon activity = openFreeChapter(7600000, false);
        menu(activity, activity.getString(com.chaozh.iReaderFree.R.string.cartoon_menu_more), false);
        click(activity, activity.getString(com.chaozh.iReaderFree.R.string.read_more_add_mark), false);
        assertFalse(activity.cartoonReader.hasBookmark());
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        TextView toast = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(activity.getString(com.chaozh.iReaderFree.R.string.toast_read_add_mark_fail), toast.getText().toString());
    }

    /** 菜单"目录"打开章节页, 点第 2 话, 阅读页接着读第 2 话 */
    @Test
    public void catalogOpensTheChapterScreenAndThenTheChosenChapter() throws Exception {
        ActivityCartoon activity = openFreeChapter(7400000, false);
        menu(activity, activity.getString(com.chaozh.iReaderFree.R.string.zy_menu_catalog), true);
        ActivityCartoonChapters chapters = Robolectric.buildActivity(ActivityCartoonChapters.class, nextStarted()).setup().get();
        waitUntil(() -> chapters.chapterAdapter.getCount() == CartoonBackend.CHAPTER_COUNT);
        // Position 1 is the second chapter. The chapter screen finishes, and its started intent is
        // delivered to the running reader through onNewIntent.
        chapters.chapterList.performItemClick(null, 1, 1);
        assertTrue(chapters.isFinishing());

        activity.onNewIntent(nextStarted());
        String page = "第2话 (1/" + CartoonBackend.PAGES + ")";
        waitUntil(() -> visibleTexts(activity.getWindow().getDecorView()).contains(page)
                && activity.pagerAdapter.getCurrentView().getBitmap() != null);
    }

    /** 用手机流量时先问, 选"继续阅读"才下载各页 */
    @Test
    public void onMobileDataPagesLoadAfterTheReaderAgrees() throws Exception {
        // On a mobile network the reader asks before downloading, so no page bitmap exists while
        // the dialog is showing.
        ActivityCartoon activity = start(7500000, false, ConnectivityManager.TYPE_MOBILE);
        waitUntil(() -> activity.getAlertDialogController().isShowing());
        assertTrue(activity.pagerAdapter.getCurrentView().getBitmap() == null);

        // The agree button is searched for inside the dialog's own window, not the activity's.
        List<View> agree = find(activity.getAlertDialogController().getDialog().getWindow().getDecorView(), "继续阅读", new ArrayList<>());
        agree.get(0).performClick();
        waitUntil(() -> activity.pagerAdapter.getCurrentView().getBitmap() != null);
    }

    /**
     * Opens chapter 1 on Wi-Fi and waits until the current page holds a decoded bitmap, the
     * starting point for most tests.
     */
    private static ActivityCartoon openFreeChapter(int base, boolean onShelf) throws Exception {
        ActivityCartoon activity = start(base, onShelf, ConnectivityManager.TYPE_WIFI);
        waitUntil(() -> activity.pagerAdapter != null && activity.pagerAdapter.getCurrentView() != null
                && activity.pagerAdapter.getCurrentView().getBitmap() != null);
        return activity;
    }

    /**
     * Waits only for a current page view, not its bitmap, so the mobile-data test can check the
     * state before any page loads.
     */
    private static ActivityCartoon start(int base, boolean onShelf, int netType) throws Exception {
        ActivityCartoon activity = start(base, onShelf, netType, 1);
        waitUntil(() -> activity.pagerAdapter != null && activity.pagerAdapter.getCurrentView() != null);
        return activity;
    }

    /**
     * Sets everything the launch needs in order: server URL, network, a current activity to start
     * from, an optional shelf entry, and then the activity built from the started intent.
     */
    private static ActivityCartoon start(int base, boolean onShelf, int netType, int chapter) throws Exception {
        URL.useServer(StandInServer.start());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                netType, 0, true, NetworkInfo.State.CONNECTED));
        APP.setCurrActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // Adding nanoTime % 100000 to a per-test base keeps ids distinct across tests that share
        // the backend and the shelf data.
        int bookId = base + (int) (System.nanoTime() % 100000);
        if (onShelf) {
            CartoonUtils.addBookWithDefaults(String.valueOf(bookId), 1, 1, "漫画" + bookId);
        }
        CartoonUtils.startCartoonActivity(bookId, chapter, 1, false, 0);
        return Robolectric.buildActivity(ActivityCartoon.class, nextStarted()).setup().get();
    }

    /** 打开阅读菜单(菜单键), 点其中一项(同名时顶栏的在前, 底部菜单格的在后) */
    private static void menu(ActivityCartoon activity, String item, boolean last) {
        // Only the key-up event is sent; the activity's onKeyUp opens the menu.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        click(activity, item, last);
    }

    /**
     * Polls until a shown TextView has exactly this text, then taps the chosen match and idles the
     * main looper so the click's posted work runs before the caller checks state. Polls that find
     * nothing add nothing, so the list holds only the matches from the successful poll.
     */
    private static void click(ActivityCartoon activity, String text, boolean last) {
        List<View> found = new ArrayList<>();
        waitUntil(() -> !find(activity.getWindow().getDecorView(), text, found).isEmpty());
        found.get(last ? found.size() - 1 : 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A depth-first walk in child order, so matches appear in view-tree order. Only shown
     * TextViews whose text equals the string exactly are collected; views that are not groups skip
     * the loop.
     */
    private static List<View> find(View v, String text, List<View> out) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            find(((ViewGroup) v).getChildAt(i), text, out);
        }
        return out;
    }
}
