/*
 * Lets an activity without its own presenter class send any service call. getService exposes the
 * shared loanService, and request forwards only the unwrapped data of a successful reply to the
 * given OnData, leaving failures to the base class's toast.
 */
package com.seltalia.fairyland.mvp.presenters;

import com.seltalia.fairyland.mvp.model.BaseResponse;
import com.seltalia.fairyland.mvp.views.BaseView;
import com.seltalia.fairyland.net.LoanService;

import rx.Observable;

/**
 * 单页面用的通用 Presenter：页面把要调的接口交给 request，成功结果回到 onData，失败按基类提示
 */
public class PagePresenter extends BasePresenter<BaseView> {

    public interface OnData<T> {
        void onData(T data);
    }

    public LoanService getService() {
        return loanService;
    }

    public <T> void request(Observable<BaseResponse<T>> observable, final OnData<T> onData) {
        toSubscribe(observable, new Callback<T>() {
            @Override
            public void onSuccess(T data) {
                onData.onData(data);
            }
        });
    }
}
