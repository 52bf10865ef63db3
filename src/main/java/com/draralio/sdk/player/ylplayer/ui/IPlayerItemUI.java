/*
 * YLMultiPlayerEngine passes its player layer as parent; onStop is the only method that takes no
 * container.
 */
package com.draralio.sdk.player.ylplayer.ui;

import android.view.ViewGroup;

/**
 * 挂在播放器控制层上的附加界面(如贴片广告), 随播放状态变化; parent 为播放器所在容器
 */
public interface IPlayerItemUI {
    void onPlay(ViewGroup parent);

    void onPause(ViewGroup parent);

    void onResume(ViewGroup parent);

    void onComplete(ViewGroup parent);

    void onStop();
}
