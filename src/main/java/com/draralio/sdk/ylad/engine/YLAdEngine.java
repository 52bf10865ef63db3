package com.draralio.sdk.ylad.engine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.draralio.sdk.common.net.BaseEntity;
import com.draralio.sdk.common.net.YLCommonRequest;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.data.net.Path;
import com.draralio.sdk.data.net.Urls;
import com.draralio.sdk.data.net.YLCallBack;
import com.draralio.sdk.ylad.YLAdSimpleListener;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.adapter.LittleAdapter;
import com.draralio.sdk.ylad.adapter.PausePlayerAdapter;
import com.draralio.sdk.ylad.adapter.PostPlayerAdapter;
import com.draralio.sdk.ylad.adapter.RenderAdAdapter;
import com.draralio.sdk.ylad.adapter.VerticalBoxAdapter;
import com.draralio.sdk.ylad.adapter.VerticalCoolAdAdapter;
import com.draralio.sdk.ylad.adapter.viewholder.BannerViewHolder;
import com.draralio.sdk.ylad.adapter.viewholder.BaseViewHolder;
import com.draralio.sdk.ylad.adapter.viewholder.BigImageViewHolder;
import com.draralio.sdk.ylad.adapter.viewholder.BottomImageViewHolder;
import com.draralio.sdk.ylad.adapter.viewholder.LeftImageViewHolder;
import com.draralio.sdk.ylad.adapter.viewholder.RightImageViewHolder;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdEngine;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.AdPageConfig;
import com.draralio.sdk.ylad.entity.YLAdEntity;
import com.draralio.sdk.ylad.report.AdReport;
import com.draralio.sdk.ylad.report.ReportEvent;
import com.draralio.sdk.ylad.service.AdConfigService;
import com.draralio.sdk.ylad.service.AdEngineService;
import com.draralio.sdk.ylad.util.AdUtils;
import com.draralio.sdk.ylad.util.YLAdJumpUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个广告位的引擎: request 时先向广告服务要本模块自有的广告, 有就按广告位和样式选模板渲染进容器;
 * 没有时按广告位设置依次尝试各第三方来源(打底), 某来源出错就换下一个, 成功后渲染进容器。
 * 事件转给 setAdListener 设置的监听, 并上报到广告的监测地址(AdReport)。
 */
public class YLAdEngine implements IYLAdEngine {
    private final YLAdConstants.AdName mName;
    private YLInnerAdListener mListener = new YLAdSimpleListener();
    private ViewGroup mContainer;
    private List<AdBottom> mBottoms;
    private int mIndex;
    private ThirdEngine mThird;
    private AdBottom mBottom;
    /** 自有广告的模板(按样式用 ViewHolder 渲染时为 null) */
    private RenderAdAdapter mAdapter;
    /** reset 时加一: 之前发出的请求的应答与事件作废 */
    private int mRequestId;
    /** 魔卡视频广告的视频交给它插进列表(信息流设置; 没有时按样式渲染) */
    private MagicVideoEngine.OnMagicVideoRenderListener mRenderListener;

    /** 自有广告接口的返回 */
    static class OwnAds extends BaseEntity {
        List<YLAdEntity> data;
    }

    public YLAdEngine(YLAdConstants.AdName name) {
        mName = name;
    }

    @Override
    public void setAdListener(YLInnerAdListener listener) {
        mListener = listener == null ? new YLAdSimpleListener() : listener;
    }

    public void setRenderListener(MagicVideoEngine.OnMagicVideoRenderListener listener) {
        mRenderListener = listener;
    }

    @Override
    public void request(ViewGroup container) {
        reset();
        if (container == null) return;
        mContainer = container;
        AdPageConfig config = AdConfigService.service.getAdConfig(mName.value);
        if (config == null) {
            mListener.onAdEmpty(0, false, null);
            return;
        }
        mBottoms = config.getBottoms();
        final int id = mRequestId;
        Map<String, String> params = new HashMap<>();
        params.put("name", mName.value);
        YLCommonRequest.request.requestGet(Urls.getCommonUrl(Path.AD_GET), params, new YLCallBack<OwnAds>() {
            @Override
            public void onSuccess(OwnAds data) {
                if (id != mRequestId) return;
                if (data != null && data.data != null && !data.data.isEmpty()) {
                    renderOwn(data.data.get(0));
                } else {
                    requestBottoms();
                }
            }

            @Override
            public void onError(int httpCode, String ylCode, String msg) {
                if (id == mRequestId) requestBottoms();
            }
        });
    }

