package app.reader.sync;

public interface BackupCallback {
}
