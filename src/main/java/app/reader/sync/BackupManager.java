/*
 * Runs at most one settings backup and one settings restore at a time, each guarded by its own
 * running flag. backup() packs the settings into a zip at configZipPath and passes it with the
 * access token to a BackupTask. restore() passes the same path to a RestoreTask. Both tasks report
 * to one shared callback, which clears the matching flag, shows a result toast, deletes the zip
 * and, after a restore, reloads the settings. The busy flag records whether the progress dialog is
 * still showing, so after a user cancel the callback does not hide it.
 */
package app.reader.sync;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

public class BackupManager {
    /**
     * Set in backup() and cleared only by the callback, so a second backup() call before the task
     * reports back is refused with a toast.
     */
    private boolean backupRunning;
    private boolean restoreRunning;
    /**
     * True from when a progress dialog is shown until the user cancels it; the callback hides the
     * dialog only while this is still true.
     */
    private boolean busy;
    private static BackupManager instance;

    private BackupTask backupTask;
    private RestoreTask restoreTask;
    private BackupCallback callback;
    /**
     * One zip path shared by backup and restore; the callback deletes this file after every
     * success or error of either task.
     */
    private String configZipPath;

    public BackupManager() {
        initCallback();
        configZipPath = PATH.getConfigZipFile_Baidu();
    }

    public static BackupManager getInstance() {
        if (instance == null) {
            instance = new BackupManager();
        }
        return instance;
    }

    private void initCallback() {
        // The same instance is given to every BackupTask and RestoreTask, so it switches on the
        // reported type to clear the right running flag.
        callback = new BackupCallback() {

            @Override
            public void onSuccess(BackupType type) {
                switch (type) {
                    case BACKUP:
                        backupRunning = false;
                        APP.showToast(APP.getString(R.string.backup_success));
                        FILE.delete(configZipPath);
                        break;
                    case RESTORE:
                        restoreRunning = false;
                        // takes in the restored settings that RestoreTask unpacked
                        ConfigMgr.getInstance().load();
                        APP.showToast(APP.getString(R.string.restore_success));
                        FILE.delete(configZipPath);
                        break;
                }

                if (busy) {
                    APP.hideProgressDialog();
                }
            }

            @Override
            public void onError(BackupType type) {
                switch (type) {
                    case BACKUP:
                        backupRunning = false;
                        APP.showToast(APP.getString(R.string.backup_error));
                        FILE.delete(configZipPath);
                        break;
                    case RESTORE:
                        restoreRunning = false;
                        APP.showToast(APP.getString(R.string.restore_error));
                        FILE.delete(configZipPath);
                        break;
                }

                if (busy) {
                    APP.hideProgressDialog();
                }
            }
        };
    }

    public void restore(String accessToken) {
        // Only a toast is shown here, and the running task is left to finish.
        if (restoreRunning) {
            APP.showToast(APP.getString(R.string.waiting_restore));
            return;
        }
        restoreRunning = true;

        restoreTask = new RestoreTask();
        restoreTask.init(accessToken, configZipPath, 0, true);
        restoreTask.setListener(callback);

        APP.showProgressDialog(APP.getString(R.string.online_back_restore), new APP.ProgressCallback() {
            @Override
            public void onCancel(Object msg) {
                busy = false;
            }
        }, restoreTask.toString());
        // Set after the dialog is shown and before the task starts, so a callback from the task
        // sees it and hides the dialog.
        busy = true;
        restoreTask.start();
    }

    public void backup(String accessToken) {
        if (backupRunning) {
            APP.showToast(APP.getString(R.string.waiting_backup));
            return;
        }

        // The settings are packed before the flag is set; if packing fails the method returns with
        // backupRunning still false, so a later call can try again.
        boolean result = ConfigMgr.getInstance().saveToZipFile(configZipPath);
        if (!result) {
            APP.showToast(APP.getString(R.string.backup_data));
            return;
        }
        backupRunning = true;

        backupTask = new BackupTask();
        backupTask.prepare(configZipPath, accessToken, "localSet", true);
        backupTask.setListener(callback);

        APP.showProgressDialog(APP.getString(R.string.online_back_up), new APP.ProgressCallback() {
            @Override
            public void onCancel(Object msg) {
                busy = false;
            }
        }, backupTask.toString());
        busy = true;
        backupTask.upload();
    }
}
