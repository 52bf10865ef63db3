/*
 * Holds one audio record that fastjson fills, each field from the JSON key named in its
 * annotation, so renaming a field does not change the key it reads.
 */
package com.torbedor.iReader.batch.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 旧版知识付费专辑里的一条音频, 迁移时转成 ChapterBean。
 */
public class ClubAudioItem {
    @JSONField(name = "audioId")
    public int mAudioId;
    @JSONField(name = "audioName")
    public String mAudioName;
    @JSONField(name = "duration")
    public int mDuration;
    @JSONField(name = "isFree")
    public boolean mIsFree;
    @JSONField(name = "size")
    public long mSize;
}
