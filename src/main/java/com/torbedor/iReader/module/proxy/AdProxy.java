/*
 * Forwards every ad call to the binder held in mBinder when one is set, and otherwise answers with
 * a fixed fallback so callers work without the ad module. Object results fall back to null,
 * getAdResId to 0, and isSwitchOn, showAd and isShowAd to true, while the other boolean checks
 * fall back to false. The single-argument loadAdStrategy routes through the two-argument binder
 * call with a fixed first argument. The two-argument overload also records in
 * APP.sIsLoadedAdStrategy that a strategy load was passed on.
 */
package com.torbedor.iReader.module.proxy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.business.rewardVideo.IVideoManager;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.IAdBinder;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.ad.ISplashView;

import java.util.List;

public class AdProxy extends Proxy<IAdBinder> implements IAdBinder {
    @Override
    public IAdView getAdView(String viewCtl, Activity activity) {
        if (mBinder != null) {
            return mBinder.getAdView(viewCtl, activity);
        }
        return null;
    }

    @Override
    public IAdView getAdView(String viewCtl, Activity activity, Handler handler) {
        if (mBinder != null) {
            return mBinder.getAdView(viewCtl, activity, handler);
        }
        return null;
    }

    @Override
    public ISplashView getSplashView(Context context, Handler handler) {
        if (mBinder != null) {
            return mBinder.getSplashView(context, handler);
        }
        return null;
    }

    @Override
    public void doCommand(Activity activity, WebView webView, String cmd) {
        if (mBinder != null) {
            mBinder.doCommand(activity, webView, cmd);
        }
    }

    /**
     * With no binder the switch reads as on, so callers proceed as if ads are enabled.
     */
    @Override
    public boolean isSwitchOn() {
        return mBinder != null ? mBinder.isSwitchOn() : true;
    }

    @Override
    public void loadAdStrategy(String adLocation) {
        if (mBinder != null) {
            // Calls the binder directly with "POS_ALL" as the first argument, so the flag set by
            // the two-argument overload below is left unchanged here.
            mBinder.loadAdStrategy("POS_ALL", adLocation);
        }
    }

    @Override
    public void loadAdStrategy(String adLoc, String adLocation) {
        if (mBinder != null) {
            mBinder.loadAdStrategy(adLoc, adLocation);
            // The flag is raised only after the binder call returns, and never when mBinder is
            // null, so it means a load was handed to a bound module.
            APP.sIsLoadedAdStrategy = true;
        }
    }

    @Override
    public int getAdResId(String viewCtl, String resName, String posKey) {
        if (mBinder != null) {
            return mBinder.getAdResId(viewCtl, resName, posKey);
        }
        // 0 is not a valid Android resource id, so callers can treat it as no resource.
        return 0;
    }

    /**
     * This and the other lookups below return null rather than an empty result when unbound, so
     * callers must null-check.
     */
    @Override
    public String[] getAdSource(String adPositionKey) {
        if (mBinder != null) {
            return mBinder.getAdSource(adPositionKey);
        }
        return null;
    }

    @Override
    public String adTypeSwitchOn() {
        if (mBinder != null) {
            return mBinder.adTypeSwitchOn();
        }
        return null;
    }

    @Override
    public String getPlayAdSource(String adPositionKey) {
        if (mBinder != null) {
            return mBinder.getPlayAdSource(adPositionKey);
        }
        return null;
    }

    @Override
    public void onEventMsg(int eventCode, String adPositionKey) {
        if (mBinder != null) {
            mBinder.onEventMsg(eventCode, adPositionKey);
        }
    }

    @Override
    public List<String> getAdSourceId(String adKey, String adPositionKey) {
        if (mBinder != null) {
            return mBinder.getAdSourceId(adKey, adPositionKey);
        }
        return null;
    }

    /**
     * Returns false when unbound; the callback is then never passed on, so the caller gets no
     * callback from this path.
     */
    @Override
    public boolean shouldShowRewardVideoDialog(Activity activity, String source, String viewName, String viewLevel, Bundle bookInfo, Callback callBack) {
        if (mBinder != null) {
            return mBinder.shouldShowRewardVideoDialog(activity, source, viewName, viewLevel, bookInfo, callBack);
        }
        return false;
    }

    /**
     * Like isSwitchOn, defaults to showing when unbound.
     */
    @Override
    public boolean showAd(String loc) {
        return mBinder != null ? mBinder.showAd(loc) : true;
    }

    /**
     * null, not an empty array, when unbound; isCircular below returns false in the same case.
     */
    @Override
    public int[] circularIndexes(String pos) {
        return mBinder != null ? mBinder.circularIndexes(pos) : null;
    }

    @Override
    public IVideoManager getRewardVideoManager(String adLocationKey) {
        if (mBinder != null) {
            return mBinder.getRewardVideoManager(adLocationKey);
        }
        return null;
    }

    @Override
    public Bundle getPopExitWindowParams() {
        if (mBinder != null) {
            return mBinder.getPopExitWindowParams();
        }
        return null;
    }

    @Override
    public Bundle getExitWindowParams() {
        if (mBinder != null) {
            return mBinder.getExitWindowParams();
        }
        return null;
    }

    @Override
    public boolean isCircular(String pos) {
        return mBinder != null ? mBinder.isCircular(pos) : false;
    }

    @Override
    public String getRewardViewButtonHtml(int gradientId, String drawableId, int backgroundColor, String id, boolean radius, boolean textSize, int value, int textColor, int widthRate) {
        if (mBinder != null) {
            return mBinder.getRewardViewButtonHtml(gradientId, drawableId, backgroundColor, id, radius, textSize, value, textColor, widthRate);
        }
        return null;
    }

    @Override
    public boolean hasChapterEndRewardVideo() {
        if (mBinder != null) {
            return mBinder.hasChapterEndRewardVideo();
        }
        return false;
    }

    @Override
    public boolean isRewardTimeValid() {
        if (mBinder != null) {
            return mBinder.isRewardTimeValid();
        }
        return false;
    }

    @Override
    public void updateShowRewardVideoInterval(int duration) {
        if (mBinder != null) {
            mBinder.updateShowRewardVideoInterval(duration);
        }
    }

    /**
     * Short-circuits to true when unbound, matching showAd; the bundle is then not inspected.
     */
    @Override
    public boolean isShowAd(Bundle bundle) {
        return mBinder == null || mBinder.isShowAd(bundle);
    }

    @Override
    public void loadAdSchedule() {
        if (mBinder != null) {
            mBinder.loadAdSchedule();
        }
    }

    /**
     * Fixed id naming the module this proxy stands for; each proxy returns its own constant.
     */
    @Override
    public String getModuleId() {
        return "pluginwebdiff_ad";
    }
}
