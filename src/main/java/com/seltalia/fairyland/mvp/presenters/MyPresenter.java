/*
 * Each method wraps one personal-center request in the base toSubscribe and reports to MyView,
 * mostly passing the payload through as received. getAutoUserHallBaseMsg is the only one that
 * reports failure to the view. getHallBaseMsg is the only one that filters incomplete data.
 * cmtShareStatus chains into getAutoUserHallBaseMsg so that the page reloads its task state after
 * the share is recorded.
 */
package com.seltalia.fairyland.mvp.presenters;

import com.seltalia.fairyland.mvp.model.BannerBean;
import com.seltalia.fairyland.mvp.model.MyInfo;
import com.seltalia.fairyland.mvp.model.SignCardBean;
import com.seltalia.fairyland.mvp.model.UserTaskMsgBean;
import com.seltalia.fairyland.mvp.views.MyView;

import java.util.HashMap;
import java.util.Map;

/**
 * 个人中心：用户信息与每日任务、签到、热门活动
 */
public class MyPresenter extends BasePresenter<MyView> {

    public void getAutoUserHallBaseMsg() {
        toSubscribe(loanService.getAutoUserHallBaseMsg(), new Callback<MyInfo>() {
            @Override
            public void onSuccess(MyInfo data) {
                view.getUserTaskMsgSuc(data);
            }

            @Override
            public void onFail(String message) {
                super.onFail(message);
                view.getUserTaskMsgFail();
            }
        });
    }

    public void userLogin() {
        // Unlike HomePresenter, this only tells the view that the login finished; no follow-up
        // load is chained.
        visitorLogin(() -> view.userLoginSuc());
    }

    public void getSignInHomePageMsg() {
        toSubscribe(loanService.getSignInHomePageMsg(), new Callback<SignCardBean>() {
            @Override
            public void onSuccess(SignCardBean data) {
                view.getSignInHomePageMsgSuc(data);
            }
        });
    }

    public void signInHomePage() {
        toSubscribe(loanService.signInHomePage(), new Callback<Object>() {
            @Override
            public void onSuccess(Object data) {
                view.signInHomePageSuc();
            }
        });
    }

    public void myHotActivity() {
        Map<String, Object> vo = new HashMap<>();
        vo.put("type", "my");
        toSubscribe(loanService.myHotActivity(vo), new Callback<BannerBean>() {
            @Override
            public void onSuccess(BannerBean data) {
                view.getMyHotActivitySuc(data);
            }
        });
    }

    public void getHallBaseMsg() {
        toSubscribe(loanService.getHallBaseMsg(), new Callback<UserTaskMsgBean>() {
            @Override
            public void onSuccess(UserTaskMsgBean data) {
                // A payload missing either the user part or the offline part is dropped silently,
                // with no view call and no toast.
                if (data != null && data.getUserMsg() != null && data.getOfflineBean() != null) {
                    view.getHallBaseMsgSuc(data);
                }
            }
        });
    }

    /**
     * 分享任务：记下今天已分享，领取时服务器据此给奖励
     */
    public void cmtShareStatus() {
        Map<String, Object> vo = new HashMap<>();
        // This carrier type is also one of the two types for which AwardActivity treats
        // main_extra_id as a doubled amount.
        vo.put("carrierType", "CHALLENGE_SHAREFRIEND");
        toSubscribe(loanService.setStatusInOneDayByCarrierType(vo), new Callback<Object>() {
            @Override
            public void onSuccess(Object data) {
                getAutoUserHallBaseMsg();
            }
        });
    }
}
