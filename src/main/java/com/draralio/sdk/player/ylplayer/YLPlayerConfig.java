/*
 * Holds the single host playback callback in a volatile field, so a callback registered on one
 * thread is seen by the player's thread. Registering again replaces the old callback. After
 * unregistering, the engine falls back to logging.
 */
package com.draralio.sdk.player.ylplayer;

import com.draralio.sdk.player.ylplayer.callback.OnPlayerCallBack;

/**
 * 播放器的全局设置: 宿主注册的播放状态回调(同一时间一个)
 */
public class YLPlayerConfig {
    private static final YLPlayerConfig CONFIG = new YLPlayerConfig();
    private volatile OnPlayerCallBack playerCallBack;

    public static YLPlayerConfig config() {
        return CONFIG;
    }

    public void registerPlayerCallBack(OnPlayerCallBack callBack) {
        playerCallBack = callBack;
    }

    public void unRegisterPlayerCallback() {
        playerCallBack = null;
    }

    public OnPlayerCallBack getPlayerCallBack() {
        return playerCallBack;
    }
}
