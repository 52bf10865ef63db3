// Stand-in for the task-wall SDK's page: there is no task wall, so open() shows nothing; before
// YwSDK.init it throws, as the real page needs a set-up SDK.
package com.component.dly.xzzq_ywsdk;

import android.app.Activity;
import android.util.Log;

public class YwSDK_WebActivity {

    public static void open(Activity activity) {
        if (!YwSDK.isInit()) {
            throw new IllegalStateException("YwSDK not initialised");
        }
        Log.i("YwSDK", "task wall not available");
    }
}
