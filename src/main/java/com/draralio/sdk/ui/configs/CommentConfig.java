/*
 * Defines the comment feature levels, ordered by their int value, and the host callback interface
 * for comments. PlayerConfig stores a level, and FeedConfig and LittleVideoConfig each store their
 * own callback.
 */
package com.draralio.sdk.ui.configs;

/**
 * 评论功能的级别和宿主回调
 */
public class CommentConfig {

    /** 级别按 value 递增: 更高的级别包含更低级别的功能 */
    public enum CommentType {
        NO_COMMENT(0),
        SHOW_COMMENT_LIST(1),
        ADD_COMMENT(2);

        private final int value;

        CommentType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface CommentCallback {
        void onCommentClick(String videoId);

        /** 返回 true 表示宿主自己展示评论, SDK 不再打开评论页 */
        boolean onCommentShow(String videoId);

        void onCommentHide(String videoId);
    }
}
