/*
 * Runs a backup or a restore on its own thread by copying the bookshelf database file while the
 * shared database is closed. Afterwards it updates the backup-in-progress flag or asks for a
 * config reload, and it reports the result in a toast.
 */
package settings;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

import java.io.File;

/**
 * 本地软件备份/恢复：备份把书架数据库复制成 backupDir/iReader.db，恢复再把它复制回去并重新加载配置。
 * 结束后提示结果；恢复成功还发消息 2004 让设置页重读配置。
 */
public class BackupTask extends Thread {
    public static final String BACKUP_DB_NAME = "iReader.db";
    public static final int MSG_RELOAD_CONFIG = 2004;

    /**
     * Chooses the direction of the copy. tag is stored but not read in run.
     */
    public boolean isBackup;
    public String backupDir;
    public String tag;

    public BackupTask(boolean isBackup, String backupDir, String tag) {
        super("BackupTask");
        this.isBackup = isBackup;
        this.backupDir = backupDir;
        this.tag = tag;
    }

    @Override
    public void run() {
        String dbPath = APP.getAppContext().getDatabasePath(DBAdapter.DB_NAME).getAbsolutePath();
        // The directory is joined to the file name with no separator, so backupDir must end with
        // one. For example, "/sdcard/bak/" gives "/sdcard/bak/iReader.db".
        String backupPath = backupDir + BACKUP_DB_NAME;
        boolean success;
        // 复制时数据库是关着的(关库时日志已写回主文件)，持有 DBAdapter 的锁，别的线程复制完才能重新打开
        synchronized (DBAdapter.getInstance()) {
            DBAdapter.getInstance().close();
            if (isBackup) {
                // The mkdirs result is ignored; a missing directory shows up as a failed copy.
                new File(backupDir).mkdirs();
                // Reports failure when the source file is missing, without attempting a copy.
                success = new File(dbPath).exists() && FILE.copy(dbPath, backupPath);
            } else {
                // Restore overwrites the live database file only if a backup exists.
                success = new File(backupPath).exists() && FILE.copy(backupPath, dbPath);
            }
            // Reopened whether or not the copy succeeded, so the app never stays without a
            // database.
            DBAdapter.getInstance().open();
        }
        if (isBackup) {
            // A backup clears the in-progress flag whatever its outcome. A restore does not touch
            // it.
            ConfigMgr.getInstance().mBakDBBookOpening = false;
        } else if (success) {
            // The reload is requested only after a successful restore, because a backup leaves the
            // configuration unchanged.
            APP.sendEmptyMessage(MSG_RELOAD_CONFIG);
        }
        if (isBackup) {
            APP.showToast(success ? R.string.backup_success : R.string.backup_fail);
        } else {
            APP.showToast(success ? R.string.restore_success : R.string.restore_fail);
        }
    }
}
