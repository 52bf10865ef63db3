/*
 * Fragment base that stands in a proxy ActivityBase for whichever Activity it is attached to, so
 * code that expects an ActivityBase can run inside a plain fragment. onAttach builds that proxy
 * and a CoverFragmentManager on top of it, and the lifecycle, back, result and configuration
 * callbacks are then forwarded to that manager. onCreate may also load a plugin ILifeCycle by
 * reflection, which then receives the create, start, resume, pause, stop and destroy calls.
 * startActivity calls are first offered to PluginLauncher. onAttach must run before the other
 * callbacks, because the proxy and the cover manager are only created there.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentHostCallback;

import com.torbedor.iReader.Plug.ILifeCycle;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;

import app.ebook.ChapterDownloadManager;

import thread.DigestCallback;

import translucent.NightModeHelper;

import callback.ShadowFadeable;

import client.FragmentClient;

import app.plugin2.PluginLauncher;

/**
 * <code>com.torbedor.iReader.ui.fragment.BaseSupportFragment</code>
 * <p/>
 */
public class BaseSupportFragment extends Fragment implements CoverFragmentManager.CoverFragmentManagerDelegate, GlobalObserver.NightChangeObserver, Handler.Callback {

    /**
     * Null until onAttach, which is why every use is guarded with a null check.
     */
    public CoverFragmentManager coverFragmentManager;

    /**
     * Created lazily by onNightChanged from createNightDelegate; it stays null unless a subclass
     * supplies one.
     */
    public ShadowFadeable nightDelegate;
    /**
     * True between onStop and the next onStart.
     */
    public boolean stopped;
    /**
     * Source of the fallback handler in getMessageHandler when no top cover fragment has its own
     * handler.
     */
    public HandlerMessageHelper<BaseSupportFragment> messageHelper = new HandlerMessageHelper<>(getActivity(), this, this);
    /**
     * Proxy built in onAttach; resolveActivity returns it whenever the real activity is not an
     * ActivityBase.
     */
    public ActivityBase hostActivity;
    public Handler mainHandler;
    /**
     * Optional plugin lifecycle hooks; it stays null if the plugin is absent or fails to load.
     */
    public ILifeCycle lifeCycle;

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Called as the last step of onCreate, after the plugin hooks have had their onCreate.
     */
    public void dispatchPostCreate(Bundle savedInstanceState) {
        if (getCoverFragmentManager() != null) {
            getCoverFragmentManager().onPostCreate();
        }
    }

    /**
     * If the translucent state is 0, it is initialised first. The method returns true only when
     * that state is 2 or more and the runtime class's simple name is neither of the two listed;
     * for example, a state of 1 gives false.
     */
    public final boolean isCoverAllowed() {

        if (NightModeHelper.translucentState == 0) {
            // 未初始化
            NightModeHelper.setTranslucent(getActivity(), true);
        }
        return !(NightModeHelper.translucentState < 2 || getClass().getSimpleName().equals("ActivityPDFCrop")
                || getClass().getSimpleName().equals("ActivityPDF2"));
    }

    @Override
    public CoverFragmentManager getCoverFragmentManager() {
        return coverFragmentManager;
    }

    public Context getAppContext() {
        return IreaderApplication.getInstance();
    }

    public Application getApplicationInstance() {
        return IreaderApplication.getInstance();
    }

    /**
     * Returns true only when the cover manager consumed the back press; otherwise the caller
     * handles it.
     */
    public boolean handleBackPress() {
        if (getCoverFragmentManager() != null && getCoverFragmentManager().onBackPress()) {
            return true;
        }

        return false;
    }

    /**
     * Returning false tells Handler that the callback did not fully handle the message, so the
     * Handler's own handleMessage still runs.
     */
    @Override
    public boolean handleMessage(Message msg) {
        handleHandlerMessage(msg);
        return false;
    }

    /**
     * Empty hook for subclasses to receive handler messages.
     */
    public void handleHandlerMessage(Message msg) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sets the current activity first, so the code that handles the result sees this
        // fragment's activity.
        updateCurrActivity();
        // The chapter-download refresh is skipped when the host is the TXT book browser.
        if (requestCode == 4096 && resultCode == Activity.RESULT_OK && !(getActivity() instanceof Activity_BookBrowser_TXT)) {
            ChapterDownloadManager.getInstance().refresh();
        }

