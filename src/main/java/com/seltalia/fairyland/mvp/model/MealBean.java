/*
 * Holds the state of two actions, a button and a video: for each, a coin amount and whether it can
 * be clicked, plus the button's label and a video count. Every field has a plain getter and setter
 * with no checks. Unset ints read 0 and unset flags read false, so both actions count as not
 * clickable until set.
 */
package com.seltalia.fairyland.mvp.model;

import java.io.Serializable;

public class MealBean implements Serializable {

    //ButtonCoin  int  按钮金额
    private int buttonCoin;
    //ButtonMsg  string  按钮状态
    private String buttonMsg;
    //VedioCoin  int  视频金额
    private int vedioCoin;
    //VedioCount  int  视频次数
    private int vedioCount;
    //CanClickButton  bool  能否点击按钮
    private boolean canClickButton;
    //CanClickVedio  bool  能否点击视频
    private boolean canClickVedio;


    public int getButtonCoin() {
        return buttonCoin;
    }

    public void setButtonCoin(int buttonCoin) {
        this.buttonCoin = buttonCoin;
    }

    public int getVedioCoin() {
        return vedioCoin;
    }

    public void setVedioCoin(int vedioCoin) {
        this.vedioCoin = vedioCoin;
    }

    public boolean isCanClickButton() {
        return canClickButton;
    }

    public void setCanClickButton(boolean canClickButton) {
        this.canClickButton = canClickButton;
    }

    public int getVedioCount() {
        return vedioCount;
    }

    public void setVedioCount(int vedioCount) {
        this.vedioCount = vedioCount;
    }

    public boolean isCanClickVedio() {
        return canClickVedio;
    }

    public void setCanClickVedio(boolean canClickVedio) {
        this.canClickVedio = canClickVedio;
    }

    public String getButtonMsg() {
        return buttonMsg;
    }

    public void setButtonMsg(String buttonMsg) {
        this.buttonMsg = buttonMsg;
    }
}
