/*
 * Provides the shared behaviour for the app's fragments: it forwards each lifecycle callback to an
 * optional presenter and to an optional plugin ILifeCycle, and sends handler messages first to the
 * presenter and then to a weakly held parent callback. When a CoverFragmentManager is set,
 * activity starts and closing go through it instead of the standard fragment calls. The
 * HandlerMessageHelper is built in onAttach when absent and rebuilt in onActivityCreated.
 * onResume, onPause, onStop and onDestroy call it without a null check, so it must exist before
 * them. Result and request codes are kept on the fragment for the code that opened it to read
 * back.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torbedor.iReader.Plug.ILifeCycle;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.globalDialog.GlobalDialogMgr;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.theme.base.ThemeFragment;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BaseView;
import com.torbedor.iReader.ui.view.FloatViewGroup;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.WindowControl;

import java.lang.ref.WeakReference;

import bookshelf.BookshelfState;
import account.login.BaseLoginRequest;
import client.FragmentClient;
import translucent.NightModeHelper;
import app.voice.AudioPlayEntryUtils;

/**
 * P is the presenter type installed through setPresenter; every forwarding call below skips the
 * presenter while it is null.
 */
public class BaseFragment<P extends FragmentPresenter> extends ThemeFragment implements Handler.Callback, BaseView<P>, GlobalObserver.NightChangeObserver {
    public static final int RESULT_CANCELED = 0; // 取消
    /**
     * Held weakly, so the fragment does not keep the callback alive. setParentCallbak replaces it,
     * and onAttach also replaces it when the activity implements Handler.Callback.
     */
    public WeakReference<Handler.Callback> parentCallback;
    /**
     * Stays RESULT_CANCELED (0) until one of the setResult or setResultCode methods changes it.
     */
    public int resultCode = RESULT_CANCELED;
    public int requestCode = 0;
    public Intent resultData = null;
    public CoverFragmentManager coverFragmentManager;
    public HandlerMessageHelper mHelper = null;
    /**
     * Overwritten in onAttach with the result of isTransparentStatusBarAble.
     */
    public boolean immersive = true;
    /**
     * Fallback for isFinishing when the activity is neither finishing nor destroyed, or when
     * querying it throws.
     */
    public boolean finishing = false;// 界面是否正在关闭
    public boolean animating = false;// 界面是否正在做动画
    public WindowControl mControl;
    public FloatViewGroup mFloatView;
    public int mFloatOffset = 0;

    public ListDialogHelper mListDialogHelper;

    public ZyEditorView mEditorView;

    /**
     * Filled in onViewCreated by reflection when the common plugin is loaded. It then receives the
     * create, start, resume, pause, stop and destroy callbacks alongside the presenter.
     */
    public ILifeCycle lifeCycle;

    public P mPresenter;

    public String getFragmentKey() {
        return getKey();
    }

    public void setCoverFragmentManager(CoverFragmentManager coverFragmentManager) {
        this.coverFragmentManager = coverFragmentManager;
    }

    public void setParentCallbak(Handler.Callback callback) {
        parentCallback = new WeakReference<>(callback);
    }

    /**
     * Returns null unless a subclass overrides it; GlobalDialogMgr receives this key when deciding
     * whether to show floats and dialogs.
     */
    public String getKey() {
        return null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The presenter gets the first chance at the message; only when it is absent or returns
        // false is the parent callback asked. The result is false if the parent is unset or has
        // been collected.
        if (mPresenter != null && mPresenter.handleMessage(msg)) {
            return true;
        }
        return parentCallback != null && parentCallback.get() != null && parentCallback.get().handleMessage(msg);
    }

    public View findViewById(int id) {
        // Returns null before the view is created and after it is destroyed, so callers must
        // check.
        if (getView() != null)
            return getView().findViewById(id);
        return null;
    }

    public void showProgressDialog(String msg) {
        // The host activity must be an ActivityBase; otherwise the cast throws ClassCastException.
        // The same holds for the dialog and stop queries below.
        ActivityBase activityBase = (ActivityBase) getActivity();
        activityBase.showProgressDialog(msg);
    }

    public void showProgressDialog(String msg, APP.ProgressCallback progressCallback, Object tag) {
        ActivityBase activityBase = (ActivityBase) getActivity();
        activityBase.showProgressDialog(msg, progressCallback, tag);
    }