    /**
     * 自有广告的模板: 带视频的为魔卡视频广告(MagicVideoEngine: 视频挂上本引擎与魔卡引擎交给 mRenderListener,
     * 播放时才展示商品卡); 暂停贴片、前/后贴片、竖版盒子(样式 8~10; 其余样式为酷炫悬浮图)、小视频流各有其模板;
     * 别的按样式选 ViewHolder(横幅位用横幅样式; 2 左图, 3 右图, 4 底图, 其余大图)。整个容器可点。
     */
    private void renderOwn(final YLAdEntity entity) {
        final YLInnerAdListener listener = relay();
        MediaInfo video = entity.getExtraData().getVideo();
        if (video != null && mRenderListener != null) {
            video.setAdEngine(mName.value, this);
            MagicVideoEngine magic = new MagicVideoEngine(listener, mRenderListener);
            magic.setAdEntity(entity);
            magic.request(mContainer);
            return;
        }
        String styleText = entity.getAdBottom() == null ? null : entity.getAdBottom().getStyle();
        int style = styleText != null && styleText.matches("\\d{1,4}") ? Integer.parseInt(styleText) : 0;
        if (mName == YLAdConstants.AdName.PAUSE_PLAYER) {
            mAdapter = new PausePlayerAdapter(listener);
        } else if (mName == YLAdConstants.AdName.PRE_PLAYER || mName == YLAdConstants.AdName.POST_PLAYER) {
            mAdapter = new PostPlayerAdapter(listener);
        } else if (mName == YLAdConstants.AdName.VERTICAL_BOX) {
            mAdapter = style >= 8 && style <= 10 ? new VerticalBoxAdapter(listener) : new VerticalCoolAdAdapter(listener);
        } else if (mName == YLAdConstants.AdName.FEED_VERTICAL) {
            mAdapter = new LittleAdapter(listener);
        }
        listener.onSuccess(entity.getAlli(), false, entity);
        if (mAdapter != null) {
            mAdapter.setEngine(this);
            mAdapter.setStyle(style);
            mAdapter.render(mContainer, entity);
        } else {
            BaseViewHolder holder = mName == YLAdConstants.AdName.BANNER ? new BannerViewHolder(style)
                    : style == 2 ? new LeftImageViewHolder(style) : style == 3 ? new RightImageViewHolder(style)
                    : style == 4 ? new BottomImageViewHolder(style) : new BigImageViewHolder(style);
            holder.bindData(mContainer, entity);
        }
        mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(entity.getAlli(), true, entity);
            }
        });
        listener.onShow(entity.getAlli(), true, entity);
    }

    private void requestBottoms() {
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
     * 转发自有广告与第三方的事件(先上报): 第三方 onSuccess 时先渲染进容器, onError 时换下一个来源(没有了才转发)
     */
    private YLInnerAdListener relay() {
        final AdBottom bottom = mBottom;
        final int id = mRequestId;
        return (YLInnerAdListener) Proxy.newProxyInstance(YLInnerAdListener.class.getClassLoader(),
                new Class<?>[]{YLInnerAdListener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                        // 已换了来源或已 reset 的旧请求不再转发
                        if (bottom != mBottom || id != mRequestId) return null;
                        if (bottom != null && "onSuccess".equals(method.getName()) && mContainer != null) {
                            mThird.onRender(bottom, mContainer, (YLInnerAdListener) proxy);
                        } else if (bottom != null && "onError".equals(method.getName()) && mIndex + 1 < mBottoms.size()) {
                            mThird.onDestroy(bottom);
                            mIndex++;
                            requestCurrent();
                            return null;
                        }
                        report(mContainer == null ? null : mContainer.getContext(), method.getName(), args);
                        return method.invoke(mListener, args);
                    }
                });
    }

    /**
     * 事件转给 target 前先上报(模板直接持有监听的引擎用)
     */
    static YLInnerAdListener reporting(final Context context, final YLInnerAdListener target) {
        return (YLInnerAdListener) Proxy.newProxyInstance(YLInnerAdListener.class.getClassLoader(),
                new Class<?>[]{YLInnerAdListener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                        report(context, method.getName(), args);
                        return target == null ? null : method.invoke(target, args);
                    }
                });
    }

    /**
     * 把广告事件上报到广告的监测地址; 曝光报完后补发等着它的事件。点击下载类广告时用模块的下载任务下载安装包。
     */
    static void report(Context context, String event, Object[] args) {
        if (args == null || args.length != 3 || !(args[2] instanceof YLAdEntity)) return;
        final YLAdEntity entity = (YLAdEntity) args[2];
        final AdReport report = AdReport.getInstance();
        switch (event) {
            case "onShow":
                entity.getReportEvent().setOnEventState(new ReportEvent.OnEventState() {
                    @Override
                    public void onShowState(int state) {
                        report.reportAdClick(entity, true);
                        report.reportClose(entity, true);
                        report.reportSkip(entity, true);
                        report.reportVideoBegin(entity, true);
                    }

                    @Override
                    public void onVideoBeginState(int state) {
                        report.reportVideoFinish(entity, true);
                    }
                });
                report.reportAdShow(entity);
                break;
            case "onClick":
                report.reportAdClick(entity, false);
                if (context != null && AdUtils.isDownloadAd(entity)) YLAdJumpUtil.download(context, entity);
                break;
            case "onClose":
                report.reportClose(entity, false);
                break;
            case "onSkip":
                report.reportSkip(entity, false);
                break;
            case "onVideoStart":
                report.reportVideoBegin(entity, false);
                break;
            case "onVideoPause":
                report.reportVideoPause(entity);
                break;
            case "onVideoResume":
                report.reportVideoResume(entity);
                break;
            case "onVideoComplete":
                report.reportVideoFinish(entity, false);
                break;
            case "onVideoError":
                report.reportVideoFail(entity, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void reset() {
        mRequestId++;
        if (mThird != null) mThird.onDestroy(mBottom);
        mThird = null;
        mBottom = null;
        if (mAdapter != null) mAdapter.onDestroy();
        mAdapter = null;
        if (mContainer != null) {
            mContainer.removeAllViews();
            mContainer.setOnClickListener(null);
            mContainer.setClickable(false);
        }
        mContainer = null;
    }

    @Override
    public void onPause() {
        if (mThird != null) mThird.onPause(mBottom);
        if (mAdapter != null) mAdapter.onPause();
    }

    @Override
    public void onResume() {
        if (mThird != null) mThird.onResume(mBottom);
        if (mAdapter != null) mAdapter.onResume();
    }

    @Override
    public void onDestroy() {
        reset();
    }
}
