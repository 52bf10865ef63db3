/*
 * View contract with one callback that carries no data and signals a completed login, on top of
 * BaseView's hooks.
 */
package com.seltalia.fairyland.mvp.views;

public interface WxLoginView extends BaseView {

    void loginSuc();
}
