/*
 * Drives the backup settings screen through dialog menus. showBackupMenu offers local backup,
 * restore and reset, and itemClickListener handles the choice: it either starts a BackupTask on
 * the database file in the backup directory or resets the general and read config.
 * showRecoveryMenu offers cloud backup and restore of the shelf through CloudSyncManager, with a
 * tip dialog shown once per action. nightMode is captured in onCreate; after a reset, or when the
 * view's handler receives message 910037, syncNightMode compares it with the current config and
 * spreads any change. Each menu choice also sends an analytics event.
 */
package settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.FragmentSettingBackup;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;

import app.bookshelf.CloudSyncManager;
import app.cartoon.OpenModeCache;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class BackupPresenter extends FragmentPresenter<FragmentSettingBackup> {
    /**
     * dialog and dialogHelper refer to the most recently built menu. Each show method replaces
     * both, and dismissDialogInMultiWindow works through dialogHelper.
     */
    public ZYDialog dialog;
    public ListDialogHelper dialogHelper;
    /**
     * Last night-mode flag this presenter has seen; it is set in onCreate and changed only by
     * syncNightMode.
     */
    public boolean nightMode;
    /**
     * Set through setReaderSkin just before a reset or a restore starts.
     */
    public String readerSkin;

    public BackupPresenter(FragmentSettingBackup view) {
        super(view);
    }

    /**
     * Static accessor that gives the anonymous listener the current dialog.
     */
    public static ZYDialog getDialog(BackupPresenter presenter) {
        return presenter.dialog;
    }

    private void syncNightMode() {
        // Work is done only when the stored flag differs from the config. In that case the new
        // value is recorded, message 910029 carrying the flag is posted to the view's handler, and
        // GlobalObserver is notified, so calling this again with no change sends nothing.
        if (nightMode != ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            Message message = getView().getHandler().obtainMessage();
            message.what = 910029;
            message.obj = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            getView().getHandler().sendMessage(message);
            GlobalObserver.getInstance().notifyNightChange();
        }
        if (!TextUtils.isEmpty(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) && ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(readerSkin)) {
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recording the flag at creation gives syncNightMode a baseline, so a change caused by a
        // later reset or restore can be detected.
        nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean success = false;
        // Code 2004 reloads the config and code 910037 runs syncNightMode. Both count as handled;
        // any other code falls through to the superclass.
        switch (msg.what) {
            case 2004:
                success = true;
                ConfigMgr.getInstance().load();
                break;
            case 910037:
                success = true;
                syncNightMode();
                break;
        }
        return success || super.handleMessage(msg);
    }

    public void showBackupMenu() {
        // LinkedHashMap keeps insertion order, so the rows appear as backup, restore, reset. The
        // keys 2, 3 and 4 are the ids that itemClickListener switches on.
        Map<Integer, String> map = new LinkedHashMap<>();
        map.put(2, APP.getString(R.string.setting_soft_backUp));
        map.put(3, APP.getString(R.string.setting_soft_recovery));
        map.put(4, APP.getString(R.string.setting_data_reset));
        dialogHelper = new ListDialogHelper(getView().getActivity(), map);
        dialog = dialogHelper.buildDialog(getView().getActivity(), itemClickListener);
        dialog.show();
    }

    public void showRecoveryMenu() {
        Map<Integer, String> map = new LinkedHashMap<>();
        // Keys 1 and 2 are the ids that the listener below switches on.
        map.put(1, APP.getString(R.string.setting_shelf_data_backup));
        map.put(2, APP.getString(R.string.setting_shelf_data_restore));
        dialogHelper = new ListDialogHelper(getView().getActivity(), map);
        OnZYItemClickListener listener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog u, AdapterView<?> p, View v, int position, long id) {
                // The switch uses the map key passed as id, not the row position.
                switch ((int) id) {
                    case 1:
                        // On the first tap the tip dialog is shown and sync starts only if the
                        // user presses OK. The flag is saved as soon as the dialog is shown,
                        // whatever the answer. Example: the first tap is cancelled and nothing
                        // syncs; the second tap skips the tip and syncs at once.
                        if (!SPHelperTemp.getInstance().getBoolean("KEY_SHOW_SYNC_TIP", false)) {
                            APP.showDialog(APP.getString(R.string.bookshelf_sync_tip_title),
                                    APP.getString(R.string.bookshelf_sync_tip_content),
                                    R.array.shelf_sync_tip,
                                    new IDefaultFooterListener() {
                                        @Override
                                        public void onEvent(int id, Object in) {
                                            if (id == EVENT_OK) {
                                                CloudSyncManager.getInstance().autoSync(false);
                                            }
                                        }
                                    }, null);
                            SPHelperTemp.getInstance().setBoolean("KEY_SHOW_SYNC_TIP", true);
                        } else {
                            CloudSyncManager.getInstance().autoSync(false);
                        }
                        // This event is sent on every tap of this row, whether or not a sync was
                        // started.
                        ArrayMap<String, String> map1 = new ArrayMap<String, String>();
                        map1.put("page_type", "backup_set");
                        map1.put("page_name", "书籍备份设置");
                        map1.put("cli_res_type", "backup");
                        map1.put("block_name", "书籍备份弹窗");
                        map1.put("block_type", "window");
                        map1.put("status", "click");
                        BEvent.clickEvent(map1, true, null);
                        break;
                    case 2:
                        // Restore follows the same show-tip-once pattern with its own preference
                        // key and starts downloadWhenReady instead of autoSync.
                        if (!SPHelperTemp.getInstance().getBoolean("KEY_SHOW_SYNC_RESTORE_TIP", false)) {
                            APP.showDialog(APP.getString(R.string.bookshelf_sync_restore_title),
                                    APP.getString(R.string.bookshelf_sync_restore_content),
                                    R.array.shelf_sync_tip,
                                    new IDefaultFooterListener() {
                                        @Override
                                        public void onEvent(int id, Object in) {
                                            if (id == EVENT_OK) {
                                                CloudSyncManager.getInstance().downloadWhenReady(false);
                                            }
                                        }
                                    }, null);
                            SPHelperTemp.getInstance().setBoolean("KEY_SHOW_SYNC_RESTORE_TIP", true);
                        } else {
                            CloudSyncManager.getInstance().downloadWhenReady(false);
                        }
                        ArrayMap<String, String> map2 = new ArrayMap<String, String>();
                        map2.put("page_type", "backup_set");
                        map2.put("page_name", "书籍备份设置");
                        map2.put("cli_res_type", "recovery");
                        map2.put("block_name", "书籍备份弹窗");
                        map2.put("block_type", "window");
                        map2.put("status", "click");
                        BEvent.clickEvent(map2, true, null);
                        break;
                }
                // The chosen item has been handled, so the menu is closed if it is still open.
                if (u != null && u.isShowing()) {
                    u.dismiss();
                }
            }
        };
        dialog = dialogHelper.buildDialog(getView().getActivity(), listener);
        dialog.show();
    }

    public void dismissDialogInMultiWindow(Configuration newConfig) {
        // Acts only while the app is flagged as being in multi-window mode and after a menu has
        // been built; otherwise nothing happens.
        if (APP.isInMultiWindowMode) {
            if (dialogHelper != null) {
                dialogHelper.tryDimissAlertDialog();
            }
        }
    }

    public OnZYItemClickListener itemClickListener = new OnZYItemClickListener() {
        @Override
        public void onItemClick(ZYDialog u, AdapterView<?> p, View v, int position, long id) {
            // The latest dialog is closed before any action, so this listener expects
            // showBackupMenu to have set the dialog field. An event tagged with the chosen id, for
            // example "3" for restore, is then sent, and the id selects reset (4), restore (3) or
            // backup (2).
            getDialog(BackupPresenter.this).dismiss();

            ArrayMap<String, String> map1 = new ArrayMap<String, String>();
            map1.put("set", id + "");
            BEvent.event("backup", map1);

            switch ((int) id) {
                case 4:
                    BEvent.event("mu0507");
                    APP.showDialog(APP.getString(R.string.reset_default_setting), APP.getString(R.string.tip_reset),
                            new IDefaultFooterListener() {
                                @Override
                                public void onEvent(int id, Object in) {
                                    if (id == EVENT_CANCEL) {
                                        return;
                                    } else if (id == EVENT_OK) {
                                        // The current skin is captured before the configs are
                                        // reset.
                                        setReaderSkin(BackupPresenter.this, ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
                                        APP.showToast(R.string.tip_hint_resetting);
                                        // Order matters: both configs are reset, then reloaded,
                                        // then the activity finishes and the open-mode cache is
                                        // cleared. refreshNightMode runs last so it compares the
                                        // reloaded flag with the value held before the reset.
                                        ConfigMgr.getInstance().getGeneralConfig().reset();
                                        ConfigMgr.getInstance().getReadConfig().reset();
                                        ConfigMgr.getInstance().load();
                                        getView().getActivity().finish();
                                        OpenModeCache.getInstance().clear();
                                        APP.showToast(R.string.tip_reset_state);

                                        refreshNightMode(BackupPresenter.this);
                                    }
                                }
                            }, "reset");
                    break;
                case 3:// 软件恢复
                    BEvent.event("mu050501");
                    // Restore needs the database file in the backup directory; when it is absent
                    // the user only gets a toast.
                    File db_file = new File(PATH.getBackupDir() + "iReader.db");
                    if (!db_file.exists()) {// 如果数据库文件不存在
                        Util.mDate.setTime(System.currentTimeMillis());
                        APP.showToast(R.string.confirm_curr_backUp_exsit);
                    } else {// 如果数据库文件存在
                        // The confirmation shows when the backup was taken, using the file's
                        // last-modified time formatted by the shared Util date formatter.
                        Util.mDate.setTime(db_file.lastModified());
                        APP.showDialog(APP.getString(R.string.setting_soft_recovery),
                                APP.getResources().getString(
                                        R.string.curr_backup_now)
                                        + " \n"
                                        + Util.mDateFormatter.format(Util.mDate),
                                new IDefaultFooterListener() {
                                    @Override
                                    public void onEvent(int id, Object in) {

                                        if (id == EVENT_CANCEL)
                                            return;
                                        Boolean b = (id == EVENT_OK);
                                        // The tag "restore", passed as the last argument of
                                        // showDialog, comes back as in. Only OK with that tag
                                        // starts a BackupTask, and its first argument is false
                                        // here, while the backup branch passes true.
                                        if (in == "restore" && b) {
                                            setReaderSkin(BackupPresenter.this, ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
                                            // 恢复
                                            BackupTask ba = new BackupTask(false,
                                                    PATH.getBackupDir(), (String) in);
                                            ba.start();
                                        }
                                    }
                                }, "restore");

                    }
                    break;
                case 2:// 软件备份
                    BEvent.event("mu050401");
                    // 判断有没有已经有备份文件,有的话，询问是否覆盖备份
                    File file = new File(PATH.getBackupDir() + "iReader.db");
                    // If a backup already exists, the user is asked to overwrite it and shown its
                    // time; otherwise the backup starts straight away. Both paths set
                    // mBakDBBookOpening before starting the task.
                    if (file.exists()) {
                        Util.mDate.setTime(file.lastModified());
                        APP.showDialog(APP.getString(R.string.backup_information),
                                APP.getString(R.string.confirm_cover_curr_backup)
                                        + "\n"
                                        + Util.mDateFormatter.format(Util.mDate)
                                        + "\n"
                                        + APP.getString(R.string.confirm_curr_backup),
                                new IDefaultFooterListener() {
                                    @Override
                                    public void onEvent(int id, Object in) {
                                        if (id == EVENT_CANCEL)
                                            return;
                                        Boolean b = (id == EVENT_OK);
                                        if (in == "bak" && b) {
                                            ConfigMgr.getInstance().mBakDBBookOpening = true;
                                            BackupTask ba = new BackupTask(true, PATH.getBackupDir(), (String) in);
                                            ba.start();
                                        }
                                    }
                                }, "bak");
                    } else {// 没有文件，直接备份
                        ConfigMgr.getInstance().mBakDBBookOpening = true;
                        BackupTask ba = new BackupTask(true, PATH.getBackupDir(), "bak");
                        ba.start();
                    }
                    break;
            }

            // The passed dialog is closed again if it is still showing, even though the first line
            // of this method already dismissed the current one.
            if (u != null && u.isShowing()) {
                u.dismiss();
            }
        }
    };

    /**
     * Static bridges that let the anonymous listeners reach the private syncNightMode and the
     * readerSkin field.
     */
    public static void refreshNightMode(BackupPresenter presenter) {
        presenter.syncNightMode();
    }

    public static String setReaderSkin(BackupPresenter presenter, String name) {
        presenter.readerSkin = name;
        // Returns the name it was given, unchanged.
        return name;
    }
}
