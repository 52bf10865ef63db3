package com.seltalia.fairyland.mvp.views;

/**
 * 设置页：微信授权后提交资料、刷新昵称，与提现页的用户信息回调相同
 */
public interface SettingsView extends DrawcashView {
}
