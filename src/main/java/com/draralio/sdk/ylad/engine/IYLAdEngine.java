package com.draralio.sdk.ylad.engine;

import com.draralio.sdk.data.entity.IAdEngine;
import com.draralio.sdk.ylad.YLInnerAdListener;

/**
 * 按广告位创建的广告引擎(AdEngineService.createEngine); 在 IAdEngine 上加事件监听
 */
public interface IYLAdEngine extends IAdEngine {
    void setAdListener(YLInnerAdListener listener);
}
