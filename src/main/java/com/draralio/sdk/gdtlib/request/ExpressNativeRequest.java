/*
 * Loads one template-rendered native ad and passes its load, display, click, close and
 * video-playback events to the YLInnerAdListener. request sets up the SDK loader and starts the
 * load. onADLoaded stores the first returned view and reports success. onRender then attaches that
 * view to a container and calls render, and a render failure comes back through onRenderFail.
 * Until onADLoaded runs, and after onDestroy, the view field is null and onRender does nothing.
 */
package com.draralio.sdk.gdtlib.request;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.util.AdError;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

import java.util.List;

public class ExpressNativeRequest implements ThirdRequest{

    /**
     * Assigned only inside onADLoaded, so it stays null until the SDK delivers an ad.
     */
    private NativeExpressADView ad;

    @Override
    public void request(final YLInnerAdListener innerAdListener, final AdBottom adBottom,
                        final YLAdEntity adEntity, YLAdConstants.AdName adName, Context context) {
        if (innerAdListener == null) {
            FSLogcat.e("YL_AD_GDT:", "listener can not be null");
            return;
        }
        // If the SDK class cannot be loaded at runtime, the failure is reported as "has no gdt
        // sdk" and nothing is built.
        try {
            Class.forName("com.qq.e.ads.nativ.NativeExpressAD");
        } catch (ClassNotFoundException e) {
            innerAdListener.onError(adBottom.getAlli(), adEntity, 1002, "has no gdt sdk");
            return;
        }
        // FULL_WIDTH with AUTO_HEIGHT lets the template take the container's width and choose its
        // own height.
        NativeExpressAD nativeExpressAD = new NativeExpressAD(context, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                adBottom.getPsid(), new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                // A null or empty list is reported as onAdEmpty rather than onError, so the caller
                // can tell "no ad" apart from the failure reported by onNoAD.
                if (list != null && !list.isEmpty()){
                    // Only the first view is kept, matching the single ad asked for by loadAD(1).
                    ad = list.get(0);
                    // Only start, pause, complete and error reach the listener; the other video
                    // stages are ignored.
                    ad.setMediaListener(new NativeExpressMediaListener() {
                        @Override
                        public void onVideoInit(NativeExpressADView nativeExpressADView) {

                        }
                        @Override
                        public void onVideoLoading(NativeExpressADView nativeExpressADView) {

                        }
                        @Override
                        public void onVideoCached(NativeExpressADView nativeExpressADView) {

                        }
                        @Override
                        public void onVideoReady(NativeExpressADView nativeExpressADView, long l) {

                        }
                        @Override
                        public void onVideoStart(NativeExpressADView nativeExpressADView) {
                            //播放器状态改变回调
                            innerAdListener.onVideoStart(adBottom.getAlli(), false, adEntity);
                        }
                        @Override
                        public void onVideoPause(NativeExpressADView nativeExpressADView) {
                            //播放器状态改变回调
                            innerAdListener.onVideoPause(adBottom.getAlli(), false, adEntity);
                        }
                        @Override
                        public void onVideoComplete(NativeExpressADView nativeExpressADView) {
                            //播放器状态改变回调
                            innerAdListener.onVideoComplete(adBottom.getAlli(), false, adEntity);
                        }

                        // The AdError is dropped; the listener learns only that playback failed.
                        @Override
                        public void onVideoError(NativeExpressADView nativeExpressADView, AdError adError) {
                            //播放器状态改变回调
                            innerAdListener.onVideoError(adBottom.getAlli(), false, adEntity);
                        }

                        @Override
                        public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {

                        }
                        @Override
                        public void onVideoPageClose(NativeExpressADView nativeExpressADView) {

                        }
                    });
                    innerAdListener.onSuccess(adBottom.getAlli(), false, adEntity);
                } else {
                    innerAdListener.onAdEmpty(adBottom.getAlli(), false, adEntity);
                }
            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {
                // Render runs only when onRender calls ad.render(), so this error can arrive after
                // onSuccess has already been sent.
                innerAdListener.onRenderError(adBottom.getAlli(), adEntity, 1002,
                        "gdt render error!");
            }

            // Nothing is forwarded on render success; onRender has already attached the view by
            // then.
            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
            }

            @Override
            public void onADExposure(NativeExpressADView nativeExpressADView) {
                innerAdListener.onShow(adBottom.getAlli(), false, adEntity);
            }
            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView) {
                innerAdListener.onClick(adBottom.getAlli(), false, adEntity);
            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {
                innerAdListener.onClose(adBottom.getAlli(), false, adEntity);
            }

            @Override
            public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onNoAD(AdError adError) {
                innerAdListener.onError(adBottom.getAlli(), adEntity, 1002,
                        "code:" + adError.getErrorCode() + "  msg:" + adError.getErrorMsg() );
            }
        });
        //设置视频是否自动播放
        nativeExpressAD.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(0)
                .setAutoPlayMuted(true)
                .build()
        );
        // The play policy value and the request count are passed to the SDK unchanged.
        nativeExpressAD.setVideoPlayPolicy(1);
        nativeExpressAD.loadAD(1);
    }

    @Override
    public void onDestroy(AdBottom adBottom) {
        if (ad != null){

            // The view is destroyed, its media listener is cleared and the reference is dropped,
            // so later onRender calls find null and return.
            ad.destroy();
            ad.setMediaListener(null);
            ad = null;
            FSLogcat.d("YL_AD_GDT:", "gdt destroy");
        }
    }

    /**
     * Pause and resume are no-ops here.
     */
    @Override
    public void onPause(AdBottom adBottom) {

    }

    @Override
    public void onResume(AdBottom adBottom) {

    }

    /**
     * Uses the same placement rules as the banner: detach from any other parent, show the
     * container, and add the view only if the container is empty or its first child is something
     * else.
     */
    @Override
    public void onRender(AdBottom adBottom, ViewGroup parent, YLInnerAdListener innerAdListener) {
        if (parent == null)
            return;
        if (ad != null) {
            if (ad.getParent() != null && ad.getParent() != parent) {
                ((ViewGroup) ad.getParent()).removeViewInLayout(ad);
            }
            parent.setVisibility(View.VISIBLE);
            if (parent.getChildCount() == 0) {
                parent.addView(ad);
            } else if (parent.getChildAt(0) != ad) {
                parent.removeAllViewsInLayout();
                parent.addView(ad);
            }
            // render() runs on every call, even when the view was already attached, and its result
            // arrives through onRenderSuccess or onRenderFail.
            ad.render();
        }
    }

}
