/*
 * Plain value object that bundles a download's url, local file path, status and progress, all set
 * by the constructor.
 */
package com.torbedor.iReader.module.idriver.main.bean;

/**
 * 宿主里一个应用下载(广告 apk)的信息
 */
public class DownloadInfo {
    public String url;
    public String filePath;
    /** 下载状态, 同 IMainBinder.getDownloadStatus */
    public int status;
    /** 进度 0-100 */
    public int progress;

    public DownloadInfo(String url, String filePath, int status, int progress) {
        this.url = url;
        this.filePath = filePath;
        this.status = status;
        this.progress = progress;
    }
}
