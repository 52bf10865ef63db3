/*
 * Hosts the login screen. onCreate shows LoginFragment in a full-screen wrapper, reads the launch
 * extras and registers a receiver for the login-finish action. When that receiver reports,
 * finishWithResult sets the activity result for the launch source and starts a cloud sync if the
 * account changed. It then finishes through the superclass and broadcasts "action_login" with the
 * outcome and feeKey. Because finishWithResult bypasses the overridden finish(), the broadcast
 * from finish() is sent only when the activity closes some other way, such as back navigation.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.LoginFragment;

import app.bookshelf.CloudSyncManager;

import app.navigation.CloudHelper;

import java.io.Serializable;

import app.task2.ActionManager2;

import account.login.LaunchPurpose;
import account.login.LaunchSource;

import wrapper.ViewGroupWrapper;

public class LoginActivity extends ActivityBase implements LoginBroadReceiver.LoginResultListener {

    public final static String EXTRA_LAUNCHER_BY = "LauncherBy";
    public final static String EXTRA_LAUNCHER_FOR = "LauncherFor";
    public final static String EXTRA_DATA = "data";
    public final static String ACTION_REQUEST_ACCOUNT = "com.torbedor.request.account";
    public final static String EXTRA_LOGIN_USER_NAME = "LoginUserName";
    public final static String EXTRA_LOGIN_PHONE_NUM = "LoginPhoneNum";

    public LoginBroadReceiver loginReceiver;
    public String data;
    public LaunchSource launcherBy;
    public LaunchPurpose launcherFor;
    public String feeKey;
    public FrameLayout contentView;

    public boolean isPaused = false;

    public boolean loginSuccess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = new ViewGroupWrapper(this);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(contentView);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            data = bundle.getString(EXTRA_DATA);
            Serializable lanucherFrom = bundle.getSerializable(EXTRA_LAUNCHER_BY);
            Serializable lanucherFor = bundle.getSerializable(EXTRA_LAUNCHER_FOR);
            // A missing source falls back to Unknow and a missing purpose to LOGIN. With no extras
            // at all, both fields stay null.
            launcherBy = lanucherFrom == null ? LaunchSource.Unknow : (LaunchSource) lanucherFrom;
            launcherFor = lanucherFor == null ? LaunchPurpose.LOGIN : (LaunchPurpose) lanucherFor;
            feeKey = bundle.getString("feeKey");
        }
        // Records the user name from before login so finishWithResult can tell whether a different
        // account signed in.
        previousUserName = Account.getInstance().getUserName();
        LoginFragment loginFragment = LoginFragment.newInstance(getIntent().getExtras());
        getCoverFragmentManager().startFragment(loginFragment, contentView);

        loginReceiver = new LoginBroadReceiver(this);
        IntentFilter intentFilter = new IntentFilter(LoginBroadReceiver.LOGIN_FINISH_ACTION);
        // Highest priority so this receiver gets the login result first
        intentFilter.setPriority(Integer.MAX_VALUE);
        // Pairs with the unregister in onDestroy. Without it, the listener would outlive the
        // activity.
        ActionManager.registerBroadcastReceiver(loginReceiver, intentFilter);
    }

    @Override
    public void finish() {
        super.finish();
        // loginSuccess is set only in finishWithResult. This path therefore reports its current
        // value, which is false unless finishWithResult already ran.
        if (loginSuccess)
            ActionManager2.getInstance().onLoginSuccess();
        Intent intent = new Intent("action_login");
        intent.putExtra("isLogin", loginSuccess);
        intent.putExtra("feeKey", feeKey);
        sendBroadcast(intent);
        Util.overridePendingTransition(this, 0, R.anim.push_bottom_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(loginReceiver);
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    private void finishWithResult(boolean success, boolean needFinishAnim) {
        try {
            // A failure here is only logged, so the result, finish and broadcast below still
            // happen.
            loginReceiver.abortBroadcastImp();
        } catch (Exception e) {
            LOG.e(e);
        }

        if (success) {
            // Cloud launches are handed to CloudHelper and set no activity result. All other
            // sources return RESULT_OK with the source and data, and SwitchUser also flags the
            // switch in APP.
            if (launcherBy == LaunchSource.Cloud) {
                CloudHelper.onLoginFromCloud(this);
            } else {
                if (launcherBy == LaunchSource.SwitchUser)
                    APP.setSwitchUser(true);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_LAUNCHER_BY, launcherBy);
                intent.putExtra(EXTRA_DATA, data);
                setResult(RESULT_OK, intent);
            }
            // Sync runs when there was no previous user, or when the name differs. For example, a
            // previous null always triggers it, and the same name logging in again does not.
            if (previousUserName == null || !previousUserName.equals(Account.getInstance().getUserName()))
                CloudSyncManager.getInstance().onSourceChanged(launcherBy);
        } else if (launcherBy == LaunchSource.ORDER)
            setResult(RESULT_ORDER);
        else setResult(RESULT_CANCELED);
        loginSuccess = success;
        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.push_right_out);
        Intent intent = new Intent("action_login");
        intent.putExtra("isLogin", loginSuccess);
        intent.putExtra("feeKey", feeKey);
        sendBroadcast(intent);
        // Logs the outcome as a behavior event, with tg set to "1" on success and "0" on failure.
        ArrayMap<String, String> tg = new ArrayMap<>();
        tg.put("tg", success ? "1" : "0");
        BEvent.event("launchLogin.Result", tg);
    }

    public String previousUserName;

    @Override
    public void onLoginFinished(boolean success) {
        finishWithResult(success, false);
    }

    @Override
    public void onLoginFinishedAnimated(boolean success) {
        finishWithResult(success, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * RESULT_FIRST_USER is 1, so RESULT_ORDER is 2.
     */
    public static final int RESULT_ORDER = RESULT_FIRST_USER + 1;
}
