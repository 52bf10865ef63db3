/*
 * Opens built-in screens by building an explicit Intent, copying in any extras and sliding the new
 * screen in from the left.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.fileDownload.UI.ActivityAllFont;
import com.torbedor.iReader.fileDownload.UI.ActivityDownload;
import com.torbedor.iReader.tools.Util;

/**
 * 字体、下载管理等内置功能页的入口。requestCode 大于 0 时以 startActivityForResult 打开。
 */
public class Plugin {

    public static void startFont(Activity activity, Bundle extras, int requestCode) {
        start(activity, ActivityAllFont.class, extras, requestCode);
    }

    public static void startDownload(Activity activity, Bundle extras) {
        start(activity, ActivityDownload.class, extras, 0);
    }

    /**
     * Returns quietly if activity is null, and skips putExtras when extras is null.
     */
    private static void start(Activity activity, Class<? extends Activity> target, Bundle extras, int requestCode) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, target);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // A requestCode of 0 or below uses startActivity, so no result comes back. startDownload
        // always passes 0, while startFont uses the caller's code, for example 5 gives
        // onActivityResult with 5.
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
        // Runs after either start call, so both paths use the same slide animation.
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }
}
