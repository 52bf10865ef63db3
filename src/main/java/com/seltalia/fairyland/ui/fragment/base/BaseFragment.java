/*
 * Base for tab fragments: onCreateView inflates the subclass layout and onViewCreated then calls
 * initViewsAndEvents, so subclasses can look up views there. It also implements BaseView with a
 * lazily created loading dialog, a toast and the application accessor, and onDestroyView dismisses
 * the dialog.
 */
package com.seltalia.fairyland.ui.fragment.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.seltalia.fairyland.MintsApplication;
import com.seltalia.fairyland.mvp.views.BaseView;
import com.seltalia.fairyland.ui.widgets.LoadingDialog;

/**
 * 首页各 tab 的 Fragment 基类：子类给出布局，视图建好后执行 initViewsAndEvents
 */
public abstract class BaseFragment extends Fragment implements BaseView {

    protected Context mContext;
    private LoadingDialog mLoadingDialog;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for showToast, and not cleared on detach.
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getContentViewLayoutID(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViewsAndEvents();
    }

    protected abstract int getContentViewLayoutID();

    protected abstract void initViewsAndEvents();

    protected void readyGo(Class<?> clazz) {
        readyGo(clazz, null);
    }

    protected void readyGo(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(getActivity(), clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    @Override
    public void showLoading(String msg) {
        // No dialog is shown without a live host activity, since the dialog is built on that
        // activity.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (mLoadingDialog == null) {
            // Created once with the activity and reused; later calls only change its text.
            mLoadingDialog = new LoadingDialog(getActivity());
        }
        mLoadingDialog.setLoadText(msg);
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    @Override
    public void hideLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public void showToast(String msg) {
        // A null or empty message, or a fragment that was never attached, shows nothing.
        if (mContext != null && msg != null && msg.length() > 0) {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public MintsApplication getBaseApplication() {
        // Returns null when the fragment has no activity, so callers can get null here.
        return (MintsApplication) (getActivity() != null ? getActivity().getApplication() : null);
    }

    @Override
    public void onDestroyView() {
        // Dismissed with the view, since the dialog belongs to the activity and would otherwise
        // stay on screen after this tab's view is gone.
        hideLoading();
        super.onDestroyView();
    }
}
