/*
 * Plain holder for one chapter of an old audiobook chapter list. Only the duration is private and
 * is reached through its getter and setter.
 */
package com.torbedor.iReader.voice.entity;

/**
 * 旧版有声书章节列表(xml 的 cp 节点)里的一章。大小单位字节, 时长毫秒。
 */
public class MediaChapterItem {
    public int mChapterId;
    public String mChapterName;
    public long mSize;
    public boolean mIsFree;
    public long size_32;
    public long size_128;
    public long acc_size_16;
    public long acc_size_64;
    private int mDuration;

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }
}
