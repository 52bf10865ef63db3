/*
 * Binds one search result to a grid cell. initView caches the child views once, and
 * onBindViewHolder fills them from a MediaInfo on each bind. Binding reads the width from
 * layoutManager, so setLayoutManager must be called before the first bind. The cover is sized to
 * half the grid width, with a height of 1.46 times that width.
 */
package com.draralio.sdk.ui.search.result;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.draralio.sdk.common.ui.recycle.BaseViewHolder;
import com.draralio.sdk.common.util.YLMathUtil;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.uibase.util.ImageLoader;

import java.util.List;

public class SearchResultHolder extends BaseViewHolder<MediaInfo> {

    private ImageView mImgCover;
    private TextView mTvTitle;
    /**
     * Supplies the grid width used to size the cover. It is null until setLayoutManager is called,
     * and binding does not check for that.
     */
    private GridLayoutManager layoutManager;
    private ViewGroup stillLayout;
    private ImageView play;
    private TextView cpName;
    private TextView likeCount;
    private ImageView avatar;
    private RelativeLayout avatarContainer;

    public SearchResultHolder(Context ctx, ViewGroup parent, int layoutID) {
        super(ctx, parent, layoutID);
    }

    @Override
    protected void initView() {
        mTvTitle = itemView.findViewById(R.id.title);
        mImgCover = itemView.findViewById(R.id.cover);
        stillLayout = itemView.findViewById(R.id.layout_content);
        play = itemView.findViewById(R.id.ic_play);
        cpName = itemView.findViewById(R.id.cpname);
        likeCount = itemView.findViewById(R.id.tv_like_count);
        avatar = itemView.findViewById(R.id.ic_head);
        avatarContainer = itemView.findViewById(R.id.rl_head);
    }

    @Override
    public void onBindViewHolder(MediaInfo item, List<MediaInfo> dataList) {
        // A null item returns before anything is set, so the cell keeps whatever it showed from
        // its previous bind.
        if(item == null)
            return;

        ViewGroup.LayoutParams params = mImgCover.getLayoutParams();
        // For example, a grid 720 wide gives a cover 360 wide and (int)(360 * 1.46) = 525 tall,
        // with the fraction truncated.
        int width = layoutManager.getWidth();
        params.width = width / 2;
        params.height = (int)(params.width * 1.46);
        mImgCover.setLayoutParams(params);

        mTvTitle.setText(item.getTitle());
        ImageLoader.load(mImgCover, item.getImage());

        // Without a provider, the name and avatar are hidden.
        if (item.getProvider() != null) {
            cpName.setVisibility(View.VISIBLE);
            avatar.setVisibility(View.VISIBLE);
            cpName.setText(item.getProvider().getName());
            ImageLoader.loadCpRound(avatar, item.getProvider().getAvatar());
        } else {
            cpName.setVisibility(View.GONE);
            avatar.setVisibility(View.GONE);
        }
        likeCount.setText(YLMathUtil.toRoundString(item.getLike_num()));
        // Stores the bound item on the avatar container under R.id.yl_media, so code that has only
        // that view can get the media back.
        avatarContainer.setTag(R.id.yl_media, item);
    }

    public void setLayoutManager(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }
}
