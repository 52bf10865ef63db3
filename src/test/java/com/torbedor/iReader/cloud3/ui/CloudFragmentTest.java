/*
 * Drives CloudFragment against in-memory backends inside Robolectric activities. setUp logs in a
 * fresh user and gives the account cloud book 801. Each test then adds albums, reserves or
 * downloadable files, opens the screen either through CloudHelper on a new ActivityBase or from
 * the shelf menu, and waits for the matching view-pager page to show the expected texts. The last
 * test follows the cloud book through adding, downloading, opening in the reader and closing back
 * to the shelf. Toast text is read through a helper, because these toasts carry their own view.
 */
package com.torbedor.iReader.cloud3.ui;

import static app.cloud.sync.CloudSyncManagerTest.login;
import static com.seltalia.fairyland.HostTestSupport.visibleTexts;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import backend.AudioBackend;
import backend.CloudBackend;
import backend.DownloadBackend;

import com.chaozh.iReaderFree.R;
import com.dalralia.ireadersdk.IreaderApi;
import com.seltalia.fairyland.HostTestSupport;
import com.seltalia.fairyland.ReaderStartTest;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.view.DrawableCover;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.cloud.sync.BookDeleteTask;
import app.navigation.CloudHelper;
import sync.model.LocalBook;

/**
 * The cloud shelf screen ("我的书籍"), opened as the shelf opens it: the account's cloud books, its
 * audio albums and its reserved books, each on its tab; a book deleted from the cloud is gone from
 * the list at the next sync; a book added to the shelf from there comes down whole and opens from there.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFragmentTest {

    /**
     * Account logged in by setUp; the backends store cloud books, purchases and reserves under
     * this name.
     */
    private String mUser;

    @Before
    public void setUp() {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        // The suffix is 1000 plus nanoTime modulo 9000, in 1000..9999, so tests in one process are
        // unlikely to share an account.
        mUser = login("1390013" + (1000 + System.nanoTime() % 9000));
        // Cloud book 801 exists for every test; the delete and add tests work on it by that id.
        CloudBackend.addCloudBook(mUser, 801, "边城", "沈从文");
    }

    @Test
    public void showsCloudBooksAlbumsAndReserves() {
        // Album 40001 with one program; the BOUGHT entry below is the user, album id and program
        // number joined by underscores.
        AudioBackend.addAlbum(40001, "三国演义", "袁阔成").program(1, "第一回", 60000, false);
        AudioBackend.BOUGHT.add(mUser + "_40001_1");
        CloudBackend.addReserve(mUser, "901", "活着", "余华", "9787506365437");
        CloudFragment f = open();
        waitUntil(() -> visibleTexts(f.firstPageView).contains("边城"));
        assertTrue(visibleTexts(f.firstPageView).contains("沈从文"));
        // Page index 0 holds books, 1 albums and 2 reserves; passing false switches without smooth
        // scrolling.
        f.viewPager.setCurrentItem(1, false);
        waitUntil(() -> visibleTexts(f.secondPageView).contains("三国演义"));
        f.viewPager.setCurrentItem(2, false);
        waitUntil(() -> visibleTexts(f.thirdPageView).contains("活着"));
        // Only one reserve was added for this user, and the adapter count must match it.
        assertEquals(1, f.thirdAdapter.getCount());
    }

    /** 预约页: 顶部提示没关过时, 显示服务端给的预约提示 */
    @Test
    public void reservePageShowsTheReserveTip() {
        CloudBackend.addReserve(mUser, "902", "围城", "钱钟书", "9787020090006");
        CloudFragment f = open();
        f.viewPager.setCurrentItem(2, false);
        waitUntil(() -> visibleTexts(f.thirdPageView).contains("围城"));
        // The count text reflects the single reserve added for this user.
        assertTrue(visibleTexts(f.thirdPageView).contains("共预约1本"));
    }

    @Test
    public void bookDeletedFromTheCloudLeavesTheListAtTheNextSync() {
        CloudFragment f = open();
        waitUntil(() -> visibleTexts(f.firstPageView).contains("边城"));
        AtomicInteger result = new AtomicInteger(-1);
        // Deletes cloud book 801 for the current user; the callback stores the result code, and
        // the wait accepts code 5.
        new BookDeleteTask("801", "").execute((code, ids, tag) -> result.set(code));
        waitUntil(() -> result.get() == 5);
        // A newly opened fragment loads the list again, so the deleted book is absent and the
        // empty notice shows.
        CloudFragment again = open();
        waitUntil(() -> visibleTexts(again.firstPageView).contains("暂无书籍"));
        assertTrue(!visibleTexts(again.firstPageView).contains("边城"));
    }

    /**
     * 书架菜单 "添加" 进云书架, 加入书架: 整本下好, 这一行当场变成 "打开", 没有下载失败的提示; 打开读过再关上阅读页,
     * 回到云书架; 返回关掉云书架页, 回到书架
     */
    @Test
    public void aBookAddedFromTheCloudComesDownWholeAndShowsOpen() throws Exception {
        // Publishes the file for book 801, so adding it from the cloud list has something to
        // download.
        DownloadBackend.addBook(801, "边城");
        ActivityBookShelf page = ReaderStartTest.openShelf();
        BookShelfFragment shelf = (BookShelfFragment) MainTabFragment.getTabs(page.mainTabFragment)[0].fragment;
        shelf.onMenuOpened(); // 书架右上角的菜单
        // Resets Util's last-click time before every click in this test that must take effect.
        Util.resetLastClickTime();
        shelf.menuHelper.cloudView.performClick();
        waitUntil(() -> page.getCoverFragmentManager().getTopFragment() instanceof CloudFragment);
        CloudFragment f = (CloudFragment) page.getCoverFragmentManager().getTopFragment();
        waitUntil(() -> visibleTexts(f.firstPageView).contains("加入书架"));
        // The first row's action button carries the row's LocalBook as its tag, which gives the
        // target file path before the download starts.
        View add = f.firstListView.getChildAt(0).findViewById(R.id.cloud_item_action);
        String path = ((LocalBook) add.getTag()).getFilePath();
        add.performClick();
        // "打开" (消息 122) 与下载结果的提示 (123, 在 "已加入书架" 之后) 分开到来
        waitUntil(() -> visibleTexts(f.firstPageView).contains("打开") && toastText().contains("下载"));
        // The local record's mDownStatus is 0, and the next line checks the file bytes against the
        // published data.
        assertEquals(0, DBAdapter.getInstance().queryBook(path).mDownStatus);
        assertArrayEquals(DownloadBackend.BOOKS.get(801).data, Files.readAllBytes(Paths.get(path)));
        assertEquals("边城下载完成", toastText()); // 不是下载失败
        ImageView cover = f.firstListView.getChildAt(0).findViewById(R.id.alreBexCover);
        // The cover loads after the row changes, so its drawable is waited for.
        waitUntil(() -> ((DrawableCover) cover.getDrawable()).getCoverDrawable() != null); // 封面到了
        Util.resetLastClickTime();
        add.performClick(); // "打开": 打开书的动画盖住云书架, 再进阅读页 (请求码 4)
        // nextStarted returns the intent that opened the TXT reader; it is fed back as the
        // activity result below.
        Intent reader = HostTestSupport.nextStarted(Activity_BookBrowser_TXT.class);
        assertTrue(f.openBookView.isShown());
        // Returning RESULT_CANCELED for that intent stands for the reader being closed.
        shadowOf(page).receiveResult(reader, Activity.RESULT_CANCELED, null); // 读完关上阅读页
        waitUntil(() -> !f.openBookView.isShown()); // 回到云书架: 合书动画放完, 盖层退下
        page.onBackPressed(); // 云书架页关上 (它的同步任务随之取消), 书架还在
        // Both conditions are needed: the main tab fragment back on top, and the cloud fragment
        // detached.
        waitUntil(() -> page.getCoverFragmentManager().getTopFragment() == page.mainTabFragment && !f.isAdded());
        assertTrue(!page.isFinishing());
    }

    /** The reader's last toast (its own view) */
    private static String toastText() {
        // Returns an empty string when no toast has been shown; otherwise reads the first child of
        // the toast's custom view as a TextView.
        return ShadowToast.getLatestToast() == null ? ""
                : ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }

    /**
     * Builds a new ActivityBase on every call, so each open starts on its own activity.
     */
    private static CloudFragment open() {
        return open(Robolectric.buildActivity(ActivityBase.class).setup().get());
    }

    private static CloudFragment open(ActivityBase activity) {
        // openCloudShelf pushes the fragment later, hence the wait on the top fragment's type.
        CloudHelper.openCloudShelf(activity);
        waitUntil(() -> activity.getCoverFragmentManager().getTopFragment() instanceof CloudFragment);
        return (CloudFragment) activity.getCoverFragmentManager().getTopFragment();
    }
}
