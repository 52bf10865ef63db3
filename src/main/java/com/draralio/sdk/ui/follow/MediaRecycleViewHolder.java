/*
 * Binds one video item (MediaInfo) to a row that can host a player and wires the row's taps: open
 * the video, the publisher page, comments, share, and a local like toggle. The constructor looks
 * up every view, attaches listeners, applies FeedConfig and PlayerConfig visibility and colors
 * once, and registers a cache listener with MemoryCache. onBindViewHolder then fills the views for
 * each item. The bound item is kept both in mMediaInfo and as a tag on mCpHeaderLayout, and every
 * handler except the row click reads the tag, so those react only after the first bind. Like state
 * is shared between holders through MemoryCache, keyed by video id.
 */
package com.draralio.sdk.ui.follow;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.draralio.sdk.common.util.CacheListener;
import com.draralio.sdk.common.util.FSString;
import com.draralio.sdk.common.util.MemoryCache;
import com.draralio.sdk.common.util.YLMathUtil;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.data.user.YLUser;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.configs.CommentConfig;
import com.draralio.sdk.ui.configs.FeedConfig;
import com.draralio.sdk.ui.configs.PlayerConfig;
import com.draralio.sdk.ui.cp.CpDetailActivity;
import com.draralio.sdk.ui.little.LittlePageConfig;
import com.draralio.sdk.ui.little.YLLittleType;
import com.draralio.sdk.ui.little.YLLittleVideoActivity;
import com.draralio.sdk.uibase.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:视频播放布局，配合播放器与列表进行滑动播放兼容横版短视频播放
 */

public class MediaRecycleViewHolder extends RecyclerView.ViewHolder {
    /**
     * Subclasses resize this container and mStillLayout in their constructors, which works because
     * initView has already run inside this constructor.
     */
    public ViewGroup mPlayerLayout;//播放器容器
    public RelativeLayout mStillLayout;//UI的容器
    public LinearLayout mVideoCell;//标题容器
    private TextView mVideoFrom;//视频的来源标题,如土豆，优酷等
    public TextView mCpNameTv;//视频的发布者名称
    public TextView mMediaTitleTv;//视频标题
    public ImageView mMediaCoverIv;//视频封面
    public TextView mMediaTimeTv;//视频的时间
    public ImageView mPlayIv;//开始按钮
    public ImageView mCpHeaderIv;//发布者封面
    public TextView mPlayCountTv;//播放次数
    public View mPlayCountDivideView;
    public View mInfoLayout;//信息的容器
    public ViewGroup mCpHeaderLayout;//发布者容器

    public ViewGroup likeContainer;//点赞的容器
    public ViewGroup commentContainer;//评论的容器
    public TextView textLike;//点赞文本
    public ImageView imageLike;//点赞的图标
    public TextView textComment;//评论文本
    public ImageView imageComment;//评论图标
    public ImageView imageShare;//分享图标
    public ImageView coverBack;//背景图

    /**
     * Optional; when it is null, a like tap still flips the local state and count.
     */
    public LikeListener likeListener;
    public CacheListener cacheListener;
    /**
     * Set only by onBindViewHolder; it stays null until the first bind, and the row click does
     * nothing while it is null.
     */
    public MediaInfo mMediaInfo;

    public interface LikeListener {
        void likeVideo(MediaInfo mediaInfo);
    }

