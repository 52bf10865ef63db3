/*
 * Base type for every row in a batch-download list. Subclasses supply identity through the book
 * and chapter getters and the two abstract checkEquals forms. The base keeps the shared check
 * state, the raw download status code and the asset flag. It is Serializable, so a list of items
 * can be put into a Bundle, which is how SelectionItemFragment receives its "chapterList".
 */
package com.torbedor.iReader.batch.model;

import java.io.Serializable;

/**
 * 批量下载列表里的一项(章节、漫画话、专辑或漫画书)。
 * mCheckStatus: 0 未选, 1 选中, 2 已下载(不可选)。downloadStatus 为 DownloadStatus.value 的整数码。
 */
public abstract class DownloadData<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    public int mCheckStatus;
    public int downloadStatus;
    public boolean mAsset;

    public abstract int getType();

    public abstract String getBookId();

    public abstract String getBookName();

    public abstract int getChapterId();

    public abstract String getChapterName();

    public abstract boolean checkEquals(String bookId, int chapterId);

    public abstract boolean checkEquals(T data);

    /**
     * Turns the numeric book id into its decimal text and defers to the subclass's string form,
     * e.g. 1203 becomes "1203".
     */
    public boolean checkEquals(int bookId, int chapterId) {
        return checkEquals(String.valueOf(bookId), chapterId);
    }

    public int getCheckedStatus() {
        return mCheckStatus;
    }

    public void setCheckStatus(int status) {
        mCheckStatus = status;
    }

    /**
     * Defaults to empty. DownloadDataManager.parseSize reads an empty string as 0 bytes, so a
     * subclass that does not override this adds nothing to the selected size.
     */
    public String getFileSize() {
        return "";
    }

    /**
     * 已购(可直接下载)
     */
    public boolean isAsset() {
        return mAsset;
    }

    public void setAsset(boolean asset) {
        mAsset = asset;
    }

    public void setDownloaded() {
        downloadStatus = 4;
    }

    /**
     * Pairs with setDownloaded. The two write opposite raw codes into downloadStatus, and
     * DownloadDataManager uses them when it locks or unlocks an item.
     */
    public void setNeedsDownload() {
        downloadStatus = 0;
    }
}
