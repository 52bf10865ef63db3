/*
 * The one callback through which HorizChannelPresenter delivers non-null video reward rules.
 */
package com.seltalia.fairyland.mvp.views;

import com.seltalia.fairyland.mvp.model.MainVedioMsgBean;

public interface HorizChannelView extends BaseView {

    void getHomeVedioMsgSuc(MainVedioMsgBean data);
}
