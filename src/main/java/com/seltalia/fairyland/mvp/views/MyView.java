/*
 * MyPresenter's callbacks. getUserTaskMsgFail is the only failure call, userLoginSuc carries no
 * data, and getHallBaseMsgSuc receives only data whose user and offline parts are both present.
 */
package com.seltalia.fairyland.mvp.views;

import com.seltalia.fairyland.mvp.model.BannerBean;
import com.seltalia.fairyland.mvp.model.MyInfo;
import com.seltalia.fairyland.mvp.model.SignCardBean;
import com.seltalia.fairyland.mvp.model.UserTaskMsgBean;

public interface MyView extends BaseView {

    void getUserTaskMsgSuc(MyInfo data);

    void getUserTaskMsgFail();

    void getMyHotActivitySuc(BannerBean data);

    void getSignInHomePageMsgSuc(SignCardBean signBean);

    void signInHomePageSuc();

    void userLoginSuc();

    void getHallBaseMsgSuc(UserTaskMsgBean data);
}
