/*
 * Binds one video item of the feed: initView looks up the item's views once, applies colours and
 * icons from FeedConfig, sizes the media area to the screen width at 16:9 and chooses which action
 * areas are visible and forwarded through proxyClick. The full bind fills the title, cover,
 * duration, provider, like and comment counts and album bar from a MediaInfo. The presenter calls
 * upDateLikeInfo and the payload bind to redraw the like or comment part alone after it changes
 * those counts on the same MediaInfo.
 */
package com.draralio.sdk.ui.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.draralio.sdk.common.ui.recycle.BaseViewHolder;
import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.common.util.FSString;
import com.draralio.sdk.common.util.YLMathUtil;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.reprotlib.ReporterEngine;
import com.draralio.sdk.reprotlib.body.UserEvent;
import com.draralio.sdk.reprotlib.body.UserPage;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.album.view.AlbumViewBottom;
import com.draralio.sdk.ui.configs.CommentConfig;
import com.draralio.sdk.ui.configs.FeedConfig;
import com.draralio.sdk.ui.configs.PlayerConfig;
import com.draralio.sdk.uibase.util.ImageLoader;

import java.util.List;

public class YLFeedViewHolder extends BaseViewHolder<MediaInfo> {
    public ViewGroup contentContainer;
    ImageView playIcon;

    private ImageView cpHeader, mediaCover;
    private TextView cpName;
    private TextView mediaTime, mediaTitle, playCountTv, textLike, textComment, videoFrom;
    private View playCountDivide;
    private AlbumViewBottom bottomAlbum;
    private ImageView imageLike;

    public YLFeedViewHolder(Context context, ViewGroup parent, int resourceID) {
        super(context, parent, resourceID);
    }

