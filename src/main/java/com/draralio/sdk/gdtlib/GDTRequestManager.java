/*
 * Chooses which ThirdRequest class serves an ad slot. getRequest first switches on the AdBottom's
 * alli value, where each of 1000 to 1006 names one format. Any other value falls back to
 * getRequestFormOld, which chooses by the ad name instead. Every call builds a new request object,
 * and a null result means no format matched.
 */
package com.draralio.sdk.gdtlib;

import com.draralio.sdk.gdtlib.request.ExpressBannerRequest;
import com.draralio.sdk.gdtlib.request.ExpressNativeRequest;
import com.draralio.sdk.gdtlib.request.InterstitialFullRequest;
import com.draralio.sdk.gdtlib.request.InterstitialRequest;
import com.draralio.sdk.gdtlib.request.NativeRequest;
import com.draralio.sdk.gdtlib.request.RewardVideoRequest;
import com.draralio.sdk.gdtlib.request.SplashRequest;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;

public class GDTRequestManager {

    private GDTRequestManager() {
    }

    /**
     * Holder idiom: the JVM creates the single instance on the first getInstance call, under its
     * class-initialization lock.
     */
    private static class SingletonHolder {
        private static final GDTRequestManager instance = new GDTRequestManager();
    }

    public static GDTRequestManager getInstance() {
        return SingletonHolder.instance;
    }

    public ThirdRequest getRequest(AdBottom adBottom, YLAdConstants.AdName adName) {
        ThirdRequest request;
        adBottom.getAppid();
        // For example, alli 1003 yields InterstitialFullRequest whatever the adName is. Alli 22
        // with adName BANNER falls to the default branch and yields ExpressNativeRequest.
        switch (adBottom.getAlli()) {
            case 1000:
                request = new SplashRequest();
                break;
            case 1001:
                request = new ExpressBannerRequest();
                break;
            case 1002:
                request = new InterstitialRequest();
                break;
            case 1003:
                request = new InterstitialFullRequest();
                break;
            case 1004:
                request = new ExpressNativeRequest();
                break;
            case 1005:
                request = new NativeRequest();
                break;
            case 1006:
                request = new RewardVideoRequest();
                break;
            default:
                request = getRequestFormOld(adBottom, adName);
                break;
        }
        return request;
    }

    /**
     * Maps ad names to formats. The feed and player slots and BANNER all share
     * ExpressNativeRequest, while only EXPRESS_BANNER uses ExpressBannerRequest.
     */
    private ThirdRequest getRequestFormOld(AdBottom adBottom, YLAdConstants.AdName adName) {
        ThirdRequest request = null;
        switch (adName) {
            case SPLASH:
                request = new SplashRequest();
                break;
            case FEED:
            case POST_PLAYER:
            case PRE_PLAYER:
            case PAUSE_PLAYER:
                request = new ExpressNativeRequest();
                break;
            case VERTICAL_INTERSTITIAL:
            case PLAYER_INTERSTITIAL:
            case H5_INTERSTITIAL:
            case FEED_INTERSTITIAL:
                request = new InterstitialRequest();
                break;
            case REWARD_VIDEO:
                request = new RewardVideoRequest();
                break;
            case BANNER:
                request = new ExpressNativeRequest();
                break;
            case FULL_SCREEN:
                request = new InterstitialFullRequest();
                break;
            case FEED_VERTICAL:
                // Only in this branch does the alli value still count: 29 or 22 gives
                // ExpressNativeRequest, 21 gives NativeRequest, and any other value leaves request
                // null.
                if (adBottom.getAlli() == 29 ||
                        adBottom.getAlli() == 22) {
                    request = new ExpressNativeRequest();
                } else if (adBottom.getAlli() == 21) {
                    request = new NativeRequest();
                }
                break;
            case EXPRESS_BANNER:
                request = new ExpressBannerRequest();
                break;
            // An unlisted ad name also returns null, which GDTEngine reports through onError.
            default:
                break;
        }
        return request;
    }
}