    public void hideProgressDialog() {
        ActivityBase activityBase = (ActivityBase) getActivity();
        activityBase.hideProgressDialog();
    }

    /**
     * 当前activity 是否有dialog显示未隐藏
     * 详见 {@link ActivityBase#showProgressDialog(String)} 和{@link ActivityBase#showProgressDialog(String, APP.ProgressCallback, Object)}
     */
    public boolean isShowDialog() {
        ActivityBase activityBase = (ActivityBase) getActivity();
        return activityBase.isShowDialog();
    }

    public boolean isStoped() {
        ActivityBase activityBase = (ActivityBase) getActivity();
        return activityBase.isStoped();
    }

    public HandlerMessageHelper onCreateHandlerMessager() {
        // Uses the cover manager's context, cast to Activity, when a cover manager is set, and
        // otherwise the hosting activity; this fragment is passed for both remaining arguments.
        return new HandlerMessageHelper((coverFragmentManager == null ? getActivity() : (Activity) coverFragmentManager.getContext()), this, this);
    }

    public void setWindowControl() {
        if (mControl == null) {
            mControl = new WindowControl(this);
        }
    }

    public WindowControl getWindowControl() {
        return mControl;
    }

    public boolean isSupportTranslucentBar() {
        // Returns true whatever the host is; subclasses override this to opt out of translucent
        // bars.
        if (getActivity() instanceof ActivityBase && ((ActivityBase) getActivity()).isDelegateActivity()) {
        }

        return true;
    }

    /**
     * 是否展示在全屏状态下
     */
    public boolean isFullScreen() {
        return true;
    }

    public boolean isTranslucentStatus() {
        return false;
    }

    public final boolean isTransparentStatusBarAble() {
        // Initialises the shared translucent state on first use, while it is still 0. The result
        // then needs a state of at least 2 and excludes classes whose simple name is
        // ActivityPDFCrop or ActivityPDF2; a state of 1, for example, gives false.
        if (NightModeHelper.translucentState == 0) {
            NightModeHelper.setTranslucent(getActivity(), true);
        }
        return isSupportTranslucentBar() && NightModeHelper.translucentState >= 2 && !getClass().getSimpleName().equals("ActivityPDFCrop") && !getClass().getSimpleName().equals("ActivityPDF2");
    }

    /**
     * 沉浸模式下是否需要外部添加fitSystemW
     */
    public boolean needsetFitsSystemWindows() {
        return false;
    }

    /**
     * 如果监听点击事件，返回true。否则返回false
     */
    public boolean onBackPress() {
        return false;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys go to the window control only while its menu is showing. The method still returns
        // false, so the event is never consumed here.
        if (mControl != null && mControl.hasShowMenu()) {
            mControl.dispathKey(event);

        }
        return false;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A menu key release opens the menu hook only when a window control exists and no menu is
        // shown yet; in every other case the result is false.
        if (keyCode == KeyEvent.KEYCODE_MENU && mControl != null) {
            if (!mControl.hasShowMenu()) {
                return onMenuOpened();
            }
        }
        return false;
    }

    public boolean onMenuOpened() {
        return false;
    }

    /**
     * 是否监听左右滑动
     */
    public boolean enableScrollRight() {
        return true;
    }

    public boolean enableGesture() {
        // Gestures are allowed only when both enter and exit animation ids are 0. With the default
        // onCreateAnimation this is true; a subclass returning a nonzero id for either direction
        // disables them.
        int createRAnimation = onCreateAnimation(true);
        int createLAnimation = onCreateAnimation(false);
        return (createRAnimation == 0 && createLAnimation == 0);
    }

    public boolean getIsImmersive() {
        return immersive;
    }

    public Context getContext() {
        return super.getContext();
    }

    public Handler getHandler() {
        // Null until mHelper exists, that is, before onAttach or onActivityCreated.
        return mHelper != null ? mHelper.getHandler() : null;
    }

    public boolean canRecyle() {
        return true;
    }

