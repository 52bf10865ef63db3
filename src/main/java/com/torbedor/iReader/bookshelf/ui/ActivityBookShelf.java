/*
 * Main bookshelf screen that hosts the tabbed main fragment inside a full-screen frame layout and
 * sets up startup state. onCreate either exits the process, when the intent carries isExit, or
 * checks storage and phone permissions: with none missing it calls initContent at once, otherwise
 * it posts a StartupTask whose result comes back through permissionCallback, which then builds the
 * content and handles the launch intent. initContent adds the main tab and status bar views,
 * records this instance in the static activeShelfRef, registers the home-key receiver and loads
 * proxies in the background. onDestroy undoes the receiver, reference and callback registrations.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import overlay.OverlayManager;

import com.chaozh.iReaderFree.R;
import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.BroadcastReceiver.HomeKeyEventReceiver;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;

import app.bookshelf.MainTabConfig;
import app.bookshelf.SchemeRouter;
import app.bookshelf.StartupReporter;
import app.bookshelf.ConfigManager;

import permission.PermissionUtils;

import app.bookshelf2.BookshelfManager;
import app.bookshelf2.DialogHelper;
import app.bookshelf2.JumpHandler;

import reader.callback.StatusBarHost;

import task.TaskManager;
import app.task.TaskStore;

import app.freemode.FreeModeApi;
import app.freemode.FreeModeInfo;

import app.guide.GuideManager;

import app.core.BackupFiles;

import app.channel2.ChannelManager;

import app.download.DownloadAttCache;

import stats.StatsReporter;

import thread.ExecutorManager;

import translucent.NightModeHelper;

import java.lang.ref.WeakReference;

/**
 * 书架 （主界面）
 */
public class ActivityBookShelf extends ActivityBase implements StatusBarHost {
    /**
     * Set to true in onCreate; static, so the value is shared by every instance in the process.
     */
    public static boolean isShelfActive;
    /**
     * Points at the instance that most recently finished initContent; it is weak so the static
     * field does not keep a destroyed activity alive.
     */
    public static WeakReference<ActivityBase> activeShelfRef;

    /**
     * Static, so the startup time is logged on the first focus gain of the process only, not once
     * per instance.
     */
    public static boolean isFirstFocus = true;

    /**
     * Incremented when the user declines the free-mode offer on back press; reset to 0 in onPause
     * and by resetIndexTask.
     */
    public int backPressCount;
    public MainTabFragment mainTabFragment;
    public NightAnimateMainTabFrameLayout rootLayout;
    public View statusBarView; //兼容变色状态栏
    /**
     * Holds the result of GuideManager.hasShownGuide(); when true, onCreate selects a channel
     * instead of showing the guide, and clipboard jumps are attempted.
     */
    public boolean firstLaunch;
    public AdProxy adProxy;

