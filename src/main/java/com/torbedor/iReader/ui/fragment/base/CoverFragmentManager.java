/*
 * Keeps a stack of BaseFragments, each paired by index with its container, on top of the host's
 * support FragmentManager. startFragment and replaceFragment push or swap an entry and commit a
 * transaction that caps the covered page at STARTED. finishFragment pops an entry, lifts the new
 * top back to RESUMED and delivers the request result; the animated close and the edge-swipe
 * tracker in dispatchTouchEvent both end in finishFragment. Slide animations raise mAnimatingCount
 * and the fragment's animating flag, and activity results go to whichever fragment is stored in
 * mActivityResultFragment.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;

/**
 * A stack of BaseFragments shown one over another inside one container of an activity. The first
 * fragment is the root page; every later one covers the page below it (slide in from the right)
 * and is closed with finishFragment / back / a swipe from the left edge. Only the top fragment is
 * resumed; covered ones are held at STARTED. A fragment started for a result hands resultCode and
 * resultData to the fragment below through onFragmentResult when it closes.
 * <p>
 * The fragments live in the real host's support FragmentManager; a delegate ActivityBase (a
 * stand-in built by a fragment host, see BaseSupportFragment) is unwrapped to the activity behind it.
 */
public class CoverFragmentManager {

    public interface CoverFragmentManagerDelegate {
        CoverFragmentManager getCoverFragmentManager();
    }

    /**
     * Only isEnableAddLayer reads this limit; startFragment does not check it.
     */
    public static final int MAX_LAYER = 8;
    public static final long ANIMATION_DURATION = 250;

    public Activity mActivity;
    /**
     * Parallel to mContainers: index i of each list belongs to the same page, and every push,
     * replace or pop updates both.
     */
    public ArrayList<BaseFragment> mFragments = new ArrayList<>();
    public ArrayList<ViewGroup> mContainers = new ArrayList<>();
    public boolean mGuestureEnable = true;
    /**
     * The number of slide animations in flight; animateIn and finishFragmentWithAnimation
     * increment it, and their end listeners decrement it.
     */
    public int mAnimatingCount;

    /** 以 startActivityForResult 等待结果的 fragment */
    public BaseFragment mActivityResultFragment;
    /**
     * Stays -1 while no request is pending; onActivityResult compares incoming codes against it.
     */
    public int mActivityRequestCode = -1;

    // 边缘右滑返回
    public boolean mSwipeTracking;
    public boolean mSwiping;
    public float mSwipeDownX;
    public float mSwipeDownY;

    public CoverFragmentManager(Activity activity) {
        mActivity = activity;
    }

    public Context getContext() {
        return mActivity;
    }

    public void setGuestureEnable(boolean enable) {
        mGuestureEnable = enable;
    }

    public int getFragmentCount() {
        return mFragments.size();
    }

    public BaseFragment getTopFragment() {
        return mFragments.isEmpty() ? null : mFragments.get(mFragments.size() - 1);
    }

    public int indexOfFragment(BaseFragment fragment) {
        return mFragments.indexOf(fragment);
    }

    /**
     * 还能否再叠加一层页面
     */
    public boolean isEnableAddLayer() {
        return mFragments.size() < MAX_LAYER;
    }

    /**
     * 是否正在播放页面进入/退出动画
     */
    public boolean isCoverViewShow() {
        return mAnimatingCount > 0;
    }

    public void startFragment(BaseFragment fragment) {
        startFragment(fragment, (ViewGroup) null);
    }

    public void startFragment(BaseFragment fragment, Bundle args) {
        // The arguments are set before startFragment adds the fragment, so they are in place for
        // its lifecycle callbacks.
        if (fragment != null && args != null) {
            fragment.setArguments(args);
        }
        startFragment(fragment, (ViewGroup) null);
    }

    public void startFragmentForResult(BaseFragment fragment, int requestCode) {
        if (fragment == null) {
            return;
        }
        // The code is stored on the fragment, and finishFragment reads it back to call
        // onFragmentResult on the page below.
        fragment.setRequestCode(requestCode);
        startFragment(fragment, (ViewGroup) null);
    }

    public void startDyncFragmentForResult(BaseFragment fragment, int requestCode) {
        startDyncFragmentForResult(false, fragment, requestCode);
    }

