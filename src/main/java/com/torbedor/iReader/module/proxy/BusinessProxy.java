/*
 * Forwards each business-module call to the binder in mBinder when one is set and drops it
 * otherwise. Calls with a result fall back to null for getReadWidget and false for processUrl and
 * onJSAction. The two-argument onExpose and onClick also require SdkManager.isInit(), so exposure
 * with a view and click reports are skipped until that SDK is initialised, while the one-argument
 * onExpose, onVideoExpose and the JavaScript exposure calls are forwarded without that check.
 */
package com.torbedor.iReader.module.proxy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.module.idriver.business.IBusinessBinder;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.thirdplatform.SdkManager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import org.json.JSONObject;

public class BusinessProxy extends Proxy<IBusinessBinder> implements IBusinessBinder {
    /**
     * Forwarded only when bound, so an init made before binding is not replayed later by this
     * proxy.
     */
    @Override
    public void init(Context context, String adAppId) {
        if (mBinder != null) {
            mBinder.init(context, adAppId);
        }
    }

    @Override
    public void miaozhenJsExpose(JSONObject jsonResult) {
        if (mBinder != null) {
             mBinder.miaozhenJsExpose(jsonResult);
        }
    }

    @Override
    public void onVideoExpose(String key, View videoView, int index) {
        if (mBinder != null) {
            mBinder.onVideoExpose(key, videoView, index);
        }
    }

    /**
     * A null widget means no module is bound; callers must handle it.
     */
    @Override
    public IReadWidget getReadWidget(Activity activity, ViewGroup decorView) {
        if (mBinder != null) {
            return mBinder.getReadWidget(activity, decorView);
        }
        return null;
    }

    @Override
    public void onExpose(String loc) {
        if (mBinder != null) {
            mBinder.onExpose(loc);
        }
    }

    @Override
    public void onExpose(String loc, View rootView) {
        // Both conditions must hold; if either is false the exposure is silently dropped.
        if (mBinder != null && SdkManager.isInit()) {
            mBinder.onExpose(loc, rootView);
        }
    }

    @Override
    public boolean processUrl(String url) {
        if (mBinder != null) {
            return mBinder.processUrl(url);
        }
        // Returns false when unbound, so every URL reads as not processed.
        return false;
    }

    @Override
    public void stop(String key) {
        if (mBinder != null) {
            mBinder.stop(key);
        }
    }

    @Override
    public void onClick(String loc) {
        // Same SdkManager.isInit() gate as the two-argument onExpose.
        if (mBinder != null && SdkManager.isInit()) {
            mBinder.onClick(loc);
        }
    }

    /**
     * Has no effect when unbound.
     */
    @Override
    public void terminateSDK() {
        if (mBinder != null) {
            mBinder.terminateSDK();
        }
    }

    @Override
    public void setWebViewContainer(View iWebView, Bundle bundle) {
        if (mBinder != null) {
            mBinder.setWebViewContainer(iWebView, bundle);
        }
    }

    @Override
    public void onJSVideoExpose(String loc, View rootView) {
        if (mBinder != null) {
            mBinder.onJSVideoExpose(loc, rootView);
        }
    }

    @Override
    public void onJSExpose(String loc, View rootView) {
        if (mBinder != null) {
            mBinder.onJSExpose(loc, rootView);
        }
    }

    @Override
    public void setLogState(boolean enableAdTestLog) {
        if (mBinder != null) {
            mBinder.setLogState(enableAdTestLog);
        }
    }

    @Override
    public void onPageFinish(String url) {
        if (mBinder != null) {
           mBinder.onPageFinish(url);
        }
    }

    @Override
    public boolean onJSAction(JavascriptAction what, String callback, String json) {
        if (mBinder != null) {
            // Arguments are passed through in the same positions they arrive in; false when
            // unbound.
            return mBinder.onJSAction(what, callback, json);
        }
        return false;
    }

    /**
     * Each fragment lifecycle callback below is forwarded unchanged and dropped when unbound.
     */
    @Override
    public void onFragmentResume(BaseFragment fragment) {
        if (mBinder != null) {
            mBinder.onFragmentResume(fragment);
        }
    }

    @Override
    public void onFragmentDestroy(BaseFragment fragment) {
        if (mBinder != null) {
            mBinder.onFragmentDestroy(fragment);
        }
    }

    @Override
    public void onFragmentRefresh(BaseFragment fragment, String tag) {
        if (mBinder != null) {
            mBinder.onFragmentRefresh(fragment, tag);
        }
    }

    @Override
    public void onFragmentPause(BaseFragment fragment) {
        if (mBinder != null) {
           mBinder.onFragmentPause(fragment);
        }
    }

    /**
     * Module id distinct from the constants of AdProxy and MainProxy.
     */
    @Override
    public String getModuleId() {
        return "pluginwebdiff_business";
    }

}
