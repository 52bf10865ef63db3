/*
 * List row for a media item: a rounded cover sized from the screen width, the title, the duration
 * and, when the provider has an id and a name, the provider name. The constructor fixes the cover
 * size once, and onBindViewHolder fills the text and image for each MediaInfo.
 */
package com.draralio.sdk.ui.video.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draralio.sdk.common.ui.recycle.BaseViewHolder;
import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.common.util.FSString;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.uibase.util.ImageLoader;
import com.draralio.sdk.uibase.util.UiUtil;

import java.util.List;

public class VideoItemHolder extends BaseViewHolder<MediaInfo> {

    private ViewGroup parent;
    public TextView mCpNameTv, mMediaTitleTv, videoTime;
    public ImageView mMediaCoverIv, mCpHeaderIv;
    public ViewGroup mPlayerLayout;

    public VideoItemHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.yl_item_media_detail);
        int paddingLeft = 0;
        int paddingRight = 0;
        if (parent != null){
            paddingLeft = parent.getPaddingLeft();
        }
        if (parent != null){
            paddingRight = parent.getPaddingRight();
        }
        // The cover width is 35% of the screen width minus the parent's horizontal padding, with a
        // 16:9 height; for example, a 1080 px screen with 24 px padding on each side gives 1032,
        // then 361 wide and 361*9/16 = 203 high.
        int width = FSScreen.getScreenWidth(itemView.getContext()) - paddingLeft - paddingRight;
        width = (int) (width*0.35);
        int height = width*9/16;
        ViewGroup.LayoutParams pmsCover = mMediaCoverIv.getLayoutParams();
        pmsCover.width= width;
        pmsCover.height = height;
        mMediaCoverIv.setLayoutParams(pmsCover);
    }
    @Override
    protected void initView() {
        // The constructor body reads mMediaCoverIv, so these lookups must already have run by the
        // time it sizes the cover.
        mCpNameTv = itemView.findViewById(R.id.tv_cp_name);
        mMediaTitleTv = itemView.findViewById(R.id.tv_media_title);
        mMediaCoverIv = itemView.findViewById(R.id.iv_media_cover);
        mCpHeaderIv = itemView.findViewById(R.id.iv_cp_head);
        mPlayerLayout = itemView.findViewById(R.id.layout_player);
        videoTime = itemView.findViewById(R.id.tv_video_time);
    }

    @Override
    public void onBindViewHolder(MediaInfo mediaInfo, List<MediaInfo> dataList) {

        // A null item returns early and leaves the previous row content in place.
        if (mediaInfo == null) return;

        mMediaTitleTv.setText(mediaInfo.getTitle());
        ImageLoader.loadRound(mMediaCoverIv, mediaInfo.getImage(), UiUtil.dip2px(mMediaCoverIv.getContext(), 5.0F),R.drawable.yl_ui_bg_video_place_holder);
        // The name is hidden unless the provider exists with a non-empty id and name, so a
        // recycled row drops any stale name.
        if (mediaInfo.getProvider()!=null&&!TextUtils.isEmpty(mediaInfo.getProvider().getId()) && !TextUtils.isEmpty(mediaInfo.getProvider().getName())) {
            mCpNameTv.setVisibility(View.VISIBLE);
            mCpNameTv.setText(mediaInfo.getProvider().getName());
        } else {
            mCpNameTv.setVisibility(View.GONE);
        }
        videoTime.setText(FSString.formatDuration(mediaInfo.getDuration()));
    }


}
