/*
 * Holds one album record that fastjson fills, each annotated field from the JSON key named in its
 * annotation; count and storageSpace carry no annotation and so bind by their own names.
 */
package com.torbedor.iReader.batch.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 旧版知识付费专辑信息(下载目录里的 json), 迁移时转成 VoiceAlbumInfo。
 */
public class ClubAlbumItem {
    @JSONField(name = "albumId")
    public int mAlbumId;
    @JSONField(name = "albumName")
    public String mAlbumName;
    @JSONField(name = "audioMaxCount")
    public int mAudioMaxCount;
    @JSONField(name = "picUrl")
    public String mPicUrl;
    @JSONField(name = "player")
    public String mPlayer;
    @JSONField(name = "coverPic")
    public String mCoverPic;
    public int count;
    public long storageSpace;
}