        if (getCoverFragmentManager() != null) {
            getCoverFragmentManager().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Prefers the real activity when it is already an ActivityBase, otherwise uses the proxy.
     */
    private Activity resolveActivity() {
        if (getActivity() instanceof ActivityBase) {
            return getActivity();
        } else {
            return hostActivity;
        }
    }

    public void updateCurrActivity() {
        APP.setCurrActivity(resolveActivity());
    }

    /**
     * Returns the activity that was current before clearing it.
     */
    public Activity clearCurrActivity() {
        Activity curr = APP.getCurrActivity();
        APP.setCurrActivity(null);
        return curr;
    }

    @Override
    public void onAttach(final Context context) {
        // Assumes context is an Activity, otherwise each cast below throws ClassCastException. The
        // proxy forwards touch dispatch, window, window manager and startActivityForResult to the
        // real activity.
        hostActivity = new ActivityBase() {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                return ((Activity) context).dispatchTouchEvent(ev);
            }

            @Override
            public Window getWindow() {
                return ((Activity) context).getWindow();
            }

            @Override
            public WindowManager getWindowManager() {
                return ((Activity) context).getWindowManager();
            }

            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return super.onTouchEvent(event);
            }

            @Override
            public boolean isDelegateActivity() {
                return true;
            }

            @Override
            public Handler getHandler() {
                // Prefers this fragment's message handler, and so the top cover fragment's handler
                // when one exists.
                if (BaseSupportFragment.this.getMessageHandler() != null) {
                    return BaseSupportFragment.this.getMessageHandler();
                }
                return super.getHandler();
            }
        };
        // Copies the real activity's window manager, window, application and component into the
        // proxy's fields of those names.
        Util.setField(hostActivity, "mWindowManager", ((Activity) context).getWindowManager());
        Util.setField(hostActivity, "mWindow", ((Activity) context).getWindow());
        Util.setField(hostActivity, "mApplication", ((Activity) context).getApplication());
        Util.setField(hostActivity, "mComponent", ((Activity) context).getComponentName());
        // Resources, assets, class loader and application context all come from the application
        // rather than from the wrapped context.
        hostActivity.attachBaseContext(new ContextWrapper(context) {
            @Override
            public Context getApplicationContext() {
                return IreaderApplication.getInstance();
            }

            @Override
            public AssetManager getAssets() {
                return IreaderApplication.getInstance().getResources().getAssets();
            }

            @Override
            public ClassLoader getClassLoader() {
                return IreaderApplication.getInstance().getClassLoader();
            }

            @Override
            public Resources getResources() {
                return IreaderApplication.getInstance().getResources();
            }
        });
        // The framework's onAttach receives the proxy rather than the original context.
        super.onAttach(hostActivity);
        new FragmentHostCallback(hostActivity, new Handler(), 0) {
            @Override
            public Object onGetHost() {
                return null;
            }
        };
        // The cover manager is built on the proxy with gestures disabled.
        coverFragmentManager = new CoverFragmentManager(hostActivity);
        coverFragmentManager.setGuestureEnable(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Forwards only to the topmost cover fragment, then to the framework.
        if (getCoverFragmentManager() != null && getCoverFragmentManager().getTopFragment() != null) {
            getCoverFragmentManager().getTopFragment().onConfigurationChanged(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Created here on the thread that runs onCreate, so it is bound to that thread's looper.
        mainHandler = new Handler();

        initStatusBarHeights();

        updateCurrActivity();

        APP.setBaseFragment(this);

        GlobalObserver.getInstance().registerNightChangeObserver(this);

        // The plugin class is looked up in the FragmentClient cache first. It is loaded and cached
        // only on a miss, and any failure is logged with lifeCycle left null.
        if (lifeCycle == null) {
            if (PluginManager.isLoaded("pluginwebdiff_common")) {
                try {
                    Class aClass = FragmentClient.findClass("com.torbedor.common.plugin.CommonPlugin");
                    if (aClass == null) {
                        aClass = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.common.plugin.CommonPlugin");
                        FragmentClient.putClass("com.torbedor.common.plugin.CommonPlugin", aClass);
                    }
                    lifeCycle = (ILifeCycle) aClass.newInstance();
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        }
        if (lifeCycle != null) {
            lifeCycle.onCreate(this);
        }
        dispatchPostCreate(savedInstanceState);
    }

    /**
     * Runs PATH.init through DigestCallback.execute; onResume calls it on every resume.
     */
    private void initPath() {
        DigestCallback.execute(new Runnable() {
            @Override
            public void run() {
                PATH.init();
            }
        });
    }

    /**
     * Heights are measured only while MENU_HEAD_HEI is 0. If the measured status bar height is 0
     * it is measured again on the next call; exceptions are logged and the values are left
     * unchanged.
     */
    private void initStatusBarHeights() {
        try {
            if (IMenu.MENU_HEAD_HEI == 0) {
                IMenu.MENU_HEAD_HEI = Util.getStatusBarHeight();
                IMenu.MENU_FOOT_HEI = Util.getBottomStatusHeight(getActivity());
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getCoverFragmentManager() != null) {
            getCoverFragmentManager().onDestroy();
        }
        stopped = false;
        // 释放一些资源
        messageHelper.onDestroy();
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
        clearCurrActivity();

        if (lifeCycle != null) {
            // The hook is nulled after onDestory, so a second onDestroy does not call it again.
            lifeCycle.onDestory(this);
            lifeCycle = null;
        }
    }

    @Override
    public void onNightChanged() {

        // With the default createNightDelegate returning null, the instanceof check fails and
        // nothing is created. A delegate is built only once and set to the current night mode.
        if (nightDelegate == null) {
            if (createNightDelegate() instanceof ShadowFadeable) {
                nightDelegate = createNightDelegate();
                nightDelegate.setNightMode(ConfigMgr.getInstance().getGeneralConfig().mEnableNight);
            }
        }
    }

    /**
     * Returns the top cover fragment's handler when there is one, else the fragment's own helper
     * handler.
     */
    public Handler getMessageHandler() {
        if (getCoverFragmentManager() != null && getCoverFragmentManager().getTopFragment() != null && getCoverFragmentManager().getTopFragment().getHandler() != null) {
            return getCoverFragmentManager().getTopFragment().getHandler();
        }
        return messageHelper.getHandler();
    }

    /**
     * Override to supply a night-mode overlay; the default returns null.
     */
    public ShadowFadeable createNightDelegate() {
        return null;
    }

    public ShadowFadeable getNightDelegate() {
        return nightDelegate;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getCoverFragmentManager() != null) {
            getCoverFragmentManager().onPause();
        }

        if (lifeCycle != null) {
            lifeCycle.onPause(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.I("OnResume", "Fragment " + this);
        updateCurrActivity();
        if (getCoverFragmentManager() != null) {
            getCoverFragmentManager().onResume();
        }

        initPath();

        // 更新夜间模式背景
        View nightView = (View) getNightDelegate();
        if (nightView != null) {
            nightView.invalidate();
        }

        if (lifeCycle != null) {
            lifeCycle.onResume(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getCoverFragmentManager() != null) {
            getCoverFragmentManager().onStart();
        }
        // Cleared after the cover manager and before the plugin hook sees onStart.
        stopped = false;

        if (lifeCycle != null) {
            lifeCycle.onStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getCoverFragmentManager() != null) {
            getCoverFragmentManager().onStop();
        }

        // Set after the cover manager has stopped.
        stopped = true;

        if (lifeCycle != null) {
            lifeCycle.onStop(this);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        try {
            // Intents with no component, or with the skip extra, go straight to the framework.
            // Otherwise PluginLauncher gets the first try with request code -1, and the framework
            // is used only if it returns false.
            if (intent.getComponent() == null || intent.getBooleanExtra("BUNDLE_KEY_SKIP_START_ACTIVITY", false)) {
                super.startActivity(intent);
                return;
            }
            if (!PluginLauncher.start(getActivity(), PluginLauncher.resolve(intent.getComponent().getClassName()), intent.getExtras(), -1, false)) {
                super.startActivity(intent);
            }

        } catch (Throwable throwable) {
            // Any failure, including from the framework start, is logged and not rethrown.
            LOG.e(throwable);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            if (intent.getComponent() == null || intent.getBooleanExtra("BUNDLE_KEY_SKIP_START_ACTIVITY", false)) {
                super.startActivityForResult(intent, requestCode);
                return;
            }
            // Same routing as startActivity, but the request code is passed to the plugin launcher
            // and to the fallback.
            if (!PluginLauncher.start(getActivity(), PluginLauncher.resolve(intent.getComponent().getClassName()), intent.getExtras(), requestCode, false)) {
                super.startActivityForResult(intent, requestCode);
            }

        } catch (Throwable throwable) {
            LOG.e(throwable);
        }
    }
}
