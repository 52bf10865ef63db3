/*
 * Pages fragments into a ViewPager without a FragmentManager. It creates each page's fragment
 * through getItem, gives it a host whose onGetHost returns null by setting fields directly, and
 * calls the lifecycle callbacks itself: in creation order when a page appears and in teardown
 * order when it is destroyed. mFragmentClient keys a FragmentClient by page position, holding
 * either the live fragment or, after restore, only its saved Bundle. The object handed to the
 * pager is the fragment's root view. onViewStateRestored must run before pages are instantiated
 * for saved state to reach the creation callbacks.
 */
package com.torbedor.iReader.batch.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentHostCallback;
import androidx.viewpager.widget.PagerAdapter;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import client.FragmentClient;

/**
 * 自定义的FragmentPagerAdapter，手动驱动Fragment的生命周期
 */

public abstract class FragmentPagerAdapter extends PagerAdapter {

    /**
     * Entries outlive their fragments: destroyItem clears the fragment but keeps the entry and its
     * state, which onSaveInstanceState still writes out.
     */
    public SparseArray<FragmentClient> mFragmentClient = new SparseArray<>();

    @Override
    public void destroyItem( ViewGroup container, int position,  Object object) {
        FragmentClient info = mFragmentClient.get(position);
        // Callbacks run in reverse of creation. The page view is removed from the container
        // whether or not a fragment was found.
        if (null != info && info.getFragment() != null) {
            BaseFragment fragment = info.getFragment();
            info.detachFragment((Fragment) fragment);
            fragment.onDetach();
            fragment.onPause();
            fragment.onStop();
            fragment.onDestroyView();
            fragment.onDestroy();
            info.setFragment((BaseFragment) null);
        }
        container.clearChildFocus((View) object);
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem( ViewGroup container, int position) {
        BaseFragment fragment = null;
        Bundle state = null;

        FragmentClient info = mFragmentClient.get(position);
        if (null != info) {
            fragment = info.getFragment();
            state = info.getState();
        }

        if (null == fragment) {
            fragment = getItem(position);

            info = new FragmentClient(fragment);
            mFragmentClient.put(position, info);
            // The container's context must be an Activity, or this cast throws.
            fragment.onAttach((Activity) container.getContext());
            // The fragment gets a host without being added through a FragmentManager; onGetHost
            // returns null.
            FragmentHostCallback mHost =
                    new FragmentHostCallback(container.getContext(), new Handler(), 0) {
                         @Override
                        public Object onGetHost() {
                            return null;
                        }
                    };

            //通过反射设置Fragment内部字段
            Util.setField(fragment, "mHost", mHost);
            Util.setField(fragment, "mActivity", container.getContext());
            Util.setField(fragment.getChildFragmentManager(), "mHost", mHost);

            fragment.onCreate(state);

            View view = fragment.onCreateView(LayoutInflater.from(fragment.getActivity()), container, null);
            view.setBackgroundDrawable(null);
            //先remove掉再增加，防止重复关联的异常
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // Stored in the fragment's mView field so that getView returns it for the parent check
            // and addView below.
            Util.setField(fragment, "mView", view);
            fragment.onViewCreated(view, state);
            fragment.onActivityCreated(state);
        }

        //去掉父布局再设置,否则报错
        if (fragment.getView().getParent() != null) {
            ((ViewGroup) fragment.getView().getParent()).removeView(fragment.getView());
        }

        // A reused fragment keeps its view, which is detached from any former parent and re-added
        // here. onViewStateRestored then runs for both new and reused fragments.
        container.addView(fragment.getView());
        fragment.onViewStateRestored(state);

        return fragment != null ? fragment.getView() : null;
    }

    public abstract BaseFragment getItem(int position);

    @Override
    public boolean isViewFromObject( View view,  Object object) {
        // Matches by identity, since instantiateItem returns the fragment's view.
        return view == object;
    }

    /**
     * 保存状态
     */
    public void onSaveInstanceState(Bundle outState) {
        SparseArray<Bundle> infoList = new SparseArray<>();
        for (int i = 0; i < mFragmentClient.size(); i++) {
            Bundle bundle = null;

            // A live fragment saves into a fresh Bundle. An entry with no fragment passes on the
            // state it was restored with, which may be null.
            if (mFragmentClient.valueAt(i) != null && mFragmentClient.valueAt(i).getFragment() != null) {
                bundle = new Bundle();
                mFragmentClient.valueAt(i).getFragment().onSaveInstanceState(bundle);
            } else if (mFragmentClient.valueAt(i) != null) {
                bundle = mFragmentClient.valueAt(i).getState();
            }

            infoList.put(mFragmentClient.keyAt(i), bundle);
        }

        outState.putSparseParcelableArray("infoList", infoList);
    }

    /**
     * 还原状态
     */
    public void onViewStateRestored(Bundle state) {
        if (state == null) {
            return;
        }

        SparseArray<Bundle> infoList = state.getSparseParcelableArray("infoList");
        if (infoList == null) {
            return;
        }

        for (int i = 0; i < infoList.size(); i++) {
            // Restored entries hold state only, so instantiateItem finds no fragment and builds a
            // new one from this Bundle.
            FragmentClient info = new FragmentClient();
            info.setState(infoList.valueAt(i));
            mFragmentClient.put(infoList.keyAt(i), info);
        }
    }
}
