/*
 * A static hub that stores process-wide reader state and routes UI work to whichever Activity is
 * current. The current Activity is held weakly. Messages, progress boxes and dialogs go only to an
 * ActivityBase: its Handler or its AlertDialogController. With no such Activity they are dropped,
 * and a dialog drop is logged. Calls that touch views pass through runOnUiThread, so background
 * threads can call them. init runs its setup once per session; onAppExit clears the current page,
 * fragments and book status and resets the init flag, so a later init sets up again. A short time
 * window on the current book blocks a second open or append of the same path.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.LayoutInflater;
import android.widget.AbsListView;

import com.chaozh.iReaderFree.R;
import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.BaseSupportFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import bookshelf.ToastUtil2;
import dns.DnsManager;

/**
 * 阅读器全局入口: 应用 Context 与资源, 当前 Activity/Fragment, 全局消息总线(发往当前 Activity 的
 * Handler), toast, 对话框和进度框.
 * The application context is set by IreaderApplication.attachBaseContext through
 * PluginContextWrapper.attachApplication -> onApplicationAttachBaseContext.
 */
public class APP {

    /** 进度框/对话框被取消时回调, tag 为显示时传入的对象 */
    public interface DialogListener {
        void onCancel(Object tag);
    }

    public interface ProgressCallback extends DialogListener {
    }

    private static Context sAppContext;
    /**
     * Held weakly, so this static field does not keep a destroyed Activity reachable; get() may
     * return null once it is collected.
     */
    private static WeakReference<Activity> sCurrActivity;
    private static BaseFragment sCurrFragment;
    private static BaseSupportFragment sBaseFragment;
    /**
     * Volatile so isInited sees a value written inside the synchronized init without taking the
     * lock.
     */
    private static volatile boolean sInited;
    /**
     * Bound to the main looper, so posts land on the UI thread whatever thread calls.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    // 正在交给阅读器打开的书(状态 3)在 clearBookStatus 之前不再重复打开或追加章节
    private static final long BOOK_BUSY_MILLIS = 2000L;
    private static String sCurrBookPath;
    private static int sCurrBookStatus;
    /**
     * Set by setCurrBook and compared against BOOK_BUSY_MILLIS; clearBookStatus does not reset it.
     */
    private static long sCurrBookTime;

    private static boolean sSwitchUser;
    private static boolean sEnableScrollToLeft = true;
    private static boolean sEnableScrollToRight = true;

    public static boolean isInMultiWindowMode;
    public static boolean isInMultiWindowBottom;
    public static boolean isScreenPortrait = true;
    public static volatile boolean sIsFontground;
    public static boolean sIsLoadedAdStrategy;
    public static boolean isStartBookShelf;
    public static boolean mIsSeeVideo;
    public static boolean mIsWifiPlay;
    public static boolean mNeedRefreshReadTime;
    public static String mSlideHorLinePosition;
    public static ArrayList<String> mSearchKeys;

    public static void onApplicationAttachBaseContext(Application application) {
        sAppContext = application;
    }

    /**
     * Lookup order is the stored application, then the IreaderApplication instance once its base
     * context is attached (a ContextWrapper with no base can't serve calls), and last whatever
     * IreaderApi.getBaseApplication returns.
     */
    public static Context getAppContext() {
        if (sAppContext != null) {
            return sAppContext;
        }
        IreaderApplication app = IreaderApplication.getInstance();
        if (app != null && app.getBaseContext() != null) {
            return app;
        }
        return IreaderApi.getBaseApplication();
    }

    /**
     * Synchronized with the flag set last, so concurrent callers wait and the body runs once. If a
     * step throws, sInited stays false and the next call tries the whole setup again.
     */
    public static synchronized void init() {
        if (sInited) {
            return;
        }
        PATH.init();
        DeviceInfor.setURL(getAppContext());
        // 域名映射配置: 下载、渠道请求、DRM 等按它换地址
        DnsManager.getInstance().startCheck();
        sInited = true;
    }

