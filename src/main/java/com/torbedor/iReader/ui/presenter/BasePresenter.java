/*
 * Holds a presenter's view: the constructor rejects a null view and registers itself through
 * setPresenter, and destroyUI clears the reference, after which isViewAttached returns false.
 */
package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.ui.view.BaseView;

public abstract class BasePresenter<V extends BaseView> {
    public V mView;

    public V getView() {
        return mView;
    }

    public boolean isViewAttached() {
        return mView != null;
    }

    public BasePresenter(V view) {
        if (view == null) {
            throw new NullPointerException("View cannot be null!");
        }
        mView = view;
        mView.setPresenter(this);
    }

    public final void destroyUI() {
        mView = null;
    }
}
