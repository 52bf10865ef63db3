/*
 * loginSuc is called after PanPresenter's visitor login request succeeds.
 */
package com.seltalia.fairyland.mvp.views;

public interface PanView extends BaseView {

    void loginSuc();
}
