/*
 * Tracks whether any activity of the app is visible by registering one set of activity lifecycle
 * callbacks on the Application. Started and stopped events move a shared counter: the step from
 * zero to one reports foreground, and a drop back to zero or below reports background.
 * startTracking turns these reports into APP.sIsFontground. Create, resume, pause and stop events
 * also stamp the static lastActiveTime, and on Android 10 and later the pre-create hook swaps the
 * resources of activities outside ActivityBase before they build their views. Get the object
 * through getInstance() and call startTracking early in application startup.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.lang.reflect.Method;

/**
 * 检测APP前后台状态
 */
public class ForegroundTracker {
    /**
     * Lazily created singleton; volatile so the double-checked lock in getInstance hands other
     * threads a fully constructed object.
     */
    public static volatile ForegroundTracker instance;
    /**
     * Activities started minus activities stopped, kept up to date by the lifecycle callbacks
     * below.
     */
    public int startedCount = 0;
    public boolean registered = false;
    /**
     * Wall-clock milliseconds of the latest create, resume, pause or stop event; static, so it can
     * be read without the instance.
     */
    public static long lastActiveTime;//最近一次活跃的时间

    public Method cachedMethod;
    public Runnable noopTask = new Runnable() {
        @Override
        public void run() {
            // 空实现
        }
    };

    public ForegroundTracker() {
    }

    public static ForegroundTracker getInstance() {
        if (instance == null) {
            synchronized (ForegroundTracker.class) {
                if (instance == null) {
                    instance = new ForegroundTracker();
                }
            }
        }
        return instance;
    }

    public void startTracking(Application application) {
        trackLifecycle(application,new ForegroundListener(){
            @Override
            public void onForeground() {
                // 判断有没有初始化
                APP.sIsFontground = true;
                APP.isInited();
            }
            @Override
            public void onBackground() {
                // 进入后台
                APP.sIsFontground = false;
            }
        });
    }

    public void trackLifecycle(Application application,
                               final ForegroundListener listener) {
        // Registration happens once per instance; a second call returns here, and its listener is
        // never attached.
        if (registered) return;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                handleResume(activity);
                lastActiveTime=System.currentTimeMillis();
                LOG.I("mLastActiveTime_onActivityResumed", String.valueOf(lastActiveTime));
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Post-increment compares the old value, so only a start seen while the count is
                // zero reports foreground: A starts (0 to 1, foreground), then B starts (1 to 2,
                // nothing).
                if (startedCount++ == 0) listener.onForeground();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Pre-decrement compares the new value: with A and B started, stopping A gives 1
                // and nothing happens, while stopping B gives 0 and background is reported.
                if (--startedCount <= 0) {
                    listener.onBackground();
                }
                lastActiveTime=System.currentTimeMillis();
                LOG.I("mLastActiveTime_onActivityStopped", String.valueOf(lastActiveTime));
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                lastActiveTime=System.currentTimeMillis();
                LOG.I("mLastActiveTime_onActivityPaused", String.valueOf(lastActiveTime));
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                lastActiveTime=System.currentTimeMillis();
                LOG.I("mLastActiveTime_onActivityCreated", String.valueOf(lastActiveTime));
            }

            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                // This hook is dispatched only on API 29 and later, before the activity's
                // onCreate; activities that are not ActivityBase get the application's Resources
                // passed to Util.setFieldAllClass for the field named mResources, on both their
                // base context and the activity itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !(activity instanceof ActivityBase)) {
                    Util.setFieldAllClass(activity.getBaseContext(), "mResources", IreaderApplication.getInstance().getResources());
                    Util.setFieldAllClass(activity, "mResources", IreaderApplication.getInstance().getResources());
                }
            }

        });
        registered = true;
    }

    private void handleResume(Activity activity) {
    }
}
