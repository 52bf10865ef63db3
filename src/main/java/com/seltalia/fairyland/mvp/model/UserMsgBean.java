package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;

public class UserMsgBean implements Serializable {

    /**
     * All three counts are ints, although the field notes say Int64.
     */
    private int firstGiveCoin;//FirstGiveCoin Int64 O 初始赠送(前段转化为绿色)
    private int sumCoin;//sumCoin Int64 金币余额
    private int showCoin;//showCoin Int64  显示金币

    public int getFirstGiveCoin() {
        return firstGiveCoin;
    }

    public int getShowCoin() {
        return showCoin;
    }

    public int getSumCoin() {
        return sumCoin;
    }
}
