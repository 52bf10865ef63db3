/*
 * Loads one Baidu portrait video ad for a bottom's psid and plays it in a FeedPortraitVideoView.
 * request starts an asynchronous load. On a non-empty result it keeps the first response, creates
 * the player view with a listener that forwards start, completion, error, pause and resume as
 * video callbacks, and then fires onSuccess. onRender binds the stored response, makes the view
 * the container's only child and starts playback. onPause and onResume pause and resume the
 * player, and onDestroy stops it before dropping both references.
 */
package com.draralio.sdk.baidu.request;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobad.feeds.BaiduNativeManager;
import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.RequestParameters;
import com.baidu.mobad.feeds.XAdNativeResponse;
import com.baidu.mobads.component.FeedPortraitVideoView;
import com.baidu.mobads.component.IFeedPortraitListener;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

import java.util.List;

public class FeedVerticalRequest implements ThirdRequest {
    /**
     * Set together in onNativeLoad; onRender needs both, and pause, resume and destroy act only on
     * the view.
     */
    FeedPortraitVideoView adView;
    NativeResponse nativeResponse;

    @Override
    public void request(final YLInnerAdListener listener, final AdBottom adBottom, final YLAdEntity adEntity, YLAdConstants.AdName adName, final Context context) {
        // A new manager is created per request, with the bottom's psid as the placement id.
        final BaiduNativeManager nm = new BaiduNativeManager(context, adBottom.getPsid());
        RequestParameters parameters = new RequestParameters.Builder()
                .downloadAppConfirmPolicy(1)
                .build();
        nm.loadPortraitVideoAd(parameters, new BaiduNativeManager.PortraitVideoAdListener() {
            @Override
            public void onAdClick() {
                // Clicks come through the load listener itself here, not through a per-view
                // registration.
                listener.onClick(adBottom.getAlli(),false,adEntity);
            }

            @Override
            public void onNativeFail(NativeErrorCode nativeErrorCode) {
                // Load failures become error 1005, with the SDK error type's enum name in the
                // message.
                listener.onError(adBottom.getAlli() , adEntity , 1005 , "BD onLoadFail error , error type : " + nativeErrorCode.name());
            }

            @Override
            public void onNativeLoad(List<NativeResponse> list) {
                // A null or empty result is reported as error 1005.
                if (list == null || list.isEmpty()) {
                    listener.onError(adBottom.getAlli() , adEntity , 1005 , "BD onNativeLoad error , no ad returned");
                    return;
                }
                // Only the first response is used; any others are ignored.
                nativeResponse = list.get(0);

                adView = new FeedPortraitVideoView(context);
                // The listener is attached before the view is rendered, so events from the
                // playback started in onRender reach the caller.
                adView.setFeedPortraitListener(new IFeedPortraitListener() {
                    @Override
                    public void playRenderingStart() {
                        listener.onVideoStart(adEntity.getAlli (), false , adEntity);
                    }

                    @Override
                    public void playCompletion() {
                        listener.onVideoComplete(adEntity.getAlli (), false , adEntity);
                    }

                    @Override
                    public void playError() {
                        listener.onVideoError(adEntity.getAlli (), false , adEntity);
                    }

                    @Override
                    public void playPause() {
                        listener.onVideoPause(adEntity.getAlli(), false, adEntity);
                    }

                    @Override
                    public void playResume() {
                        listener.onVideoResume(adEntity.getAlli(), false, adEntity);
                    }
                });

                // Success is reported before the view is attached or playing; playback starts only
                // in onRender.
                listener.onSuccess(adBottom.getAlli() , false ,adEntity);
            }

            @Override
            public void onVideoDownloadSuccess() {
            }

            public void onVideoDownloadFailed() {
            }

            public void onLpClosed() {
            }
        });
    }

    @Override
    public void onDestroy(AdBottom bottom) {
        nativeResponse = null;
        if (adView != null){
            // Playback is stopped before the reference is dropped, so the player does not keep
            // running unowned.
            adView.stop();
            adView = null;
        }
    }

    @Override
    public void onPause(AdBottom bottom) {
        // Before a successful load, or after onDestroy, there is no view and this does nothing.
        if (adView != null){
            adView.pause();
        }
    }

    @Override
    public void onResume(AdBottom bottom) {
        if (adView != null){
            adView.resume();
        }
    }

    @Override
    public void onRender(AdBottom bottom, ViewGroup groupView, YLInnerAdListener adListener) {
        // Rendering before a successful load, or after onDestroy, does nothing.
        if (nativeResponse == null || adView == null) return;

        adView.setAdData((XAdNativeResponse) nativeResponse);

        // The view is detached from an earlier container first, because adding a view that still
        // has a parent throws IllegalStateException.
        if(adView.getParent() != null && adView.getParent() != groupView) {
            ((ViewGroup)this.adView.getParent()).removeViewInLayout(adView);
        }
        if (groupView != null) {
            groupView.setVisibility(View.VISIBLE);
            // An empty container gets the view. If another view comes first, all children are
            // cleared. If the view is already first, it stays, so repeated renders never add it
            // twice.
            if (groupView.getChildCount() == 0) {
                groupView.addView(adView);
            } else if (groupView.getChildAt(0) != adView) {
                groupView.removeAllViewsInLayout();
                groupView.addView(adView);
            }
        }

        // play is called on every render, even when no container was given and the view is not
        // attached.
        adView.play();
    }
}
