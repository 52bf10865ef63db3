/*
 * Singleton factory: createEngine builds a new slot engine on every call, and getThirdEngine
 * lazily keeps one ThirdEngine per network, chosen by alli / 1000.
 */
package com.draralio.sdk.ylad.service;

import com.draralio.sdk.baidu.BDEngine;
import com.draralio.sdk.bytelib.ByteEngine;
import com.draralio.sdk.gdtlib.GDTEngine;
import com.draralio.sdk.ksadlib.KSEngine;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.IYLAdEngine;
import com.draralio.sdk.ylad.engine.MagicEngine;
import com.draralio.sdk.ylad.engine.YLAdEngine;
import com.draralio.sdk.ylad.engine.third.ThirdEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * 创建广告位引擎, 并按来源编号(alli)提供各联盟的接入: 1xxx 广点通, 2xxx 穿山甲, 3xxx 快手, 4xxx 百度
 */
public class AdEngineService {
    public static final AdEngineService instance = new AdEngineService();

    private final Map<Integer, ThirdEngine> mThirdEngines = new HashMap<>();

    public IYLAdEngine createEngine(YLAdConstants.AdName name) {
        // 魔卡广告随视频下发, 不走广告位配置
        if (name == YLAdConstants.AdName.MAGIC_CARD) return new MagicEngine(null);
        // A new engine on each call; any reuse is up to callers such as YLAdManager through
        // AdCache.
        return new YLAdEngine(name);
    }

    /**
     * alli 对应的联盟接入(每个联盟一个实例); 不认识的编号为 null
     */
    public synchronized ThirdEngine getThirdEngine(int alli) {
        // Integer division groups codes by thousands: 1001 and 1999 both give 1 and 2010 gives 2,
        // while 999 gives 0 and falls to the default case.
        int union = alli / 1000;
        ThirdEngine engine = mThirdEngines.get(union);
        if (engine == null) {
            switch (union) {
                case 1:
                    engine = new GDTEngine();
                    break;
                case 2:
                    engine = new ByteEngine();
                    break;
                case 3:
                    engine = new KSEngine();
                    break;
                case 4:
                    engine = new BDEngine();
                    break;
                // Unknown networks are not cached, so every call for them returns null.
                default:
                    return null;
            }
            // Stored under the method's lock, so two threads never receive different instances for
            // the same network.
            mThirdEngines.put(union, engine);
        }
        return engine;
    }
}
