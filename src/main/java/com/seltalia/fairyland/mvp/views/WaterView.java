/*
 * View contract that receives home watering data as a WaterBean and a coin type after a watering
 * click.
 */
package com.seltalia.fairyland.mvp.views;

import com.seltalia.fairyland.mvp.model.WaterBean;

public interface WaterView extends BaseView{

    //获取首页浇水数据
    void getWaterMsgHomeSuc(WaterBean waterBean);

    void clickForWaterSuc(int coinType);

}
