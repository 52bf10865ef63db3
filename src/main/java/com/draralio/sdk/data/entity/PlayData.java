/*
 * Pairs a video id, fixed in the constructor, with an optional title that can be set later and may
 * stay null.
 */
package com.draralio.sdk.data.entity;

/**
 * 一次播放的视频标识(网页内播放上报给播放回调)
 */
public class PlayData {
    private final String videoId;
    private String title;

    public PlayData(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
