/*
 * Covers two shelf dialogs: the detail dialog, reached by long-pressing a book and tapping detail
 * in the edit bar, and the shelf menu, opened through the fragment's handler. Both tests take the
 * newest dialog from ShadowDialog and check its visible texts. They idle the main looper after
 * each action so the work posted by the click has run.
 */
package com.torbedor.iReader.bookshelf.ui;

import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.addBook;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.idle;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.showShelf;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.viewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import backend.StandInServer;

import com.chaozh.iReaderFree.R;
import com.dalralia.ireadersdk.IreaderApi;
import com.seltalia.fairyland.HostTestSupport;
import com.torbedor.iReader.tools.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 书籍详情 (编辑栏"详情": 书名、作者、格式、大小) 与书架菜单 (菜单键打开) */
@RunWith(RobolectricTestRunner.class)
public class BookShelfMenuTest {

    @Before
    public void joinReader() throws Exception {
        StandInServer.start();
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void detailsShowTheSelectedBook() throws Exception {
        addBook("聊斋志异", null);
        BookShelfFragment shelf = showShelf();
        Util.resetLastClickTime();
        // The long press enters edit mode with this book selected, which brings up the bottom bar
        // that holds the detail button.
        shelf.longClickListener.onLongClick(viewOf(shelf, "聊斋志异"), 0);
        idle();
        shelf.bottomBar.findViewById(R.id.tv_detail_layout).performClick();
        idle();
        Dialog detail = ShadowDialog.getLatestDialog();
        // The book was added with no author and its file size rounds to zero, so the dialog shows
        // the unknown-author text, TXT format and 0.00KB.
        assertEquals("[聊斋志异, 作者：未知, 格式：TXT, 大小：0.00KB]",
                HostTestSupport.visibleTexts(detail.getWindow().getDecorView()).toString());
    }

    @Test
    public void theMenuKeyOpensTheShelfMenu() throws Exception {
        BookShelfFragment shelf = showShelf();
        shelf.getHandler().sendEmptyMessage(5055); // 顶栏菜单键 (TopTabListener)
        idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertTrue(HostTestSupport.visibleTexts(menu.getWindow().getDecorView()).contains("添加书籍"));
        menu.findViewById(R.id.bookshelf_menu_cloud).performClick(); // 添加: 去云书架挑书
        idle();
        // Tapping the cloud entry must also dismiss the menu.
        assertTrue(!menu.isShowing());
    }
}
