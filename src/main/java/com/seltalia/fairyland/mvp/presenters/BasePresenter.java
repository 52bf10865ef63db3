/*
 * Subclasses send each server call through toSubscribe together with a Callback. The BaseResponse
 * envelope is unwrapped there, so onSuccess receives only the data of a successful response, and
 * anything else becomes a message for onFail, whose default shows it as a toast. attachView has to
 * come before any request whose callbacks touch view, and detachView both clears the view and
 * cancels subscriptions still in flight. visitorLogin reuses this path and stores the returned
 * user before it runs its continuation.
 */
package com.seltalia.fairyland.mvp.presenters;

import android.provider.Settings;

import com.seltalia.fairyland.MintsApplication;
import com.seltalia.fairyland.manager.UserManager;
import com.seltalia.fairyland.mvp.model.BaseResponse;
import com.seltalia.fairyland.mvp.model.UserBean;
import com.seltalia.fairyland.mvp.views.BaseView;
import com.seltalia.fairyland.net.LoanService;
import com.seltalia.fairyland.net.RetrofitClient;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Presenter 基类：持有页面，请求在 io 线程执行、主线程回调；页面解绑后结果丢弃。
 */
public abstract class BasePresenter<V extends BaseView> {

    protected V view;
    protected final LoanService loanService = RetrofitClient.getService();
    /**
     * Collects every subscription made by toSubscribe so that detachView can cancel them together;
     * clear() leaves the composite usable for later requests.
     */
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        this.view = null;
        mSubscriptions.clear();
    }

    public void dispose() {
        detachView();
    }

    protected <T> void toSubscribe(Observable<BaseResponse<T>> observable, final Callback<T> callback) {
        mSubscriptions.add(observable.subscribeOn(Schedulers.io())
                .observeOn(RetrofitClient.MAIN_THREAD)
                .subscribe(response -> {
                    // Neither callback runs once the view is gone, so onSuccess code can use view
                    // without its own null check.
                    if (view == null) {
                        return;
                    }
                    if (response != null && response.isSuccess()) {
                        callback.onSuccess(response.getData());
                    } else {
                        // A null envelope and a server-side failure both reach onFail, but only
                        // the server-side failure carries the server's own message.
                        callback.onFail(response == null ? "网络异常,请检测网络" : response.getMessage());
                    }
                }, throwable -> {
                    if (view != null) {
                        callback.onFail("网络异常,请检测网络");
                    }
                }));
    }

    /**
     * 游客登录，成功后保存用户信息
     */
    protected void visitorLogin(final Runnable onSuccess) {
        Map<String, Object> vo = new HashMap<>();
        vo.put("deviceId", Settings.Secure.getString(MintsApplication.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID));
        toSubscribe(loanService.visitorlogin(vo), new Callback<UserBean>() {
            @Override
            public void onSuccess(UserBean data) {
                if (data != null) {
                    UserManager.getInstance().saveUserInfo(data);
                }
                onSuccess.run();
            }
        });
    }

    public abstract class Callback<T> {
        public abstract void onSuccess(T data);

        public void onFail(String message) {
            if (view != null && message != null) {
                view.showToast(message);
            }
        }
    }
}
