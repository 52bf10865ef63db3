package com.torbedor.iReader.plugin.search;

/**
 * 本地搜书交给插件的一本书. mDownloadStatus: 1 下载中, 2 暂停, 3 等待, 4 完成.
 */
public class LocalSearchBookInfo {
    public long mID;
    public int mBookId;
    public int mType;
    public String mBookName;
    public String mBookAuth;
    public String mBookPath;
    public String mCoverPath;
    public int mDownloadStatus;
    public double mDownloadPercent;
}
