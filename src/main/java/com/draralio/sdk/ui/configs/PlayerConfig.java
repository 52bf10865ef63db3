/*
 * Singleton that holds the comment level for the player page. It defaults to ADD_COMMENT, the
 * highest level, and the setter stores whatever value it is given, then returns this.
 */
package com.draralio.sdk.ui.configs;

/**
 * 播放页的界面设置(评论级别); 播放器本身的回调在 player.ylplayer.YLPlayerConfig
 */
public class PlayerConfig {
    private static final PlayerConfig INSTANCE = new PlayerConfig();
    private CommentConfig.CommentType commentType = CommentConfig.CommentType.ADD_COMMENT;

    public static PlayerConfig getInstance() {
        return INSTANCE;
    }

    public CommentConfig.CommentType getCommentType() {
        return commentType;
    }

    public PlayerConfig setCommentType(CommentConfig.CommentType commentType) {
        this.commentType = commentType;
        return this;
    }
}
