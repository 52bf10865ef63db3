/*
 * Checks whether a downloaded font record points at an existing file, and builds font file paths
 * under the font directory.
 */
package app.util2;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.FILE;

import download.DownloadInfo2;

public class FontUtil {

    /**
     * Returns false without touching the disk if the record, its nested downloadInfo, its name or
     * its path is missing.
     */
    public static boolean isFontValid(DownloadInfo2 downloadInfo2) {
        if (downloadInfo2 == null || downloadInfo2.downloadInfo == null || TextUtils.isEmpty(downloadInfo2.name) || TextUtils.isEmpty(downloadInfo2.downloadInfo.filePathName)) {
            return false;
        }
        return FILE.isExist(downloadInfo2.downloadInfo.filePathName);
    }

    public static String getFontPath(String fontName) {
        // Appends fontName directly, with no separator inserted.
        return PATH.getFontDir() + fontName;
    }

    /**
     * Looks up the current font record for the given type and checks only the outer record for
     * null before testing its file.
     */
    public static boolean isCurrentFontReady(int type) {
        DownloadInfo2 downloadInfo = FileDownloadManager.getInstance().getCurrentFontInfo(type);
        if (downloadInfo == null) {
            return false;
        }
        return FILE.isExist(downloadInfo.downloadInfo.filePathName);
    }
}
