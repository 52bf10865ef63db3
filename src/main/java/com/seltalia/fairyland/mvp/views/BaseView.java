package com.seltalia.fairyland.mvp.views;

import com.seltalia.fairyland.MintsApplication;

public interface BaseView {

    /**
     * 显示状态条
     *
     * @param msg
     */
    void showLoading(String msg);

    /**
     * 隐藏状态条
     */
    void hideLoading();

    /**
     * 提示信息
     *
     * @param msg
     */
    void showToast(String msg);

    /**
     * 返回上下文对象
     *
     * @return
     */
    MintsApplication getBaseApplication();
}
