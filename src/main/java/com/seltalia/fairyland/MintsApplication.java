/*
 * Static fields hold the application context and a list of registered activities, and exitApp
 * finishes whatever is still listed. Activities must register through addActivity and
 * removeActivity themselves. The reader library is hooked in twice, once in attachBaseContext and
 * once in onCreate.
 */
package com.seltalia.fairyland;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.dalralia.ireadersdk.IreaderApi;
import com.seltalia.fairyland.utils.ForegroundOrBackground;
import com.seltalia.library.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口：持有全局 Context 和打开着的 Activity，exitApp 时全部关闭。
 * 启动时接入阅读器(IreaderApi，key 取清单 meta-data IREADER_APP_KEY)并注册前后台统计。
 */
public class MintsApplication extends Application {

    /**
     * This is null until onCreate runs, so getContext returns null before that.
     */
    private static Context sContext;
    private static final List<Activity> ACTIVITIES = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        IreaderApi.attachBaseContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        ForegroundOrBackground.init(this);
        IreaderApi.onCreate(this, CommonUtils.getAppMetaData(this, "IREADER_APP_KEY"));
    }

    public static Context getContext() {
        return sContext;
    }

    public static void addActivity(Activity activity) {
        // Null activities and ones already listed are ignored, so each activity appears at most
        // once.
        if (activity != null && !ACTIVITIES.contains(activity)) {
            ACTIVITIES.add(activity);
        }
    }

    public static void removeActivity(Activity activity) {
        ACTIVITIES.remove(activity);
    }

    /**
     * 关闭所有打开的页面
     */
    public void exitApp() {
        // Works on a copy and clears the list first, so removeActivity calls made while finishing
        // cannot change the list being walked.
        List<Activity> open = new ArrayList<>(ACTIVITIES);
        ACTIVITIES.clear();
        for (Activity activity : open) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
