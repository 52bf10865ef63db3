/*
 * Builds download file and icon paths under the work directory and hands out increasing sequence
 * numbers for download tasks.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.PATH;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 文件下载(插件、字体、应用等)的存放位置。图标放在下载目录下的 .icon 子目录。
 */
public class FileDownloadConfig {
    public static final String DOWNLOAD_ROOT_PATH = PATH.getWorkDir() + "download/";
    public static final String DOWNLOAD_ICON_PATH = DOWNLOAD_ROOT_PATH + ".icon/";

    /**
     * 下载任务的排队序号, 越大越晚
     */
    public static final AtomicInteger SequenceGenerator = new AtomicInteger();

    public static String getDownloadFullPath(String fileName) {
        return DOWNLOAD_ROOT_PATH + (fileName == null ? "" : fileName);
    }

    /**
     * 图标文件名; 传入的是 url 时按 url 的 hashCode 命名, 例如 "http://a/b.png" 与
     * getDownloadFullIconPathHashCode 得到同一路径
     */
    public static String getDownloadFullIconPath(String iconName) {
        if (iconName == null) {
            return DOWNLOAD_ICON_PATH;
        }
        // Any name containing "://" is treated as a URL and named by its hashCode, which may be
        // negative, for example "-123". Other names keep only the part after the last '/', so
        // "a/b/c.png" becomes ".icon/c.png", and a name without '/' is kept whole.
        if (iconName.contains("://")) {
            return getDownloadFullIconPathHashCode(iconName);
        }
        return DOWNLOAD_ICON_PATH + iconName.substring(iconName.lastIndexOf('/') + 1);
    }

    public static String getDownloadFullIconPathHashCode(String url) {
        return DOWNLOAD_ICON_PATH + (url == null ? 0 : url.hashCode());
    }
}
