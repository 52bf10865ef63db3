/*
 * Performs only a visitor login, then calls loginSuc once the base class has handled the returned
 * user.
 */
package com.seltalia.fairyland.mvp.presenters;

import com.seltalia.fairyland.mvp.views.PanView;

/**
 * 大转盘：网页需要 token，没有登录时先游客登录
 */
public class PanPresenter extends BasePresenter<PanView> {

    public void userLogin() {
        visitorLogin(() -> view.loginSuc());
    }
}
