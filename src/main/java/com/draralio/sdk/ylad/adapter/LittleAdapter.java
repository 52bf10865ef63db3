package com.draralio.sdk.ylad.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.draralio.sdk.uibase.ui.widget.LikeView;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.adapter.viewholder.LittleViewHolder;
import com.draralio.sdk.ylad.entity.YLAdEntity;

/**
 * 小视频流中的广告页: 用 LittleViewHolder 展示, 单击视为点击广告, 双击点赞
 */
public class LittleAdapter extends RenderAdAdapter implements LikeView.OnGestureListener {
    private LittleViewHolder holder;

    public LittleAdapter(YLInnerAdListener listener) {
        super(listener);
    }

    @Override
    public void onRender(ViewGroup container, YLAdEntity entity) {
        if (container == null || entity == null) return;
        if (holder == null) {
            holder = new LittleViewHolder(style);
            holder.setAdapter(this);
        }
        holder.bindData(container, entity);
    }

    /**
     * 播放完后重播: 重新绑定当前广告, 动画从头开始
     */
    public void replay() {
        if (entity == null || holder == null) return;
        holder.onBindData(entity);
        holder.startAnimation();
    }

    public void onClick(View view) {
        if (entity != null && listener != null) {
            listener.onClick(entity.getAlli(), true, entity);
        }
    }

    @Override
    public void onSingleClick() {
        onClick(null);
    }

    @Override
    public void onDoubleClick() {
        if (entity == null || holder == null) return;
        if (!entity.isLike()) {
            entity.setLike(true);
            entity.setLikeCount(entity.getLikeCount() + 1);
        }
        holder.onDoubleClick(entity);
    }
}
