/*
 * Binds one album entry in a recycled list: a rounded thumbnail, the title prefixed by the album's
 * order description, a formatted duration and a rounded like count. The row is highlighted when
 * its video id matches the current item of the AlbumDataModel given to the holder, so a row only
 * shows the new highlight once it is bound again. The style constant only changes the thumbnail
 * size.
 */
package com.draralio.sdk.ui.album;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;

import com.draralio.sdk.common.ui.recycle.BaseViewHolder;
import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.common.util.YLMathUtil;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.uibase.util.ImageLoader;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class AlbumItemHolder extends BaseViewHolder<MediaInfo> {
    public static final int STYLE_PGC = 1;
    public static final int STYLE_UGC = 2;

    @IntDef(value = { STYLE_PGC, STYLE_UGC })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Style {}

    private ImageView mImageView;
    private TextView mTitle;
    private TextView mTime;
    private TextView mLikeNumber;

    private RelativeLayout mRoot;

    private AlbumDataModel albumDataModel;

    public void setAlbumDataModel(AlbumDataModel albumDataModel) {
        this.albumDataModel = albumDataModel;
    }

    public AlbumItemHolder(Context context, ViewGroup parent, int layoutID) {
        super(context, parent, layoutID);
    }

    /**
     * Only STYLE_PGC resizes the thumbnail, to 120 by 68 dp converted to pixels; STYLE_UGC keeps
     * the inflated size. Before initView has found the image view this does nothing.
     */
    public void setStyle(@Style int style) {
        if (mImageView == null) {
            return;
        }
        if (style == STYLE_PGC) {
            ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
            lp.width = FSScreen.dip2px(mImageView.getContext(), 120);
            lp.height = FSScreen.dip2px(mImageView.getContext(), 68);
        }
    }


    @Override
    protected void initView() {
        mRoot = itemView.findViewById(R.id.item_root);
        mImageView = itemView.findViewById(R.id.img_album_item);
        mTitle = itemView.findViewById(R.id.item_album_title);
        mTime = itemView.findViewById(R.id.item_album_time);
        mLikeNumber = itemView.findViewById(R.id.item_album_likenum);
    }


    @Override
    public void onBindViewHolder(MediaInfo mediaInfo, List<MediaInfo> dataList) {
        // Items without album info are shown empty, since the title needs their order description.
        if (mediaInfo == null || mediaInfo.getAlbumInfo() == null){
            // Every view is cleared because the holder is reused and would otherwise keep showing
            // the previous row's content.
            mImageView.setImageDrawable(null);
            mTitle.setText("");
            mTime.setText("");
            mLikeNumber.setText("");
            mRoot.setBackgroundColor(Color.parseColor("#00000000"));
            return;
        }
        ImageLoader.loadRound(mImageView, mediaInfo.getImage(), FSScreen.dip2px(mImageView.getContext(), 3));
        mTitle.setText(mediaInfo.getAlbumInfo().getOrder_desc() + mediaInfo.getTitle());
        // The duration is cast to whole int seconds before it is formatted.
        mTime.setText(YLMathUtil.secondTimeToString((int) mediaInfo.getDuration()));
        mLikeNumber.setText(YLMathUtil.toRoundString(mediaInfo.getLike_num()));

        if (isSelect(mediaInfo)) {
            mRoot.setBackgroundColor(Color.parseColor("#33ffffff"));
        } else {
            mRoot.setBackgroundColor(Color.parseColor("#00000000"));
        }
    }

    private boolean isSelect(MediaInfo mediaInfo) {
        // Matches by video id rather than by object, so a different MediaInfo instance for the
        // same video is still highlighted. Without a data model or a current item, no row is
        // highlighted.
        return albumDataModel != null && albumDataModel.currentMedia != null && TextUtils.equals(albumDataModel.currentMedia.getVideo_id(), mediaInfo.getVideo_id());
    }
}
