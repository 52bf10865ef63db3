/*
 * Chooses which ThirdRequest class serves an ad slot. getRequest first matches the slot's alli
 * code against five fixed values, and any other code falls back to getRequestFromOld, which picks
 * by the requested AdName instead. Each call builds a new request object, so no ad state is shared
 * between slots.
 */
package com.draralio.sdk.bytelib;

import com.draralio.sdk.bytelib.request.ByteFullRequest;
import com.draralio.sdk.bytelib.request.ByteRewardRequest;
import com.draralio.sdk.bytelib.request.ByteSplashRequest;
import com.draralio.sdk.bytelib.request.ExpressBannerRequest;
import com.draralio.sdk.bytelib.request.ExpressDrawRequest;
import com.draralio.sdk.bytelib.request.InteractionExpressRequest;
import com.draralio.sdk.bytelib.request.NativeExpressRequest;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;

public class ByteRequestManager {

    private ByteRequestManager() {
    }

    /**
     * Holder-class idiom: the instance is created when SingletonHolder is first loaded, which the
     * JVM does once, on the first getInstance call.
     */
    public static ByteRequestManager getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final ByteRequestManager instance = new ByteRequestManager();
    }

    public ThirdRequest getRequest(AdBottom requestItem, YLAdConstants.AdName adName) {
        // The alli code wins over adName: for example, alli 2005 yields ByteRewardRequest even
        // when adName is FEED.
        switch (requestItem.getAlli()) {
            case 2009:
                return new ExpressBannerRequest();
            case 2010:
                return new InteractionExpressRequest();
            case 2011:
                return new ExpressDrawRequest();
            case 2000:
                return new ByteSplashRequest();
            case 2005:
                return new ByteRewardRequest();
            default:
                return getRequestFromOld(requestItem, adName);
        }
    }

    public ThirdRequest getRequestFromOld(AdBottom requestItem, YLAdConstants.AdName adName) {
        ThirdRequest request = null;
        // Returns null for any AdName not listed here, and for FEED_VERTICAL when alli is neither
        // 20 nor 27; ByteEngine reports that null to the listener as a type error.
        switch (adName) {
            case SPLASH:
                request = new ByteSplashRequest();
                break;
            case REWARD_VIDEO:
                request = new ByteRewardRequest();
                break;
            case FEED_VERTICAL:
                if (requestItem.getAlli() == 20) {
                    request = new ExpressDrawRequest();
                } else if (requestItem.getAlli() == 27) {
                    request = new NativeExpressRequest();
                }
                break;
            case FEED:
            case BANNER:
            case PRE_PLAYER:
            case POST_PLAYER:
            case PAUSE_PLAYER:
                request = new NativeExpressRequest();
                break;
            case VERTICAL_INTERSTITIAL:
            case H5_INTERSTITIAL:
            case PLAYER_INTERSTITIAL:
            case FEED_INTERSTITIAL:
                request = new InteractionExpressRequest();
                break;
            case FULL_SCREEN:
                request = new ByteFullRequest();
                break;
        }
        return request;
    }
}
