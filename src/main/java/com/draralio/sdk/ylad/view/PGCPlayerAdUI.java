/*
 * Shows pre-roll, pause and post-roll ads for a player item by handing one shared full-size
 * FrameLayout layer to the ad engine that matches each playback event. The layer is created on
 * first use and moved under whichever parent comes with the event, so a single layer serves every
 * event. An engine is always reset before it requests again. Resume resets only the pause engine,
 * and stop resets all three engines and detaches the layer.
 */
package com.draralio.sdk.ylad.view;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.draralio.sdk.player.ylplayer.ui.IPlayerItemUI;
import com.draralio.sdk.ylad.engine.IYLAdEngine;

/**
 * 横版播放器上的贴片广告: 开播时前贴, 暂停时暂停贴, 播完时后贴, 渲染在播放层上方的一层里
 */
public class PGCPlayerAdUI implements IPlayerItemUI {
    /**
     * Any of the three may stay null; the matching event then shows nothing.
     */
    private IYLAdEngine preAdEngine, pauseAdEngine, postAdEngine;
    private FrameLayout adLayer;

    public void setPreAdEngine(IYLAdEngine engine) {
        preAdEngine = engine;
    }

    public void setPauseAdEngine(IYLAdEngine engine) {
        pauseAdEngine = engine;
    }

    public void setPostAdEngine(IYLAdEngine engine) {
        postAdEngine = engine;
    }

    /**
     * Reuses one layer. If it already sits in another parent it is removed first, because a view
     * can have only one parent.
     */
    private ViewGroup layer(ViewGroup parent) {
        if (adLayer == null) adLayer = new FrameLayout(parent.getContext());
        if (adLayer.getParent() != parent) {
            if (adLayer.getParent() instanceof ViewGroup) ((ViewGroup) adLayer.getParent()).removeView(adLayer);
            parent.addView(adLayer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return adLayer;
    }

    private void show(IYLAdEngine engine, ViewGroup parent) {
        if (engine == null) return;
        engine.reset();
        engine.request(layer(parent));
    }

    @Override
    public void onPlay(ViewGroup parent) {
        show(preAdEngine, parent);
    }

    @Override
    public void onPause(ViewGroup parent) {
        show(pauseAdEngine, parent);
    }

    @Override
    public void onResume(ViewGroup parent) {
        if (pauseAdEngine != null) pauseAdEngine.reset();
    }

    @Override
    public void onComplete(ViewGroup parent) {
        show(postAdEngine, parent);
    }

    @Override
    public void onStop() {
        if (preAdEngine != null) preAdEngine.reset();
        if (pauseAdEngine != null) pauseAdEngine.reset();
        if (postAdEngine != null) postAdEngine.reset();
        if (adLayer != null && adLayer.getParent() instanceof ViewGroup) {
            ((ViewGroup) adLayer.getParent()).removeView(adLayer);
        }
    }
}
