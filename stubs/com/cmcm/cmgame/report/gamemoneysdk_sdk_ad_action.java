// Stand-in for the Cheetah mini-game SDK (cmgame): no game list, no ads; it keeps the callbacks the host sets.
package com.cmcm.cmgame.report;

import android.util.Log;

/** 广告行为上报: 替身不联网, 只写日志 */
public class gamemoneysdk_sdk_ad_action {
    private static final String TAG = "gamesdk_report";

    public void doReportEx(String gameName, String adId, String adTitle, byte action, String adScene,
                           String gameTitle, String adType, String adChannel) {
        Log.i(TAG, "ad_action " + action + " game=" + gameName + " ad=" + adId + " scene=" + adScene
                + " type=" + adType + " channel=" + adChannel);
    }
}
