package com.draralio.sdk.ylad.engine;

import android.view.ViewGroup;

import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.adapter.MagicCardAdapter;
import com.draralio.sdk.ylad.entity.YLAdEntity;

/**
 * 魔卡广告: 广告已随视频下发(setAdEntity), request 时用 MagicCardAdapter 渲染进容器; 事件先上报(AdReport)
 */
public class MagicEngine implements IYLAdEngine {
    private YLInnerAdListener listener;
    private YLAdEntity adEntity;
    private MagicCardAdapter adapter;
    private ViewGroup container;

    public MagicEngine(YLInnerAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAdListener(YLInnerAdListener listener) {
        this.listener = listener;
    }

    public void setAdEntity(YLAdEntity adEntity) {
        this.adEntity = adEntity;
    }

    @Override
    public void request(ViewGroup container) {
        if (container == null || adEntity == null) return;
        reset();
        this.container = container;
        YLInnerAdListener reporting = YLAdEngine.reporting(container.getContext(), listener);
        adapter = new MagicCardAdapter(reporting);
        adapter.setEngine(this);
        adapter.render(container, adEntity);
        reporting.onShow(adEntity.getAlli(), true, adEntity);
    }

    @Override
    public void reset() {
        if (adapter != null) {
            adapter.onDestroy();
            adapter = null;
        }
        if (container != null) {
            container.removeAllViews();
            container = null;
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
