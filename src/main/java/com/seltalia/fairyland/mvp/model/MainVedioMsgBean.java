/*
 * Read-only snapshot of video reward values: the normal and doubled coin amounts, whether a reward
 * can be created now, and the wait in minutes until it can. All fields have getters only.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;

public class MainVedioMsgBean implements Serializable {

    private boolean toCreateReward;//ToCreateReward Boolean    是否可以创造奖励
    private int rewardDoubleCoin;//RewardDoubleCoin Integer  视频翻倍奖励
    private int rewardCoin;//RewardCoin Integer  普通奖励
    private int createRewardNeedTime;//CreateRewardNeedTime Integer   多少时间可以创造奖励(返回分钟)

    public boolean isToCreateReward() {
        return toCreateReward;
    }

    public int getRewardDoubleCoin() {
        return rewardDoubleCoin;
    }

    public int getRewardCoin() {
        return rewardCoin;
    }

    public int getCreateRewardNeedTime() {
        return createRewardNeedTime;
    }
}
