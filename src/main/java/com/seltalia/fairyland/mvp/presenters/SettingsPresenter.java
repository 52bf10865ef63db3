/*
 * Sends the parsed wxJson map to the binding endpoint, stores any returned user and tells the
 * view. Separately, fetches the withdrawal user info and passes it on when it is present. Both go
 * through the base request path, so a failure only raises its default toast.
 */
package com.seltalia.fairyland.mvp.presenters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltalia.fairyland.manager.UserManager;
import com.seltalia.fairyland.mvp.model.DrawcashBean;
import com.seltalia.fairyland.mvp.model.UserBean;
import com.seltalia.fairyland.mvp.views.SettingsView;

import java.util.Map;

/**
 * 设置页：绑定微信资料、刷新用户信息
 */
public class SettingsPresenter extends BasePresenter<SettingsView> {

    public void editUserMsg(String wxJson) {
        // Malformed JSON throws here on the calling thread, before any request is made.
        Map<String, Object> vo = new Gson().fromJson(wxJson, new TypeToken<Map<String, Object>>() {
        }.getType());
        toSubscribe(loanService.bindingWechat(vo), new Callback<UserBean>() {
            @Override
            public void onSuccess(UserBean data) {
                if (data != null) {
                    UserManager.getInstance().saveUserInfo(data);
                }
                view.editUserMsgSuc();
            }
        });
    }

    public void getUserTaskMsg() {
        toSubscribe(loanService.getDrawcashUserTaskMsg(), new Callback<DrawcashBean>() {
            @Override
            public void onSuccess(DrawcashBean data) {
                if (data != null) {
                    view.getUserTaskMsgSuc(data);
                }
            }
        });
    }
}
