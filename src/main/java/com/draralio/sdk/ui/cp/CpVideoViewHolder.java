/*
 * Shows a MediaInfo item as a grid cell with a cover image and a like count, sized to a third of
 * the screen width. Each inner holder registers a listener with the shared MemoryCache when it is
 * created. When a cached item with the same video id changes, that listener updates the bound item
 * and its count text in place. The isUgc flag, set through setUgc before binding, picks between a
 * stretched cover with a placeholder and a centered cover with a blurred copy.
 */
package com.draralio.sdk.ui.cp;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draralio.sdk.common.util.CacheListener;
import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.common.util.MemoryCache;
import com.draralio.sdk.common.util.YLMathUtil;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.uibase.ui.adapter.viewholder.ItemViewHolder;
import com.draralio.sdk.uibase.util.ImageLoader;

public class CpVideoViewHolder extends ItemViewHolder<MediaInfo, CpVideoViewHolder.InnerViewHolder> {
    /**
     * Defaults to true, so cells use the stretched UGC look unless setUgc(false) is called.
     */
    private boolean isUgc = true;

    @Override
    public InnerViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.yl_cpdetail_holder, null);
        InnerViewHolder holder = new InnerViewHolder(view);
        // The listener is added once per created holder, not per bind. It always compares against
        // the holder's current mediaInfo, so it follows whichever item was bound last.
        MemoryCache.getInstance().addListener(holder.cacheListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(InnerViewHolder holder, int position, MediaInfo item) {
        if (item == null) return;
        // Kept so the cache listener can match video ids and write like changes into this item.
        holder.mediaInfo = item;
        ViewGroup.LayoutParams params = holder.cover.getLayoutParams();
        int width = FSScreen.getScreenWidth(holder.cover.getContext());
        params.width = width / 3;
        // A screen 1080 px wide gives a width of 360 and a height of (int) 525.6 = 525.
        params.height = (int) (params.width * 1.46);
        holder.cover.setLayoutParams(params);
        // The same params object goes to both image views, so the cover and its blurred copy
        // always share one size.
        holder.coverBlur.setLayoutParams(params);
        holder.likeCount.setText(YLMathUtil.toRoundString(item.getLike_num()));
        if (!isUgc) {
            ImageLoader.load(holder.cover, item.getImage());
            ImageLoader.loadBlur(holder.coverBlur, item.getImage(), 10, 1);
            holder.cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            holder.cover.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageLoader.loadWithDefault(holder.cover, item.getImage(), R.drawable.yl_ui_bg_video_place_holder_vertical);
        }
    }

    public void setUgc(boolean ugc) {
        isUgc = ugc;
    }

    public class InnerViewHolder extends RecyclerView.ViewHolder {
        public ImageView cover;
        public ImageView coverBlur;
        public TextView likeCount;

        public MediaInfo mediaInfo;

        private CacheListener cacheListener = new CacheListener() {
            @Override
            public void onCacheMediaChange(MediaInfo mi) {
                // TextUtils.equals treats two null ids as equal, so a null-id change also updates
                // a null-id item.
                if (!TextUtils.equals(mi.getVideo_id(), mediaInfo.getVideo_id())) return;
                // The like count and like state are copied into the bound item, so a later rebind
                // of that item shows the new values.
                InnerViewHolder.this.mediaInfo.setLike_num(mi.getLike_num());
                InnerViewHolder.this.mediaInfo.setIsLike(mi.getIsLike());
                InnerViewHolder.this.likeCount.setText(YLMathUtil.toRoundString(InnerViewHolder.this.mediaInfo.getLike_num()));
            }
        };

        public InnerViewHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.cover);
            likeCount = view.findViewById(R.id.tv_like_count);
            coverBlur = view.findViewById(R.id.iv_cover_blur);
        }
    }
}
