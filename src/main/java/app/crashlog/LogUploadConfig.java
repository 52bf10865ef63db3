/*
 * Stores the crash-log upload settings passed to init and returns them through the LogUploader
 * getters. Until init runs, the getters return null or 0.
 */
package app.crashlog;

import app.logupload.LogUploader;

/**
 * 崩溃日志的上传设置(来自服务端 master 配置的 crashLog 条目)
 */
public class LogUploadConfig implements LogUploader {
    private String mTopic;
    private String mUrl;
    private int mMaxSize;
    private int mUploadTime;
    private String mLogDir;
    private int mReserveDays;

    @Override
    public void init(String topic, String url, int maxSize, int uploadTime, String logDir, int reserveDays) {
        mTopic = topic;
        mUrl = url;
        // Negative size, upload time and reserve days are clamped to 0, so a maxSize of -5 is
        // stored as 0. Strings are kept as given, null included.
        mMaxSize = Math.max(0, maxSize);
        mUploadTime = Math.max(0, uploadTime);
        mLogDir = logDir;
        mReserveDays = Math.max(0, reserveDays);
    }

    @Override
    public String getTopic() {
        return mTopic;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public int getMaxSize() {
        return mMaxSize;
    }

    @Override
    public int getUploadTime() {
        return mUploadTime;
    }

    @Override
    public String getLogDir() {
        return mLogDir;
    }

    @Override
    public int getReserveDays() {
        return mReserveDays;
    }
}
