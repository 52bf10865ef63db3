/*
 * Exercises the backup settings page end to end under Robolectric. The first test opens the local
 * backup menu through choose(), which calls the fragment's click handler and picks a row from the
 * latest dialog's list, and it checks each step by the text of the last toast. That test backs up
 * the shelf database to PATH.getBackupDir() + "iReader.db", adds a book, restores, then resets the
 * settings through the alert dialog's listener. The second test drives BackupPresenter's recovery
 * menu for the shelf data backup and merge. tap() and lastToast() read whatever dialog or toast
 * Robolectric saw last, so each wait must follow the action it watches.
 */
package com.torbedor.iReader.setting.ui;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.bookshelf.BookShelfLoader;
import app.cloud.sync.CloudSyncManagerTest;

import settings.BackupPresenter;

/** 备份与恢复页: 备份书架数据库, 确认后从备份恢复, 确认后把设置恢复为默认并关闭页面 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingBackupTest {

    @Test
    public void backupRestoreAndResetFromTheMenu() throws Exception {
        ActivitySettingBackup activity = Robolectric.buildActivity(ActivitySettingBackup.class).setup().get();
        // Runs the fragment transaction queued during setup, so settingFragment is attached before
        // it is used.
        activity.getFragmentManager().executePendingTransactions();
        FragmentSettingBackup menu = activity.settingFragment;
        AlertDialogController dialog = activity.getAlertDialogController();
        File backup = new File(PATH.getBackupDir() + "iReader.db");
        // Removing any earlier backup file makes the first restore take the branch that only
        // prompts that no backup exists.
        backup.delete();
        // 阅读器启动时打开的书架数据库
        DBAdapter.getInstance().init();
        // Tests share one process and one DBAdapter, so books left by earlier tests are deleted
        // first; otherwise the count after restore would include them.
        for (BookItem left : DBAdapter.getInstance().queryALLBook()) { // 同一进程里上一个测试留下的书
            DBAdapter.getInstance().deleteBook(left.mID);
        }
        // 设备上默认的 WAL 日志: 刚写入的书先在日志里
        DBAdapter.getInstance().mDB.enableWriteAheadLogging();
        DBAdapter.getInstance().insertBook(new BookItem("/sdcard/books/A.txt"));
        choose(menu, 3); // 还没有备份: 只提示
        waitUntil(() -> APP.getString(R.string.confirm_curr_backUp_exsit).equals(lastToast()));

        choose(menu, 2);
        waitUntil(() -> APP.getString(R.string.backup_success).equals(lastToast()));
        assertTrue(backup.exists());
        // B is added only after the backup, so its absence after the restore shows the shelf was
        // replaced by the backup's contents.
        DBAdapter.getInstance().insertBook(new BookItem("/sdcard/books/B.txt"));

        choose(menu, 3);
        // Restoring asks for confirmation; tap() clicks the button with this label on the latest
        // dialog.
        tap("确定");
        waitUntil(() -> APP.getString(R.string.restore_success).equals(lastToast()));
        // 恢复出备份时的书架：只有 A，数据库仍可读
        assertEquals("/sdcard/books/A.txt", DBAdapter.getInstance().queryALLBook().get(0).mFile);
        assertEquals(1, DBAdapter.getInstance().queryALLBook().size());

        // A non-default light-up time is set first so the reset has something to undo; the assert
        // below expects 5 afterwards.
        ConfigMgr.getInstance().getReadConfig().changeCustomLightUpTimeTo(15);
        // Cleared so that the wait below passes only once choosing item 4 has installed a new
        // listener on the dialog controller.
        dialog.mListenerResult = null;
        choose(menu, 4);
        waitUntil(() -> dialog.mListenerResult != null);
        // The OK event is sent to the listener directly instead of clicking a button.
        dialog.mListenerResult.onEvent(IDefaultFooterListener.EVENT_OK, null);
        assertEquals(5, ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime);
        assertTrue(activity.isFinishing());
    }

    /** 书架数据: 备份红楼梦, 书架换成水浒传, 恢复时点 "合并": 两本都在书架上, 提示恢复成功 */
    @Test
    public void shelfRestoreMergesTheBackupIntoTheShelf() {
        CloudSyncManagerTest.login("13900145006");
        BookItem hong = shelfBook(9101, "红楼梦");
        ActivitySettingBackup activity = Robolectric.buildActivity(ActivitySettingBackup.class).setup().get();
        activity.getFragmentManager().executePendingTransactions();
        BackupPresenter menu = activity.settingFragment.presenter;
        menu.showRecoveryMenu();
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.zy_dialog_list);
        // Position 0 of the recovery list is the shelf data backup; the last argument is the row
        // id passed with the click.
        items.performItemClick(items.getChildAt(0), 0, 1); // 书架数据备份
        tap("确定");
        waitUntil(() -> APP.getString(R.string.bookshelf_sync_backup_success).equals(lastToast()));

        // Swapping the shelf after backing up means a merge must bring back 9101 while keeping
        // 9102.
        DBAdapter.getInstance().deleteBook(hong.mID);
        shelfBook(9102, "水浒传");
        app.bookshelf.CloudSyncManager.getInstance().reload(); // 书架刷新
        menu.showRecoveryMenu();
        items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.zy_dialog_list);
        items.performItemClick(items.getChildAt(1), 1, 2); // 书架数据恢复
        tap("确定");
        // The restore offers overwrite or merge; waiting until the middle button reads 覆盖 makes
        // sure that choice dialog, not the earlier confirmation, is the latest before 合并 is
        // tapped.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.zy_alert_btn_middle) != null
                && "覆盖".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.zy_alert_btn_middle)).getText().toString()));
        tap("合并");
        waitUntil(() -> APP.getString(R.string.bookshelf_sync_restore_success).equals(lastToast()));
        assertEquals(9101, DBAdapter.getInstance().queryBookID(9101).mBookID);
        assertEquals(9102, DBAdapter.getInstance().queryBookID(9102).mBookID);
    }

    /** 书架数据恢复出的列表是空的 (覆盖一个空书架的备份): 存书架后数据库不留在事务里 */
    @Test
    public void anEmptyShelfRestoreEndsItsTransaction() {
        // Opens the shelf database as the reader does at start-up, so saveShelf has a database to
        // write to.
        DBAdapter.getInstance().init();
        new BookShelfLoader().saveShelf(new ArrayList<>());
        assertFalse(DBAdapter.getInstance().mDB.inTransaction());
    }

    /**
     * Returns the inserted item so the caller can later delete it by its mID.
     */
    private static BookItem shelfBook(int bookId, String name) {
        BookItem b = new BookItem(PATH.getBookDir() + name + ".epub");
        b.mName = name;
        b.mBookID = bookId;
        b.mType = 5;
        DBAdapter.getInstance().insertBook(b);
        return b;
    }

    /** 点最新对话框上写着 text 的按钮 */
    private static void tap(String text) {
        // Waits for a showing dialog first, because the button may belong to a dialog that appears
        // only after an asynchronous step.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Checks the left, middle and right buttons in that order and clicks the first whose text
        // matches; an id the dialog lacks yields null and is skipped.
        for (int id : new int[]{R.id.zy_alert_btn_left, R.id.zy_alert_btn_middle, R.id.zy_alert_btn_right}) {
            TextView b = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
            if (b != null && text.equals(b.getText().toString())) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** The text of the last toast (the reader's toast has its own view) */
    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Takes the first child of the toast's own view group as the text and returns null when no
        // toast has been shown; the wait checks call equals on the expected string, so null just
        // counts as no match.
        return toast == null ? null : String.valueOf(((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText());
    }

    /** 点"本地备份与恢复"一行, 在弹出的菜单里点其中一项: 2 备份, 3 恢复, 4 恢复默认设置 */
    private static void choose(FragmentSettingBackup page, int item) throws InterruptedException {
        Thread.sleep(200); // 两次点击之间的停顿 (200 ms 内的再次点击不算)
        page.onPreferenceClick(page.localBackup);
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.zy_dialog_list);
        // Menu rows start at item 2, so item - 2 is the list position and item is passed as the
        // row id; for example item 3 clicks position 1.
        items.performItemClick(items.getChildAt(item - 2), item - 2, item);
    }
}