    /**
     * Receives the result of the runtime permission request started by StartupTask or
     * StartupFallbackTask; it is removed from PermissionUtils and nulled in onDestroy.
     */
    public PermissionUtils.PermissionCallback permissionCallback = new PermissionUtils.PermissionCallback() {
        @Override
        public void onResult(boolean isSuccess) {
            if (isSuccess) {
                // Content is built only after permissions are granted, because onCreate skipped
                // initContent while any were missing.
                initContent();
                // When a clipboard jump happens, the launch intent is not handled here.
                boolean jumped = firstLaunch && JumpHandler.jumpFromClipboard(ActivityBookShelf.this);
                if (!jumped) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            JumpHandler.handleIntent(ActivityBookShelf.this, getIntent());
                        }
                    }, 100);
                }
            } else {
                // On denial, the dialog is shown again for whatever permissions are still missing.
                PermissionUtils.showPermissionDialog(PermissionUtils.getUngrantedPermissions(PermissionUtils.storageAndPhonePermissions));
            }

        }
    };

    public Runnable resetIndexTask = new Runnable() {
        @Override
        public void run() {
            backPressCount = 0;
        }
    };

    //home键监听
    public BroadcastReceiver homeKeyReceiver = new HomeKeyEventReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Startup timing checkpoints are logged through onCreate and initContent.
        LOG.E("LOG", "onActivityCreate " + this);
        LOG.time("ActivityBookshelf onCreate");
        super.onCreate(savedInstanceState);
        // The static flags are set before the exit check, so they change even when this instance
        // finishes at once.
        isShelfActive = true;
        LOG.time("ActivityBookshelf NightAnimateMainTabFrameLayout1");
        rootLayout = new NightAnimateMainTabFrameLayout(this);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LOG.time("ActivityBookshelf NightAnimateMainTabFrameLayout2");

        setContentView(rootLayout);
        LOG.time("ActivityBookshelf setContentView");

        APP.isStartBookShelf = true;

        Intent intent = getIntent();
        BEvent.event("open", Account.getInstance().getAccountParam() + "&" + Device.getDeviceParam());

        // An isExit launch finishes this screen and then kills the process on a later turn of the
        // handler, so finish() is processed first; the return skips all layout and permission
        // setup.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("isExit")) {
            finish();
            Handler handler = getHandler();
            // getHandler can hand back the top fragment's handler or the base one, and may be
            // null; a new Handler on the current thread's looper is the fallback.
            if (null == handler) {
                handler = new Handler();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    APP.killProcessWhenExit();
                }
            });
            return;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A transparent (0) window background and a null decor background leave the root layout to
        // paint the screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View decorView = getWindow().getDecorView();
        decorView.setBackgroundDrawable(null);
        firstLaunch = GuideManager.hasShownGuide();
        if (!firstLaunch) {
            // 跳转无效,则展示引导页
            if (!JumpHandler.isUnhandledIntent(intent)) {
                initGuide();
            }
        } else {
            ChannelManager.getInstance().selectChannel(null);
        }
        // Stays white until initContent posts a switch to transparent.
        rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
        // 没有未授权的权限时直接加载主界面,否则延迟申请权限
        String permissions[] = PermissionUtils.getUngrantedPermissions(PermissionUtils.storageAndPhonePermissions);
        // A null or empty array means every storage and phone permission is already granted.
        if (permissions == null || permissions.length <= 0) {
            initContent();
        } else {
            // The request is delayed 100 ms and run by StartupTask, which calls permissionCallback
            // with the result.
            mHandler.postDelayed(new StartupTask(this, permissions), 100);
        }


    }


    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Runs before onCreate, so app-level initialization is in place before the shelf builds
        // its views.
        APP.initOnBookShelf();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // mControl gets the first chance at every key event; a true return consumes it.
        if (mControl != null) {
            if (mControl.dispathKey(event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public ViewGroup getContainer() {
        return rootLayout;
    }


    @Override
    public CoverFragmentManager getCoverFragmentManager() {
        return mFragmentManager;
    }

    //获得当前最顶部的handler
    @Override
    public Handler getHandler() {
        if (getCoverFragmentManager() != null && getCoverFragmentManager().getTopFragment() != null) {
            return getCoverFragmentManager().getTopFragment()
                    .getHandler();
        } else {
            return super.getHandler();
        }
    }

    @Override
    public boolean isEnableGuesture() {
        // Gestures are reported as disabled for this screen.
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case 910029:
                // For message 910029, obj must be a non-null Boolean; the cast unboxes it, so null
                // would throw.
                boolean nightMode = (Boolean) msg.obj;
                getNightShadowView().setNightMode(nightMode);
                handled = true;
                break;
        }
        if (handled) {
            return handled;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // For request code 16, the clipboard jump is retried and the current intent's data URI is
        // routed to the main tab; every result still reaches super.
        if (request == 16) {
            JumpHandler.jumpFromClipboard(this);
            Intent intent = getIntent();
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    SchemeRouter.handleMainTab(uri);
                }
            }
        }
        super.onActivityResult(request, result, data);
    }

    private void exitShelf() {
        // Clearing the singleton's listener and callback before finish stops OverlayManager from
        // holding a reference to this activity.
        OverlayManager.getInstance().setOverlayListener(null);
        OverlayManager.getInstance().setOverlayCallback(null);
        finish();
    }


    @Override
    public void onBackPressed() {
        // The download cache is saved on every back press, before any of the branches below decide
        // what to do.
        DownloadAttCache.getInstance().save();
        // An open cover fragment consumes back first; only when none does can the exit dialog or
        // exit happen.
        if (getCoverFragmentManager() != null && getCoverFragmentManager().onBackPress()) {
            return;
        }
        if (FreeControl.getInstance().needShowExitDialog()) {
            // The show time is saved before the dialog appears, so it counts even if the user
            // dismisses it.
            FreeControl.getInstance().saveExitDialogShowTime(); // 记录展示免流弹窗时间
            DialogHelper.showExitDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.open_free_bt) {
                        // Choosing to open free mode keeps the screen open; on success the mode
                        // change runs about 5200 ms later (200 ms, then a further 5000 ms on the
                        // same handler).
                        FreeControl.getInstance().requestSetFree(1, new FreeModeApi.FreeFetchCallback() {
                            @Override
                            public void onSuccess(final FreeModeInfo info) {
                                Handler handler = getHandler();
                                if (null == handler) {
                                    handler = new Handler();
                                }
                                // handler is reassigned above, so it is not effectively final and
                                // the inner Runnable must capture this final copy instead.
                                final Handler t = handler;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        t.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                FreeControl.getInstance().changeMode(info);
                                            }
                                        }, 5000);
                                    }
                                }, 200);
                            }


                            @Override
                            public void onFail(String error) {
                                //主动开启失败，不做处理
                            }
                        });
                    } else { // 暂不开启
                        // Declining counts the press and exits the shelf.
                        backPressCount++;
                        exitShelf();
                    }
                }
            });
            return;
        }

        exitShelf();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, including the delayed jump handlers, see this new
        // intent.
        setIntent(intent);
        // Tells initMainTab not to apply the navigation extras again, since handleNavIntent runs
        // at the end of this method.
        mHasNewIntent = true;
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            if (extras.getBoolean("isOnline", false)) {
                // An isOnline extra opens a WebFragment built from the same extras on top of the
                // main tab.
                getCoverFragmentManager().startFragment(WebFragment.newInstance(extras));
            }
            if (extras.getBoolean("isExit")) {
                finish();
                Handler handler = getHandler();
                if (null == handler) {
                    handler = new Handler();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        APP.killProcessWhenExit();
                    }
                });
            }
        }
        // Night mode is reapplied, the current activity is updated and the intent goes to the jump
        // and tab handlers, in that order.
        NightModeHelper.apply(this, true);
        APP.setCurrActivity(this);
        JumpHandler.handleIntent(this, intent);
        handleNavIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen discards any counted back presses.
        backPressCount = 0;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs only on a fresh start, not when state is being restored.
        if (savedInstanceState == null) {
            boolean jumped = firstLaunch && JumpHandler.jumpFromClipboard(this);
            String permissions[] = PermissionUtils.getUngrantedPermissions(PermissionUtils.storageAndPhonePermissions);
            // The launch intent is handled here only when all permissions are granted and no
            // clipboard jump happened; otherwise permissionCallback handles it after the grant.
            if ((permissions == null || permissions.length == 0) && !jumped) {
                // With firstLaunch true the intent is handled at once; otherwise it is delayed 100
                // ms.
                if (firstLaunch) {
                    JumpHandler.handleIntent(this, getIntent());
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            JumpHandler.handleIntent(ActivityBookShelf.this, getIntent());
                        }
                    }, 100);
                }
            }

            // Set on every fresh start, whatever the permission state.
            SPHelper.getInstance().setBoolean("HAS_STARTED_APP", true);
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Device info is sent 800 ms after each resume, not only the first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StartupReporter.sendDeviceInfo(URL.URL_SYS_INIT);
            }
        }, 800);
    }

    /** 没有可用的 SD 卡时提示一下 */
    private void alertSdcard() {
        // Shows a toast when external storage is unavailable.
        if (!app.util2.StorageUtils.isExternalStorageAvailable()) {
            APP.showToast(R.string.tip_sdcard_file_not_can);
        }
    }

    @Override
    public void onResume() {


        super.onResume();
        // The storage alert is shown only once permissions are granted, since it cannot be checked
        // meaningfully before that.
        String permissions[] = PermissionUtils.getUngrantedPermissions(PermissionUtils.storageAndPhonePermissions);
        if (permissions == null || permissions.length == 0) {
            alertSdcard();
        }

    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered (for example after an isExit start); the helper catches and logs it.
        unregisterHomeKeyReceiver();
        StatsReporter.getInstance().flush();

        super.onDestroy();
        // The static reference is cleared only if it still points at this instance, so a newer
        // shelf's entry survives.
        if (activeShelfRef != null && activeShelfRef.get() == this) {
            activeShelfRef = null;
        }
        notifyProviderChanged();
        PermissionUtils.removeCallback(permissionCallback);
        permissionCallback = null;
        // The current fragment is cleared unless it is the SDK's target fragment.
        if (APP.getCurrFragment() != IreaderApi.getTargetFragment()) {
            APP.setCurrentFragment(null);
        }
    }

    private void notifyProviderChanged() {
        // The URI is the package name followed by ".IreaderProvider"; every observer registered on
        // it is notified.
        String sb = "content://" + APP.getPackageName() + ".IreaderProvider";
        Context context = APP.getAppContext();
        context.getContentResolver().notifyChange(Uri.parse(sb), null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The first focus gain logs the startup time and clears the static flag.
        if (isFirstFocus) {
            if (hasFocus) {
                LOG.timeMeasure("启动时间统计");
                isFirstFocus = false;
            }
        }
        if (mainTabFragment != null) {
            // The main tab's visibility follows window focus, and is reported both when focus is
            // gained and when it is lost.
            mainTabFragment.setFragmentVisible(hasFocus);
        }
        super.onWindowFocusChanged(hasFocus);
        // getNavigationBarColor only exists from API 21 (Lollipop), hence the version check.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int navigationBarColor = getWindow().getNavigationBarColor();
            SystemBarUtil.setDefaultNavigationBarColor(navigationBarColor);
        }
    }

    private boolean initGuide() {
        // A user who is not old, with the category switch on, gets the new-user guide; everyone
        // else gets the old-user guide and a channel.
        boolean firstShowGuide = !Account.getInstance().isOldUser();
        if (firstShowGuide && PluginRely.getSelectCategorySwitch()) {
            GuideManager.saveNewUserGuide();
            // Both branches store the current version and back it up to file slot 2.
            SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
            BackupFiles.saveToFile(2, Device.APP_UPDATE_VERSION);
        } else {
            SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
            BackupFiles.saveToFile(2, Device.APP_UPDATE_VERSION);
            // Reads back the value written just above, so the guide receives
            // Device.APP_UPDATE_VERSION.
            GuideManager.saveOldUserGuide(SPHelper.getInstance().getString("iReader_version", ""));
            ChannelManager.getInstance().selectChannel(null);
        }
        LOG.I("TAG", "initGuidView result:" + firstShowGuide);
        return firstShowGuide;
    }

    private void initContent() {
        initMainTab();
        initStatusBarView();
        // A different, still-live shelf instance is finished so only this one remains registered.
        if (activeShelfRef != null && activeShelfRef.get() != null && activeShelfRef.get() != this) {
            activeShelfRef.get().finish();
        }
        activeShelfRef = new WeakReference<ActivityBase>(this);
        registerHomeKeyReceiver();
        LOG.time("ActivityBookshelf onCreate end");
        ActivityWeb.finishInstance();
        DiffShapeScreenUtil.checkIfLeftNotchScreen(getWindow(), rootLayout);
        checkBookRecords();

        // Runs on a background executor; the ad proxy is created lazily and loads strategy for
        // "POS_ALL", while business proxy failures are only logged.
        ExecutorManager.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (adProxy == null) {
                    adProxy = ProxyFactory.createProxy(AdProxy.class);
                }
                if (adProxy != null) {
                    adProxy.loadAdStrategy("POS_ALL", Account.getInstance().getUserName());
                }
                BusinessProxy businessProxy;
                try {
                    businessProxy = ProxyFactory.createProxy(BusinessProxy.class);
                    businessProxy.init(ActivityBookShelf.this, "");
                } catch (Exception e) {
                    LOG.e(e);
                }

            }
        });
        Handler handler = getHandler();
        if (null == handler) {
            handler = new Handler();
        }
        // The white background set in onCreate is made transparent on the next handler turn, after
        // the tab views have been added.
        handler.post(new Runnable() {
            @Override
            public void run() {
                rootLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            }
        });
    }


    private void checkBookRecords() {
        // Asks the download manager to check its book records and delete any it decides are stale.
        FileDownloadManager.getInstance().checkBookAndDeleteRecord();
    }

    /**
     * 兼容变色状态栏
     */
    public void updateStatusBarBackground(int tabIndex) {
        if (statusBarView == null) return;
        // The wood theme counts as default here. Example: tab 0 under either theme gets the
        // bookshelf drawable; tab 2 with mode 1 falls through to the theme background.
        boolean defaultTheme = ThemeManager.getInstance().isDefaultTheme() || ThemeManager.getInstance().getBoolean(R.bool.is_wood);
        if (tabIndex == 0 && defaultTheme) {
            statusBarView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.theme_statusbar_background_bookshelf));
        } else if (tabIndex == 2 && PluginRely.getCurrentMode() != 1) {
            statusBarView.setBackgroundDrawable(null);
        } else {
            statusBarView.setBackgroundDrawable(ThemeUtil.getStatusBarBackground());
        }
    }


    @Override
    public void onNightChanged() {
        super.onNightChanged();
        NightModeHelper.apply(this, true);
        try {
            View shadowView = (View) getNightShadowView();
            if (shadowView != null) shadowView.invalidate();
        } catch (Throwable e) {
        }
    }

    public void applyNightMode(boolean on) {
        if (getNightShadowView() != null) {
            getNightShadowView().setNightMode(on);
        }
    }


    private void registerHomeKeyReceiver() {
        try {
            // Listens for ACTION_CLOSE_SYSTEM_DIALOGS, which the system broadcasts when system
            // dialogs are closed, for example when home is pressed; failures are logged, not
            // thrown.
            IntentFilter mHomeKeyEvent = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(homeKeyReceiver, mHomeKeyEvent);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }

    }

    private void unregisterHomeKeyReceiver() {
        try {
            unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }


    public void initStatusBarView() {
        //不使用沉浸式状态栏的时候,无需初始化statusBarView
        if (!isTransparentStatusBarAble()) {
            return;
        }
        // Removing the old view first stops repeated calls from stacking placeholders.
        if (statusBarView != null) rootLayout.removeView(statusBarView);
        statusBarView = new TextView(this);
        // Width -1 is MATCH_PARENT; the height is the system status bar height.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1, Util.getStatusBarHeight());
        statusBarView.setLayoutParams(lp);
        updateStatusBarBackground(MainTabConfig.currentTab);
        rootLayout.addView(statusBarView);
    }


    public void selectTab(int index) {
        // Out-of-range indexes, or a call before initMainTab, are ignored.
        if (index >= 0 && index < MainTabConfig.getTabCount() && mainTabFragment != null) {
            mainTabFragment.switchTab(index, null, null);
        }
    }

    /**
     * 切换到第二个 tab 并传入页面参数
     */
    public void navigateFromBundle(Bundle pageBundle) {
        // Requires at least two tabs; the bundle is handed to tab 1.
        if (MainTabConfig.getTabCount() > 1 && mainTabFragment != null) {
            mainTabFragment.switchTab(1, null, pageBundle);
        }
    }

    /**
     * 根据 intent 的 extra 切换到对应的 tab
     */
    private void handleNavIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Bundle pageBundle = intent.getExtras();
            // navPosition defaults to -1, meaning no tab switch. Example: 1 clears the cover
            // fragments and opens tab 1 with all extras, while 0 clears them and selects tab 0.
            int navPosition = pageBundle.getInt("navPosition", -1);
            if (navPosition > -1) {
                getCoverFragmentManager().clearTop();
                if (navPosition == 1) {
                    navigateFromBundle(pageBundle);
                } else {
                    selectTab(navPosition);
                }
            }
        }
    }

    private void initMainTab() {
        mainTabFragment = new MainTabFragment();
        // The main tab is placed directly in rootLayout through the cover fragment manager.
        getCoverFragmentManager().startFragment(mainTabFragment, rootLayout);
        BookshelfManager.getInstance().clearBooks();
        BookshelfManager.getInstance().setViewMode(BookShelfFragment.ShelfMode.Normal);
        // Counts launches up to 2: 0 becomes 1, 1 becomes 2, and higher values are left alone.
        int iReaderTimes = SPHelper.getInstance().getInt(CONSTANT.IREADER_RUN_TIMES, 0);
        if (iReaderTimes == 1) {
            SPHelper.getInstance().setInt(CONSTANT.IREADER_RUN_TIMES, 2);
        } else if (iReaderTimes == 0) {
            SPHelper.getInstance().setInt(CONSTANT.IREADER_RUN_TIMES, 1);
        }
        runVersionTasks();
        // When onNewIntent already ran, it handles navigation itself, so it is skipped here.
        if (!mHasNewIntent) {
            handleNavIntent(getIntent());
        }
    }

    // 根据版本和老用户标记初始化任务
    private void runVersionTasks() {
        // Once per app version, task file "9" is deleted and the version is recorded so the
        // deletion does not repeat.
        if (!SPHelper.getInstance().getString("iReader_version_task_use", "").equals(Device.APP_UPDATE_VERSION)) {
            TaskStore.getInstance().deleteTaskFile(String.valueOf(9));
            SPHelper.getInstance().setString("iReader_version_task_use", Device.APP_UPDATE_VERSION);
        }
        boolean sameVersion = SPHelper.getInstance().getString("iReader_version", "").equals(Device.APP_UPDATE_VERSION);
        int showFlags = SPHelperTemp.getInstance().getInt("oldUsrAndFirstShow", 0);
        // The two low bits of oldUsrAndFirstShow; when both are set, an "N" task starts and the
        // method returns early.
        int bothFlags = showFlags & 3;
        if (bothFlags == 3) {
            TaskManager.getInstance().startTask(getApplicationContext(), new ConfigManager(), "N");
            TaskManager.getInstance().flush();
            return;
        }
        // After a version change an old user gets bit 1 set and a "Y" task; others get "N".
        if (!sameVersion) {
            if (Account.getInstance().isOldUser()) {
                SPHelperTemp.getInstance().setInt("oldUsrAndFirstShow", 1);
                TaskManager.getInstance().startTask(getApplicationContext(), new ConfigManager(), "Y");
            } else {
                TaskManager.getInstance().startTask(getApplicationContext(), new ConfigManager(), "N");
            }
        } else if (showFlags == 0) {
            TaskManager.getInstance().startTask(getApplicationContext(), new ConfigManager(), "N");
        } else if (bothFlags == 3) {
            TaskManager.getInstance().startTask(getApplicationContext(), new ConfigManager(), "N");
        } else if ((showFlags & 1) == 1) {
            // Same version with bit 1 set: "N" if task data "10oduf" exists, else "Y". With flags
            // equal to 2 no task starts, only the flush.
            if (!TextUtils.isEmpty(TaskStore.getInstance().getTaskData("10oduf"))) {
                TaskManager.getInstance().startTask(getApplicationContext(), new ConfigManager(), "N");
            } else {
                TaskManager.getInstance().startTask(getApplicationContext(), new ConfigManager(), "Y");
            }
        }
        TaskManager.getInstance().flush();
    }
}
