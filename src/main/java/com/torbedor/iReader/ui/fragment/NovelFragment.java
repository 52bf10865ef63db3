/*
 * Hosts the app's root content page: builds an empty night-shadow frame, and on the first onResume
 * picks a child fragment from the "type" argument, starts it in that frame, registers a home-key
 * receiver and runs startup bookkeeping. resolveActivity drives the setup; the initialized flag
 * makes it run once per lifecycle, and onDestroy clears the flag and tears the child down.
 * Messages are routed to whichever fragment is on top of the cover manager. Visibility changes are
 * forwarded to the child and re-enter onResume, which may also post a delayed device-info report.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.channel2.ChannelManager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.BroadcastReceiver.HomeKeyEventReceiver;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;

import app.bookshelf.ConfigManager;
import app.bookshelf.SchemeRouter;

import app.bookshelf2.JumpHandler;

import app.plugin2.PluginLauncher;

import app.task.TaskStore;
import task.TaskManager;

import stats.StatsReporter;

import app.bookshelf.StartupReporter;

import callback.ShadowFadeable;

import translucent.NightModeHelper;

public class NovelFragment extends BaseSupportFragment {

    /**
     * Registered for close-system-dialogs broadcasts in registerHomeKeyReceiver and unregistered
     * in onDestroy.
     */
    public BroadcastReceiver homeKeyReceiver = new HomeKeyEventReceiver();
    public NightShadowFrameLayout rootLayout;
    /**
     * The child fragment started in rootLayout; null until initPath runs and again after
     * onDestroy.
     */
    public BaseFragment contentFragment;
    /**
     * Set in onCreate and never cleared by this class, so it stays true for the rest of the
     * process once any instance is created.
     */
    public static boolean isCreated;//是否初始化

    /**
     * Builds the arguments for a channel web page with title, title bar and background hidden,
     * marked as home page and loaded only when visible; the URL is the result of
     * URL.appendURLParam(url) with "&pca=channel-visit" added to its end.
     */
    public static Bundle createFragmentArguments(String url, String channelName)
    {
        Bundle bullde = new Bundle();
        bullde.putBoolean("isShowTitle", false);
        bullde.putBoolean("isShow", false);
        bullde.putBoolean("isShowTitlebar", false);
        bullde.putBoolean("isShowBackground", false);
        bullde.putBoolean("isHomePage", true);
        bullde.putString("channelName", channelName);
        bullde.putBoolean("loadDataOnVisible", true);
        bullde.putString("url", URL.appendURLParam(url) + "&pca=channel-visit");
        return bullde;
    }

    public static NovelFragment newInstance(Bundle args) {
        NovelFragment fragment = new NovelFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 解析执行路径
     */
    private void resolveActivity() {
        // Set before the steps below, so if one of them throws, later onResume calls still do not
        // repeat the setup.
        initialized = true;
        initPath();
        registerHomeKeyReceiver();
        checkBookRecords();
    }

    /**
     * Chooses the child by the "type" argument: "main", empty or missing gives MainTabFragment;
     * "bookShelf", "bookStore", "MINE" and "channel" give their own fragments. Any other type, or
     * no arguments at all, falls through to a MainTabFragment with no arguments.
     */
    private void initPath() {
        Bundle bundle = getArguments();
        contentFragment = null;
        if (bundle != null) {
            String type = bundle.getString("type");
            if ("main".equals(type) || TextUtils.isEmpty(type)) {
                contentFragment = new MainTabFragment();
                Bundle b = new Bundle();
                b.putBoolean("resume", false);
                b.putBoolean("isMainTab", true);
                contentFragment.setArguments(b);
            } else if ("bookShelf".equals(type)) {
                Bundle b = new Bundle();
                b.putBoolean("show_top_bar", true);
                contentFragment = new BookShelfFragment();
                contentFragment.setArguments(b);
            } else if ("bookStore".equals(type)) {
                Bundle b = new Bundle();
                b.putBoolean("show_top_bar", true);
                contentFragment = new BookLibraryFragment();
                contentFragment.setArguments(b);
                // If the plugin system supplies a fragment for this class name, it replaces the
                // local one and keeps the same arguments.
                BaseFragment cutFragment = PluginLauncher.createFragment(PluginLauncher.getPluginClass(contentFragment.getClass().getName()),contentFragment.getArguments());
                if(null != cutFragment){
                    contentFragment = cutFragment;
                }

            }
            else if ("MINE".equals(type))
            {
                Bundle b = new Bundle();
                b.putBoolean("show_top_bar",false);
                contentFragment = new HostMineFragment();
                contentFragment.setArguments(b);
            }
            else if ("channel".equals(type))
            {
                // For "channel", an empty or missing "key" defaults to "ch_feature"; the page
                // comes from a plugin fragment for the URL if one exists, otherwise from a
                // WebFragment.
                String channelType = bundle.getString("key");
                if(TextUtils.isEmpty(channelType))
                    channelType = "ch_feature";
                String url = URL.getBookChannelUrl(channelType);
                Bundle b = createFragmentArguments(url, APP.getResources().getString(R.string.tab_cartoon));

                contentFragment = PluginLauncher.createFragment(url, b);
                if(null == contentFragment)
                    contentFragment = WebFragment.newInstance(b);
                BaseFragment cutFragment = PluginLauncher.createFragment(PluginLauncher.getPluginClass(contentFragment.getClass().getName()), contentFragment.getArguments());
                if (null != cutFragment)
                    contentFragment = cutFragment;

            }
        }
        if (contentFragment == null) {
            contentFragment = new MainTabFragment();
        }
        // Sets the child's mParentFragment field to this fragment by name before starting it in
        // rootLayout, which must already exist, so this needs onCreateView to have run first.
        Util.setField(contentFragment, "mParentFragment", this);
        getCoverFragmentManager().startFragment(contentFragment, rootLayout);

        // Counts launches only up to 2: a stored 0 becomes 1, 1 becomes 2, and 2 or more is left
        // unchanged.
        int times = SPHelper.getInstance().getInt(CONSTANT.IREADER_RUN_TIMES, 0);
        if (times == 1) {
            SPHelper.getInstance().setInt(CONSTANT.IREADER_RUN_TIMES, 2);
        } else if (times == 0) {
            SPHelper.getInstance().setInt(CONSTANT.IREADER_RUN_TIMES, 1);
        }

        showStartupDialog();
    }

    /**
     * 在外部退出的时候需要通知主进程的provider,改变这个值
     */
    private void initStatusBarHeights() {
        // Notifies observers of this app's IreaderProvider URI with a null observer; it is called
        // from onDestroy after super.onDestroy.
        String tasksUri = "content://" + APP.getPackageName() + ".IreaderProvider";
        APP.getAppContext().getContentResolver().notifyChange(Uri.parse(tasksUri), null);
    }

    private void checkBookRecords() {
        FileDownloadManager.getInstance().checkBookAndDeleteRecord();
    }

    private void registerHomeKeyReceiver() {
        try {
            // Exceptions from registering, for example when no activity is attached, are logged
            // and swallowed.
            IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            getActivity().registerReceiver(homeKeyReceiver, homeFilter);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    @Override
    public CoverFragmentManager getCoverFragmentManager() {
        return coverFragmentManager;
    }

    /**
     * incomingMessage to each fragment
     */
    @Override
    public Handler getMessageHandler() {
        // Routes incoming messages to the top fragment of the cover manager when there is one,
        // otherwise to the default handler.
        if (getCoverFragmentManager() != null && getCoverFragmentManager().getTopFragment() != null) {
            return getCoverFragmentManager().getTopFragment().getHandler();
        }
        return super.getMessageHandler();
    }

    public BaseFragment getCurrActivity() {
        return contentFragment;
    }

    @Override
    public ShadowFadeable createNightDelegate() {
        return rootLayout;
    }

    /**
     * On the first run after a version change, deletes task file "9" and stores the version. It
     * then starts one ConfigManager task with "Y" or "N" and flushes. Example: stored flags 3 give
     * "N" and return at once. An old version with an old user stores flags 1 and gives "Y". A
     * matching version with flags 1 gives "Y" only while task file "10oduf" is empty.
     */
    private void showStartupDialog() {
        String version = SPHelper.getInstance().getString("iReader_version_task_use", "");
        if (!version.equals(Device.APP_UPDATE_VERSION)) {
            TaskStore.getInstance().deleteTaskFile(String.valueOf(9));
            SPHelper.getInstance().setString("iReader_version_task_use", Device.APP_UPDATE_VERSION);
        }

        boolean isNewVersion = SPHelper.getInstance().getString("iReader_version", "").equals(Device.APP_UPDATE_VERSION);
        int oldUsrAndFirstShow = SPHelperTemp.getInstance().getInt("oldUsrAndFirstShow", 0);
        // Both low bits set means the start-up flow is finished, so it always sends "N" and
        // flushes before returning.
        if ((oldUsrAndFirstShow & 3) == 3) {
            TaskManager.getInstance().startTask(getAppContext(), new ConfigManager(), "N");
            TaskManager.getInstance().flush();
            return;
        }

        if (!isNewVersion) {
            if (Account.getInstance().isOldUser()) {
                SPHelperTemp.getInstance().setInt("oldUsrAndFirstShow", 1);
                TaskManager.getInstance().startTask(getAppContext(), new ConfigManager(), "Y");
            } else {
                TaskManager.getInstance().startTask(getAppContext(), new ConfigManager(), "N");
            }
        } else {// 判断是否是老用户
            if (oldUsrAndFirstShow == 0) {
                TaskManager.getInstance().startTask(getAppContext(), new ConfigManager(), "N");
            } else if ((oldUsrAndFirstShow & 3) == 3) {
                TaskManager.getInstance().startTask(getAppContext(), new ConfigManager(), "N");
            } else if ((oldUsrAndFirstShow & 1) == 1) {// 判断是否已经弹过
                String taskStr = TaskStore.getInstance().readTaskFile("10oduf");
                if (!TextUtils.isEmpty(taskStr)) {
                    TaskManager.getInstance().startTask(getAppContext(), new ConfigManager(), "N");
                } else {
                    TaskManager.getInstance().startTask(getAppContext(), new ConfigManager(), "Y");
                }
            }
        }
        TaskManager.getInstance().flush();
    }

    private void unregisterHomeKeyReceiver() {
        try {
            // unregisterReceiver throws if the receiver was never registered; that case is logged
            // and ignored.
            getActivity().unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * Guards resolveActivity so it runs once; reset in onDestroy so a later onResume rebuilds the
     * child.
     */
    public boolean initialized;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root frame doubles as the night-mode delegate returned by createNightDelegate.
        rootLayout = new NightShadowFrameLayout(getActivity());
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Runs app-level bookshelf initialisation and clears the selected channel each time the
        // fragment attaches.
        APP.initOnBookShelf();
        ChannelManager.getInstance().selectChannel(null);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.E("LifeTime", "NoveFragment onCreate " + System.currentTimeMillis());
        isCreated = true;
        APP.isStartBookShelf = true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            case 910029: {
                // msg.obj must be a Boolean here; it selects how the night shadow fades when a
                // book import starts or ends.
                boolean isImportBook = (Boolean) msg.obj;
                getNightDelegate().fadeShadow(isImportBook);
                result = true;
                break;
            }
        }

        // Messages not handled here go to the base class.
        if (result)
            return result;
        return super.handleMessage(msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 16 first opens any link found in the clipboard, then routes the activity's
        // intent URI, if present, to the main tab.
        if (requestCode == 16) {
            JumpHandler.jumpFromClipboard(getActivity());
            Intent it = getActivity().getIntent();
            if(null != it){
                Uri uri = it.getData();
                if(null != uri){
                    SchemeRouter.handleMainTab(uri);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before super.onDestroy because it needs getActivity().
        unregisterHomeKeyReceiver();
        StatsReporter.getInstance().flush();
        super.onDestroy();
        initStatusBarHeights();
        // The child is destroyed directly and dropped, so a new child is built if this fragment
        // resumes again.
        if (contentFragment != null) {
            contentFragment.onDestroy();
            contentFragment = null;
        }

        initialized = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The child gets the same hint; becoming visible also calls onResume, which completes
        // first-time setup if it has not run yet.
        super.setUserVisibleHint(isVisibleToUser);
        LOG.I("setUserVisibleHint", "NovleFragment  " + isVisibleToUser);
        if (contentFragment != null) {
            contentFragment.setUserVisibleHint(isVisibleToUser);
            if(isVisibleToUser)
                onResume();
        }
    }

    @Override
    public void onNightChanged() {
        super.onNightChanged();
        NightModeHelper.setTranslucent(getActivity(), true);
        try {
            // The night delegate is rootLayout, a view, and is redrawn after the theme change; any
            // failure here is ignored.
            View view = (View) getNightDelegate();
            if (view != null) {
                view.invalidate();
            }
        } catch (Throwable throwable) {

        }
    }

    @Override
    public void onResume() {
        // Setup runs before super.onResume so the child already exists while the base class
        // resumes.
        if(!initialized)
            resolveActivity();
        super.onResume();
        LOG.E("LifeTime", "NoveFragment onResume " + System.currentTimeMillis());
        if(getUserVisibleHint()){
            // The device-info report is skipped if the stored SYS_INIT_DATE is today or
            // Device.getNetType() returns -1; otherwise it is posted to run 800 ms later.
            int today = SPHelperTemp.getInstance().getInt("SYS_INIT_DATE", 0);
            if (Util.isToday(today)) return;
            if (Device.getNetType() == -1) return;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    StartupReporter.sendDeviceInfo(URL.URL_SYS_INIT);
                }
            }, 800);
        }
    }
}