    public static void initOnBookShelf() {
        init();
    }

    public static boolean isInited() {
        return sInited;
    }

    /**
     * 退出阅读器: 关闭当前页面并清空全局状态; keepProcess 为 false 时再结束进程
     * (宿主内嵌时 IreaderApi 传 true, 不结束宿主进程).
     */
    public static void onAppExit(boolean keepProcess) {
        Activity activity = getCurrActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        // Clearing the current activity also silences every sendMessage, dialog and progress call
        // until a new activity registers.
        setCurrActivity(null);
        sCurrFragment = null;
        sBaseFragment = null;
        clearBookStatus();
        sInited = false;
        if (!keepProcess) {
            killProcessWhenExit();
        }
    }

    public static void onAppExit() {
        onAppExit(false);
    }

    /** 独立运行时结束进程; 有宿主 Application 时只清理, 不杀宿主进程 */
    public static void killProcessWhenExit() {
        if (IreaderApi.getBaseApplication() != null) {
            return;
        }
        Process.killProcess(Process.myPid());
    }

    public static Resources getResources() {
        return getAppContext().getResources();
    }

    public static String getString(int resId) {
        return getResources().getString(resId);
    }

    /** 按资源名取字符串, 没有该资源时返回 def */
    public static String getString(String resName, String def) {
        // getIdentifier returns 0 for an unknown name, so getString("no_such_name", "x") returns
        // "x" instead of throwing.
        if (resName == null) {
            return def;
        }
        int id = getResources().getIdentifier(resName, "string", getPackageName());
        return id == 0 ? def : getResources().getString(id);
    }

    public static String getPackageName() {
        return getAppContext().getPackageName();
    }

    public static int getPreferenceMode() {
        return Context.MODE_PRIVATE;
    }

    public static LayoutInflater getLayoutInflater(Context context) {
        return LayoutInflater.from(context);
    }

    // ---------------- 当前 Activity / Fragment ----------------

    public static Activity getCurrActivity() {
        return sCurrActivity == null ? null : sCurrActivity.get();
    }

    public static void setCurrActivity(Activity activity) {
        sCurrActivity = activity == null ? null : new WeakReference<>(activity);
    }

    /** 当前 Activity 的 Handler, 全局消息发往这里 */
    public static Handler getCurrHandler() {
        // Any Activity that is not an ActivityBase yields null, and every sendMessage variant then
        // drops its message without error.
        Activity activity = getCurrActivity();
        if (activity instanceof ActivityBase) {
            return ((ActivityBase) activity).getHandler();
        }
        return null;
    }

    public static BaseFragment getCurrFragment() {
        return sCurrFragment;
    }

    public static void setCurrentFragment(BaseFragment fragment) {
        sCurrFragment = fragment;
    }

    public static BaseSupportFragment getBaseFragment() {
        return sBaseFragment;
    }

    public static void setBaseFragment(BaseSupportFragment fragment) {
        sBaseFragment = fragment;
    }

    // ---------------- 消息总线 ----------------

    public static void sendMessage(Message msg) {
        Handler handler = getCurrHandler();
        // Both checks are needed: a null message or no handler means nothing is sent.
        if (handler != null && msg != null) {
            handler.sendMessage(msg);
        }
    }

