package com.draralio.sdk.ui.little;

/**
 * 小视频播放页的数据来源: KS 为小视频流, SEARCH 为搜索结果(可继续翻页)
 */
public enum YLLittleType {
    KS,
    SEARCH
}
