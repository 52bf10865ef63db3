/*
 * An Activity base class that builds its presenter by reflection from its own type argument and
 * forwards lifecycle callbacks to it. Subclasses implement only initView.
 */
package com.draralio.sdk.common.ui.mvp;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * MVP 的 Activity 基类: onCreate 里依次 presenter.initIntentData、initView、presenter.initData
 */
public abstract class YLBaseActivity<P extends YLPresenter> extends FragmentActivity {
    protected P presenter;

    protected abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This uses the first type argument the subclass gives YLBaseActivity. When none can be
        // resolved it returns null, and every presenter hook below is then skipped.
        presenter = YLPresenter.create(this, YLBaseActivity.class);
        if (presenter != null) presenter.initIntentData();
        initView();
        if (presenter != null) presenter.initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (presenter != null) presenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (presenter != null) presenter.onPause();
    }

    @Override
    protected void onDestroy() {
        // The presenter is destroyed after the Activity's own onDestroy, so views may already be
        // torn down when presenter.onDestroy runs.
        super.onDestroy();
        if (presenter != null) presenter.onDestroy();
    }
}
