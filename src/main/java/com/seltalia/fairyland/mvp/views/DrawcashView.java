/*
 * View contract adding two success callbacks to BaseView's hooks: one receives a DrawcashBean and
 * one carries no data.
 */
package com.seltalia.fairyland.mvp.views;

import com.seltalia.fairyland.mvp.model.DrawcashBean;

public interface DrawcashView extends BaseView{


    /**
     * 获取主页体力信息
     * @param drawcashBean
     */
    void getUserTaskMsgSuc(DrawcashBean drawcashBean);

   void editUserMsgSuc();
}
