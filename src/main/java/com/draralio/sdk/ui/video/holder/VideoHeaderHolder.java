/*
 * Header row of a video feed showing the title, provider name and avatar, like count, and follow,
 * comment and share controls. The layout is picked once at construction from feed and player
 * settings. initView looks up the views, hides the like and share blocks when they are disabled,
 * and registers clicks through proxyClick; onClick forwards those clicks with the holder position
 * to an optional OnHeadClickListener. Callers refresh content with updateCpInfo and updateFollow,
 * and can place extra views into the two containers the getters expose.
 */
package com.draralio.sdk.ui.video.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draralio.sdk.common.ui.recycle.BaseViewHolder;
import com.draralio.sdk.common.util.YLMathUtil;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.data.entity.Provider;
import com.draralio.sdk.data.user.YLUser;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.comment.CommentUtil;
import com.draralio.sdk.ui.configs.CommentConfig;
import com.draralio.sdk.ui.configs.FeedConfig;
import com.draralio.sdk.ui.configs.PlayerConfig;
import com.draralio.sdk.uibase.util.ImageLoader;

import java.util.List;

/**
 * feed 流头像, 点赞, 分享等
 */

public class VideoHeaderHolder extends BaseViewHolder<Object> {

    private OnHeadClickListener listener;
    private Button btFollow;
    private TextView mTvTitle, mTvCp, mTvPraise;
    private ImageView mCpImage, mIvPraise;

    private ViewGroup coolContainer;
    private ViewGroup bannerContainer;


    public VideoHeaderHolder(Context context, ViewGroup parent) {
        // The layout id comes from a static method because no instance method may be called in the
        // super constructor's arguments.
        super(context, parent, getLayoutId());
    }

    public void setOnHeadClickListener(OnHeadClickListener listener) {
        this.listener = listener;
    }

    private static int getLayoutId(){
        int id = R.layout.yl_activity_video_header;
        int likeShow = FeedConfig.getInstance().isLikeShow() ? 1 : 0;
        int shareShow = FeedConfig.getInstance().isShareShow() ? 1 : 0;
        int commentShow = PlayerConfig.getInstance().getCommentType().getValue()> 0 ? 1 : 0;
        // The full layout is used only when like, share and comments are all on; for example, like
        // on, share off and comment type 0 gives 1+0+0 = 1, which picks header2.
        if ((likeShow + shareShow + commentShow) < 3) id = R.layout.yl_activity_video_header2;
        return id;
    }

    @Override
    protected void initView() {
        coolContainer = itemView.findViewById(R.id.image_cool_ad);
        bannerContainer = itemView.findViewById(R.id.ui_banner);

        mTvTitle = itemView.findViewById(R.id.ui_video_title);
        mTvCp = itemView.findViewById(R.id.ui_video_cp_name);
        mCpImage = itemView.findViewById(R.id.ui_video_cp_h);
        btFollow = itemView.findViewById(R.id.bt_video_follow);

        mTvPraise = itemView.findViewById(R.id.tv_video_praise);
        mIvPraise = itemView.findViewById(R.id.iv_video_praise);

        proxyClick(btFollow);

        mCpImage.setVisibility(FeedConfig.getInstance().showPlayerAvatar() ? View.VISIBLE : View.GONE);

        // The avatar gets a click handler only when the config allows it; otherwise taps on it are
        // not routed to onClick.
        if (FeedConfig.getInstance().getAvatarClickable()){
            proxyClick(mCpImage);
        }
        View commentView = itemView.findViewById(R.id.layout_comment);
        // The comment block is passed to CommentUtil.check with the SHOW_COMMENT_LIST value and is
        // registered with proxyClick whatever the check does.
        CommentUtil.check(commentView, CommentConfig.CommentType.SHOW_COMMENT_LIST.getValue());
        proxyClick(commentView);

        View layoutPraise = itemView.findViewById(R.id.layout_praise);
        if (FeedConfig.getInstance().isLikeShow()){
            layoutPraise.setVisibility(View.VISIBLE);
            proxyClick(layoutPraise);
        }else {
            layoutPraise.setVisibility(View.GONE);
        }

        View layoutShare = itemView.findViewById(R.id.layout_share);
        if (FeedConfig.getInstance().isShareShow()){
            layoutShare.setVisibility(View.VISIBLE);
            proxyClick(layoutShare);
        }else {
            layoutShare.setVisibility(View.GONE);
        }
    }

    public void updateCpInfo(MediaInfo info) {

        // A null info leaves the previous title, provider and like state on screen.
        if (info == null) return;

        mTvTitle.setText(TextUtils.isEmpty(info.getTitle()) ? "" : info.getTitle());

        if (info.getProvider() != null) {
            mTvCp.setVisibility(View.VISIBLE);
            // Avatar visibility is reapplied here because the else branch hides it when a bound
            // item has no provider.
            mCpImage.setVisibility(FeedConfig.getInstance().showPlayerAvatar() ? View.VISIBLE : View.GONE);
            mTvCp.setText(TextUtils.isEmpty(info.getProvider().getName()) ? "" : info.getProvider().getName());
            ImageLoader.loadCpRound(mCpImage, info.getProvider().getAvatar());
        } else {
            mTvCp.setText("");
            mTvCp.setVisibility(View.GONE);
            mCpImage.setVisibility(View.GONE);
        }

        // The like count and icon are set on every non-null call, so the icon follows this item's
        // liked flag.
        mTvPraise.setText(YLMathUtil.toRoundString(info.getLike_num()));
        if (info.isLike()) mIvPraise.setImageResource(R.drawable.yl_ui_ic_video_praised);
        else mIvPraise.setImageResource(R.drawable.yl_ui_ic_video_praise);
    }

    public void updateFollow(Provider provider) {
        // The follow button appears only for a logged-in user with follow enabled and a non-null
        // provider that is not yet followed; every other case hides it.
        if (YLUser.getInstance().isLogin()&& FeedConfig.getInstance().getFollowShow() && provider != null) {
            if (!provider.isFollowd()) btFollow.setVisibility(View.VISIBLE);
            else btFollow.setVisibility(View.GONE);
        } else {
            btFollow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(Object o, List dataList) {

    }

    @Override
    public void onClick(View v) {
        if (listener != null) listener.onClick(v, viewHolderPosition);
    }

    public ViewGroup getCoolContainer() {
        return coolContainer;
    }

    public ViewGroup getBannerContainer() {
        return bannerContainer;
    }
}
