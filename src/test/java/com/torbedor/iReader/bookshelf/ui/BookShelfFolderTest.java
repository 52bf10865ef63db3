/*
 * Moves a selected book into folders through the shelf's edit mode: a long press, then the bottom
 * bar's move button, then the folder-only grid of move targets. One test creates a folder through
 * the new-folder dialog. The other moves a book into an existing class and then checks that
 * sorting from the bottom bar still works and closes its dialog. Results are read back from the
 * database with classOf, and the shelf is checked only after the move's progress dialog has
 * closed.
 */
package com.torbedor.iReader.bookshelf.ui;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.addBook;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.idle;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.showShelf;
import static com.torbedor.iReader.bookshelf.ui.BookShelfEditTest.viewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.FrameLayout;

import backend.StandInServer;

import com.chaozh.iReaderFree.R;
import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 分类: 长按选中的书, 移动, 新建分类: 书进了分类, 书架上是分类和另一本书 */
@RunWith(RobolectricTestRunner.class)
public class BookShelfFolderTest {

    @Before
    public void joinReader() throws Exception {
        StandInServer.start();
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
    }

    /** 长按这本书, 点底栏的"移动" */
    private static ViewGridMoveToFolder pressAndMove(BookShelfFragment shelf, String name) {
        Util.resetLastClickTime();
        shelf.longClickListener.onLongClick(viewOf(shelf, name), 0);
        idle();
        shelf.bottomBar.findViewById(R.id.tv_move_layout).performClick();
        idle();
        // The move targets are the ViewGridMoveToFolder inside folderOnlyView; callers click its
        // cells to choose a destination.
        return (ViewGridMoveToFolder) shelf.folderOnlyView.findViewById(R.id.floder_only_grid_view);
    }

    private static String classOf(BookItem b) {
        return DBAdapter.getInstance().queryBook(b.mID).mClass;
    }

    @Test
    public void theSelectedBookMovesIntoANewFolder() throws Exception {
        BookItem wuxia = addBook("天龙八部", null);
        BookItem other = addBook("射雕英雄传", null);
        BookShelfFragment shelf = showShelf();

        pressAndMove(shelf, "天龙八部");
        Util.resetLastClickTime();
        shelf.newFolderIcon.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The name field is the first child of the dialog's content frame; the casts fail if that
        // layout differs.
        EditText edit = (EditText) ((FrameLayout) dialog.findViewById(R.id.zy_alert_content)).getChildAt(0);
        edit.setText("武侠");
        dialog.findViewById(R.id.zy_alert_btn_right).performClick();
        waitUntil(() -> "武侠".equals(classOf(wuxia)));
        // The shelf count below is read only after the move's progress dialog has closed.
        waitUntil(() -> !shelf.progressDialog.isShowing());
        assertEquals(null, classOf(other));
        waitUntil(() -> shelf.gridShelf.getAdapter().getCount() == 2); // 分类 "武侠" 和另一本书
    }

    /** 书移进已有分类后再排序: 排序照样生效, 排序弹窗随选择关掉 */
    @Test
    public void theShelfSortsAfterABookMovesIntoAFolder() throws Exception {
        addBook("三国演义", "历史");
        BookItem shui = addBook("水浒传", null);
        addBook("西游记", null);
        // Sort mode starts at 1, so the later choice, which stores 3, is a visible change.
        ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(1);
        BookShelfFragment shelf = showShelf();

        ViewGridMoveToFolder grid = pressAndMove(shelf, "水浒传");
        // getView builds a view for each position without a convert view so its click path can be
        // read; the cell whose path is 历史 is then clicked with its position also passed as id.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            BookImageView item = (BookImageView) grid.getAdapter().getView(i, null, grid);
            if ("历史".equals(item.getClickPath())) {
                grid.performItemClick(item, i, i);
            }
        }
        waitUntil(() -> "历史".equals(classOf(shui)));
        waitUntil(() -> !shelf.progressDialog.isShowing());
        idle();

        Util.resetLastClickTime();
        shelf.longClickListener.onLongClick(viewOf(shelf, "西游记"), 0);
        idle();
        shelf.bottomBar.findViewById(R.id.tv_sort).performClick();
        idle();
        shelf.sortDialog.findViewById(R.id.bookshelf_sort_by_time).performClick();
        idle();
        // Choosing sort by time stores mode 3 in the read config.
        assertEquals(3, ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode);
        // Choosing a sort sets sortDialog back to null instead of only hiding it.
        assertNull(shelf.sortDialog);
    }
}