    public static void sendMessage(int what, Object obj) {
        Handler handler = getCurrHandler();
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, obj));
        }
    }

    public static void sendMessage(int what, int arg1, int arg2) {
        Handler handler = getCurrHandler();
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, arg1, arg2));
        }
    }

    public static void sendMessage(int what, Object obj, Bundle data) {
        Handler handler = getCurrHandler();
        if (handler != null) {
            Message msg = handler.obtainMessage(what, obj);
            // The Bundle is attached as the message data; a null Bundle simply means no extras.
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    public static void sendMessageDelay(int what, Object obj, long delayMillis) {
        Handler handler = getCurrHandler();
        if (handler != null) {
            handler.sendMessageDelayed(handler.obtainMessage(what, obj), delayMillis);
        }
    }

    public static void sendEmptyMessage(int what) {
        Handler handler = getCurrHandler();
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    public static void sendEmptyMessage(int what, long delayMillis) {
        Handler handler = getCurrHandler();
        if (handler != null) {
            handler.sendEmptyMessageDelayed(what, delayMillis);
        }
    }

    public static void removeMessage(int what) {
        Handler handler = getCurrHandler();
        if (handler != null) {
            handler.removeMessages(what);
        }
    }

    /**
     * On the main thread the action runs at once, before this method returns. From any other
     * thread it is queued and runs later.
     */
    private static void runOnUiThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            sMainHandler.post(action);
        }
    }

    // ---------------- toast ----------------

    public static void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil2.showText(msg);
            }
        });
    }

    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    /**
     * Always posted, even from the main thread. The string resource is resolved when the toast
     * fires, not at call time.
     */
    public static void showToast(final int resId, long delayMillis) {
        sMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ToastUtil2.showText(getString(resId));
            }
        }, delayMillis);
    }

    // ---------------- 进度框 ----------------

    public static void showProgressDialog(String msg) {
        showProgressDialog(msg, null, null);
    }

    public static void showProgressDialog(String msg, ProgressCallback callback) {
        showProgressDialog(msg, callback, null);
    }

    public static void showProgressDialog(final String msg, final ProgressCallback callback, final Object tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrActivity();
                // Activity and finishing state are checked when the posted action runs, not when
                // it was queued.
                if (activity instanceof ActivityBase && !activity.isFinishing()) {
                    ((ActivityBase) activity).showProgressDialog(msg, callback, tag);
                }
            }
        });
    }

    public static void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrActivity();
                // Hiding checks only the type, so it still runs on a finishing activity.
                if (activity instanceof ActivityBase) {
                    ((ActivityBase) activity).hideProgressDialog();
                }
            }
        });
    }

    // ---------------- 对话框 ----------------
    // 按钮事件原样交给 listener, 第二个参数换成调用方传入的 data.

    public static void showDialog(String msg, IDefaultFooterListener listener, Object data) {
        // An empty title and buttonRes 0 select the controller's default title-less,
        // default-button form.
        showAlert("", msg, 0, null, listener, data);
    }

    public static void showDialog(String title, String msg, IDefaultFooterListener listener, Object data) {
        showAlert(title, msg, 0, null, listener, data);
    }

    public static void showDialog(String title, String msg, int buttonRes, IDefaultFooterListener listener, Object data) {
        showAlert(title, msg, buttonRes, null, listener, data);
    }

    public static void showDialog_OK(String title, String msg, IDefaultFooterListener listener, Object data) {
        showAlert(title, msg, R.array.btn_ok, null, listener, data);
    }

    public static void showDialog_OK_new(String title, String msg, IDefaultFooterListener listener, boolean cancelable) {
        // No data is passed, so the listener's second argument is always null for this variant.
        showAlert(title, msg, R.array.btn_ok, cancelable, listener, null);
    }

    public static void showDialog_custom(String title, String msg, int buttonRes, IDefaultFooterListener listener,
                                         boolean cancelable, Object data) {
        showAlert(title, msg, buttonRes, cancelable, listener, data);
    }

    /** 在当前 ActivityBase 上显示; buttonRes 为 0 用默认按钮, cancelable 为 null 用默认 */
    private static void showAlert(final String title, final String msg, final int buttonRes, final Boolean cancelable,
                                  final IDefaultFooterListener listener, final Object data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrActivity();
                if (!(activity instanceof ActivityBase) || activity.isFinishing()) {
                    LOG.E("APP", "no activity for dialog: " + title);
                    return;
                }
                AlertDialogController controller = ((ActivityBase) activity).getAlertDialogController();
                if (controller == null) {
                    return;
                }
                // The result listener is set before the dialog shows. Its wrapper discards the
                // controller's event object and passes the caller's data with the unchanged event
                // code.
                controller.setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventCode, Object obj) {
                        if (listener != null) {
                            listener.onEvent(eventCode, data);
                        }
                    }
                });
                // buttonRes 0 ignores cancelable entirely. showDialog_OK passes btn_ok with a null
                // cancelable and lands in the 4-argument call, while showDialog_OK_new passes a
                // Boolean and lands in the 5-argument one.
                if (buttonRes == 0) {
                    controller.showDialog(activity, msg, title);
                } else if (cancelable == null) {
                    controller.showDialog(activity, msg, title, buttonRes);
                } else {
                    controller.showDialog(activity, msg, title, buttonRes, cancelable);
                }
            }
        });
    }

    // ---------------- 页面跳转 / 服务 ----------------

    public static void startActivity(Intent intent) {
        Activity activity = getCurrActivity();
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            // Starting from the application context, not an Activity, needs
            // FLAG_ACTIVITY_NEW_TASK, so the flag is added only on this path.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getAppContext().startActivity(intent);
        }
    }

    public static void startActivityForResult(Intent intent, int requestCode) {
        Activity activity = getCurrActivity();
        // With no current activity the request is dropped and no result will ever arrive.
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void openURLByBrowser(String url) {
        // Failures such as no app handling the URI are logged and swallowed.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public static boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return getAppContext().bindService(intent, connection, flags);
    }

    public static void unbindService(ServiceConnection connection) {
        try {
            // Unbinding a connection that is not bound throws; the exception is logged instead of
            // reaching the caller.
            getAppContext().unbindService(connection);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    // ---------------- 书籍打开状态 ----------------

    /** status: 2 下载追加后打开, 3 已交给阅读器打开 */
    public static synchronized void setCurrBook(String path, int status) {
        sCurrBookPath = path;
        sCurrBookStatus = status;
        sCurrBookTime = System.currentTimeMillis();
    }

    public static synchronized void clearBookStatus() {
        sCurrBookPath = null;
        // Status 0 makes isBookOpening false for every path, whatever time is stored.
        sCurrBookStatus = 0;
    }

    public static synchronized boolean canBookOpen(String path) {
        return !isBookOpening(path);
    }

    public static synchronized boolean canBookAppend(String path) {
        return !isBookOpening(path);
    }

    /**
     * Only called from synchronized methods, so path, status and time are read together. After
     * setCurrBook("a", 3), canBookOpen("a") is false at +500 ms and true at +2500 ms; with status
     * 2, or for another path, it is true at once.
     */
    private static boolean isBookOpening(String path) {
        return sCurrBookStatus == 3 && path != null && path.equals(sCurrBookPath)
                && System.currentTimeMillis() - sCurrBookTime < BOOK_BUSY_MILLIS;
    }

    // ---------------- 其它全局开关 ----------------

    public static void setSwitchUser(boolean switchUser) {
        sSwitchUser = switchUser;
    }

    public static boolean isSwitchUser() {
        return sSwitchUser;
    }

    public static void setEnableScrollToLeft(boolean enable) {
        sEnableScrollToLeft = enable;
    }

    public static boolean getEnableScrollToLeft() {
        return sEnableScrollToLeft;
    }

    public static void setEnableScrollToRight(boolean enable) {
        sEnableScrollToRight = enable;
    }

    public static boolean getEnableScrollToRigh() {
        return sEnableScrollToRight;
    }

    public static void setPauseOnScrollListener(AbsListView listView, AbsListView.OnScrollListener listener) {
        // A null list view is ignored; a null listener is passed through to the list.
        if (listView != null) {
            listView.setOnScrollListener(listener);
        }
    }
}
