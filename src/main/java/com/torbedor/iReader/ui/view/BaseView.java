package com.torbedor.iReader.ui.view;

/**
 * MVP 中的 View 端：持有一个 presenter
 */
public interface BaseView<P> {
    void setPresenter(P presenter);
}
