/*
 * Serializable description of one file in the download manager. Display fields sit here, while
 * transfer state such as path, URL, size and status lives in the nested app.download.DownloadInfo2
 * built in the constructor. getFilePathName exposes that inner path, which the manager and
 * DownloadDatabase use to look records up, and copyFrom merges a re-added description into an
 * existing record without losing its transfer state.
 */
package download;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 下载管理里的一个文件(字体、安装包、插件包、书籍等)的描述, 下载进度与断点信息在 downloadInfo 里。
 * fileType: 1/7 字体, 6 安装包, 8 插件, 9 书籍, 4096 本地字体(只显示, 不下载)。
 */
public class DownloadInfo2 implements Serializable {
    private static final long serialVersionUID = 4184371276870553215L;

    public int fileType;
    public app.download.DownloadInfo2 downloadInfo;
    public String iconUrl;
    /** 文件名; 插件包时为插件 id */
    public String id;
    public String sizeText;
    public String versionName;
    public String md5;
    public String desc;
    public double version;
    /** 显示名, 字体时为字体名 */
    public String name;
    public boolean autoDownload;
    /** 后台静默下载、不向用户展示进度的任务 */
    public boolean hidden;
    public DownloadExtras extras;
    /** 加入下载的时间, 下载管理页按它倒序排列 */
    public long sortOrder;

    public DownloadInfo2(int fileType, String filePath, String url, String iconUrl, String fileName,
                         String sizeText, double version, String name, boolean autoDownload) {
        // The short form passes file size 0, an empty version name, md5 and description, and null
        // extras.
        this(fileType, filePath, 0, url, iconUrl, fileName, sizeText, "", "", "", version, name,
                autoDownload, null);
    }

    public DownloadInfo2(int fileType, String filePath, int fileSize, String url, String iconUrl,
                         String id, String sizeText, String versionName, String md5, String desc,
                         double version, String name, boolean autoDownload, DownloadExtras extras) {
        this.fileType = fileType;
        this.iconUrl = iconUrl;
        this.id = id;
        this.sizeText = sizeText;
        this.versionName = versionName;
        this.md5 = md5;
        this.desc = desc;
        this.version = version;
        this.name = name;
        this.autoDownload = autoDownload;
        this.extras = extras;
        // Stamped at construction; copyFrom leaves it unchanged, so a re-added file keeps its
        // original place in the list.
        this.sortOrder = System.currentTimeMillis();
        // 断点续传, 先写临时文件, 完成后改名
        this.downloadInfo = new app.download.DownloadInfo2(filePath == null ? "" : filePath,
                url == null ? "" : url, fileSize, true, true);
    }

    public String getFilePathName() {
        // Returns null instead of throwing when downloadInfo is null.
        return downloadInfo == null ? null : downloadInfo.filePathName;
    }

    /**
     * 图标缓存名, 由 FileDownloadConfig.getDownloadFullIconPath 换成本地路径
     */
    public String getIconName() {
        return iconUrl;
    }

    /**
     * 同一路径再次加入时, 保留原任务与其进度, 只换描述信息和(非空的)下载地址。
     */
    public void copyFrom(DownloadInfo2 other) {
        // Null input is ignored, and copying from itself would change nothing.
        if (other == null || other == this) {
            return;
        }
        fileType = other.fileType;
        iconUrl = other.iconUrl;
        id = other.id;
        sizeText = other.sizeText;
        versionName = other.versionName;
        md5 = other.md5;
        desc = other.desc;
        version = other.version;
        name = other.name;
        autoDownload = other.autoDownload;
        // A null extras on the newcomer keeps the existing map, so values such as the reported
        // flag survive a re-add.
        if (other.extras != null) {
            extras = other.extras;
        }
        // Only when this record has no transfer info is the other's adopted whole; otherwise
        // status, progress and path stay and just a non-empty URL replaces the old one.
        if (downloadInfo == null) {
            downloadInfo = other.downloadInfo;
        } else if (other.downloadInfo != null && !TextUtils.isEmpty(other.downloadInfo.url)) {
            downloadInfo.url = other.downloadInfo.url;
        }
    }
}
