/*
 * Serves as the process Application for a plugin setup, routing resources, assets, class loading,
 * service calls and activity starts through state that other code can swap in. A static resources
 * slot, set through setNowResources, is what getResources, getAssets and getTheme hand out.
 * Whenever the base context holds a different object, its private mResources field is rewritten by
 * reflection so platform code reads the same resources. Host resources, class loader and package
 * name are kept by setHostInfo for later lookups. Service intents pass through ComponentRedirector
 * first, and each startActivity first broadcasts a copy of the intent's extras through
 * ActionManager.
 */
package com.torbedor.iReader.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.idea.ActionManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.core.ForegroundTracker;
import app.core.PluginContextWrapper;
import intent.ComponentRedirector;
import app.plugin3.ApplicationHolder;
import app.plugin3.PluginPaths;

public class IreaderApplication extends Application {
    /**
     * Built in onCreate and returned by getAppContext; null until onCreate has run.
     */
    public PluginContextWrapper mAppContext = null;
    /**
     * When set, getClassLoader returns it in place of the platform loader; volatile so a loader
     * installed on one thread is seen by others.
     */
    public volatile ClassLoader mClassLoader = null;
    /**
     * Bound to the main looper even if this object is built on another thread; runOnUiThread posts
     * through it.
     */
    public Handler mHandler;

    /**
     * Resources this class prefers everywhere; getResources treats null as an error and reports it
     * through CrashHandler.
     */
    public static volatile Resources mNowResources;

    /**
     * onConfigurationChanged copies this object's configuration and display metrics into
     * mNowResources when the two differ.
     */
    public volatile Resources mOrgResources; // 原始资源
    public Resources mHostResources = null;
    public ClassLoader mHostClassLoader = null;
    public String mHostPackageName = null;
    /**
     * Lets getTheme run its reflective field rewrite once per new resources object instead of on
     * every call.
     */
    public Resources mMyResources = null;  // 上次同步到 Context 的资源

    //当前的资源
    public static synchronized Resources getNowResources() {
        return mNowResources;
    }

    /**
     * Both accessors lock the class object, and the field is also volatile for the direct reads
     * elsewhere.
     */
    public static synchronized void setNowResources(Resources res) {
        mNowResources = res;
    }

    /**
     * The static initializer builds one object whose constructor claims instance; a platform-built
     * application later reassigns it, and attachBaseContext sets it again.
     */
    public static IreaderApplication instance = new IreaderApplication();


    public IreaderApplication() {
        instance = this;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static IreaderApplication getInstance() {
        return instance;
    }

    /**
     * Stores the values without checks; getmHostPackageName falls back to this app's package while
     * the name is still null.
     */
    public void setHostInfo(Resources hsotResources, ClassLoader hostClassLoader, String hostPackageName) {
        this.mHostResources = hsotResources;
        this.mHostClassLoader = hostClassLoader;
        this.mHostPackageName = hostPackageName;
    }


    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        // Registration runs right after the base context is attached and before onCreate, so
        // ApplicationHolder and PluginContextWrapper see the application early.
        ApplicationHolder.setApplication(this);
        PluginContextWrapper.attachApplication(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        disableAPIDialog();
        this.mAppContext = new PluginContextWrapper(this);
        PluginContextWrapper.prepareApplication(this);
    }


    // 关闭 Android P 及以上的隐藏 API 警告弹窗
    private void disableAPIDialog() {
        // Before Android P nothing is written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        try {
            Class clazz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            // Invoking the static currentActivityThread with a null receiver yields the process's
            // ActivityThread; its mHiddenApiWarningShown flag is then set to true.
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            // Any reflection failure is printed and ignored, so startup goes on.
            e.printStackTrace();
        }
    }


