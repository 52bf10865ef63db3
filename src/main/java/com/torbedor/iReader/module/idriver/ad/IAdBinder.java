/*
 * Declares the ad module's binder contract on top of IBinder: ad strategy loading per position,
 * switch and ad-source queries, reward-video support, and factories for IAdView instances. AdUtil
 * builds its Bundles for these calls with keys such as "param_position".
 */
package com.torbedor.iReader.module.idriver.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.torbedor.iReader.business.rewardVideo.IVideoManager;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.IBinder;

import java.util.List;

public interface IAdBinder extends IBinder {
    public void onEventMsg(int msg, String cid);

    public boolean isSwitchOn();

    public String adTypeSwitchOn();

    @Deprecated
    public void loadAdStrategy(String pos);

    /**
     * Two-argument form of loadAdStrategy; AdUtil.updateAdSchedule passes "POS_ALL" and the
     * account user name.
     */
    public void loadAdStrategy(String pos, String cid);

    public Bundle getPopExitWindowParams();

    public Bundle getExitWindowParams();

    public int getAdResId(String key, String adType, String pos);

    public String getRewardViewButtonHtml(int pos, String title, int color, String url, boolean isNight, boolean isReading,
            int margin, int height, int baseEvent);

    public String getPlayAdSource(String pos);

    public List<String> getAdSourceId(String pos, String adSource);

    public String[] getAdSource(String pos);

    @Deprecated
    public ISplashView getSplashView(Context context, Handler handler);

    /**
     * Receives a Bundle whose position is stored under "param_position".
     */
    public boolean isShowAd(Bundle bundle);

    public boolean isRewardTimeValid();

    public void doCommand(Activity activity, WebView webView, String url);

    public boolean shouldShowRewardVideoDialog(Activity activity, String pos, String bookId, String bookName,
            Bundle extras, Callback callback);

    public IVideoManager getRewardVideoManager(String pos);

    public void updateShowRewardVideoInterval(int adBlockNum);

    public void loadAdSchedule();

    /**
     * Overload that also takes a Handler; the other getAdView takes only position and activity.
     */
    public IAdView getAdView(String pos, Activity activity, Handler callback);

    public boolean hasChapterEndRewardVideo();


    public int[] circularIndexes(String adType);

    public boolean isCircular(String adType);

    public IAdView getAdView(String pos, Activity activity);

    public boolean showAd(String pos);
}
