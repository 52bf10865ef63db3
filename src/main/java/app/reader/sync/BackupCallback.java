/*
 * Reports the success or failure of a backup or restore job.
 */
package app.reader.sync;

public interface BackupCallback {
    void onSuccess(BackupType type);

    void onError(BackupType type);
}