    public MediaRecycleViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaInfo != null) {
                    // Providers of type 1 go through FeedConfig.jump; any other type, or no
                    // provider, opens YLLittleVideoActivity with a one-item list holding just this
                    // video.
                    if (mMediaInfo.getProvider() != null && mMediaInfo.getProvider().getType() == 1){
                        FeedConfig.jump(v.getContext(),mMediaInfo);
                    }else {
                        List<MediaInfo> mediaInfos = new ArrayList<>();
                        mediaInfos.add(mMediaInfo);
                        LittlePageConfig pageConfig = new LittlePageConfig.Builder().setLittleType(YLLittleType.KS).setMediaList(mediaInfos).build();
                        YLLittleVideoActivity.start(itemView.getContext(),pageConfig);
                    }
                }
            }
        });
        // Must come before the listener setup below, which dereferences the views it assigns.
        initView(itemView);
        mCpHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view is mCpHeaderLayout itself, the same view that onBindViewHolder
                // tags with the item.
                Object object = v.getTag(R.id.yl_media);
                // A provider is required; the publisher page receives its type mod 2, e.g. type 5
                // gives 1.
                if (object instanceof MediaInfo && ((MediaInfo) object).getProvider() != null)
                    CpDetailActivity.start(v.getContext(),((MediaInfo) object).getProvider(), ((MediaInfo) object).getProvider().getType() % 2);
            }
        });
        commentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object object = mCpHeaderLayout.getTag(R.id.yl_media);
                if (object instanceof MediaInfo) {
                    FeedConfig.jump(v.getContext(),((MediaInfo) object));
                }
            }
        });

        likeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A like tap toggles state locally: isLike flips between 1 and 0, like_num moves
                // by one in the same direction, the icon and count text refresh, and the item is
                // written to MemoryCache under its video id.
                Object object = mCpHeaderLayout.getTag(R.id.yl_media);
                if (object instanceof MediaInfo) {
                    if (likeListener != null) {
                        // The listener runs before the flip, so when it is called the item still
                        // carries its previous like state.
                        likeListener.likeVideo((MediaInfo) object);
                    }
                    if (((MediaInfo) object).isLike()) {
                        ((MediaInfo) object).setIsLike(0);
                        // For example, a liked item with 12 likes becomes unliked with 11, and an
                        // unliked one with 12 becomes liked with 13.
                        int num = ((MediaInfo) object).getLike_num() - 1;
                        ((MediaInfo) object).setLike_num(num);
                        imageLike.setImageResource(FeedConfig.getInstance().getUnLikeDrawable());
                    } else {
                        ((MediaInfo) object).setIsLike(1);
                        int num = ((MediaInfo) object).getLike_num() + 1;
                        ((MediaInfo) object).setLike_num(num);
                        imageLike.setImageResource(FeedConfig.getInstance().getLikeDrawable());
                    }
                    textLike.setText(YLMathUtil.toRoundString(((MediaInfo) object).getLike_num()));
                    // This cached copy is what onBindViewHolder reads back to restore the like
                    // flag for logged-out users.
                    MemoryCache.getInstance().put(((MediaInfo) object).getVideo_id(), ((MediaInfo) object));
                }
            }
        });
        // These visibility choices are read once per holder, so later FeedConfig or PlayerConfig
        // changes reach only holders created afterwards.
        if (FeedConfig.getInstance().isLikeShow()){
            likeContainer.setVisibility(View.VISIBLE);
        }else {
            likeContainer.setVisibility(View.GONE);
        }
        // The comment row shows when the configured comment type's value is at least that of
        // SHOW_COMMENT_LIST; lower values hide it.
        if (PlayerConfig.getInstance().getCommentType().getValue() >= CommentConfig.CommentType.SHOW_COMMENT_LIST.getValue()){
            commentContainer.setVisibility(View.VISIBLE);
        }else {
            commentContainer.setVisibility(View.GONE);
        }

        if (FeedConfig.getInstance().isShareShow()){
            imageShare.setVisibility(View.VISIBLE);
        }else {
            imageShare.setVisibility(View.GONE);
        }
        imageShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object object = mCpHeaderLayout.getTag(R.id.yl_media);
                if (object instanceof MediaInfo) {
                    FeedConfig.getInstance().onShare(imageShare.getContext(),(MediaInfo) object);
                }
            }
        });
        // Handles changes reported for cached items (it is registered at the end of the
        // constructor). It ignores the change when it is the very instance shown here or carries
        // another video id; otherwise it copies the like flag and moves the count by one toward
        // it.
        cacheListener = new CacheListener() {
            @Override
            public void onCacheMediaChange(MediaInfo mInfo) {
                Object object = mCpHeaderLayout.getTag(R.id.yl_media);
                if (object instanceof MediaInfo) {
                    // This compares references: the same instance needs no copying because it was
                    // already changed in place, e.g. by this holder's own like tap.
                    if (mInfo != object) {
                        if (mInfo.getVideo_id().equals(((MediaInfo) object).getVideo_id())) {
                            ((MediaInfo) object).setIsLike(mInfo.getIsLike());
                            if (((MediaInfo) object).isLike()) {
                                ((MediaInfo) object).setLike_num(((MediaInfo) object).getLike_num() + 1);
                                imageLike.setImageResource(FeedConfig.getInstance().getLikeDrawable());
                            } else {
                                ((MediaInfo) object).setLike_num(((MediaInfo) object).getLike_num() - 1);
                                imageLike.setImageResource(FeedConfig.getInstance().getUnLikeDrawable());
                            }
                            textLike.setText(YLMathUtil.toRoundString(((MediaInfo) object).getLike_num()));
                        }
                    }
                }
            }
        };
        // Icons and text colors come from FeedConfig once at construction, not on each bind.
        imageComment.setImageResource(FeedConfig.getInstance().getCommentDrawable());
        imageShare.setImageResource(FeedConfig.getInstance().getShareDrawable());
        mVideoFrom.setTextColor(ContextCompat.getColor(mVideoFrom.getContext(), FeedConfig.getInstance().getTextFromColor()));
        mCpNameTv.setTextColor(ContextCompat.getColor(mCpNameTv.getContext(), FeedConfig.getInstance().getTextAuthorColor()));
        textLike.setTextColor(ContextCompat.getColor(textLike.getContext(), FeedConfig.getInstance().getTextNumColor()));
        textComment.setTextColor(ContextCompat.getColor(textComment.getContext(), FeedConfig.getInstance().getTextNumColor()));
        // Registered last, once every field the listener touches has been set.
        MemoryCache.getInstance().addListener(cacheListener);
    }

    /**
     * Assigns every view field from the inflated yl_item_media layout; the constructor's listener
     * and color setup needs each of these ids to be present.
     */
    private void initView(View view) {
        mPlayerLayout = view.findViewById(R.id.layout_player);
        mStillLayout = view.findViewById(R.id.layout_content);
        mCpNameTv = view.findViewById(R.id.tv_cp_name);
        mMediaTitleTv = view.findViewById(R.id.tv_media_title);
        mMediaCoverIv = view.findViewById(R.id.iv_media_cover);
        mMediaTimeTv = view.findViewById(R.id.tv_media_video_time);
        mPlayCountTv = view.findViewById(R.id.tv_media_play_count);
        mPlayIv = view.findViewById(R.id.iv_media_play);
        mCpHeaderIv = view.findViewById(R.id.iv_cp_head);
        mInfoLayout = view.findViewById(R.id.layout_info);
        mCpHeaderLayout = view.findViewById(R.id.layout_cp_header);
        mVideoCell = view.findViewById(R.id.layout_videocell);
        mPlayCountDivideView = view.findViewById(R.id.v_play_count_divide);
        imageLike = view.findViewById(R.id.ic_like);
        imageComment = view.findViewById(R.id.ic_comment);
        imageShare = view.findViewById(R.id.ic_share);
        textLike = view.findViewById(R.id.tv_like);
        textComment = view.findViewById(R.id.tv_comment);
        likeContainer = view.findViewById(R.id.rl_like);
        commentContainer = view.findViewById(R.id.rl_comment);
        coverBack = view.findViewById(R.id.iv_media_back);
        mVideoFrom = view.findViewById(R.id.text_from);
    }

    /**
     * Fills the row from the item; only a MediaInfo replaces mMediaInfo.
     */
    public void onBindViewHolder(int position, Object data) {
        if (data instanceof MediaInfo)
            mMediaInfo = (MediaInfo) data;
        // For logged-out users the cached like flag overrides the one in the data, so a local like
        // survives rebinding and refreshed data with the same video id; like_num still comes from
        // the data.
        if (!YLUser.getInstance().isLogin() && MemoryCache.getInstance().getMediaInfo(mMediaInfo.getVideo_id()) != null)
            mMediaInfo.setIsLike(MemoryCache.getInstance().getMediaInfo(mMediaInfo.getVideo_id()).getIsLike());
        mMediaTitleTv.setText(mMediaInfo.getTitle());
        ImageLoader.loadWithDefault(mMediaCoverIv, mMediaInfo.getImage(), R.drawable.yl_ui_bg_video_place_holder);
        mMediaTimeTv.setText(FSString.formatDuration(mMediaInfo.getDuration()));

        // The play count and its divider are hidden on every bind.
        mPlayCountDivideView.setVisibility(View.GONE);
        mPlayCountTv.setVisibility(View.GONE);

        // The name and avatar appear only when a provider exists with both a non-empty id and a
        // non-empty name; otherwise both are hidden.
        if (mMediaInfo.getProvider() == null
                || TextUtils.isEmpty(mMediaInfo.getProvider().getId())
                || TextUtils.isEmpty(mMediaInfo.getProvider().getName())) {
            mCpNameTv.setVisibility(View.GONE);
            mCpHeaderIv.setVisibility(View.GONE);
        } else {
            mCpNameTv.setVisibility(View.VISIBLE);
            mCpHeaderIv.setVisibility(View.VISIBLE);
            mCpNameTv.setText(mMediaInfo.getProvider().getName());
            ImageLoader.loadCpRound(mCpHeaderIv, mMediaInfo.getProvider().getAvatar());
        }
        if (mMediaInfo.isLike())
            imageLike.setImageResource(FeedConfig.getInstance().getLikeDrawable());
        else
            imageLike.setImageResource(FeedConfig.getInstance().getUnLikeDrawable());
        // This tag is what the header, comment, like and share handlers and the cache listener
        // read as the current item.
        mCpHeaderLayout.setTag(R.id.yl_media, mMediaInfo);
        mStillLayout.setVisibility(View.VISIBLE);
        textLike.setText(YLMathUtil.toRoundString(mMediaInfo.getLike_num()));
        textComment.setText(YLMathUtil.toRoundString(mMediaInfo.getComment_num()));
    }

    /**
     * Replaces any earlier listener; passing null turns off the callback while like taps keep
     * working.
     */
    public void setLikeListener(LikeListener listener) {
        this.likeListener = listener;
    }


}
