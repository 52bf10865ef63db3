/*
 * Album info row: initView tints the container backgrounds with translucent grays, sets a gray
 * heart icon and routes clicks on the whole item through proxyClick to onClick. onClick forwards
 * each click with the holder position to an optional OnHeadClickListener. Adapter binding leaves
 * the view untouched. Callers fill the row by passing a MediaInfo to updateAlbumInfo, which does
 * nothing unless both the info and its album info are non-null.
 */
package com.draralio.sdk.ui.video.holder;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draralio.sdk.common.ui.recycle.BaseViewHolder;
import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.common.util.YLMathUtil;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.uibase.util.ImageLoader;

import java.util.List;

/**
 * 合集信息 ViewHolder
 */

public class VideoAlbumHolder extends BaseViewHolder<Object> {

    /**
     * Optional; while it is null, clicks on the item are ignored.
     */
    private OnHeadClickListener clickListener;

    public VideoAlbumHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.yl_activity_video_album);
    }

    public void setOnHeadClickListener(OnHeadClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    protected void initView() {
        // Backgrounds use fixed ARGB grays, with the inner album content (alpha 0x44) more opaque
        // than the item root (alpha 0x22).
        View viewAlbumContent = itemView.findViewById(R.id.album_content);
        viewAlbumContent.setBackgroundColor(Color.parseColor("#44999999"));

        View viewRoot = itemView.findViewById(R.id.item_root);
        viewRoot.setBackgroundColor(Color.parseColor("#22999999"));

        ImageView imgHeart = itemView.findViewById(R.id.img_item_heart);
        imgHeart.setImageResource(R.drawable.yl_icon_herat_gry);
        proxyClick(itemView);
    }

    @Override
    public void onBindViewHolder(Object o, List<Object> dataList) {

    }

    public void updateAlbumInfo(MediaInfo info){
        if (info != null && info.getAlbumInfo() != null){
            TextView textTitle = itemView.findViewById(R.id.text_album_title);
            textTitle.setTextColor(itemView.getResources().getColor(R.color.yl_color_3));
            textTitle.setText(info.getAlbumInfo().getDisplay());

            ImageView image = itemView.findViewById(R.id.img_album_item);
            // The cover is sized to 120 by 68 dp, converted to pixels for this context, and loaded
            // with 3 dp rounded corners.
            ViewGroup.LayoutParams pmsImage = image.getLayoutParams();
            pmsImage.width = FSScreen.dip2px(itemView.getContext(), 120);
            pmsImage.height = FSScreen.dip2px(itemView.getContext(), 68);
            ImageLoader.loadRound(image, info.getImage(), FSScreen.dip2px(itemView.getContext(), 3));

            TextView itemTitle = itemView.findViewById(R.id.item_album_title);
            itemTitle.setTextColor(itemView.getResources().getColor(R.color.yl_color_3));
            // The episode line is the album order description followed directly by the media
            // title, with no separator.
            itemTitle.setText(info.getAlbumInfo().getOrder_desc()+info.getTitle());

            TextView textTime = itemView.findViewById(R.id.item_album_time);
            textTime.setTextColor(itemView.getResources().getColor(R.color.yl_color_9));
            // The duration is cast to int before it is formatted as time text.
            textTime.setText(YLMathUtil.secondTimeToString((int)info.getDuration()));

            TextView textLikeNum = itemView.findViewById(R.id.item_album_likenum);
            textLikeNum.setTextColor(itemView.getResources().getColor(R.color.yl_color_9));
            textLikeNum.setText(YLMathUtil.toRoundString(info.getLike_num()));

            ImageView imageFace = itemView.findViewById(R.id.img_album);
            ImageLoader.load(imageFace, info.getAlbumInfo().getIcon());

        }
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) clickListener.onClick(v, viewHolderPosition);
    }
}
