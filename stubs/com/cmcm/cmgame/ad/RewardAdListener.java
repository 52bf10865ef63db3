// Stand-in for the Cheetah mini-game SDK (cmgame): no game list, no ads; it keeps the callbacks the host sets.
package com.cmcm.cmgame.ad;

/** 游戏激励视频的结果回调; 渠道由广告方在展示前写入 */
public abstract class RewardAdListener {
    private String mAdChannel;

    public void setAdChannel(String channel) {
        mAdChannel = channel;
    }

    public abstract void onAdShow();

    public abstract void onAdClick();

    public abstract void onAdPlayComplete();

    public abstract void onAdClose();

    public abstract void onAdError();
}
