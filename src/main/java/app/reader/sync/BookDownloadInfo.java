/*
 * Holds the download details of one book, parsed from a store JSON response, and later queues that
 * download. parseDownloadInfo() fills the fields and, for a type-1 entry with a URL whose file is
 * not .ebk3, posts message 80050 to the app. reportStatistics() then adds the task to the download
 * manager with the parsed statistics and resets the type. The shared instance is created once,
 * under double-checked locking on a volatile field.
 */
package app.reader.sync;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

import app.download2.BookDownloadManager;

public class BookDownloadInfo {
    private static volatile BookDownloadInfo instance;

    /**
     * -1 means no task; hasTaskId() and clearTaskId() use the same marker.
     */
    private long taskId = -1;
    private String filePath;
    private int fileId;
    private String downloadUrl;
    private int type;
    private boolean drmAuth;
    private int version;
    private int catalogType;
    private String genreName;
    private int genreId;
    private int orderId;

    public BookDownloadInfo() {
    }

    public static BookDownloadInfo getInstance() {
        if (instance == null) {
            synchronized (BookDownloadInfo.class) {
                if (instance == null) {
                    instance = new BookDownloadInfo();
                }
            }
        }
        return instance;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public void clearTaskId() {
        this.taskId = -1;
    }

    public boolean isTypeOne() {
        return type == 1;
    }

    public boolean isEbk3File() {
        // Needs filePath to be set, which parseDownloadInfo() does only after the directory check
        // passes; until then filePath is null.
        if (filePath.toLowerCase().endsWith(".ebk3")) {
            return true;
        }
        return false;
    }

    public boolean isTypeOneDownload() {
        return this.type == 1;
    }

    public boolean hasTaskId() {
        return taskId != -1;
    }

    public void reportStatistics() {
        HashMap<String, Object> statics = new HashMap<String, Object>();
        statics.put("getDRMAuth", drmAuth);
        statics.put("bookVersion", version);
        statics.put("resourceName", genreName);
        statics.put("resourceId", genreId);
        statics.put("resourceType", catalogType);
        statics.put("resourceVersion", orderId);
        BookDownloadManager.getInstance().addTask(fileId, filePath, 0, "",
                downloadUrl, statics);
        // Resetting to -1 makes isTypeOne() false, so the same entry is not treated as a pending
        // type-1 download again.
        resetType();
    }

    public void resetType() {
        type = -1;
    }

    public synchronized void parseDownloadInfo(JSONObject jBookStore) {
        if (jBookStore == null)
            return;
        // A missing DownloadInfo or Charging object, or a missing FileName, Type, FileId or
        // DownloadUrl, throws and is swallowed, and any fields already set stay as they are; for
        // example, the catalog fields are kept when FileName is missing.
        try {
            JSONObject jDownloadInfo = jBookStore.getJSONObject("DownloadInfo");
            JSONObject jCharging = jBookStore.getJSONObject("Charging");
            JSONObject jBookCatalog = jBookStore.optJSONObject("bookCatalog");
            if (jBookCatalog != null) {
                JSONObject genre = jBookCatalog.optJSONObject("data");
                catalogType = jBookCatalog.optInt("type");
                if (genre != null) {
                    genreName = genre.optString("genreName");
                    genreId = genre.optInt("genreId");
                    orderId = genre.optInt("orderId");
                }
            }

            LOG.I("LOG", "ORder:" + jDownloadInfo.toString());
            String bookDir = PATH.getBookDir();
            String fileName = jDownloadInfo.getString("FileName");
            // Rejects names that leave the book directory, such as one starting with ../, before
            // any download field is written, so type, filePath and the rest keep their previous
            // values.
            if (!isInsideDir(bookDir, fileName)) {
                return;
            }
            type = jDownloadInfo.getInt("Type");
            filePath = bookDir + fileName;
            fileId = jDownloadInfo.getInt("FileId");
            downloadUrl = jDownloadInfo.getString("DownloadUrl");
            version = jDownloadInfo.optInt("Version");
            drmAuth = jDownloadInfo.optBoolean("getDrmAuth", true);

            if (type == 1 && !TextUtils.isEmpty(downloadUrl)&&!isEbk3File()) {
                APP.sendEmptyMessage(80050);
            }
        } catch (Exception e) {
        }
    }

    private static boolean isInsideDir(String dir, String name) {
        try {
            // Both paths are made canonical so that .. segments and symbolic links are resolved
            // before the comparison; the trailing separator stops a sibling such as /books2 from
            // matching the base /books.
            String basePath = new File(dir).getCanonicalFile().getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            String targetPath = new File(dir + name).getCanonicalFile().getPath();
            return targetPath.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
}
