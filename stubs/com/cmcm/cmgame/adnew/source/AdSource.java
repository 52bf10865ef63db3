// Stand-in for the Cheetah mini-game SDK (cmgame) ad layer: plain data and listener types for the host ad loaders.
package com.cmcm.cmgame.adnew.source;

/** 广告来源(渠道)及其 app id */
public class AdSource {
    private final String mAppId;

    public AdSource(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }
}
