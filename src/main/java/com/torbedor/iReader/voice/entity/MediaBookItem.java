/*
 * Plain holder for one old audiobook record read from JSON. fastjson fills the annotated fields
 * from the named keys. count and storageSpace have no annotation.
 */
package com.torbedor.iReader.voice.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 旧版有声书整本信息(下载目录里的 json), 迁移时转成 VoiceAlbumInfo。
 */
public class MediaBookItem {
    @JSONField(name = "bookId")
    public int mBookId;
    @JSONField(name = "bookName")
    public String mBookName;
    @JSONField(name = "chapterCount")
    public int mChapterCount;
    @JSONField(name = "author")
    public String mAuthor;
    @JSONField(name = "picUrl")
    public String mPicUrl;
    @JSONField(name = "player")
    public String mPlayer;
    public int count;
    public long storageSpace;
}
