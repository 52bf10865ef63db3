/*
 * Drives two shelf interactions against the local backends: dragging a loose book onto an existing
 * category folder, and tapping an audio-type book, which routes to a store plugin page. joinReader
 * starts the server and attaches the application context before each test. Books come from
 * BookShelfEditTest.addBook, and results are read back from DBAdapter as well as from the views.
 */
package com.torbedor.iReader.bookshelf.ui;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static com.torbedor.iReader.bookshelf.ui.BookShelfDragTest.drag;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.addBook;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.idle;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.showShelf;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.viewOf;
import static com.torbedor.iReader.bookshelf.ui.BookShelfFolderPagesTest.folderOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import app.bookshelf.MainTabConfig;

import backend.PluginBackend;
import backend.StandInServer;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;

import java.util.Arrays;
import java.util.HashMap;

import shelfload.ShelfLoadState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 书拖进已有分类就归入该分类; 书架上点听书, 去书城插件的播放页, 插件包未经签名被拒时等待页报错 */
@RunWith(RobolectricTestRunner.class)
public class BookShelfIntoFolderTest {

    @Before
    public void joinReader() throws Exception {
        StandInServer.start();
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads the category from the database row rather than from the in-memory item, so it reflects
     * what the drop actually saved.
     */
    private static String classOf(BookItem b) {
        return DBAdapter.getInstance().queryBook(b.mID).mClass;
    }

    @Test
    public void aBookDroppedOnAFolderJoinsIt() throws Exception {
        // Two books share the category so the folder exists before the drag. The third book starts
        // with no category.
        BookItem tian = addBook("天龙八部", "武侠");
        addBook("鹿鼎记", "武侠");
        BookItem she = addBook("射雕英雄传", null);
        BookShelfFragment shelf = showShelf();
        MainTabConfig.currentTab = MainTabConfig.TAB_BOOKSHELF;
        waitUntil(() -> folderOf(shelf.gridShelf, "武侠") != null);

        drag(shelf.gridShelf, viewOf(shelf, "射雕英雄传"), folderOf(shelf.gridShelf, "武侠"));
        waitUntil(() -> "武侠".equals(classOf(she)));
        assertEquals("武侠", classOf(tian));
        // After the drop only one distinct category exists, so the list holds just that name.
        assertEquals(Arrays.asList("武侠"), DBAdapter.getInstance().queryShelfItemAllClass());
        waitUntil(() -> shelf.gridShelf.getAdapter().getCount() == 1); // 书架上只剩这个分类
    }

    @Test
    public void anAudioBookGoesToTheStorePluginWhoseUnsignedBuildIsRefused() throws Exception {
        HashMap<String, byte[]> files = new HashMap<>();
        // The published package holds only a meta file whose version matches the one given to
        // publish. It is refused on install later, as the test name says.
        files.put("plugin.meta", "{\"version\":\"900000\"}".getBytes("UTF-8"));
        PluginBackend.publish("pluginwebdiff_bookstore", 900000, files);
        BookItem ting = addBook("评书三国", null);
        // Type and book id are saved before the shelf opens so the click handler sees them. The
        // plugin page must later carry 26 as reqType and 8001 as albumId.
        ting.mType = 26;
        ting.mBookID = 8001;
        DBAdapter.getInstance().updateBook(ting);
        BookShelfFragment shelf = showShelf();

        // Resets the click-interval check so this click is not dropped as a repeat of an earlier
        // one.
        Util.resetLastClickTime();
        waitUntil(ShelfLoadState::isReady); // 书架加载完才响应点书
        shelf.bookClickListener.onItemClick(viewOf(shelf, "评书三国"), 0);
        idle();
        ActivityBase host = (ActivityBase) shelf.getActivity();
        waitUntil(() -> host.getCoverFragmentManager().getTopFragment() instanceof LoadPluginFragment);
        LoadPluginFragment page = (LoadPluginFragment) host.getCoverFragmentManager().getTopFragment();
        assertEquals("pluginwebdiff_bookstore", page.mPresenter.pluginId);
        assertEquals(8001, page.getArguments().getInt("albumId"));
        assertEquals(26, page.getArguments().getInt("reqType"));
        // A visible error view together with isInstall being false shows that the page reached its
        // failure state and left nothing installed.
        waitUntil(() -> page.errorView.getVisibility() == View.VISIBLE); // 安装被拒
        assertFalse(PluginManager.isInstall("pluginwebdiff_bookstore"));
    }
}
