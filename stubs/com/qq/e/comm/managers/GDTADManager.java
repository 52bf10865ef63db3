// Stand-in for the GDT (Tencent) ad SDK: it loads no ad and answers every request with "no ad".
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTADManager {
    private static final GDTADManager INSTANCE = new GDTADManager();

    private Context mContext;
    private String mAppId;

    public static GDTADManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean initWith(Context context, String appId) {
        if (context == null || appId == null || appId.length() == 0) {
            return false;
        }
        mContext = context.getApplicationContext();
        mAppId = appId;
        return true;
    }

    public synchronized boolean isInitialized() {
        return mAppId != null;
    }

    public synchronized String getAppId() {
        return mAppId;
    }
}