    /**
     * @param isSwitchToCurrent 为 true 且栈顶是同一类页面时，用新页面替换栈顶而不是再叠一层
     */
    public void startDyncFragmentForResult(boolean isSwitchToCurrent, BaseFragment fragment, int requestCode) {
        if (fragment == null) {
            return;
        }
        BaseFragment top = getTopFragment();
        // Replaces only when the top is not the root page and is of exactly the same class; for
        // example, with the stack [Home, Search], opening another Search with true swaps out the
        // top page and the stack stays at two.
        if (isSwitchToCurrent && top != null && mFragments.size() > 1 && top.getClass() == fragment.getClass()) {
            fragment.setRequestCode(requestCode);
            replaceFragment(top, fragment);
            return;
        }
        startFragmentForResult(fragment, requestCode);
    }

    /**
     * @param container 页面放入的容器；为 null 时用根页面的容器，还没有根页面时用 ActivityBase.getContainer()
     */
    public void startFragment(BaseFragment fragment, ViewGroup container) {
        // Ignoring a fragment that is already in the stack keeps it from appearing twice.
        if (fragment == null || mFragments.contains(fragment)) {
            return;
        }
        if (container == null) {
            // Later pages default to the root page's container; the first page uses the host's
            // default container.
            container = mContainers.isEmpty() ? defaultContainer() : mContainers.get(0);
        }
        FragmentManager fm = getFragmentManager();
        if (container == null || fm == null) {
            LOG.E("CoverFragmentManager", "no container or host for " + fragment);
            return;
        }
        // FragmentTransaction.add places the fragment by container id, so a view without one gets
        // a generated id.
        if (container.getId() == View.NO_ID) {
            container.setId(View.generateViewId());
        }
        // Read before the push, because afterwards getTopFragment returns the new page.
        final BaseFragment below = getTopFragment();
        fragment.setCoverFragmentManager(this);
        fragment.setIsFinishing(false);
        // The stack is updated before committing, so even a queued commit leaves the stack already
        // showing the new page on top.
        mFragments.add(fragment);
        mContainers.add(container);

        FragmentTransaction ft = fm.beginTransaction();
        ft.add(container.getId(), fragment);
        if (below != null && below.isAdded()) {
            // The covered page is capped at STARTED, which pauses it while it stays visible
            // underneath.
            ft.setMaxLifecycle(below, Lifecycle.State.STARTED);
        }
        commit(ft, container);
        // The view exists only when the commit ran immediately; after a queued commit, the page is
        // neither made clickable nor slid in.
        View view = fragment.getView();
        if (view != null) {
            // 覆盖层吃掉触摸，不让事件落到下面的页面
            view.setClickable(true);
            if (below != null) {
                // The root page appears in place; only pages with something below them slide in.
                animateIn(fragment, container);
            }
        }
    }

    /**
     * 用 newFragment 在同一位置替换 oldFragment（不播动画），newFragment 接手 oldFragment 的结果请求。
     * oldFragment 不在栈里时（例如主页 tab 里的页面），交给它的父页面替换
     */
    public void replaceFragment(BaseFragment oldFragment, BaseFragment newFragment) {
        int index = mFragments.indexOf(oldFragment);
        // A fragment outside this stack whose parent is a BaseFragment is handed to that parent to
        // replace.
        if (index < 0 && oldFragment != null && newFragment != null && oldFragment.getParentFragment() instanceof BaseFragment) {
            ((BaseFragment) oldFragment.getParentFragment()).replaceFragment(oldFragment, newFragment);
            return;
        }
        FragmentManager fm = getFragmentManager();
        if (index < 0 || newFragment == null || fm == null) {
            return;
        }
        ViewGroup container = mContainers.get(index);
        // A request code of 0 means no request, so the new page inherits the old page's code and
        // its result still reaches the page below.
        if (newFragment.getRequestCode() == 0) {
            newFragment.setRequestCode(oldFragment.getRequestCode());
        }
        newFragment.setCoverFragmentManager(this);
        mFragments.set(index, newFragment);
        oldFragment.setIsFinishing(true);
        FragmentTransaction ft = fm.beginTransaction();
        if (oldFragment.isAdded()) {
            ft.remove(oldFragment);
        }
        ft.add(container.getId(), newFragment);
        // A replaced page that is not on top stays capped at STARTED, like any other covered page.
        if (index != mFragments.size() - 1) {
            ft.setMaxLifecycle(newFragment, Lifecycle.State.STARTED);
        }
        commit(ft, container);
        if (newFragment.getView() != null) {
            newFragment.getView().setClickable(true);
        }
    }

