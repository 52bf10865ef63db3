/*
 * Per-page ad coordinator tied to a Fragment's lifecycle. getEngine hands out one engine per
 * slot-and-channel key, shared through the process-wide AdCache instead of being owned here.
 * insertEngineByName splices new engines into list data at positions counted across calls and
 * records them in mInserted. On the fragment's ON_DESTROY, reset destroys only the inserted
 * engines and starts counting again; cached engines live until AdCache replaces or clears them.
 */
package com.draralio.sdk.ylad.manager;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.draralio.sdk.data.entity.IAdEngine;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.IYLAdEngine;
import com.draralio.sdk.ylad.engine.MagicVideoEngine;
import com.draralio.sdk.ylad.engine.YLAdEngine;
import com.draralio.sdk.ylad.entity.AdPageConfig;
import com.draralio.sdk.ylad.service.AdConfigService;
import com.draralio.sdk.ylad.service.AdEngineService;
import com.draralio.sdk.ylad.util.AdCache;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个页面的广告: 贴片广告引擎(getEngine, 按 广告位+频道 在 AdCache 中复用)和插入列表的信息流广告
 * (insertEngineByName)。页面销毁时销毁自己插入的引擎。
 */
public class YLAdManager {
    /**
     * Engines this manager created for lists; only reset destroys them.
     */
    private final List<IAdEngine> mInserted = new ArrayList<>();
    private ViewGroup mPlayerContainer;
    /** 已排过的列表位置数(含插入的广告), reset 后从 0 重新计 */
    private int mPosition;
    private MagicVideoEngine.OnMagicVideoRenderListener mRenderListener;

    private YLAdManager(Fragment fragment) {
        // Cleanup is tied to the fragment, so callers need no separate release call.
        fragment.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) reset();
            }
        });
    }

    public static YLAdManager with(Fragment fragment) {
        return new YLAdManager(fragment);
    }

    /**
     * 播放器所在容器; 贴片广告的引擎在其中渲染
     */
    public YLAdManager playerContainer(ViewGroup container) {
        mPlayerContainer = container;
        return this;
    }

    /**
     * 插入列表的广告引擎遇到魔卡视频广告时, 把广告的视频交给 listener 插进列表播放
     */
    public YLAdManager magicVideo(MagicVideoEngine.OnMagicVideoRenderListener listener) {
        mRenderListener = listener;
        return this;
    }

    public IYLAdEngine getEngine(YLAdConstants.AdName name, String channelId) {
        // The same name and channel always build the same key, so a second call returns the cached
        // engine; a null channelId is concatenated as "null".
        String key = name.value + "#" + channelId;
        IAdEngine cached = AdCache.getInstance().get(key);
        // A cached entry that is not an IYLAdEngine is ignored, and the put below replaces it,
        // which makes AdCache destroy it.
        if (cached instanceof IYLAdEngine) return (IYLAdEngine) cached;
        IYLAdEngine engine = AdEngineService.instance.createEngine(name);
        // A null engine is not cached, so the next call tries again.
        if (engine != null) AdCache.getInstance().put(key, engine);
        return engine;
    }

    /**
     * 按广告位设置把广告引擎插进 data: 第 first_pos 个位置起, 每隔 interval_num 条一个(至少 1)。
     * 位置接着上一页继续数。没有该广告位设置时不插入。
     */
    public void insertEngineByName(YLAdConstants.AdName name, String channelId, List data) {
        AdPageConfig config = AdConfigService.service.getAdConfig(name.value);
        if (config == null || data == null) {
            // Without a config, positions still advance by the page size, so ads on later pages
            // stay at the right count once config is present.
            if (data != null) mPosition += data.size();
            return;
        }
        int first = Math.max(0, config.getFirst_pos());
        // The step includes the ad's own slot: interval_num 3 gives step 4, which leaves three
        // items between ads.
        int step = Math.max(1, config.getInterval_num()) + 1;
        List<Object> out = new ArrayList<>();
        for (Object item : data) {
            // With first 2 and interval 3 on a fresh manager, items take positions 0 and 1, an ad
            // takes 2, items take 3 to 5, and an ad takes 6. The check runs before each item, so
            // an ad that falls after a page's last item is placed before the first item of the
            // next page.
            if (mPosition == first || (mPosition > first && (mPosition - first) % step == 0)) {
                IYLAdEngine engine = AdEngineService.instance.createEngine(name);
                if (engine instanceof YLAdEngine) ((YLAdEngine) engine).setRenderListener(mRenderListener);
                // If creation fails the position is not used up, so the item takes that slot and
                // this ad is skipped.
                if (engine != null) {
                    mInserted.add(engine);
                    out.add(engine);
                    mPosition++;
                }
            }
            out.add(item);
            mPosition++;
        }
        // Rewrites the caller's list in place with items and engines mixed, so data must support
        // clear and addAll.
        data.clear();
        data.addAll(out);
    }

    /**
     * 销毁插入过的广告引擎, 位置从头数
     */
    public void reset() {
        // Engines destroyed here may still be in the caller's list; that list is left as it is.
        for (IAdEngine engine : mInserted) {
            engine.onDestroy();
        }
        mInserted.clear();
        mPosition = 0;
    }
}
