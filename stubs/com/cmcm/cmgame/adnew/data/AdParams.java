// Stand-in for the Cheetah mini-game SDK (cmgame) ad layer: plain data and listener types for the host ad loaders.
package com.cmcm.cmgame.adnew.data;

/** 一次加载的参数: 广告位 id 与请求条数 */
public class AdParams {
    private final String mAdId;
    private final int mLoadAdCount;

    public AdParams(String adId, int loadAdCount) {
        mAdId = adId;
        mLoadAdCount = loadAdCount;
    }

    public String getAdId() {
        return mAdId;
    }

    public int getLoadAdCount() {
        return mLoadAdCount;
    }
}
