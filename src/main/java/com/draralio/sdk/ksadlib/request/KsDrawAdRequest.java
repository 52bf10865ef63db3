/*
 * Loads one draw ad through KsAdSDK and shows it inside a container the caller supplies. request
 * checks its inputs, parses the slot's psid as the scene id and starts an asynchronous load. On
 * success it keeps the first ad and forwards that ad's click, show and video events to the
 * caller's listener. onRender later places the ad's view in the container, onResume and onPause
 * toggle the view's visibility, and onDestroy detaches it and drops both references. The ad and
 * view fields are shared between these calls, so onRender does nothing until a load has succeeded.
 */
package com.draralio.sdk.ksadlib.request;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsDrawAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

import java.util.List;

public class KsDrawAdRequest implements ThirdRequest {

    /**
     * Set only by the load callback and cleared in onDestroy; onRender builds the view from it.
     */
    private KsDrawAd ksDrawAd;
    /**
     * The view last obtained in onRender, kept so the lifecycle methods can show, hide or detach
     * it.
     */
    private View      ksView;


    @Override
    public void request(final YLInnerAdListener listener, final AdBottom bottom,
                        final YLAdEntity adEntity, YLAdConstants.AdName adName, Context context) {
        // With no listener there is nowhere to report, so the request only logs and stops.
        if (listener == null) {
            FSLogcat.e("YL_AD_KS:", "listener can not be null");
            return;
        }
        // Probing for the class turns a build without the ad library into an onError callback,
        // instead of a missing-class error at getLoadManager that the later catch of Exception
        // would not handle.
        try {
            Class.forName("com.kwad.sdk.api.KsAdSDK");
        } catch (ClassNotFoundException e) {
            listener.onError(adEntity.getAlli(), adEntity, 1004, "has no ks sdk");
            return;
        }
        KsLoadManager adRequestManager = KsAdSDK.getLoadManager();
        // A psid that is not a decimal long, including null, makes parseLong throw, and the catch
        // below reports it as a configuration error; for example psid "12x" never reaches the load
        // call.
        try {
            long sid = Long.parseLong(bottom.getPsid());
            // Only one ad is asked for, and only the first one returned is used.
            KsScene adScene = new KsScene.Builder(sid)
                    .adNum(1)
                    .build();

            adRequestManager.loadDrawAd(adScene, new KsLoadManager.DrawAdListener() {
                @Override
                public void onError(int code, String msg) {
                    listener.onError(adEntity.getAlli(), adEntity, 1004, "code:" + code + "  msg:" + msg);
                }

                @Override
                public void onDrawAdLoad(List<KsDrawAd> ksDrawAds) {
                    // A null or empty result is reported through onError with "no ad", not through
                    // onAdEmpty.
                    if (ksDrawAds == null || ksDrawAds.isEmpty()) {
                        listener.onError(adEntity.getAlli(), adEntity, 1004, "no ad");
                        return;
                    }
                    ksDrawAd = ksDrawAds.get(0);

                    // The interaction listener is attached before onSuccess, so it is already in
                    // place when the caller renders in response to success.
                    ksDrawAd.setAdInteractionListener(new KsDrawAd.AdInteractionListener() {
                        @Override
                        public void onAdClicked() {
                            listener.onClick(adEntity.getAlli(), false, adEntity);
                        }

                        @Override
                        public void onAdShow() {
                            listener.onShow(adEntity.getAlli(), false, adEntity);

                        }

                        /**
                         * 视频播放开始时调用
                         */
                        @Override
                        public void onVideoPlayStart() {
                            // Video events pass the slot's alli from bottom, while click and show
                            // pass the entity's alli.
                            listener.onVideoStart(bottom.getAlli(), false, adEntity);
                        }

                        @Override
                        public void onVideoPlayPause() {
                            listener.onVideoPause(bottom.getAlli(), false, adEntity);
                        }

                        @Override
                        public void onVideoPlayResume() {
                            listener.onVideoResume(bottom.getAlli(), false, adEntity);
                        }

                        /**
                         * 视频播放结束时调用
                         */
                        @Override
                        public void onVideoPlayEnd() {
                            listener.onVideoComplete(bottom.getAlli(), false, adEntity);
                        }

                        @Override
                        public void onVideoPlayError() {
                            listener.onVideoError(bottom.getAlli(), false, adEntity);
                        }

                    });
                    listener.onSuccess(adEntity.getAlli(), false, adEntity);
                }
            });
        } catch (Exception e) {
            listener.onError(adEntity.getAlli(), adEntity, 1004, "sid 配置错误");
        }
    }

    @Override
    public void onRender(AdBottom bottom, ViewGroup parent, YLInnerAdListener listener) {
        if (parent == null) return;
        if (ksDrawAd != null) {
            View adView = ksDrawAd.getDrawView(parent.getContext());
            ksView = adView;
            if (adView != null) {
                parent.setVisibility(View.VISIBLE);
                // A view can have only one parent, so it is detached from any other container
                // before being added here.
                if (adView.getParent() != null && adView.getParent() != parent) {
                    ((ViewGroup) adView.getParent()).removeViewInLayout(adView);
                }
                // If this view is already the container's first child, nothing changes, so
                // repeated renders do not add it twice. Any other content is cleared before the
                // add.
                if (parent.getChildCount() == 0) {
                    parent.addView(adView);
                } else if (parent.getChildAt(0) != adView) {
                    parent.removeAllViewsInLayout();
                    parent.addView(adView);
                }
            }
        }
    }

    @Override
    public void onResume(AdBottom bottom) {
        // Undoes onPause, which hides the view with GONE; before any render the field is null and
        // nothing happens.
        if (ksView != null){
            ksView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause(AdBottom bottom) {
        if (ksView != null){
            ksView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy(AdBottom bottom) {
        // Detaching the view and clearing the interaction listener stop further event forwarding.
        // After the fields are nulled, onRender does nothing until another request succeeds.
        if (ksView != null && ksView.getParent() != null) {
            ((ViewGroup) ksView.getParent()).removeView(ksView);
        }
        FSLogcat.d("YL_AD_KS:", "ks destroy");
        if (ksDrawAd != null) {
            ksDrawAd.setAdInteractionListener(null);
        }
        ksDrawAd = null;
        ksView = null;
    }

}
