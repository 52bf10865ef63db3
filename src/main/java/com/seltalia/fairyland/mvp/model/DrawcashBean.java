/*
 * Read-only account snapshot for the cash-out screen; it has no setters.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;

/**
 * 用户金币、体力与提现相关信息
 */
public class DrawcashBean implements Serializable {

    private String nickName;//微信昵称
    private String headimgurl;//微信头像
    private String mobile;
    private int coin;//金币余额
    /**
     * Kept as a string, unlike the integer coin and power fields.
     */
    private String cash;//可提现金额（元）
    private int power;//体力

    public String getNickName() {
        return nickName;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getMobile() {
        return mobile;
    }

    public int getCoin() {
        return coin;
    }

    public String getCash() {
        return cash;
    }

    public int getPower() {
        return power;
    }
}
