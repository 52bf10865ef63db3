package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.DB.SPHelperTemp;

/**
 * 监听 Home 键（ACTION_CLOSE_SYSTEM_DIALOGS, reason 为 homekey）：记下按键时间 sp_home_key,
 * 下次回到主界面时 MainTabFragment 据此判断离开是否超过 APP_LAUNCH_INTERVAL。
 */
public class HomeKeyEventReceiver extends BroadcastReceiver {
    public static final String KEY_HOME_TIME = "sp_home_key";
    public static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    public static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY))) {
            SPHelperTemp.getInstance().setLong(KEY_HOME_TIME, System.currentTimeMillis());
        }
    }
}
