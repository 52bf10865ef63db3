/*
 * Holds the process-wide Context that SDK utilities such as Preference and YLPresenter fall back
 * on.
 */
package com.draralio.sdk.common.util;

import android.app.Application;
import android.content.Context;

/**
 * SDK 内取全局 Context: 宿主可 init; 未 init 时取当前进程的 Application
 */
public class BaseApp {
    private static Context sContext;

    public static void init(Context context) {
        // Only the application context is kept, so storing it statically does not hold an
        // Activity.
        sContext = context.getApplicationContext();
    }

    public static Context get() {
        if (sContext == null) {
            try {
                // Without init, this reflectively calls ActivityThread.currentApplication. On
                // failure it logs and returns null, and it tries again on the next call.
                Application app = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                if (app != null) sContext = app;
            } catch (ReflectiveOperationException e) {
                FSLogcat.e("BaseApp", "no application: " + e);
            }
        }
        return sContext;
    }
}
