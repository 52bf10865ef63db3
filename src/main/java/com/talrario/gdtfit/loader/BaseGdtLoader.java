package com.talrario.gdtfit.loader;

import android.app.Activity;
import android.util.Log;

import com.cmcm.cmgame.adnew.data.AdConfig;
import com.cmcm.cmgame.adnew.data.AdParams;
import com.cmcm.cmgame.adnew.listener.IAdLoadListener;
import com.cmcm.cmgame.adnew.source.AdSource;

/**
 * 广点通加载器基类：保存本次请求的参数，子类在 doLoadSelf 里发起请求。
 * 可串一个后备加载器，本次没有填充时由 loadNext 交给它。
 */
public abstract class BaseGdtLoader {

    private static final String TAG = "gamesdk_AdLoader";

    protected Activity activity;
    protected AdConfig adConfig;
    protected AdSource adSource;
    protected IAdLoadListener adListener;
    protected AdParams adParams;
    protected String adId;

    private BaseGdtLoader mNextLoader;

    public BaseGdtLoader(Activity activity, AdConfig adConfig, AdSource adSource,
                         IAdLoadListener adListener, AdParams adParams) {
        this.activity = activity;
        this.adConfig = adConfig;
        this.adSource = adSource;
        this.adListener = adListener;
        this.adParams = adParams;
        this.adId = adParams != null ? adParams.getAdId() : null;
    }

    protected abstract void doLoadSelf();

    public void load() {
        if (activity == null || activity.isFinishing()) {
            if (adListener != null) {
                adListener.onAdFailed("load", -1, "activity finished");
            }
            return;
        }
        doLoadSelf();
    }

    public void setNextLoader(BaseGdtLoader nextLoader) {
        this.mNextLoader = nextLoader;
    }

    /**
     * 本次没有填充：交给后备加载器，没有后备时报失败
     */
    protected void loadNext() {
        if (mNextLoader != null) {
            mNextLoader.load();
        } else if (adListener != null) {
            adListener.onAdFailed("loadNext", -1, "no fill");
        }
    }

    protected String getAppId() {
        return adSource != null ? adSource.getAppId() : null;
    }

    protected int getLoadAdCount() {
        int count = adParams != null ? adParams.getLoadAdCount() : 1;
        return count > 0 ? count : 1;
    }

    protected void logWithAdParams(String msg) {
        Log.i(TAG, msg + ", adId = " + adId);
    }

    public void destroy() {
        activity = null;
        adListener = null;
        mNextLoader = null;
    }
}
