/*
 * Persists FileDownloadManager's descriptions as one Gson-serialized map from file path to
 * DownloadInfo2, read lazily on first use and kept in memory after that. Every save or delete that
 * changes the map rewrites the whole file. All public methods except update are synchronized on
 * the instance, and update only delegates to save. close drops the cached map, so the next call
 * reads the file again.
 */
package downloadmodel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.LinkedHashMap;
import java.util.Map;

import app.download.DownloadTask;
import download.DownloadInfo2;

/**
 * Keeps the FileDownloadManager records (one per file path) in a JSON file under the download
 * directory, so that unfinished downloads come back after a restart.
 */
public class DownloadDatabase {
    public static final String RECORD_FILE = FileDownloadConfig.DOWNLOAD_ROOT_PATH + ".records.json";

    private final Gson mGson = new Gson();
    /**
     * Null until first read and again after close; the LinkedHashMap's insertion order is the
     * order written to the file.
     */
    private LinkedHashMap<String, DownloadInfo2> mRecords;

    /**
     * Records that were running or waiting come back paused.
     */
    public synchronized void load(LinkedHashMap<String, FileDownload> target) {
        readRecords();
        for (Map.Entry<String, DownloadInfo2> e : mRecords.entrySet()) {
            DownloadInfo2 info = e.getValue();
            if (info == null || info.downloadInfo == null) {
                continue;
            }
            int status = info.downloadInfo.status;
            // Nothing resumes by itself after a restart; finished, paused and errored records keep
            // their status. The change is made in memory only and reaches the file on the next
            // write.
            if (status == DownloadTask.STATUS_RUN || status == DownloadTask.STATUS_WAIT) {
                info.downloadInfo.status = DownloadTask.STATUS_PAUSE;
            }
            // Entries with no transfer info are skipped; keys are taken from the file as stored.
            target.put(e.getKey(), new FileDownload(info));
        }
    }

    public synchronized void save(FileDownload task) {
        if (task == null || task.mFileProperty == null || task.mFileProperty.getFilePathName() == null) {
            return;
        }
        readRecords();
        // The same path overwrites the previous record, so each file has at most one entry.
        mRecords.put(task.mFileProperty.getFilePathName(), task.mFileProperty);
        writeRecords();
    }

    public void update(FileDownload task) {
        save(task);
    }

    public synchronized void delete(String filePathName) {
        readRecords();
        // Nothing is written when the path had no record.
        if (mRecords.remove(filePathName) != null) {
            writeRecords();
        }
    }

    public synchronized void close() {
        mRecords = null;
    }

    private void readRecords() {
        if (mRecords != null) {
            return;
        }
        // Set before parsing, so a missing or corrupt file leaves an empty map and the next write
        // replaces the file with the current records only.
        mRecords = new LinkedHashMap<>();
        String json = FILE.isExist(RECORD_FILE) ? FILE.read(RECORD_FILE) : null;
        if (json == null || json.length() == 0) {
            return;
        }
        try {
            LinkedHashMap<String, DownloadInfo2> saved = mGson.fromJson(json,
                    new TypeToken<LinkedHashMap<String, DownloadInfo2>>() {
                    }.getType());
            if (saved != null) {
                mRecords.putAll(saved);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void writeRecords() {
        // Creates the download directory if needed before the write.
        FILE.createDir(FileDownloadConfig.DOWNLOAD_ROOT_PATH);
        FILE.writePathContent(RECORD_FILE, mGson.toJson(mRecords));
    }
}
