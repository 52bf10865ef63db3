/*
 * A Fragment base class that builds its presenter from its type argument in onCreate and drives
 * the presenter through view creation and resume/pause. It can also register the fragment with
 * YLEventEngine. It merges three visibility sources (resumed, not hidden, and the userVisibleHint
 * set by a ViewPager) into one boolean. onShow is called only when that combined value changes,
 * and the result is kept in mShow.
 */
package com.draralio.sdk.common.ui.mvp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.draralio.sdk.common.event.YLEventEngine;

/**
 * MVP 界面基类: 创建 presenter; 建视图时依次 presenter.initIntentData、initView、presenter.initData;
 * 可见性(resume/pause、hidden、ViewPager 的 userVisibleHint)变化时回调 onShow。
 */
public abstract class YLBaseFragment<P extends YLPresenter> extends Fragment {
    protected P presenter;
    private boolean mShow;

    public abstract View onCreateContentView(LayoutInflater inflater);

    public abstract void initView(View viewRoot);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created in onCreate, before onCreateView, so it already exists when
        // initIntentData, initView and initData run.
        presenter = YLPresenter.create(this, YLBaseFragment.class);
        // Registration here pairs with the unregister in onDestroy. useEvent must therefore return
        // the same value at both times, or the fragment stays registered or is unregistered
        // without ever having been registered.
        if (useEvent()) YLEventEngine.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = onCreateContentView(inflater);
        if (presenter != null) presenter.initIntentData();
        initView(root);
        if (presenter != null) presenter.initData();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) presenter.onResume();
        // Being resumed is not enough to count as shown. A fragment hidden via
        // FragmentTransaction, or a ViewPager page that is not current, stays not shown.
        dispatchShow(getUserVisibleHint() && !isHidden());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) presenter.onPause();
        // Pausing always counts as hidden. dispatchShow then calls onShow(false) only if the
        // fragment was shown before.
        dispatchShow(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        dispatchShow(!hidden && isResumed() && getUserVisibleHint());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        dispatchShow(isVisibleToUser && isResumed() && !isHidden());
    }

    /**
     * Only changes are passed on. The comparison is against mShow, which only onShow updates.
     */
    private void dispatchShow(boolean show) {
        if (mShow != show) onShow(show);
    }

    /**
     * Subclasses overriding onShow must call super. Otherwise mShow stops tracking, and both
     * isShow and the change check in dispatchShow go stale.
     */
    protected void onShow(boolean isVisibleToUser) {
        mShow = isVisibleToUser;
    }

    public boolean isShow() {
        return mShow;
    }

    /**
     * 返回键: 返回 true 表示已处理
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * 返回 true 时注册到 YLEventEngine, 接收 @YLSubscribe 方法的事件
     */
    protected boolean useEvent() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) presenter.onDestroy();
        if (useEvent()) YLEventEngine.getDefault().unregister(this);
    }
}
