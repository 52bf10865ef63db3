package com.draralio.sdk.ylad.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.draralio.sdk.data.entity.IAdEngine;
import com.draralio.sdk.reprotlib.body.player.PlayData;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.entity.YLAdEntity;

/**
 * 自渲染广告的一种展示方式。引擎经 render 交来容器与广告, 子类在 onRender 里建视图;
 * 事件经 listener 回给引擎。viewThird 为同一位置上第三方广告的视图(没有时为 null)。
 */
public abstract class RenderAdAdapter {
    protected YLInnerAdListener listener;
    protected YLAdEntity entity;
    protected IAdEngine engine;
    protected View viewThird;
    protected int style;
    protected boolean paused;

    public RenderAdAdapter(YLInnerAdListener listener) {
        this.listener = listener;
    }

    public void setEngine(IAdEngine engine) {
        this.engine = engine;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setViewThird(View viewThird) {
        this.viewThird = viewThird;
    }

    public YLAdEntity getAdEntity() {
        return entity;
    }

    public void render(ViewGroup container, YLAdEntity entity) {
        this.entity = entity;
        onRender(container, entity);
    }

    public abstract void onRender(ViewGroup container, YLAdEntity entity);

    /**
     * 贴片视频准备好(时长已知)时由播放器调用
     */
    public void onPrepared(YLAdEntity entity, PlayData playData) {
        this.entity = entity;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void onDestroy() {
        entity = null;
        viewThird = null;
    }
}
