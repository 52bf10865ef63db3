/*
 * Keeps the library fragment's channel tabs in step with the account and the free-mode setting.
 * onCreate registers an account-change callback and a local free-mode broadcast receiver, and
 * onDestroy removes both. Flags shared by these paths decide the work done in onResume. A changed
 * account, a first resume or a pending channel switch triggers a view refresh, and a free-mode
 * change triggers an asynchronous channel reload guarded by loading. handleMessage turns three
 * message codes into scroll or refresh calls on the view.
 */
package app.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import app.channel2.ChannelManager;
import app.util2.StringUtil;

public class BookLibraryPresenter extends FragmentPresenter<BookLibraryFragment> implements IAccountChangeCallback {
    /**
     * Stays false until the first onResume refresh or markInitialized(). While it is false, every
     * resume rebuilds the channel tabs.
     */
    public boolean initialized;

    // 当前用户是否已经变化
    public boolean accountChanged;

    /**
     * Set in registerReceiver(). unregisterReceiver() skips the call while this is null.
     */
    public LocalBroadcastManager broadcastManager;

    // 是否需要切换到指定的频道
    public boolean pendingChannelChange;
    // 频道加载中
    public boolean loading;
    // 当前要打开的频道名称
    public String channelName;

    public BookLibraryPresenter(BookLibraryFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Account.getInstance().addAccountChangeCallback(this);
        registerReceiver();
    }

    @Override
    public void onDestroy() {
        if (getView() != null && getView().getActivity() != null && getView().getActivity() instanceof ActivityBase) {
            if (((ActivityBase) getView().getActivity()).isDelegateActivity()) {
                resetChannelName(null);
            }
        }
        super.onDestroy();
        // Removing the receiver and the account callback means later broadcasts and account
        // switches no longer reach this presenter.
        unregisterReceiver();
        Account.getInstance().removeAccountChangeCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (accountChanged || !initialized || pendingChannelChange) {
            // With a pending switch and a non-blank channelName, the tab index comes from that
            // name. Otherwise it comes from ChannelManager's current index.
            getView().updateChannels(ChannelManager.getInstance().getChannelMap().get("channel_my"), pendingChannelChange && !StringUtil.isBlank(channelName) ? ChannelManager.getInstance().indexOfChannel(channelName) : ChannelManager.getInstance().getChannelIndex(), true);
            accountChanged = false;
            initialized = true;
            // The pending flag is cleared only after the refresh that used it, so one request
            // moves the tabs once.
            if (pendingChannelChange) {
                pendingChannelChange = false;
                resetChannelName(null);
            }
        }
        if (FreeControl.getInstance().mIsFreeModeNeedChange) {
            // loading stays true until one of the callbacks in loadChannels runs, so a resume
            // during a reload does not start a second one.
            if (!loading) {
                loadChannels();
            }
        }
    }

    public void resetChannelName(String channelName) {
    }

    @Override
    public boolean onBeforeAccountChange(String oldAccount, String newAccount) {
        return false;
    }

    @Override
    public boolean onAfterAccountChange(String oldAccount, String newAccount) {
        // Only a switch away from a non-empty previous account clears the channel cache and the
        // selection. The view is rebuilt on the next onResume, not here.
        if (!TextUtils.isEmpty(oldAccount)) {
            // 清除频道信息
            ChannelManager.getInstance().clearChannels();
            ChannelManager.getInstance().selectChannel((String) null);

            // 标注当前帐号已经发生变化，再次进入时需要重新刷新
            accountChanged = true;
        }
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;
        // Each known code returns true even when the view is detached, and unknown codes fall
        // through to the base handler. 91004332 takes the tab index from msg.arg1.
        switch (msg.what) {
            case 910030:
                if (isViewAttached()) {
                    getView().scrollCurrentToTop();
                }
                break;
            case 910041:
                if (isViewAttached()) {
                    getView().updateChannels(ChannelManager.getInstance().getChannelMap().get("channel_my"), ChannelManager.getInstance().getChannelIndex(), true);
                }
                break;
            case 91004332:
                if (isViewAttached()) {
                    getView().updateChannels(ChannelManager.getInstance().getChannelMap().get("channel_my"), msg.arg1, true);
                }
                break;
            default:
                result = false;
        }
        return result ? result : super.handleMessage(msg);
    }

    /**
     * 设置是否需要切换到指定的频道
     */
    public void setPendingChannelChangeFlag(boolean force) {
        pendingChannelChange = force;
    }

    /**
     * 加载频道
     */
    private void loadChannels() {
        // loading is raised before the async call and lowered in both callbacks. Only the first
        // callback clears mIsFreeModeNeedChange. After the second callback the flag stays set, so
        // the next onResume calls loadChannels again.
        loading = true;
        ChannelManager.getInstance().clearChannels();
        ChannelManager.getInstance().clearHiddenChannels(FreeControl.getInstance().isCurrentFreeMode());
        ChannelManager.getInstance().selectChannelAsync(null, new Runnable() {
            @Override
            public void run() {
                if (isViewAttached()) {
                    getView().updateChannels(ChannelManager.getInstance().getChannelMap().get("channel_my"), pendingChannelChange && !StringUtil.isBlank(channelName) ? ChannelManager.getInstance().indexOfChannel(channelName) : ChannelManager.getInstance().getChannelIndex(), true);
                }
                FreeControl.getInstance().mIsFreeModeNeedChange = false;
                loading = false;
            }
        }, new Runnable() {

            @Override
            public void run() {
                loading = false;
            }
        });
    }

    /** 注册广播 */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        // This action string must match the one compared in onReceive.
        filter.addAction("com.torbedor.iReader.free.FreeModeBroadCast");
        broadcastManager = LocalBroadcastManager.getInstance(APP.getAppContext());
        broadcastManager.registerReceiver(freeModeReceiver, filter);
    }

    /** 解注册广播 */
    private void unregisterReceiver() {
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(freeModeReceiver);
        }
    }

    /** 收到广播，则重新加载channel数据 */
    public BroadcastReceiver freeModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.torbedor.iReader.free.FreeModeBroadCast")) {
                // A broadcast without the extra reads as 0 and so also triggers a reload. Any
                // other reason value is ignored.
                int changeReason = intent.getIntExtra("intentChangeReason", 0);
                if (changeReason == 2 || changeReason == 0) {
                    loadChannels();
                }
            }
        }
    };

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * clearAccountChanged and markInitialized change the same flags that onResume tests. With both
     * applied, a resume without a pending switch skips the tab refresh.
     */
    public void clearAccountChanged() {
        accountChanged = false;
    }

    public void markInitialized() {
        initialized = true;
    }
}
