// Stand-in for the task-wall SDK: it only remembers that it was set up for a user; it has no
// tasks to offer.
package com.component.dly.xzzq_ywsdk;

import android.app.Application;

public class YwSDK {

    private static String sMediaUserId;

    public static void init(Application application, String appSecret, String appId, String mediaUserId) {
        sMediaUserId = mediaUserId;
    }

    public static boolean isInit() {
        return sMediaUserId != null && sMediaUserId.length() > 0;
    }
}
