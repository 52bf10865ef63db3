/*
 * Process-wide singleton for feed settings: display switches, host callbacks and fixed resource
 * ids. Setters return this so calls can be chained. Two static helpers sit beside the settings:
 * jump opens the video detail page through VideoActivity, and onShare sends the title and address
 * through the system share chooser. Every caller of getInstance reads and writes the same fields,
 * so a setting made once applies to all later readers.
 */
package com.draralio.sdk.ui.configs;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.video.VideoActivity;

/**
 * 信息流的设置。playerStyle 1 为列表内播放, 0 为点击进入详情页播放。
 * 颜色和图标为资源 id。
 */
public class FeedConfig {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final FeedConfig INSTANCE = new FeedConfig();

    /**
     * 1 plays inside the list and 0 opens the detail page; setPlayerStyle stores any int without
     * checking it.
     */
    private int playerStyle = 1;
    private boolean feedPlayAuto = false;
    /**
     * No setter in this class changes swipeRefreshEnable, showPlayerAvatar or avatarClickable, so
     * they keep these defaults.
     */
    private boolean swipeRefreshEnable = true;
    private boolean likeShow = true;
    private boolean shareShow = true;
    private boolean followShow = true;
    private boolean showPlayerAvatar = true;
    private boolean avatarClickable = true;

    /**
     * All four callbacks are null until the host sets them, so their getters can return null.
     */
    private CommentConfig.CommentCallback commentCallback;
    private LikeCallback likeCallback;
    private OnAvatarClickListener onAvatarClickListener;
    private OnRelateVideoListener onRelateVideoListener;

    public static FeedConfig getInstance() {
        return INSTANCE;
    }

    /** 打开视频详情页 */
    public static void jump(Context context, MediaInfo info) {
        // Same as the three-argument form with toComment false, so the comments are not expanded.
        jump(context, info, false);
    }

    /** 打开视频详情页, toComment 为 true 时直接展开评论 */
    public static void jump(Context context, MediaInfo info, boolean toComment) {
        // A null context or info makes the call do nothing instead of starting the activity.
        if (context == null || info == null) return;
        VideoActivity.start(context, info, toComment);
    }

    /** 系统分享面板分享视频标题和地址 */
    public void onShare(Context context, MediaInfo info) {
        if (context == null || info == null) return;
        // A null title becomes "" so the concatenation never yields the word "null". For example,
        // title "Cat" and url u give "Cat u", and a null title with url u gives " u" with a
        // leading space.
        String text = info.getTitle() == null ? "" : info.getTitle();
        if (!TextUtils.isEmpty(info.getUrl())) text = text + " " + info.getUrl();
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // A null chooser title leaves the system's default heading in place.
        Intent chooser = Intent.createChooser(intent, null);
        // NEW_TASK lets a non-Activity context, such as the application context, start the
        // chooser.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public int getPlayerStyle() {
        return playerStyle;
    }

    public FeedConfig setPlayerStyle(int playerStyle) {
        this.playerStyle = playerStyle;
        return this;
    }

    public boolean getFeedPlayAuto() {
        return feedPlayAuto;
    }

    public FeedConfig setFeedPlayAuto(boolean auto) {
        this.feedPlayAuto = auto;
        return this;
    }

    public boolean isSwipeRefreshEnable() {
        return swipeRefreshEnable;
    }

    public boolean isLikeShow() {
        return likeShow;
    }

    public boolean isShareShow() {
        return shareShow;
    }

    public boolean getFollowShow() {
        return followShow;
    }

    public boolean showPlayerAvatar() {
        return showPlayerAvatar;
    }

    public boolean getAvatarClickable() {
        return avatarClickable;
    }

    /** 点赞、分享、关注按钮是否显示 */
    public FeedConfig setActionsShow(boolean like, boolean share, boolean follow) {
        likeShow = like;
        shareShow = share;
        followShow = follow;
        return this;
    }

    /**
     * These colour getters return fixed resource ids, not resolved colour values, and no setter
     * overrides them; callers must resolve them through resources.
     */
    public int getFeedBackgroundColor() {
        return R.color.yl_feed_bg;
    }

    public int getAlbumBackgroundColor() {
        return R.color.yl_album_bg;
    }

    public int getTextFromColor() {
        return R.color.yl_color_9;
    }

    public int getTextAuthorColor() {
        return R.color.yl_color_3;
    }

    public int getTextNumColor() {
        return R.color.yl_color_9;
    }

    /**
     * The drawable getters likewise return fixed resource ids that cannot be changed through this
     * class.
     */
    public int getCommentDrawable() {
        return R.drawable.yl_ic_comment;
    }

    public int getShareDrawable() {
        return R.drawable.yl_ic_share;
    }

    public int getLikeDrawable() {
        return R.drawable.yl_ic_like;
    }

    public int getUnLikeDrawable() {
        return R.drawable.yl_ic_unlike;
    }

    public CommentConfig.CommentCallback getCommentCallback() {
        return commentCallback;
    }

    public FeedConfig setCommentCallback(CommentConfig.CommentCallback callback) {
        this.commentCallback = callback;
        return this;
    }

    public LikeCallback getLikeCallback() {
        return likeCallback;
    }

    public FeedConfig setLikeCallback(LikeCallback callback) {
        this.likeCallback = callback;
        return this;
    }

    public OnAvatarClickListener getOnAvatarClickListener() {
        return onAvatarClickListener;
    }

    public FeedConfig setOnAvatarClickListener(OnAvatarClickListener listener) {
        this.onAvatarClickListener = listener;
        return this;
    }

    public OnRelateVideoListener getOnRelateVideoListener() {
        return onRelateVideoListener;
    }

    public FeedConfig setOnRelateVideoListener(OnRelateVideoListener listener) {
        this.onRelateVideoListener = listener;
        return this;
    }

    public interface LikeCallback {
        /** like 为 true 表示这次点击是点赞, false 为取消 */
        void onLike(String videoId, boolean like);
    }

    public interface OnAvatarClickListener {
        void onAvatarClick();
    }

    public interface OnRelateVideoListener {
        void onRelateClick(String videoId);
    }
}
