/*
 * Sizes the shared media row for portrait video and adds a blurred background. The constructor
 * makes the still-UI and player containers full screen width, with a height of width × 0.59 ×
 * 1.69. It narrows the cover image to 0.59 of the width at that same height and center-crops it.
 * onBindViewHolder then loads a blurred copy of the cover image into the background view.
 */
package com.draralio.sdk.ui.follow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.uibase.util.ImageLoader;

/**
 * Description: 竖版的视频播放布局
 */

public class MediaRecycleVViewHolder extends MediaRecycleViewHolder {

    public MediaRecycleVViewHolder(View itemView) {
        super(itemView);
        int width = FSScreen.getScreenWidth(itemView.getContext());
        // For a 1080-pixel width, 1080 × 0.59 = 637.2, and × 1.69 gives 1076.868, which is
        // truncated to 1076; the cover width on the line below becomes 637.
        int height = (int) (width * 0.59f * 1.69);
        ViewGroup.LayoutParams params = mStillLayout.getLayoutParams();
        params.width = width;
        params.height = height;
        mStillLayout.setLayoutParams(params);
        // The cast holds only while the cover image's parent in yl_item_media is a RelativeLayout;
        // otherwise it throws ClassCastException.
        RelativeLayout.LayoutParams imageparams = (RelativeLayout.LayoutParams) mMediaCoverIv.getLayoutParams();
        imageparams.height = height;
        imageparams.width = (int) (width * 0.59f);
        mMediaCoverIv.setLayoutParams(imageparams);
        mMediaCoverIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ViewGroup.LayoutParams layoutParams = mPlayerLayout.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        mPlayerLayout.setLayoutParams(layoutParams);
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup root) {
        View view = LayoutInflater.from(root.getContext()).inflate(R.layout.yl_item_media, null, false);
        return new MediaRecycleVViewHolder(view);
    }

    @Override
    public void onBindViewHolder(int position, Object item) {
        // The base bind must run first, because it sets mMediaInfo, whose image is read next.
        super.onBindViewHolder(position, item);
        ImageLoader.loadBlur(coverBack, mMediaInfo.getImage(), 10, 2);
    }
}
