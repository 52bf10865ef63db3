package com.draralio.sdk.ylad.engine;

import android.view.ViewGroup;

import com.draralio.sdk.data.entity.IAdEngine;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.adapter.MagicVideoAdapter;
import com.draralio.sdk.ylad.entity.YLAdEntity;

/**
 * 魔卡视频广告: 广告带一条视频, 渲染时把视频(挂上魔卡引擎)交给 OnMagicVideoRenderListener 插进列表播放
 */
public class MagicVideoEngine implements IAdEngine {

    public interface OnMagicVideoRenderListener {
        void onRender(MediaInfo video);
    }

    private final YLInnerAdListener listener;
    private final OnMagicVideoRenderListener renderListener;
    private YLAdEntity adEntity;
    private MagicVideoAdapter adapter;

    public MagicVideoEngine(YLInnerAdListener listener, OnMagicVideoRenderListener renderListener) {
        this.listener = listener;
        this.renderListener = renderListener;
    }

    public void setAdEntity(YLAdEntity adEntity) {
        this.adEntity = adEntity;
    }

    @Override
    public void request(ViewGroup container) {
        if (adEntity == null) return;
        reset();
        adapter = new MagicVideoAdapter(listener);
        adapter.setEngine(this);
        adapter.setRenderListener(renderListener);
        adapter.render(container, adEntity);
    }

    @Override
    public void reset() {
        if (adapter != null) {
            adapter.onDestroy();
            adapter = null;
        }
    }

    @Override
    public void onPause() {
        if (adapter != null) adapter.onPause();
    }

    @Override
    public void onResume() {
        if (adapter != null) adapter.onResume();
    }

    @Override
    public void onDestroy() {
        reset();
        adEntity = null;
    }
}
