/*
 * Singleton that holds only the host comment callback for the little video page. The callback is
 * null until setCommentCallback is called, and the setter returns this for chaining.
 */
package com.draralio.sdk.ui.configs;

/**
 * 小视频页的设置
 */
public class LittleVideoConfig {
    private static final LittleVideoConfig INSTANCE = new LittleVideoConfig();
    private CommentConfig.CommentCallback commentCallback;

    public static LittleVideoConfig getInstance() {
        return INSTANCE;
    }

    public CommentConfig.CommentCallback getCommentCallback() {
        return commentCallback;
    }

    public LittleVideoConfig setCommentCallback(CommentConfig.CommentCallback callback) {
        this.commentCallback = callback;
        return this;
    }
}
