// Stand-in for the Baidu ad SDK: it loads no ad and answers every request with "no ad".
package com.baidu.mobads;

import android.content.Context;

public class AdView {
    private static String sAppSid;

    private AdView() {
    }

    public static synchronized void setAppSid(Context context, String appSid) {
        sAppSid = appSid;
    }
}
