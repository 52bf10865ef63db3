// Stand-in for the Cheetah mini-game SDK (cmgame): no game list, no ads; it keeps the callbacks the host sets.
package com.cmcm.cmgame;

import android.view.View;

public final class CmGameSdk {
    /**
     * These callbacks and the move view are only stored and never called or shown, since this stub
     * runs no games; the real SDK invokes them while games are played.
     */
    private static IAppCallback sGameClickCallback;
    private static IGamePlayTimeCallback sGamePlayTimeCallback;
    private static IGameAdCallback sGameAdCallback;
    private static View sMoveView;

    private CmGameSdk() {
    }

    public static synchronized void setGameClickCallback(IAppCallback callback) {
        sGameClickCallback = callback;
    }

    public static synchronized void removeGameClickCallback() {
        sGameClickCallback = null;
    }

    public static synchronized void setGamePlayTimeCallback(IGamePlayTimeCallback callback) {
        sGamePlayTimeCallback = callback;
    }

    public static synchronized void removeGamePlayTimeCallback() {
        sGamePlayTimeCallback = null;
    }

    public static synchronized void setGameAdCallback(IGameAdCallback callback) {
        sGameAdCallback = callback;
    }

    public static synchronized void removeGameAdCallback() {
        sGameAdCallback = null;
    }

    /** 游戏页上的悬浮视图; null 为去掉 */
    public static synchronized void setMoveView(View view) {
        sMoveView = view;
    }
}
