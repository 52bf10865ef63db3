// Stand-in for the Cheetah mini-game SDK (cmgame) ad layer: plain data and listener types for the host ad loaders.
package com.cmcm.cmgame.adnew.listener;

/** 已加载广告的展示/点击/关闭事件 */
public interface IAdOperationListener {
    void onAdShowed();

    void onAdClicked();

    void onAdClosed();
}
