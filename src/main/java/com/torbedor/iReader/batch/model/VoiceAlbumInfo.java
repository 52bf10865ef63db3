/*
 * Represents an album in the downloaded list. fastjson fills it from the keys in its annotations,
 * and it fits into DownloadData as a whole-book item: it has no chapter, so the chapter getter
 * reports 0 and equality looks only at the album id.
 */
package com.torbedor.iReader.batch.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 已下载列表里的一本有声书/知识付费专辑。mAlbumType 为 "26" 或 "27"。
 */
public class VoiceAlbumInfo extends DownloadData<VoiceAlbumInfo> {
    private static final long serialVersionUID = 1L;

    @JSONField(name = "id")
    public int mVoiceAlbumId;
    @JSONField(name = "name")
    public String mAlbumName;
    @JSONField(name = "totalPrograms")
    public String mTotalPrograms;
    @JSONField(name = "author")
    public String mAuthor;
    @JSONField(name = "picUrl")
    public String mPicUrl;
    @JSONField(name = "player")
    public String mPlayer;
    @JSONField(name = "coverPic")
    public String mCoverPic;
    @JSONField(name = "albumType")
    public String mAlbumType;
    /** 已下载的节目数 */
    public int count;
    /** 已下载占用的空间(字节) */
    public long storageSpace;
    /** 最近一次下载完成的时间, 列表按它倒序 */
    public long timestamp;

    @Override
    public int getType() {
        // The type arrives as text. "26" gives 26, while null or any non-numeric text gives 0
        // instead of throwing.
        try {
            return Integer.parseInt(mAlbumType);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String getBookId() {
        return String.valueOf(mVoiceAlbumId);
    }

    @Override
    public String getBookName() {
        return mAlbumName;
    }

    @Override
    public int getChapterId() {
        // Albums have no chapter of their own, so the chapter id is always 0 and the chapter name
        // is null.
        return 0;
    }

    @Override
    public String getChapterName() {
        return null;
    }

    @Override
    public String getFileSize() {
        // Reports stored bytes as decimal text, so DownloadDataManager.parseSize reads it back
        // unchanged, e.g. 1048576 becomes "1048576".
        return String.valueOf(storageSpace);
    }

    @Override
    public boolean checkEquals(String bookId, int chapterId) {
        // The chapter id is ignored, and a null bookId never matches.
        return bookId != null && bookId.equals(String.valueOf(mVoiceAlbumId));
    }

    @Override
    public boolean checkEquals(VoiceAlbumInfo data) {
        return data != null && data.mVoiceAlbumId == mVoiceAlbumId;
    }
}
