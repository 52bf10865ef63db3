/*
 * Process-wide cache of per-slot settings fetched from the ad config endpoint. The first
 * getAdConfig or load(done) starts the request. getAdConfig does not wait and returns null until a
 * fetch succeeds, while load(done) queues done until the request ends. mLoading prevents duplicate
 * requests; success sets mLoaded and fills mConfigs by name, and failure leaves mLoaded false so
 * the next query fetches again.
 */
package com.draralio.sdk.ylad.service;

import com.draralio.sdk.common.net.BaseEntity;
import com.draralio.sdk.common.net.YLCommonRequest;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.data.net.Path;
import com.draralio.sdk.data.net.Urls;
import com.draralio.sdk.data.net.YLCallBack;
import com.draralio.sdk.ylad.entity.AdPageConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 各广告位的设置, 从服务端拉取(首次查询时发起, 失败后下次查询再拉)。未拉到或未配置的广告位为 null。
 */
public class AdConfigService {
    public static final AdConfigService service = new AdConfigService();
    private static final String TAG = "AdConfigService";

    /**
     * Replaced in full on each success and guarded by this object's monitor.
     */
    private final Map<String, AdPageConfig> mConfigs = new HashMap<>();
    private boolean mLoaded;
    private boolean mLoading;
    private final List<Runnable> mWaiting = new ArrayList<>();

    /** 广告设置接口的返回 */
    static class ConfigList extends BaseEntity {
        List<AdPageConfig> data;
    }

    public synchronized AdPageConfig getAdConfig(String adName) {
        // Returns at once: the first call on an empty cache starts the fetch and still gets null.
        if (!mLoaded) load();
        return mConfigs.get(adName);
    }

    /**
     * 拉取设置(已拉到时不再拉); 拉取结束(成功或失败)后在主线程调用 done
     */
    public void load(Runnable done) {
        synchronized (this) {
            if (!mLoaded) {
                // Queued even while a request is already running; load() then returns early, and
                // that request's loaded() runs this done.
                mWaiting.add(done);
                load();
                return;
            }
        }
        // Runs outside the lock on the calling thread when settings are already loaded.
        done.run();
    }

    private void loaded() {
        List<Runnable> waiting;
        synchronized (this) {
            // Copy and clear under the lock, then run the callbacks without holding it, so a
            // callback may call back into this service.
            waiting = new ArrayList<>(mWaiting);
            mWaiting.clear();
        }
        for (Runnable r : waiting) r.run();
    }

    private synchronized void load() {
        if (mLoading) return;
        mLoading = true;
        YLCommonRequest.request.requestGet(Urls.getCommonUrl(Path.AD_CONFIG), null, new YLCallBack<ConfigList>() {
            @Override
            public void onSuccess(ConfigList data) {
                synchronized (AdConfigService.this) {
                    mLoading = false;
                    mLoaded = true;
                    // Cleared before refilling; entries without a name are dropped, and for a
                    // duplicate name the last one wins.
                    mConfigs.clear();
                    if (data != null && data.data != null) {
                        for (AdPageConfig c : data.data) {
                            if (c.getName() != null) mConfigs.put(c.getName(), c);
                        }
                    }
                }
                loaded();
            }

            @Override
            public void onError(int httpCode, String ylCode, String msg) {
                synchronized (AdConfigService.this) {
                    mLoading = false;
                }
                FSLogcat.e(TAG, "load ad config failed: " + httpCode + " " + msg);
                // Waiters are released on failure too; after that, getAdConfig returns null and
                // starts a new fetch.
                loaded();
            }
        });
    }
}
