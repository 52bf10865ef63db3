/*
 * Tracks activity lifecycles across the app to tell when it goes to the background and to trigger
 * version checks. The first init call registers one instance with the Application. After that,
 * onActivityStarted and onActivityStopped move a shared counter up and down. When the counter
 * drops to zero, the leave time is recorded and TrackManager's offline report is sent, unless the
 * last stopped screen is one of four excluded activities. Creating an activity whose simple class
 * name is MainActivity runs a version update through a lazily created presenter, which is disposed
 * when that activity is destroyed. The most recently resumed activity is kept in a static weak
 * reference for getApp_activity.
 */
package com.seltalia.fairyland.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.seltalia.fairyland.manager.TrackManager;
import com.seltalia.fairyland.mvp.presenters.VersionUpdatePresenter;

import java.lang.ref.WeakReference;

public class ForegroundOrBackground implements Application.ActivityLifecycleCallbacks {

    /**
     * Set only by init, which creates it and registers it as the lifecycle callback on the first
     * call.
     */
    private static ForegroundOrBackground instance;
    private long leaveTime = 0;
    /**
     * Count of activities started but not yet stopped; a stop that brings it back to zero marks
     * the move to the background.
     */
    public int count = 0;
    private VersionUpdatePresenter vup;
    private WeakReference<Activity> reference;
    /**
     * Static so getApp_activity can reach it without the instance; the weak reference lets a
     * finished activity be collected.
     */
    private static WeakReference<Activity> app_activity;
    private Intent intent;

    public ForegroundOrBackground() {
    }


    public static ForegroundOrBackground init(Application application) {
        if (instance == null) {
            instance = new ForegroundOrBackground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Activity getApp_activity() {
        return app_activity == null ? null : app_activity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        //刷新版本
        if (activity == null) {
            return;
        }
        if (TextUtils.equals(activity.getClass().getSimpleName(), "MainActivity")) {
            if (vup == null) {
                vup = new VersionUpdatePresenter();
            }
            // Builds a new weak reference only when a different MainActivity object arrives, for
            // example after recreation, so the presenter always gets the live one.
            if (reference == null || reference.get() != activity) {
                reference = new WeakReference<Activity>(activity);
            }
            vup.updateVersion(reference.get());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity == null) {
            return;
        }
        String simpleName = activity.getClass().getSimpleName();
        // Both branches increment, so these four screens are counted like any other; the name
        // check only matters on the stop side.
        if (TextUtils.equals(simpleName, "SplashYlhActivity") || TextUtils.equals(simpleName, "GuideActivity") || TextUtils.equals(simpleName, "AwardActivity") || TextUtils.equals(simpleName, "DrawcashActivity")) {
            count++;
            return;
        } else {
            count++;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Replaced on every resume, so it always points at the latest resumed activity.
        app_activity = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

        count--;
        // For example, A starts (1), B starts (2), A stops (1), B stops (0): only B's stop records
        // leaveTime and may report offline.
        if (count == 0) {
            leaveTime = System.currentTimeMillis();
            String simpleName = activity.getClass().getSimpleName();
            // When one of these screens is the last one stopped, no offline report is sent.
            if (TextUtils.equals(simpleName, "SplashYlhActivity") || TextUtils.equals(simpleName, "GuideActivity") || TextUtils.equals(simpleName, "AwardActivity") || TextUtils.equals(simpleName, "DrawcashActivity")) {
                return;
            }
            //下线报活
            TrackManager.getInstance().offline();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == null) {
            return;
        }
        // A failure while disposing is printed instead of propagating out of the lifecycle
        // callback.
        try {
            if (TextUtils.equals(activity.getClass().getSimpleName(), "MainActivity")) {
                if (vup != null) {
                    vup.dispose();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
