/*
 * Maps the JSON body of the audio fee response through fastjson: mStatus, mDownloadInfo and
 * mOrderInfo are bound to explicit names, and the other fields use their own names. The two nested
 * classes hold the playback part and the order part.
 */
package com.torbedor.iReader.voice.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 音频计费接口的 body。status 为 3 时未购买, 需按 orderInfo 下单; 否则 downloadInfo 给出播放地址和 token。
 * 未购买时 isPreview 为 "Y" 表示可试听 preAudioUrl。
 */
public class ClubFeeBean {
    @JSONField(name = "status")
    public int mStatus;
    /**
     * Kept as a String and not a boolean, so the flag is checked as text.
     */
    public String isPreview;
    public String preAudioUrl;
    public int audioDuration;
    public int preAudioDuration;
    @JSONField(name = "downloadInfo")
    public DownloadInfo mDownloadInfo;
    @JSONField(name = "orderInfo")
    public OrderInfo mOrderInfo;

    public static class DownloadInfo {
        @JSONField(name = "token")
        public String mToken;
        @JSONField(name = "url")
        public String mDownloadUrl;
        @JSONField(name = "quality")
        public int isHighQuality;
        /** token 类型 */
        @JSONField(name = "type")
        public String mType;
        @JSONField(name = "vipCode")
        public String mVipCode;
        @JSONField(name = "drmStatus")
        public int mDrmStatus;
    }

    public static class OrderInfo {
        @JSONField(name = "url")
        public String mUrl;
    }
}
