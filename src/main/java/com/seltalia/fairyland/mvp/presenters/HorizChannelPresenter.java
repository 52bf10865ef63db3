/*
 * Fetches the video channel's reward rules and hands them to the view. A null payload is dropped
 * without a view call, while errors get the base class's default toast.
 */
package com.seltalia.fairyland.mvp.presenters;

import com.seltalia.fairyland.mvp.model.MainVedioMsgBean;
import com.seltalia.fairyland.mvp.views.HorizChannelView;

/**
 * 视频频道：观看奖励规则
 */
public class HorizChannelPresenter extends BasePresenter<HorizChannelView> {

    public void getSmallHomeVedioBaseMsg() {
        toSubscribe(loanService.getSmallHomeVedioBaseMsg(), new Callback<MainVedioMsgBean>() {
            @Override
            public void onSuccess(MainVedioMsgBean data) {
                if (data != null) {
                    view.getHomeVedioMsgSuc(data);
                }
            }
        });
    }
}