    /**
     * Styling and visibility here are read from FeedConfig and PlayerConfig once, when the holder
     * is created, so later config changes only reach newly created holders.
     */
    @Override
    protected void initView() {
        ViewGroup contentHeadLayout = itemView.findViewById(R.id.layout_cp_header);
        cpName = itemView.findViewById(R.id.tv_cp_name);
        mediaTitle = itemView.findViewById(R.id.tv_media_title);
        mediaCover = itemView.findViewById(R.id.iv_media_cover);
        mediaTime = itemView.findViewById(R.id.tv_media_video_time);
        playCountTv = itemView.findViewById(R.id.tv_media_play_count);
        cpHeader = itemView.findViewById(R.id.iv_cp_head);
        videoFrom = itemView.findViewById(R.id.text_from);
        playCountDivide = itemView.findViewById(R.id.v_play_count_divide);
        imageLike = itemView.findViewById(R.id.ic_like);
        ImageView imageComment = itemView.findViewById(R.id.ic_comment);
        ImageView imageShare = itemView.findViewById(R.id.ic_share);
        textLike = itemView.findViewById(R.id.tv_like);
        textComment = itemView.findViewById(R.id.tv_comment);

        ViewGroup likeGroup = itemView.findViewById(R.id.rl_like);
        bottomAlbum = itemView.findViewById(R.id.album_bottom_view);
        playIcon = itemView.findViewById(R.id.iv_media_play);

        //颜色
        videoFrom.setTextColor(ContextCompat.getColor(videoFrom.getContext(), FeedConfig.getInstance().getTextFromColor()));
        cpName.setTextColor(ContextCompat.getColor(cpName.getContext(), FeedConfig.getInstance().getTextAuthorColor()));
        textLike.setTextColor(ContextCompat.getColor(textLike.getContext(), FeedConfig.getInstance().getTextNumColor()));
        textComment.setTextColor(ContextCompat.getColor(textComment.getContext(), FeedConfig.getInstance().getTextNumColor()));
        imageComment.setImageResource(FeedConfig.getInstance().getCommentDrawable());
        imageShare.setImageResource(FeedConfig.getInstance().getShareDrawable());
        bottomAlbum.setBackgroundColor(ContextCompat.getColor(textComment.getContext(), FeedConfig.getInstance().getAlbumBackgroundColor()));

        contentContainer = itemView.findViewById(R.id.layout_item_container);
        View rlCommentGroup = itemView.findViewById(R.id.rl_comment);

        ViewGroup.LayoutParams params = contentContainer.getLayoutParams();
        // Width is the full screen width and height is width * 9 / 16 with integer division, e.g.
        // 1080 wide gives 607 high.
        params.width = FSScreen.getScreenWidth(itemView.getContext());
        params.height = params.width * 9 / 16;
        contentContainer.setLayoutParams(params);

        View content = itemView.findViewById(R.id.layout_content);
        ViewGroup.LayoutParams contentParams = content.getLayoutParams();
        contentParams.width = FSScreen.getScreenWidth(itemView.getContext());
        contentParams.height = contentParams.width * 9 / 16;
        content.setLayoutParams(contentParams);

        cpHeader.setVisibility(FeedConfig.getInstance().showPlayerAvatar() ? View.VISIBLE : View.GONE);

        // When avatars are not clickable, the header is still made clickable but is not passed to
        // proxyClick, so its taps are not forwarded.
        if (FeedConfig.getInstance().getAvatarClickable()) {
            proxyClick(contentHeadLayout);
        } else {
            contentHeadLayout.setClickable(true);
        }

        if (FeedConfig.getInstance().isLikeShow()) {
            proxyClick(likeGroup);
            likeGroup.setVisibility(View.VISIBLE);
        } else {
            likeGroup.setVisibility(View.GONE);
        }

        if (FeedConfig.getInstance().isShareShow()) {
            proxyClick(imageShare);
            imageShare.setVisibility(View.VISIBLE);
        } else {
            imageShare.setVisibility(View.GONE);
        }

        // The comment area appears only when the configured comment type's value is at least that
        // of SHOW_COMMENT_LIST.
        if (PlayerConfig.getInstance().getCommentType().getValue() >= CommentConfig.CommentType.SHOW_COMMENT_LIST.getValue()) {
            rlCommentGroup.setVisibility(View.VISIBLE);
            proxyClick(rlCommentGroup);
        } else {
            rlCommentGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(MediaInfo info, List dataList) {
        mediaTitle.setText(info.getTitle());
        ImageLoader.loadWithDefault(mediaCover, info.getImage(), R.drawable.yl_ui_bg_video_place_holder);

        mediaTime.setText(FSString.formatDuration(info.getDuration()));

        // The play count and its divider are hidden on every bind.
        playCountDivide.setVisibility(View.GONE);
        playCountTv.setVisibility(View.GONE);


        // A provider with no id or no name hides the name and clears the avatar, so a recycled
        // holder does not keep the previous item's avatar.
        if (info.getProvider() == null
                || TextUtils.isEmpty(info.getProvider().getId())
                || TextUtils.isEmpty(info.getProvider().getName())) {
            cpName.setVisibility(View.GONE);
            cpHeader.setImageDrawable(null);
        } else {
            cpName.setVisibility(View.VISIBLE);
            cpName.setText(info.getProvider().getName());
            ImageLoader.loadCpRound(cpHeader, info.getProvider().getAvatar());
        }
        // Same like icon and count logic as upDateLikeInfo, which the presenter calls after
        // toggling a like.
        if (info.isLike()) {
            imageLike.setImageResource(FeedConfig.getInstance().getLikeDrawable());
        } else {
            imageLike.setImageResource(FeedConfig.getInstance().getUnLikeDrawable());
        }
        textLike.setText(YLMathUtil.toRoundString(info.getLike_num()));
        textComment.setText(YLMathUtil.toRoundString(info.getComment_num()));

        // An album-show event is reported on every bind of an item with album info, including
        // rebinds after scrolling.
        if (info.getAlbumInfo() != null) {
            bottomAlbum.setVisibility(View.VISIBLE);
            bottomAlbum.setAlbumTitle(info.getAlbumInfo().getDisplay());
            bottomAlbum.loadIcon(info.getAlbumInfo().getIcon());
            ReporterEngine.instance().reportAlbumEvent(UserPage.PPLAY,
                    UserEvent.ALBUM_SHOW,
                    info.getAlbumInfo().getAlbum_id(), info.getVideo_id(),
                    info.getAlbumInfo().getOrder_num());
        } else {
            bottomAlbum.setVisibility(View.GONE);
        }
    }

    public void upDateLikeInfo(MediaInfo info) {
        if (info.isLike()) {
            imageLike.setImageResource(FeedConfig.getInstance().getLikeDrawable());
        } else {
            imageLike.setImageResource(FeedConfig.getInstance().getUnLikeDrawable());
        }
        textLike.setText(YLMathUtil.toRoundString(info.getLike_num()));
    }


    @Override
    public void onBindViewHolder(MediaInfo info, List<MediaInfo> dataList, List<Object> payloads) {
        // Only the first payload is checked; the like payload changes nothing here, and an empty,
        // null or unrecognised payload list leaves the holder as it was.
        if (payloads != null && payloads.size() > 0) {
            Object payload = payloads.get(0);
            if (payload instanceof Integer) {
                int payloadValue = (Integer) payload;
                if (payloadValue == R.id.yl_payload_like) {

                } else if (payloadValue == R.id.yl_payload_comment) {
                    textComment.setText(YLMathUtil.toRoundString(info.getComment_num()));
                }
            }
        }
    }
}
