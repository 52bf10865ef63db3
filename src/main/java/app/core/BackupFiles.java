/*
 * Saves and reads back small text blobs, token and guide data, each as its own file in the app's
 * private files directory, chosen by a TYPE_ constant. getFilePath maps a type to token.db or
 * guide.db and returns null for any other value, which each other method treats as failure. Saving
 * and reading also require StorageUtils to report external storage available; the existence check
 * and delete do not.
 */
package app.core;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

import app.util2.StorageUtils;
import app.util2.StringUtil;

//备份 token 和 guide 数据
public class BackupFiles {

    public static final int TYPE_TOKEN = 0x01;
    public static final int TYPE_GUIDE = 0x02;
    public static final String TOKEN_DB_NAME = "token.db";
    public static final String GUIDE_DB_NAME = "guide.db";

    /**
     * Throws so the class, whose other members are all static, is never instantiated.
     */
    public BackupFiles() {
        throw new AssertionError();
    }

    /**
     * 备份到文件中
     */
    public static boolean saveToFile(int type, String data) {
        // Returns true only when data is non-empty, storage is available, the type is known and
        // FILE.writeFile succeeds; text is written as UTF-8, and an exception is logged and gives
        // false.
        if (!StringUtil.isEmpty(data)) {
            if (StorageUtils.isExternalStorageAvailable()) {
                String dbFilePath = getFilePath(type);
                if (dbFilePath == null) {
                    return false;
                }
                try {
                    byte[] bytes = data.getBytes("utf-8");
                    boolean result = FILE.writeFile(bytes, dbFilePath);
                    return result;
                } catch (Exception e) {
                    LOG.E("backUpToFile", "getBytes error");
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public static String getFilePath(int type) {
        String fileName = null;
        switch (type) {
            case TYPE_TOKEN:
                fileName = TOKEN_DB_NAME;
                break;
            case TYPE_GUIDE:
                fileName = GUIDE_DB_NAME;
        }
        if (fileName == null) {
            return null;
        }
        return APP.getAppContext().getFilesDir() + File.separator + fileName;
    }

    public static boolean fileExists(int type) {
        String filePath = getFilePath(type);
        return (filePath != null && FILE.isExist(filePath));
    }

    /**
     * Returns null when storage is unavailable or the type is unknown; otherwise whatever
     * FILE.read gives for the path.
     */
    public static String readFile(int type) {
        if (!StorageUtils.isExternalStorageAvailable()) {
            return null;
        }
        String filePath = getFilePath(type);
        if (filePath == null) {
            return null;
        }
        return FILE.read(filePath);
    }

    public static boolean deleteFile(int type) {
        String filePath = getFilePath(type);
        return (filePath != null && FILE.delete(filePath));
    }
}
