package app.reader.sync;

/**
 * Direction of a backup job: upload local data, or bring it back.
 */
public enum BackupType {
    BACKUP, RESTORE
}