    /**
     * 退出界面（有动画）
     */
    public void finish() {
        // Does nothing without both a cover manager and a handler. The close is posted to the UI
        // thread, so it may be called from any thread, and the manager is read again inside the
        // runnable.
        if (getCoverFragmentManager() != null && getHandler() != null) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCoverFragmentManager().finishFragmentWithAnimation(BaseFragment.this);
                }
            });
        }
    }

    /**
     * 退出界面（无动画）
     */
    public void finishWithoutAnimation() {
        // Unlike finish, this needs only the cover manager and not a handler.
        if (getCoverFragmentManager() != null) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCoverFragmentManager().finishFragment(BaseFragment.this);
                }
            });

        }
    }

    public int onCreateAnimation(boolean enter) {
        return 0;
    }

    public CoverFragmentManager getCoverFragmentManager() {
        return coverFragmentManager;
    }


    /**
     * 页面当前是否显示在屏幕上（view 已挂到窗口且可见，且未在关闭）
     */
    public boolean isShowing() {
        // isShown is true only when this view and all its ancestors are visible and attached.
        return getView() != null && getView().isShown() && !isFinishing();
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Final, so the flag and the onAnimation notification always change together.
     */
    public final void setIsAnimating(boolean animate) {
        this.animating = animate;
        onAnimation(animate);
    }

    public void onAnimation(boolean animate) {

        // By default this passes the animation state to AudioPlayEntryUtils; onResume also resets
        // it to false there.
        AudioPlayEntryUtils.onAnimation(animate);

    }

    public void setIsFinishing(boolean isFinishing) {
        this.finishing = isFinishing;
    }

    /**
     * 界面是否正在关闭
     */
    public boolean isFinishing() {
        try {
            // A finishing activity, or on API 17 and above a destroyed one, counts as finishing.
            // If these checks throw, only the finishing flag decides.
            if (getActivity() != null) {
                if (getActivity().isFinishing()) {
                    return true;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getActivity().isDestroyed()) {
                    return true;
                }
            }
        } catch (Throwable e) {
            // 忽略，按 finishing 标记判断
        }

        return finishing;
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {

        try {
            // With a cover manager the start goes through it, and the options bundle is not passed
            // on. Exceptions from either path are logged and swallowed.
            if (coverFragmentManager != null) {
                coverFragmentManager.startActivity(this, intent);
            } else {
                super.startActivity(intent, options);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        try {
            if (coverFragmentManager != null) {
                coverFragmentManager.startActivityForResult(this, intent, requestCode);
            } else {
                super.startActivityForResult(intent, requestCode);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registers for night-mode changes only when the root view is a NightShadowFrameLayout;
        // onDestroy unregisters regardless.
        if (getView() != null && getView() instanceof NightShadowFrameLayout) {
            GlobalObserver.getInstance().registerNightChangeObserver(this);
        }

        if (mPresenter != null) {
            mPresenter.onViewCreated(view, savedInstanceState);
        }
        // The plugin class is looked up in the FragmentClient cache first. On a miss it is loaded
        // through the application class loader and cached, then instantiated with its no-argument
        // constructor. Any failure is logged and leaves lifeCycle null, so plugin callbacks are
        // simply skipped.
        if (lifeCycle == null && PluginManager.isLoaded("pluginwebdiff_common")) {
            try {
                String className = "com.torbedor.common.plugin.CommonPlugin";
                Class<?> commonPlugin = FragmentClient.findClass(className);
                if (commonPlugin == null) {
                    commonPlugin = IreaderApplication.getInstance().getClassLoader().loadClass(className);
                    FragmentClient.putClass(className, commonPlugin);
                }

                Object proxy = commonPlugin.newInstance();
                lifeCycle = (ILifeCycle) proxy;
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        if (lifeCycle != null) {
            lifeCycle.onCreate(this);
        }
        // Passes true here, whereas onResume passes false for the same float check.
        GlobalDialogMgr.getInstance().checkToShowFloat(this, getClass().getSimpleName(), getKey(), true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
        // Throws if mHelper was never created; onAttach and onActivityCreated normally create it
        // first.
        mHelper.onDestroy();
        if (mPresenter != null) {
            mPresenter.onDestroy();
            mPresenter.destroyUI();
        }
        if (lifeCycle != null) {
            lifeCycle.onDestory(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mPresenter != null) {
            mPresenter.onDestroyView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LOG.I("OnResume", "Fragment " + this);
        // Marks this fragment as current on every resume, so the most recently resumed fragment
        // wins.
        APP.setCurrentFragment(this);

        BaseLoginRequest.checkLoginStatus();
        mHelper.onResume();
        BookshelfState.setFragment(this);
        if (mPresenter != null) {
            mPresenter.onResume();
        }

        // The window control is created on the first resume; until then key handling sees a null
        // control and skips it.
        setWindowControl();
        BaseLoginRequest.checkLoginStatus();

        // Resets the audio entry's animation state to not animating on each resume.
        AudioPlayEntryUtils.onAnimation(false);

        GlobalDialogMgr.getInstance().checkToShowFloat(this, getClass().getSimpleName(), getKey(), false);

        if (mEditorView != null) {
            mEditorView.onResume();
        }
        if (lifeCycle != null) {
            lifeCycle.onResume(this);
        }
        // Pending global dialogs are checked last, after the presenter, editor and plugin have
        // resumed.
        GlobalDialogMgr.getInstance().checkToShowDialog(getClass().getSimpleName(), getKey());
    }


    @Override
    public void onPause() {
        super.onPause();

        if (mFloatView != null) {
            // Marks the float view as not shown while the fragment is paused.
            mFloatView.setShown(false);
        }
        mHelper.onPause();
        if (mPresenter != null) {
            mPresenter.onPause();
        }
        if (mEditorView != null) {
            mEditorView.onPause();
        }
        if (lifeCycle != null) {
            lifeCycle.onPause(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mPresenter != null) {
            mPresenter.onStart();
        }
        if (lifeCycle != null) {
            lifeCycle.onStart(this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Replaces any callback given earlier through setParentCallbak when the activity
        // implements Handler.Callback.
        if (activity instanceof Handler.Callback) {
            parentCallback = new WeakReference<>((Handler.Callback) activity);
        }
        if (mPresenter != null) {
            mPresenter.onAttach(activity);
        }
        // Created here only if absent; onActivityCreated later builds a new helper unconditionally
        // and replaces this one.
        if (mHelper == null) {
            mHelper = onCreateHandlerMessager();
        }
        // Computed once at attach time; changes to the translucent state afterwards do not update
        // it.
        immersive = isTransparentStatusBarAble();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mPresenter != null) {
            mPresenter.onCreate(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 多窗口模式下配置变化时关闭弹窗
        if (APP.isInMultiWindowMode) {
            tryDismissDialog();
        }

        if (mEditorView != null) {
            mEditorView.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        if (mEditorView != null) {
            mEditorView.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    /**
     * 尝试关闭dialog
     */
    public void tryDismissDialog() {
        if (mListDialogHelper != null) {
            mListDialogHelper.tryDimissAlertDialog();
        }
    }

    /**
     * Synchronised with the two-argument setResult so that code and data change together; this
     * variant clears any previous data.
     */
    public final void setResult(final int resultCode) {
        synchronized (this) {
            this.resultCode = resultCode;
            resultData = null;
        }
    }

    /**
     * @param resultCode 结果状态码
     */
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * 设置请求Code
     *
     * @param requestCode 跳转请求码
     */
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * 获取请求码
     */
    public int getRequestCode() {
        return requestCode;
    }

    /**
     * 获取结果状态码
     */
    public int getResultCode() {
        return resultCode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPresenter != null) {
            mPresenter.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces the helper created in onAttach, using the context available once the activity
        // exists.
        mHelper = onCreateHandlerMessager();
        if (mPresenter != null) {
            mPresenter.onActivityCreated(savedInstanceState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mHelper.onStop();
        if (mPresenter != null) {
            mPresenter.onStop();
        }
        if (lifeCycle != null) {
            lifeCycle.onStop(this);
        }
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onNightChanged() {
        if (getView() != null) {
            if (getView() instanceof NightShadowFrameLayout) {

            }
        }
    }

    @Override
    public void setPresenter(P presenter) {
        mPresenter = presenter;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mPresenter != null) {
            mPresenter.onDetach();
        }
    }

    /**
     * 父fragment接收子fragmen返回的数据
     */
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Default soft-input mode pans the window instead of resizing it; subclasses override it to
     * change this.
     */
    public int getInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }

    public boolean hasWebView() {
        return false;
    }

    /**
     * @param oldFragment 当前被替换的fragment
     * @param newFragment 新fragment
     */
    public void replaceFragment(BaseFragment oldFragment, BaseFragment newFragment) {

    }

    /**
     * Stores the code and intent together under the fragment's lock; getResultData returns this
     * intent until another setResult call.
     */
    public final void setResult(int resultCode, Intent data) {
        synchronized (this) {
            this.resultCode = resultCode;
            resultData = data;
        }
    }

    public Intent getResultData() {
        return resultData;
    }

    public void onSmoothScrollToTop() {

    }

}
