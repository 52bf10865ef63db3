/*
 * Has getters only, so coin stays 0 and key stays null unless a deserializer fills them.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;

/**
 * 大转盘网页回传的抽奖结果
 */
public class TurntableBean implements Serializable {

    private int coin;//抽中金币
    private String key;//本次抽奖标识，翻倍时回传

    public int getCoin() {
        return coin;
    }

    public String getKey() {
        return key;
    }
}