    public void initLife(Application application) {
        ForegroundTracker.getInstance().startTracking(application);
    }


    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // Only the intent is rewritten by ComponentRedirector; the connection and flags pass
        // through unchanged.
        return super.bindService(ComponentRedirector.redirectIntent(this, service), conn, flags);
    }

    public Context getAppContext() {
        return this.mAppContext;
    }

    @Override
    public Context getApplicationContext() {
        // Returns this object rather than the base context's application, so callers get the
        // overriding getResources, getAssets and getSystemService.
        return this;
    }

    @Override
    public ClassLoader getClassLoader() {
        if (mClassLoader != null) {
            return mClassLoader;
        }
        return super.getClassLoader();
    }


    public Handler getHandler() {
        return this.mHandler;
    }

    @Override
    public Resources getResources() {

        // With mNowResources set, the base context's mResources is overwritten whenever it holds
        // another object, so later base-context lookups return the same resources.
        if (getNowResources() != null) {
            if (getBaseContext() == null || super.getResources() != getNowResources()) { // 不相等，同步 base context 的 mResources

                if (getBaseContext() == null && IreaderApi.getBaseApplication() != null) {
                    // Also reruns the ApplicationHolder and PluginContextWrapper registration in
                    // attachBaseContext.
                    this.attachBaseContext(IreaderApi.getBaseApplication());
                }

                PluginPaths.setFieldValue(getBaseContext(), "mResources", getNowResources());
            }
            return getNowResources();
        }
        // A null mNowResources is reported through CrashHandler, then the platform resources are
        // returned as a fallback.
        CrashHandler.throwCustomCrash(new Exception("mNowResources is null"));
        return super.getResources();
    }

    // LayoutInflater 的 mContext 指向本 Application
    @Override
    public Object getSystemService(String name) {
        // The platform inflater's mContext is set to this object, so views it inflates resolve
        // resources through the overrides here; any Throwable from other service lookups becomes a
        // null result.
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            LayoutInflater layoutInflater = (LayoutInflater) super.getSystemService(name);
            layoutInflater.cloneInContext(this);
            PluginPaths.setFieldValue(layoutInflater, "mContext", this);
            return layoutInflater;

        } else {
            try {
                return super.getSystemService(name);
            } catch (Throwable e) {
                return null;
            }
        }
    }

    @Override
    public Resources.Theme getTheme() {
        // Locks this object so two threads cannot interleave the field rewrites. When getResources
        // yields a new object, mResources is replaced and mTheme cleared in the base context and
        // again on this object, so super.getTheme builds a fresh theme from the new resources.
        synchronized (this) {
            Resources res = getResources();
            if (null != res && mMyResources != res) {
                mMyResources = res;
                PluginContextWrapper.setFieldValue(getBaseContext(), "mResources", res);
                PluginContextWrapper.setFieldValue(getBaseContext(), "mTheme", null);
                PluginContextWrapper.setFieldValue(this, "mResources", res);
                PluginPaths.setFieldValue(this, "mTheme", null);
            }
            return super.getTheme();
        }
    }


    // 配置变化时同步到当前资源
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Runs only when mNowResources is a separate object from mOrgResources, so replaced
        // resources follow rotation or locale changes made to the original ones.
        if (getNowResources() != null && mOrgResources != null && getNowResources() != mOrgResources) {
            getNowResources().updateConfiguration(mOrgResources.getConfiguration(), mOrgResources.getDisplayMetrics());
        }
    }

    // mHostClassLoader 宿主的ClassLoader
    public ClassLoader getmHostClassLoader() {
        return mHostClassLoader;
    }

    public String getmHostPackageName() {
        return mHostPackageName == null ? getPackageName() : mHostPackageName;
    }

    public Resources getmHostResources() {
        return mHostResources;
    }


    @Override
    public AssetManager getAssets() {
        if (getNowResources() != null) {
            // Assets come from mNowResources when set, keeping them paired with getResources.
            return getNowResources().getAssets();
        }
        return super.getAssets();
    }




    /**
     * 调用UI线程API要从主线程发起
     */
    public final void runOnUiThread(Runnable action) {
        // Off the main thread the action is posted and runs later; on the main thread it runs at
        // once, before this method returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(action);
        } else {
            action.run();
        }
    }


    // service 的 Intent 经 ComponentRedirector 转换后再启动
    @Override
    public ComponentName startService(Intent service) {
        // A null intent returns null without calling the platform. If starting throws, the
        // exception is dropped and null is returned, as for a service that was not started.
        if (service == null)
            return null;
        try {
            return super.startService(ComponentRedirector.redirectIntent(this, service));
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    public boolean stopService(Intent name) {
        // The intent passes through ComponentRedirector, as in startService and bindService, so
        // stop and start resolve the same component.
        return super.stopService(ComponentRedirector.redirectIntent(this, name));
    }


    @Override
    public void startActivity(Intent intent) {
        // Before the platform call, a new intent carrying the caller's extras plus hasComponent
        // (true when the intent names an explicit component) is broadcast with action
        // startActivity; the original intent goes to the platform unchanged.
        Intent in = new Intent();
        // 发送 startActivity 广播
        in.putExtras(intent);
        in.putExtra("hasComponent", intent.getComponent() != null);
        in.setAction("startActivity");
        ActionManager.sendBroadcast(in);
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Same broadcast as the one-argument form; options go only to the platform call.
        Intent in = new Intent();
        // 发送 startActivity 广播
        in.putExtras(intent);
        in.putExtra("hasComponent", intent.getComponent() != null);
        in.setAction("startActivity");
        ActionManager.sendBroadcast(in);
        super.startActivity(intent, options);
    }
}
