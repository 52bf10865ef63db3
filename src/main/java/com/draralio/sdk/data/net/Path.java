/*
 * Each constant carries a fixed path that begins with a slash. Urls.getCommonUrl appends it to the
 * host, so VIDEO_FEED becomes the host plus "/video/feed". AD_GET is the only path outside the
 * /video prefix.
 */
package com.draralio.sdk.data.net;

/**
 * 视频服务的接口路径, 拼在 Urls 的服务地址后
 */
public enum Path {
    CHANNEL_LIST("/video/channel"),
    VIDEO_FEED("/video/feed"),
    VIDEO_DETAIL("/video/detail"),
    VIDEO_RELATE("/video/relate"),
    VIDEO_UGC_FEED("/video/ugc/feed"),
    VIDEO_UGC_ALBUM("/video/ugc/album"),
    VIDEO_SEARCH("/video/search"),
    LIKE_UGC_VIDEO("/video/like"),
    CP_VIDEOS("/video/cp/videos"),
    CP_FOLLOW("/video/cp/follow"),
    COMMENT_LIST("/video/comment/list"),
    COMMENT_ADD("/video/comment/add"),
    AD_CONFIG("/video/ad/config"),
    AD_GET("/ad/get"),
    REPORT("/video/report");

    private final String path;

    Path(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
