/*
 * Sends an ActionEvent as a broadcast through LocalBroadcastManager, so only receivers registered
 * with that manager in this process get it.
 */
package com.torbedor.iReader.app.event;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 把 ActionEvent 以应用内广播 ACTION_EVENT 发出（账号、名称、编号; 不含凭据）。
 */
public class EventDispatcher {
    public static final String ACTION_EVENT = "com.torbedor.iReader.action.EVENT";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_ID = "id";

    public static void dispatch(Context context, String account, ActionEvent event) {
        // A null context or event sends nothing and reports nothing to the caller.
        if (context == null || event == null) {
            return;
        }
        Intent intent = new Intent(ACTION_EVENT);
        // The account extra comes from the parameter rather than event.account, so the two can
        // differ.
        intent.putExtra(EXTRA_ACCOUNT, account);
        intent.putExtra(EXTRA_NAME, event.name);
        intent.putExtra(EXTRA_ID, event.id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
