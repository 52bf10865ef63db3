package com.draralio.sdk.ylad.engine;

import android.view.ViewGroup;

import com.draralio.sdk.ylad.YLAdSimpleListener;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdEngine;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.AdPageConfig;
import com.draralio.sdk.ylad.entity.YLAdEntity;
import com.draralio.sdk.ylad.service.AdConfigService;
import com.draralio.sdk.ylad.service.AdEngineService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * 一个广告位的引擎: request 时按广告位设置依次尝试各第三方来源, 某来源出错就换下一个,
 * 成功后渲染进容器。事件转给 setAdListener 设置的监听。
 */
public class YLAdEngine implements IYLAdEngine {
    private final YLAdConstants.AdName mName;
    private YLInnerAdListener mListener = new YLAdSimpleListener();
    private ViewGroup mContainer;
    private List<AdBottom> mBottoms;
    private int mIndex;
    private ThirdEngine mThird;
    private AdBottom mBottom;

    public YLAdEngine(YLAdConstants.AdName name) {
        mName = name;
    }

    @Override
    public void setAdListener(YLInnerAdListener listener) {
        mListener = listener == null ? new YLAdSimpleListener() : listener;
    }

    @Override
    public void request(ViewGroup container) {
        reset();
        if (container == null) return;
        mContainer = container;
        AdPageConfig config = AdConfigService.service.getAdConfig(mName.value);
        mBottoms = config == null ? null : config.getBottoms();
        if (mBottoms == null || mBottoms.isEmpty()) {
            mListener.onAdEmpty(0, false, null);
            return;
        }
        mIndex = 0;
        requestCurrent();
    }

    private void requestCurrent() {
        if (mContainer == null) return;
        while (mIndex < mBottoms.size()) {
            AdBottom bottom = mBottoms.get(mIndex);
            ThirdEngine third = AdEngineService.instance.getThirdEngine(bottom.getAlli());
            if (third == null) {
                mIndex++;
                continue;
            }
            mThird = third;
            mBottom = bottom;
            YLAdEntity entity = new YLAdEntity();
            entity.setAlli(bottom.getAlli());
            entity.setAdBottom(bottom);
            third.init(mContainer.getContext(), bottom.getAppid());
            third.onRequest(relay(), bottom, entity, mName, mContainer.getContext());
            return;
        }
        mListener.onAdEmpty(0, false, null);
    }

    /**
     * 转发第三方的事件: onSuccess 时先渲染进容器, onError 时换下一个来源(没有了才转发)
     */
    private YLInnerAdListener relay() {
        final AdBottom bottom = mBottom;
        return (YLInnerAdListener) Proxy.newProxyInstance(YLInnerAdListener.class.getClassLoader(),
                new Class<?>[]{YLInnerAdListener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                        // 已换了来源或已 reset 的旧请求不再转发
                        if (bottom != mBottom) return null;
                        if ("onSuccess".equals(method.getName()) && mContainer != null) {
                            mThird.onRender(bottom, mContainer, (YLInnerAdListener) proxy);
                        } else if ("onError".equals(method.getName()) && mIndex + 1 < mBottoms.size()) {
                            mThird.onDestroy(bottom);
                            mIndex++;
                            requestCurrent();
                            return null;
                        }
                        return method.invoke(mListener, args);
                    }
                });
    }

    @Override
    public void reset() {
        if (mThird != null) mThird.onDestroy(mBottom);
        mThird = null;
        mBottom = null;
        if (mContainer != null) mContainer.removeAllViews();
        mContainer = null;
    }

    @Override
    public void onPause() {
        if (mThird != null) mThird.onPause(mBottom);
    }

    @Override
    public void onResume() {
        if (mThird != null) mThird.onResume(mBottom);
    }

    @Override
    public void onDestroy() {
        reset();
    }
}
