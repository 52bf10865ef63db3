/*
 * Holds one audio program as a download item. The JSON-named fields are filled by fastjson, and
 * the rest carry play state, media address and preview data. The DownloadData overrides expose
 * book and chapter identity, and the pair of book id and chapter id is the identity used by
 * checkEquals, equals and hashCode alike. mStatus follows the download state: setDownloaded sets
 * it to FINISH, setNeedsDownload clears it, and isDownloaded reads only this field. bean2Bundle
 * copies part of the fields into a Bundle.
 */
package com.torbedor.iReader.voice.entity;

import android.os.Bundle;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.voice.down.DownloadStatus;

/**
 * 有声书(26)/知识付费(27)的一个节目。既是选集、下载列表的一项, 也是播放器的播放任务。
 * mPosition/mDuration 单位毫秒, percent 为 0..1 的播放进度, -1 表示从上次位置继续。
 */
public class ChapterBean extends DownloadData<ChapterBean> {
    private static final long serialVersionUID = 2L;

    @JSONField(name = "bookId")
    public int mBookId;
    @JSONField(name = "bookName")
    public String mBookName;
    @JSONField(name = "id")
    public int mChapterId;
    @JSONField(name = "name")
    public String mChapterName;
    @JSONField(name = "type")
    public int mType;
    @JSONField(name = "duration")
    public int mDuration;
    @JSONField(name = "size")
    public String mSize;
    /** 1 免费 */
    public int isFree;
    /** 1 已完结(最后一集) */
    public int isEnd;
    /** 1 已购买 */
    public int isBuy;

    /**
     * Skipped by JSON in both directions, so after parsing it stays null until something such as
     * setDownloaded sets it.
     */
    @JSONField(serialize = false, deserialize = false)
    public DownloadStatus mStatus;
    public boolean canDownload;

    public int mPosition;
    public float percent;
    public int seekBy;
    public int mNextId;
    public int mBufferingProgress;
    public String mToken;
    public String mMediaUrl;
    public String mFilePath;
    public int mQuality;
    public boolean checkNet;
    public boolean playFree;
    public boolean needPlayFeeGuide;
    public boolean isPreview;
    public String preAudioUrl;
    public int preAudioDuration;

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public String getBookId() {
        // The int id is returned as text, which is the same form the String checkEquals compares
        // against.
        return String.valueOf(mBookId);
    }

    @Override
    public String getBookName() {
        return mBookName;
    }

    @Override
    public int getChapterId() {
        return mChapterId;
    }

    @Override
    public String getChapterName() {
        return mChapterName;
    }

    @Override
    public String getFileSize() {
        // Never null: a missing size gives an empty string.
        return mSize == null ? "" : mSize;
    }

    /**
     * 免费或已购的节目可直接下载
     */
    @Override
    public boolean isAsset() {
        // A free or bought program counts as an asset without asking the parent; otherwise
        // DownloadData decides.
        return isFree == 1 || isBuy == 1 || super.isAsset();
    }

    @Override
    public void setDownloaded() {
        super.setDownloaded();
        mStatus = DownloadStatus.FINISH;
    }

    @Override
    public void setNeedsDownload() {
        super.setNeedsDownload();
        // Set to null rather than to any status value, which makes isDownloaded false.
        mStatus = null;
    }

    public boolean isDownloaded() {
        return DownloadStatus.FINISH == mStatus;
    }

    @Override
    public boolean checkEquals(String bookId, int chapterId) {
        // A null book id never matches; otherwise "123" matches mBookId 123 only if the chapter
        // ids also match.
        return bookId != null && bookId.equals(String.valueOf(mBookId)) && chapterId == mChapterId;
    }

    @Override
    public boolean checkEquals(int bookId, int chapterId) {
        return bookId == mBookId && chapterId == mChapterId;
    }

    @Override
    public boolean checkEquals(ChapterBean data) {
        return data != null && data.mBookId == mBookId && data.mChapterId == mChapterId;
    }

    /**
     * 给插件的播放信息, 键名与插件侧约定一致
     */
    public Bundle bean2Bundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("bookId", mBookId);
        bundle.putString("bookName", mBookName);
        bundle.putInt("chapterId", mChapterId);
        bundle.putString("chapterName", mChapterName);
        bundle.putInt("type", mType);
        bundle.putInt("position", mPosition);
        bundle.putInt("duration", mDuration);
        bundle.putFloat("percent", percent);
        bundle.putInt("bufferingProgress", mBufferingProgress);
        bundle.putString("filePath", mFilePath);
        bundle.putInt("isBuy", isBuy);
        bundle.putBoolean("isPreview", isPreview);
        bundle.putInt("preAudioDuration", preAudioDuration);
        // Only part of the fields are copied; token, media URL, quality, next id and preview URL
        // are not included.
        return bundle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChapterBean)) {
            return false;
        }
        ChapterBean other = (ChapterBean) o;
        // Play state is ignored, so the same program at different progress counts as equal.
        return mBookId == other.mBookId && mChapterId == other.mChapterId;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: book 2 with chapter 5 gives 31*2+5 = 67, and a different pair
        // such as book 0 with chapter 67 can share that hash.
        return 31 * mBookId + mChapterId;
    }
}