    public void finishFragmentWithAnimation(final BaseFragment fragment) {
        final View view = fragment == null ? null : fragment.getView();
        // Closes immediately when there is no view, the view has no width yet, the fragment is the
        // root (index 0) or not in the stack (-1), or it is already sliding.
        if (view == null || view.getWidth() == 0 || indexOfFragment(fragment) <= 0 || fragment.isAnimating()) {
            finishFragment(fragment);
            return;
        }
        fragment.setIsFinishing(true);
        fragment.setIsAnimating(true);
        mAnimatingCount++;
        // Slides the page right by its own width (for example 1080px) over 250 ms, then finishes
        // it.
        view.animate().translationX(view.getWidth()).setDuration(ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // ViewPropertyAnimator keeps its listener for later animations on the same
                        // view, so the listener is cleared here.
                        view.animate().setListener(null);
                        mAnimatingCount--;
                        fragment.setIsAnimating(false);
                        finishFragment(fragment);
                    }
                }).start();
    }

    /**
     * 关闭页面（无动画）。被关闭的是栈顶时，下一层恢复为 resumed，并收到 onFragmentResult（以 forResult 打开时）
     */
    public void finishFragment(BaseFragment fragment) {
        int index = mFragments.indexOf(fragment);
        if (index < 0) {
            return;
        }
        // Checked before removal, because only closing the top page resumes the page below.
        boolean wasTop = index == mFragments.size() - 1;
        mFragments.remove(index);
        ViewGroup container = mContainers.remove(index);
        fragment.setIsFinishing(true);
        // Forgets the pending activity-result owner, so a late result goes to the top page
        // instead.
        if (mActivityResultFragment == fragment) {
            mActivityResultFragment = null;
        }
        BaseFragment below = index > 0 ? mFragments.get(index - 1) : null;
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            if (fragment.isAdded()) {
                ft.remove(fragment);
            }
            if (wasTop && below != null && below.isAdded()) {
                ft.setMaxLifecycle(below, Lifecycle.State.RESUMED);
            }
            commit(ft, container);
        }
        // The result goes to the page directly below the removed index, whether the removed page
        // was on top or not, and only after the transaction; a request code of 0 delivers nothing.
        if (below != null && fragment.getRequestCode() != 0) {
            below.onFragmentResult(fragment.getRequestCode(), fragment.getResultCode(), fragment.getResultData());
        }
        // 关掉最后一个页面时，独占的宿主 Activity 一并结束
        if (mFragments.isEmpty() && mActivity != null && !isDelegate()) {
            mActivity.finish();
        }
    }

    private boolean isDelegate() {
        return mActivity instanceof ActivityBase && ((ActivityBase) mActivity).isDelegateActivity();
    }

    /**
     * 关闭根页面之上的所有页面
     */
    public void clearTop() {
        // Each pass pops the top page without animation until only the root remains; with one page
        // or none, nothing happens.
        while (mFragments.size() > 1) {
            finishFragment(getTopFragment());
        }
    }

    /**
     * @return true 表示返回键已被处理（栈顶页面自己处理，或关闭了一层覆盖页面）
     */
    public boolean onBackPress() {
        BaseFragment top = getTopFragment();
        if (top == null) {
            return false;
        }
        if (top.onBackPress()) {
            return true;
        }
        if (mFragments.size() > 1) {
            // While the top page is already sliding out, back is consumed without starting a
            // second close.
            if (!top.isAnimating()) {
                finishFragmentWithAnimation(top);
            }
            return true;
        }
        // Returns false only when the root page itself declines back, leaving it to the host.
        return false;
    }

    public void startActivity(BaseFragment fragment, Intent intent) {
        mActivity.startActivity(intent);
    }

    public void startActivityForResult(BaseFragment fragment, Intent intent, int requestCode) {
        // Only one request is remembered; a new one overwrites the previous owner and code.
        mActivityResultFragment = fragment;
        mActivityRequestCode = requestCode;
        mActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Activity 的结果交给发起请求的页面；没有页面记下这个请求时（如以 Activity 打开书籍）交给栈顶页面
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the owner and the request code must match; otherwise the result falls through to
        // the top page.
        if (mActivityResultFragment != null && requestCode == mActivityRequestCode) {
            BaseFragment fragment = mActivityResultFragment;
            mActivityResultFragment = null;
            fragment.onActivityResult(requestCode, resultCode, data);
        } else if (getTopFragment() != null) {
            getTopFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 边缘右滑关闭栈顶页面。返回 true 时事件已被消费
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        BaseFragment top = getTopFragment();
        View view = top == null ? null : top.getView();
        // Swiping needs gestures enabled, at least two pages, a top page with a view, and no
        // running animation; otherwise the tracking state is reset and nothing is consumed.
        if (!mGuestureEnable || mFragments.size() < 2 || view == null || top.isAnimating()) {
            mSwipeTracking = mSwiping = false;
            return false;
        }
        int slop = ViewConfiguration.get(mActivity).getScaledTouchSlop();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only downs within three touch slops of the left edge are tracked (a 24px slop
                // gives the first 72px), and only when the top page allows both gestures and
                // scrolling right.
                mSwipeTracking = ev.getX() < slop * 3 && top.enableGesture() && top.enableScrollRight();
                mSwiping = false;
                mSwipeDownX = ev.getX();
                mSwipeDownY = ev.getY();
                // DOWN is never consumed, so children still receive the gesture unless a swipe
                // begins.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mSwipeTracking) {
                    return false;
                }
                float dx = ev.getX() - mSwipeDownX;
                if (!mSwiping) {
                    // Vertical movement past the slop before the swipe has started drops tracking
                    // for the rest of this gesture.
                    if (Math.abs(ev.getY() - mSwipeDownY) > slop) {
                        mSwipeTracking = false;
                        return false;
                    }
                    // Only rightward movement past the slop starts a swipe; moving left never
                    // does.
                    mSwiping = dx > slop;
                }
                if (mSwiping) {
                    // The page follows the finger, clamped at 0 so that dragging back past the
                    // start point does not push it left.
                    view.setTranslationX(Math.max(0, dx));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean swiping = mSwiping;
                mSwipeTracking = mSwiping = false;
                if (!swiping) {
                    return false;
                }
                // The page closes only on UP past a third of its width (360px for a 1080px page);
                // CANCEL always snaps back.
                if (view.getTranslationX() > view.getWidth() / 3f && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    finishFragmentWithAnimation(top);
                } else {
                    view.animate().translationX(0).setDuration(ANIMATION_DURATION).setListener(null).start();
                }
                return true;
            default:
                // Other actions, such as extra pointers, are consumed only while a swipe is in
                // progress.
                return mSwiping;
        }
    }

    // 生命周期：页面随宿主的 FragmentManager 走完生命周期，这里只维护栈本身
    public void onPostCreate() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /**
     * Clears only the bookkeeping; the fragments are not removed from the FragmentManager here.
     */
    public void onDestroy() {
        mFragments.clear();
        mContainers.clear();
        mActivityResultFragment = null;
    }

    private void animateIn(final BaseFragment fragment, ViewGroup container) {
        final View view = fragment.getView();
        int width = container.getWidth();
        // With an unmeasured container, the page appears in place without the animating flag.
        if (width == 0) {
            return;
        }
        fragment.setIsAnimating(true);
        mAnimatingCount++;
        // The page starts fully off-screen to the right, then animates to 0.
        view.setTranslationX(width);
        view.animate().translationX(0).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().setListener(null);
                mAnimatingCount--;
                fragment.setIsAnimating(false);
            }
        }).start();
    }

    private ViewGroup defaultContainer() {
        if (mActivity instanceof ActivityBase) {
            return ((ActivityBase) mActivity).getContainer();
        }
        return mActivity == null ? null : (ViewGroup) mActivity.findViewById(android.R.id.content);
    }

    /**
     * 宿主的 FragmentManager；代理 ActivityBase 取其背后真正的 FragmentActivity
     */
    public FragmentManager getFragmentManager() {
        // For a delegate, the search starts from its base context, because the delegate is not the
        // activity that holds the fragments.
        Context context = isDelegate() ? mActivity.getBaseContext() : mActivity;
        // Unwraps ContextWrapper layers until a FragmentActivity is found, returning null if there
        // is none.
        while (context instanceof ContextWrapper && !(context instanceof FragmentActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof FragmentActivity ? ((FragmentActivity) context).getSupportFragmentManager() : null;
    }

    /**
     * 能立即执行就立即执行（调用方随后就要用 getView）；FragmentManager 正忙或容器还不在界面上时排队执行
     */
    private void commit(final FragmentTransaction ft, ViewGroup container) {
        Activity host = hostActivity();
        // The container is ready only if looking up its id in the host returns this same view,
        // meaning it is attached to the host's hierarchy.
        boolean containerReady = host != null && container != null && host.findViewById(container.getId()) == container;
        if (containerReady) {
            try {
                // commitNow makes getView available as soon as this returns.
                ft.commitNowAllowingStateLoss();
                return;
            } catch (IllegalStateException e) {
                // FragmentManager 正在执行其他事务（例如在生命周期回调里打开页面）
            }
            // Falls back to an asynchronous commit.
            ft.commitAllowingStateLoss();
        } else if (container != null) {
            // A detached container defers the commit to its message queue; with a null container,
            // the transaction is never committed.
            container.post(new Runnable() {
                @Override
                public void run() {
                    ft.commitAllowingStateLoss();
                }
            });
        }
    }

    /**
     * Unwraps the same way as getFragmentManager but stops at any Activity.
     */
    private Activity hostActivity() {
        Context context = isDelegate() ? mActivity.getBaseContext() : mActivity;
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
