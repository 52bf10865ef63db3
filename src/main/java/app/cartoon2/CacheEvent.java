package app.cartoon2;

import android.graphics.Bitmap;

import app.download.DownloadInfo2;

/**
 * 漫画页/画片事件: a decoded page (bitmap, DRM result) or a paint download change (downloadInfo),
 * carried in Message.obj of the 9100xx messages.
 */
public class CacheEvent {
    public String bookId;
    public int chapterId;
    public int pageIndex;
    public DownloadInfo2 downloadInfo;
    public Bitmap bitmap;
    public int resultCode;
    public String resultMessage;
    public int drmStatus;

    public CacheEvent(String bookId, int chapterId, int pageIndex) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.pageIndex = pageIndex;
    }

    public CacheEvent(String bookId, int chapterId, DownloadInfo2 downloadInfo) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.downloadInfo = downloadInfo;
    }
}
