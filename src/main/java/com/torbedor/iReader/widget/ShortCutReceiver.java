/*
 * Broadcast receiver that shows a short shortcut_created toast for each broadcast it receives,
 * ignoring the intent's contents.
 */
package com.torbedor.iReader.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.chaozh.iReaderFree.R;

/**
 * 桌面固定快捷方式创建成功后系统回调的广播，提示用户
 */
public class ShortCutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, R.string.shortcut_created, Toast.LENGTH_SHORT).show();
    }
}
