package com.seltalia.fairyland.mvp.views;

/**
 * 手机号/微信登录和绑定手机号共用
 */
public interface LoginView extends WxLoginView {
}
