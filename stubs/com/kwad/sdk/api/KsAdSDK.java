// Stand-in for the Kuaishou ad SDK: it loads no ad and answers every request with "no ad".
package com.kwad.sdk.api;

import android.content.Context;

public final class KsAdSDK {
    private static final KsLoadManager LOAD_MANAGER = new KsLoadManager();
    private static SdkConfig sConfig;

    private KsAdSDK() {
    }

    public static synchronized boolean init(Context context, SdkConfig config) {
        sConfig = config;
        return config != null && config.getAppId() != null;
    }

    public static synchronized boolean isInitialized() {
        return sConfig != null;
    }

    public static KsLoadManager getLoadManager() {
        return LOAD_MANAGER;
    }
}
