/*
 * A started service that acts on the command named by the actionKey extra of its start intent:
 * exit the app, log out, or log in with a uid, token and platform taken from the dataKey bundle.
 * The logout and login paths end in exitIfBackground, which shuts the app down when no activity is
 * current and the app is not in the foreground. onBind returns null, so callers reach it through
 * startService rather than binding.
 */
package com.torbedor.iReader.core.download.plug;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import account.login.LoginService;

public class IPCService extends Service {
    public static final String exitAction = "ACTION_EXIT";
    public static final String logoutAction = "ACTION_LOGOUT";
    public static final String loginAction = "ACTION_LOGIN";
    public static final String uidKey = "KEY_UID";
    public static final String tokenKey = "KEY_TOKEN";
    public static final String platformKey = "KEY_PLATFORM";
    public static final String actionKey = "KEY_ACTION";
    public static final String dataKey = "KEY_DATA";


    @Override
    public void onCreate() {
        super.onCreate();
        // APP.init runs once when the service is created, before onStart handles any command.
        APP.init();
        LOG.e("service oncreate ");
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        LOG.e("service onstart ");

        // A null intent, or an action that matches none of the three, does nothing.
        if (intent != null) {
            String action = intent.getStringExtra(actionKey);
            if (TextUtils.equals(action, exitAction)) {
                APP.onAppExit();
            } else if (TextUtils.equals(action, logoutAction)) {
                Account.getInstance().logout();
                exitIfBackground();
            } else if (TextUtils.equals(action, loginAction)) {
                Bundle data = intent.getBundleExtra(dataKey);
                loginWithBundle(data);
            }
        }

    }

    private void exitIfBackground() {
        // The app exits only when no activity is current and sIsFontground is false. Posting with
        // a delay of 0 runs the exit on the application handler instead of inside this call.
        if (APP.getCurrActivity() == null && !APP.sIsFontground) {
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    APP.onAppExit();
                }
            }, 0);
        }
    }

    private void loginWithBundle(Bundle data) {
        // A missing bundle skips login, but the app still exits if it is in the background.
        if (data == null) {
            exitIfBackground();
            return;
        }
        final String uid = data.getString(uidKey);
        String token = data.getString(tokenKey);
        String platform = data.getString(platformKey);

        // Login runs only when Util.isAccountChanged reports a different uid, and a success stores
        // the new uid under uidKey. Success, error and the unchanged case all end in
        // exitIfBackground.
        if (Util.isAccountChanged(uid)) {
            LoginService login = new LoginService();
            login.login(uid, token, platform, new LoginService.LoginRequestCallback() {

                @Override
                public void onLoginComplete(String uid, String ireaderId) {
                    LOG.e("onBindSuccess uid " + uid + "ireaderId" + ireaderId);
                    SPHelper.getInstance().setString(uidKey, uid);
                    exitIfBackground();
                }

                @Override
                public void onLoginError(int type, String txt) {
                    LOG.e("onBindFailed code " + type + "msg" + txt);
                    exitIfBackground();
                }
            });
        } else {
            exitIfBackground();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
