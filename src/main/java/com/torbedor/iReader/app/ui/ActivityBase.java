/*
 * Base activity that forwards its lifecycle, activity results and back presses to a
 * HandlerMessageHelper and a CoverFragmentManager, both built in the constructor so they exist
 * before onCreate runs. Most lifecycle callbacks call super and then forward to these two objects.
 * It points APP's current-activity reference at itself in onCreate and onResume, and clears it in
 * onDestroy only if no other activity has replaced it. Night changes arrive through the
 * GlobalObserver registration made in onCreate and dropped in onDestroy, and are applied to a
 * lazily added overlay. It also owns window-level reading helpers for brightness, screen-on
 * timeout and the status bar.
 */
package com.torbedor.iReader.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torbedor.iReader.View.box.NightShadowView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.theme.base.ThemeFragmentActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import translucent.NightModeHelper;

/**
 * 阅读器页面的基类。
 * <ul>
 * <li>消息：mHandler 的消息先交给 handleMessage（子类重写，默认不处理），再由 HandlerMessageHelper 做通用处理（toast、等待框、支付结果…）。</li>
 * <li>页面栈：getCoverFragmentManager() 在 getContainer() 中叠放 BaseFragment，返回键先交给它。</li>
 * <li>对话框：提示框 getAlertDialogController()，等待框 showProgressDialog / hideProgressDialog。</li>
 * <li>夜间模式：decor view 上盖一层 NightShadowView，随 GlobalObserver 的夜间切换更新。</li>
 * </ul>
 */
public class ActivityBase extends ThemeFragmentActivity implements Handler.Callback, GlobalObserver.NightChangeObserver {

    /** FragmentActivity 保存页面栈状态用的 key；页面栈不做恢复 */
    private static final String FRAGMENTS_TAG = "android:support:fragments";

    /** 页面类名 -> 该页面回到前台时要同步刷新的数据（插件经 PluginRely 读写） */
    public static Map<String, Map<String, String>> mSyncRefreshData = new ConcurrentHashMap<>();

    /** 上一次展示第三方广告的时间（毫秒），热启动广告按它计算间隔 */
    public static long mCurrentTime;

