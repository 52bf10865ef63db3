/*
 * Receives the login-finished broadcast and hands its result to a LoginResultListener. The extras
 * choose the callback: the animated one when needFinishAnimation is set, otherwise the plain one.
 */
package com.torbedor.iReader.account.Login.model;

import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.idea.ActionObservable;

public class LoginBroadReceiver extends ActionObservable.ActionReceiver {

    public interface LoginResultListener {
        void onLoginFinishedAnimated(boolean success);

        void onLoginFinished(boolean success);
    }

    public LoginResultListener listener;
    public static final String LOGIN_FINISH_ACTION = "MSG_NOTIFIY_LOGIN_FINISH";
    public static final String CHANGE_PWD_SUCCESS_ACTION = "MSG_NOTIFIY_CHANGE_PWD_SUCCESSS";
    public static final String LOGIN_SUCCESS_EXTRA = "loginSuccess";
    public static final String NEED_FINISH_ANIMATION_EXTRA = "needFinishAnimation";

    public LoginBroadReceiver(LoginResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener the broadcast is read and dropped, so a receiver built with null does
        // nothing.
        if (listener != null) {
            boolean success = intent.getBooleanExtra(LOGIN_SUCCESS_EXTRA, false);
            // Both extras default to false, so an intent carrying neither reports a failed login
            // through onLoginFinished.
            if (intent.getBooleanExtra(NEED_FINISH_ANIMATION_EXTRA, false))
                listener.onLoginFinishedAnimated(success);
            else listener.onLoginFinished(success);
        }
    }

}
