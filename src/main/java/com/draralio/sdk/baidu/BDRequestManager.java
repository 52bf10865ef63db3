/*
 * Lazily created singleton that chooses the Baidu ThirdRequest implementation for a bottom. The
 * bottom's alli decides first; if it matches neither known value, the ad scene decides. Each call
 * returns a new request instance.
 */
package com.draralio.sdk.baidu;

import com.draralio.sdk.baidu.request.FeedRequest;
import com.draralio.sdk.baidu.request.FeedVerticalRequest;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;

public class BDRequestManager {

    private BDRequestManager() {
    }

    /**
     * The holder class is initialised only on the first getInstance call, which creates the single
     * instance.
     */
    private static class SingletonHolder {
        private static final BDRequestManager instance = new BDRequestManager();
    }

    public static BDRequestManager getInstance() {
        return SingletonHolder.instance;
    }

    public ThirdRequest getRequest(AdBottom bottom, YLAdConstants.AdName adName) {

        ThirdRequest request = null;

        // alli 4005 gives FeedRequest and 4007 gives FeedVerticalRequest, whatever the scene.
        switch (bottom.getAlli()){
            case 4005:
                request = new FeedRequest();
                break;
            case 4007:
                request = new FeedVerticalRequest();
                break;
            default:
                // fall back to choosing by ad name
                request = getRequestFormOld(bottom,adName);
                break;
        }
        return request;
    }

    /**
     * Maps FEED, BANNER and VERTICAL_BOX to FeedRequest and FEED_VERTICAL to FeedVerticalRequest.
     * Any other scene yields null, which BDEngine reports as error 1005.
     */
    private ThirdRequest getRequestFormOld(AdBottom bottom, YLAdConstants.AdName adName){

        ThirdRequest request = null;

        switch (adName){
            case FEED:
            case BANNER:
            case VERTICAL_BOX:
                request = new FeedRequest();
                break;
            case FEED_VERTICAL:
                request = new FeedVerticalRequest();
                break;
            default:
                break;
        }

        return request;
    }
}
