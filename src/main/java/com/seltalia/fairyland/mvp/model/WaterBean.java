/*
 * Holds the state of a drink-water reward: the wait before the next click, the completion percent,
 * the maximum coins available, the count per drink and a show flag. Fields are set and read
 * through plain accessors with no range checks.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;

public class WaterBean implements Serializable {
    //	NextClickTime                       int  多少毫秒后可以点击
    private int nextClickTime;
    //	Complete                  int 完成百分比 10, 20 ...
    private int complete;
    //	CanGetCoinMax                        int 可获得的金额
    private int canGetCoinMax;
    //	OnceDrink     int      int  一次喝水的次数
    private int onceDrink;
    //	Status     bool       bool  状态 false 不显示  true 显示
    private boolean status;

    public int getNextClickTime() {
        return nextClickTime;
    }

    public void setNextClickTime(int nextClickTime) {
        this.nextClickTime = nextClickTime;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public int getCanGetCoinMax() {
        return canGetCoinMax;
    }

    public void setCanGetCoinMax(int canGetCoinMax) {
        this.canGetCoinMax = canGetCoinMax;
    }

    public int getOnceDrink() {
        return onceDrink;
    }

    public void setOnceDrink(int onceDrink) {
        this.onceDrink = onceDrink;
    }

    /**
     * An unset status defaults to false, so a WaterBean that was never given a status reads as not
     * shown.
     */
    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
