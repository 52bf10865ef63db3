/*
 * HomePresenter's callbacks: one per successful request, plus getAconfigListFail, which covers
 * both request errors and replies that lack a list.
 */
package com.seltalia.fairyland.mvp.views;

import com.seltalia.fairyland.mvp.model.GameBean;
import com.seltalia.fairyland.mvp.model.UserTaskMsgBean;

public interface HomeView extends BaseView {

    void getHallBaseMsgSuc(UserTaskMsgBean data);

    void getAconfigListSuc(GameBean data);

    void getAconfigListFail();

    /**
     * status 0 今日已达上限，1 打开 url，2 去奖励页
     */
    void getAconfigStatusSuc(int status, int coin, String url);
}
