/*
 * Sizes the shared media row for landscape video by giving the still-UI container and the player
 * container the full screen width and a height of 9/16 of it. This is done once in the
 * constructor, after the base class has looked up those views.
 */
package com.draralio.sdk.ui.follow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.ui.R;

/**
 * Description:横版的视频播放布局
 */

public class MediaRecycleHViewHolder extends MediaRecycleViewHolder {

    public MediaRecycleHViewHolder(View itemView) {
        super(itemView);
        int width = FSScreen.getScreenWidth(itemView.getContext());
        // Multiplying before dividing keeps integer precision; a 1080-pixel width gives 9720 / 16
        // = 607.
        int height = width * 9 / 16;
        ViewGroup.LayoutParams params = mStillLayout.getLayoutParams();
        params.width = width;
        params.height = height;
        mStillLayout.setLayoutParams(params);
        ViewGroup.LayoutParams layoutParams = mPlayerLayout.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        mPlayerLayout.setLayoutParams(layoutParams);
    }

    public static RecyclerView.ViewHolder createViewHolder(ViewGroup root) {
        View view = LayoutInflater.from(root.getContext()).inflate(R.layout.yl_item_media, null, false);
        return new MediaRecycleHViewHolder(view);
    }
}