    public HandlerMessageHelper<ActivityBase> mHelper;
    public Handler mHandler;
    public CoverFragmentManager mFragmentManager;
    public WindowControl mControl;
    public ListDialogHelper mListDialogHelper;
    public AlertDialogController mAlertDialogController;
    public ProgressDialogHelper mProgressDialog;
    public NightShadowView mNightShadowView;
    /**
     * Set to true by onNewIntent; nothing in this class resets it.
     */
    public boolean mHasNewIntent;
    /**
     * True from onStop until the next onStart; read through isStoped.
     */
    public boolean mStoped;
    /**
     * Read by isEnableGuesture, which decides whether touches are offered to the fragment manager
     * first.
     */
    public boolean mGuestureEnable = true;
    /**
     * Kept together with mProgressTag so that a progress dialog created after setDialogListener
     * still receives the listener.
     */
    public APP.DialogListener mProgressListener;
    public Object mProgressTag;
    /** 开书时间, set by reading pages; dealWithRefreshReadTime reports from it */
    public long mStartOpenBookTime;
    /**
     * Held in a field so that restScreenOn can remove the same instance before posting it again.
     */
    private final Runnable mScreenOffRunnable = new Runnable() {
        @Override
        public void run() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    public ActivityBase() {
        // Built in the constructor, so mHandler can receive messages as soon as the object exists,
        // before onCreate.
        mHelper = new HandlerMessageHelper<>(this, this, this);
        mHandler = mHelper.getHandler();
        mFragmentManager = new CoverFragmentManager(this);
    }

    /**
     * 是否是由 Fragment 宿主临时构造的代理 Activity（见 BaseSupportFragment）
     */
    public boolean isDelegateActivity() {
        return false;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // 页面栈由 CoverFragmentManager 管理，系统恢复出的孤立 fragment 不要
            savedInstanceState.remove(FRAGMENTS_TAG);
        }
        // The bundle entry has to be removed before super.onCreate, because the super call
        // restores fragments from it.
        super.onCreate(savedInstanceState);
        APP.setCurrActivity(this);
        mControl = new WindowControl(this);
        // Paired with the unregister call in onDestroy.
        GlobalObserver.getInstance().registerNightChangeObserver(this);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mFragmentManager.onPostCreate();
        // Runs after the content view has been set, so the night overlay is added above it and
        // starts out in the current mode.
        onNightChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        mStoped = false;
        mFragmentManager.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on resume because another activity may have taken the reference while this one
        // was covered.
        APP.setCurrActivity(this);
        mHelper.onResume();
        mFragmentManager.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mHelper.onPause();
        mFragmentManager.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mStoped = true;
        mHelper.onStop();
        mFragmentManager.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
        // Open dialogs are closed here so none of them outlives the destroyed window.
        hideProgressDialog();
        if (mAlertDialogController != null) {
            mAlertDialogController.dismiss();
        }
        if (mListDialogHelper != null) {
            mListDialogHelper.tryDimissAlertDialog();
        }
        mHelper.onDestroy();
        mFragmentManager.onDestroy();
        // Cleared only while the reference still points here; a newer activity that has already
        // registered itself is left alone.
        if (APP.getCurrActivity() == this) {
            APP.setCurrActivity(null);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mHasNewIntent = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper sees the result before the page stack does.
        mHelper.onActivityResult(requestCode, resultCode, data);
        mFragmentManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The page stack handles back first; only when it returns false does the activity itself
        // go back.
        if (mFragmentManager.onBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 多窗口下配置变化时关掉列表弹窗
        if (APP.isInMultiWindowMode && mListDialogHelper != null) {
            mListDialogHelper.tryDimissAlertDialog();
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        onCustomMultiWindowChanged(isInMultiWindowMode);
    }

    /**
     * 进入/退出多窗口模式
     */
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        // A static flag shared across the app; onConfigurationChanged and isEnableImmersive read
        // it.
        APP.isInMultiWindowMode = isInMultiWindowMode;
        if (mListDialogHelper != null) {
            mListDialogHelper.tryDimissAlertDialog();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With the gesture off, touches skip the page stack; when the stack consumes a touch,
        // super never sees it.
        if (isEnableGuesture() && mFragmentManager.dispatchTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 是否允许边缘右滑关闭覆盖页面；不允许的页面重写返回 false
     */
    public boolean isEnableGuesture() {
        return mGuestureEnable;
    }

    public void setGuestureEnable(boolean enable) {
        mGuestureEnable = enable;
    }

    /**
     * 覆盖页面放入的容器，默认是 content 区域
     */
    public ViewGroup getContainer() {
        return (ViewGroup) findViewById(android.R.id.content);
    }

    public CoverFragmentManager getCoverFragmentManager() {
        return mFragmentManager;
    }

    /** 最顶部页面的 handler (页面先处理, 再交回 handleMessage), 没有页面时是自己的 */
    public Handler getHandler() {
        BaseFragment top = mFragmentManager.getTopFragment();
        // Falls back to mHandler when no page is on top or the top page has no handler.
        return top != null && top.getHandler() != null ? top.getHandler() : mHandler;
    }

    /**
     * 子类处理自己的消息；返回 false 时由 HandlerMessageHelper 做通用处理
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Returning false hands every message to the helper's common handling unless a subclass
        // overrides this.
        return false;
    }

    /**
     * 贴在页面底部、需要给导航栏让位的 View，没有时为 null
     */
    public ArrayList<View> getBottomView() {
        return null;
    }

    public boolean isStoped() {
        return mStoped;
    }

    /**
     * 页面是否支持沉浸式状态栏，不支持的页面重写返回 false
     */
    public boolean isSupportTranslucentBar() {
        return true;
    }

    public final boolean isTransparentStatusBarAble() {
        // 与 BaseFragment 一致：状态为 0 时先按当前 Activity 初始化；需要状态 >= 2，PDF 裁剪/阅读页除外
        if (NightModeHelper.translucentState == 0) {
            NightModeHelper.setTranslucent(this, true);
        }
        // Pages are excluded by simple class name, so a subclass of either class that has a
        // different name is not excluded. The first call may also change the global state through
        // setTranslucent.
        return isSupportTranslucentBar() && NightModeHelper.translucentState >= 2 && !getClass().getSimpleName().equals("ActivityPDFCrop")
                && !getClass().getSimpleName().equals("ActivityPDF2");
    }

    /**
     * 之后经消息 3100~3103 弹出的提示框的按钮回调；extend 作为回调的第二个参数
     */
    public void setDialogEventListener(final IDefaultFooterListener listener, final Object extend) {
        // The wrapper ignores the dialog's own object and passes extend instead; a null listener
        // clears the callback.
        getAlertDialogController().setListenerResult(listener == null ? null : new IDefaultFooterListener() {
            @Override
            public void onEvent(int eventCode, Object obj) {
                listener.onEvent(eventCode, extend);
            }
        });
    }

    public AlertDialogController getAlertDialogController() {
        // Created lazily on first use and then reused for the life of the activity.
        if (mAlertDialogController == null) {
            mAlertDialogController = new AlertDialogController();
        }
        return mAlertDialogController;
    }

    public void showProgressDialog(String msg) {
        // A finishing activity gets no dialog; the call just returns.
        if (isFinishing()) {
            return;
        }
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialogHelper(this);
        }
        // The stored listener and tag are applied after building, so the dialog carries whatever
        // setDialogListener set most recently.
        mProgressDialog.buildDialog(msg, true, null);
        mProgressDialog.setDialogListener(mProgressListener, mProgressTag);
        mProgressDialog.show(msg);
    }

    /**
     * 显示等待框；用户按返回键取消时回调 callback.onCancel(tag)
     */
    public void showProgressDialog(String msg, APP.ProgressCallback callback, Object tag) {
        // The listener is stored before showing, so the dialog shown next gets it.
        setDialogListener(callback, tag);
        showProgressDialog(msg);
    }

    /**
     * 等待框被用户取消时的回调，对之后显示的等待框都有效，直到被替换
     */
    public void setDialogListener(APP.DialogListener listener, Object tag) {
        mProgressListener = listener;
        mProgressTag = tag;
        // Also updates a dialog that already exists, so one that is showing now reports to the new
        // listener.
        if (mProgressDialog != null) {
            mProgressDialog.setDialogListener(listener, tag);
        }
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismissDialog();
        }
    }

    /**
     * 按用户取消处理：关闭等待框并回调取消
     */
    public void cancelProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // Only a showing dialog is cancelled; if it is hidden or was never built, this does
            // nothing. Dialog.cancel, unlike dismiss, triggers the cancel path.
            mProgressDialog.mDialog.cancel();
        }
    }

    public boolean isShowDialog() {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    /**
     * 按阅读设置（日间/夜间各自的自动亮度开关和亮度值）设置本窗口亮度
     */
    public void setBrightnessToConfig() {
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        boolean night = config.isNightMode();
        // Day and night keep separate settings; for example, in night mode with night auto
        // brightness on, the window follows the system level.
        boolean auto = night ? config.mEnableAutoBrightnessForNight : config.mEnableAutoBrightness;
        float value = night ? config.mBrightnessForNight : config.mBrightness;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The manual value is clamped to the range 0.01 to 1: 0 becomes 0.01, so the screen never
        // goes fully dark, and 1.5 becomes 1.
        lp.screenBrightness = auto ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                : Math.min(1f, Math.max(0.01f, value));
        getWindow().setAttributes(lp);
    }

    /**
     * 屏幕是否有虚拟导航栏（真实尺寸比可用尺寸大）
     */
    public boolean phoneHasNav() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(usable);
        // For example, a real height of 2340 against a usable height of 2214 gives true; the width
        // check covers a navigation bar at the side in landscape.
        return real.heightPixels > usable.heightPixels || real.widthPixels > usable.widthPixels;
    }

    public boolean isScreenPortrait() {
        // Any orientation other than landscape, including an undefined one, counts as portrait.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * 是否是阅读页，阅读页重写返回 true
     */
    public boolean isReadingPage() {
        return false;
    }

    /**
     * 盖在 decor view 最上层的夜间遮罩，首次调用时加入
     */
    public NightShadowView getNightShadowView() {
        // With no window, or a decor view that is not a ViewGroup, no overlay is created, null is
        // returned, and onNightChanged skips it. Once added, the overlay is reused, and it sits
        // last in the decor so it draws over the content.
        if (mNightShadowView == null && getWindow() != null && getWindow().getDecorView() instanceof ViewGroup) {
            mNightShadowView = new NightShadowView(this);
            ((ViewGroup) getWindow().getDecorView()).addView(mNightShadowView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return mNightShadowView;
    }

    @Override
    public void onNightChanged() {
        NightShadowView shadowView = getNightShadowView();
        if (shadowView != null) {
            // Reads the general config's night switch, not the read config's isNightMode that
            // setBrightnessToConfig uses.
            shadowView.setNightMode(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
        }
    }

    public void setCurrAcvitity() {
        APP.setCurrActivity(this);
    }

    /**
     * 沉浸式阅读: the reading config wants it and the page is not in multi-window mode.
     */
    public boolean isEnableImmersive() {
        // Multi-window mode turns immersive reading off, whatever the reading config says.
        return ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive && !APP.isInMultiWindowMode;
    }

    public void showSystemStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void hideSystemStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Keeps the screen on, for the custom light-up minutes of the reading config when that is on.
     */
    public void restScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Handler handler = mHandler;
        // Removing the pending runnable first makes repeated calls restart the countdown instead
        // of stacking timers.
        handler.removeCallbacks(mScreenOffRunnable);
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        if (config.mEnableCustomLightUp) {
            // Minutes are converted with a long multiplier, so 5 gives 300000 ms without int
            // overflow; with custom light-up off, the keep-on flag stays set and no timer is
            // posted.
            handler.postDelayed(mScreenOffRunnable, config.mCustomLightUpTime * 60000L);
        }
    }

    public void setBrightnessToSystem() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Lets the system brightness apply again, undoing setBrightnessToConfig.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
    }

    /**
     * After a reading session the shelf refreshes its read times; nothing to do when no book was
     * opened here.
     */
    public void dealWithRefreshReadTime() {
        // Zero means no book was opened here; resetting to zero keeps a second call from raising
        // the flag again.
        if (mStartOpenBookTime > 0) {
            APP.mNeedRefreshReadTime = true;
            mStartOpenBookTime = 0;
        }
    }
}
