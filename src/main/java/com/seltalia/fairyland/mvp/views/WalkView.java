/*
 * View contract that receives walk data as a WalkBean and, after a walk click succeeds, the number
 * of coins added.
 */
package com.seltalia.fairyland.mvp.views;

import com.seltalia.fairyland.mvp.model.WalkBean;

public interface WalkView extends BaseView{


    /**
     * 获得走路数据
     */
    void  getWalkMsgSuc(WalkBean walkBean);

    /**
     * 点击走路成功
     * @param addCoin
     */
    void clickForWalkSuc(int addCoin);
}
