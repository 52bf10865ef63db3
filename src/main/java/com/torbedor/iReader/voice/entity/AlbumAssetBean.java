package com.torbedor.iReader.voice.entity;

import android.text.TextUtils;

/**
 * 一集音频的本地计费结果(播放地址与 token), 由 FileManager 按专辑 id 和音频 id 存取。
 */
public class AlbumAssetBean {
    public int mAlbumId;
    public int mAudioId;
    /** 书籍类型(reqType) */
    public int mType;
    public String mToken;
    public String mTokenType;
    public String mUrl;
    public int mQuality;
    public int mStatus;
    public String mVipCode;
    public int mDrmStatus;

    /**
     * 有播放地址和 token 才能直接播放
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(mUrl) && !TextUtils.isEmpty(mToken);
    }
}
