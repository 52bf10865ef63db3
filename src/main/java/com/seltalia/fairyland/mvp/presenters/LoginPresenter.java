/*
 * Phone login, phone binding and the wxJson login all end in loginWith. It shows a loading state,
 * sends the prepared request, and on success saves the returned user and calls loginSuc. Phone
 * login and binding share the same mobile-and-code body, while the wxJson route forwards the
 * parsed map unchanged. sendMobileCode stands apart and only confirms with a toast.
 */
package com.seltalia.fairyland.mvp.presenters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltalia.fairyland.manager.UserManager;
import com.seltalia.fairyland.mvp.model.UserBean;
import com.seltalia.fairyland.mvp.views.LoginView;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;

/**
 * 登录：手机验证码登录、绑定手机号、微信登录
 */
public class LoginPresenter extends BasePresenter<LoginView> {

    public void sendMobileCode(String mobile) {
        Map<String, Object> vo = new HashMap<>();
        vo.put("mobile", mobile);
        toSubscribe(loanService.sendMobileCode(vo), new Callback<Object>() {
            @Override
            public void onSuccess(Object data) {
                view.showToast("验证码已发送");
            }
        });
    }

    public void login(String mobile, String code) {
        loginWith(loanService.login(mobileBody(mobile, code)));
    }

    public void bindingMobile(String mobile, String code) {
        loginWith(loanService.bindingMobile(mobileBody(mobile, code)));
    }

    /**
     * 微信登录，wxJson 为微信返回的用户资料
     */
    public void login(String wxJson) {
        // Every key of the JSON object becomes a body entry, and Gson stores numeric values in a
        // Map<String, Object> as Double. Malformed JSON throws here, before any request is made.
        Map<String, Object> vo = new Gson().fromJson(wxJson, new TypeToken<Map<String, Object>>() {
        }.getType());
        loginWith(loanService.wechatlogin(vo));
    }

    private Map<String, Object> mobileBody(String mobile, String code) {
        Map<String, Object> vo = new HashMap<>();
        vo.put("mobile", mobile);
        vo.put("code", code);
        return vo;
    }

    private void loginWith(Observable<com.seltalia.fairyland.mvp.model.BaseResponse<UserBean>> request) {
        view.showLoading("登录中...");
        toSubscribe(request, new Callback<UserBean>() {
            @Override
            public void onSuccess(UserBean data) {
                view.hideLoading();
                // loginSuc is still called when the reply carries no user data; nothing is saved
                // in that case.
                if (data != null) {
                    UserManager.getInstance().saveUserInfo(data);
                }
                view.loginSuc();
            }

            @Override
            public void onFail(String message) {
                view.hideLoading();
                super.onFail(message);
            }
        });
    }
}
