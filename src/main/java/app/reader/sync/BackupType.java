package app.reader.sync;

public enum BackupType {
    BACKUP, RESTORE
}
