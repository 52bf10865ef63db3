// Stand-in for the Cheetah mini-game SDK (cmgame) ad layer: plain data and listener types for the host ad loaders.
package com.cmcm.cmgame.adnew.data;

/** 一个广告位的配置; 加载器只把它原样交给结果对象 */
public class AdConfig {
    private final String mAdType;

    public AdConfig(String adType) {
        mAdType = adType;
    }
}
