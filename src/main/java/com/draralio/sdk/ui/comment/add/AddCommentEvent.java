/*
 * Event naming the video that just gained a comment; it is posted after a successful send.
 */
package com.draralio.sdk.ui.comment.add;

/**
 * 某个视频新增了一条评论
 */
public class AddCommentEvent {
    private final String videoID;

    public AddCommentEvent(String videoID) {
        this.videoID = videoID;
    }

    public String getVideoID() {
        return videoID;
    }
}
