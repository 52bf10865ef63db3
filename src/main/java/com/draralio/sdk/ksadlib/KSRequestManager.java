/*
 * Maps an ad slot's configuration to a new request object for one of five ad formats. Callers take
 * the shared instance from getInstance and call getRequest. getRequest first matches the slot's
 * alli value against five fixed codes, and for any other code it falls back to choosing by ad
 * name. The manager keeps no state, so each call yields a fresh request object that the caller
 * then drives.
 */
package com.draralio.sdk.ksadlib;

import com.draralio.sdk.ksadlib.request.KsDrawAdRequest;
import com.draralio.sdk.ksadlib.request.KsFeedRequest;
import com.draralio.sdk.ksadlib.request.KsFullScreenRequest;
import com.draralio.sdk.ksadlib.request.KsRewardVideoRequest;
import com.draralio.sdk.ksadlib.request.KsSplashRequest;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;

public class KSRequestManager {
    private KSRequestManager(){}

    /**
     * The holder class is loaded only on first use, so the JVM creates the single instance lazily
     * and at most once, even with concurrent callers.
     */
    public static KSRequestManager getInstance() {
        return KSRequestManager.SingletonHolder.instance;
    }


    public ThirdRequest getRequest(AdBottom adBottom, YLAdConstants.AdName adName) {
        ThirdRequest request;
        // Codes 3000 to 3004 pick the format directly, whatever the ad name; for example alli 3003
        // always gives a feed request.
        switch (adBottom.getAlli()){
            case 3000:
                request = new KsSplashRequest();
                break;
            case 3001:
                request = new KsRewardVideoRequest();
                break;
            case 3002:
                request = new KsFullScreenRequest();
                break;
            case 3003:
                request = new KsFeedRequest();
                break;
            case 3004:
                request = new KsDrawAdRequest();
                break;
            default:
                request = getRequestFormOld(adBottom,adName);
                break;
        }
        return request;
    }

    /**
     * For FEED_VERTICAL, alli 26 selects a feed request and any other alli a draw request. Every
     * other listed name maps to one format, and an ad name with no case here leaves the result
     * null.
     */
    private ThirdRequest getRequestFormOld(AdBottom adBottom, YLAdConstants.AdName adName) {
        ThirdRequest request = null;
        switch (adName){
            case FEED_VERTICAL:
                if (adBottom.getAlli() == 26)
                    request = new KsFeedRequest();
                else
                    request = new KsDrawAdRequest();
                break;
            case FEED:
            case BANNER:
            case VERTICAL_BOX:
            case POST_PLAYER:
            case PRE_PLAYER:
            case PAUSE_PLAYER:
                request = new KsFeedRequest();
                break;
            case SPLASH:
                request = new KsSplashRequest();
                break;
            case REWARD_VIDEO:
                request = new KsRewardVideoRequest();
                break;
            case FULL_SCREEN:
                request = new KsFullScreenRequest();
                break;
        }
        return request;
    }

    private static class SingletonHolder{
        private static final KSRequestManager instance = new KSRequestManager();
    }
}
