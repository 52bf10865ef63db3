/*
 * Loads one Baidu feed ad for a bottom's psid and shows it in a FeedNativeView. request starts an
 * asynchronous load. On a non-empty result it keeps the first response, creates the view,
 * registers it so clicks and exposures become listener callbacks, and then fires onSuccess.
 * onRender must follow that success: it binds the stored response to the view and makes the view
 * the container's only child. onDestroy drops both references; pause and resume do nothing.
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
import com.baidu.mobads.component.FeedNativeView;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

import java.util.List;

public class FeedRequest implements ThirdRequest {
    /**
     * Set together in onNativeLoad and cleared together in onDestroy; onRender needs both to be
     * non-null.
     */
    FeedNativeView adView;
    NativeResponse nativeResponse;

    @Override
    public void request(final YLInnerAdListener listener, final AdBottom adBottom, final YLAdEntity adEntity, YLAdConstants.AdName adName, final Context context) {
        // A new manager is created per request, with the bottom's psid as the placement id.
        final BaiduNativeManager nm = new BaiduNativeManager(context,adBottom.getPsid());

        RequestParameters requestParameters = new RequestParameters.Builder()
                .downloadAppConfirmPolicy(1)
                .build();

        nm.loadFeedAd(requestParameters, new BaiduNativeManager.NativeLoadListener() {
            @Override
            public void onLoadFail(String message, String errorCode) {
                // The SDK's error code and message go only into the text; the numeric code is
                // always 1005.
                listener.onError(adBottom.getAlli(), adEntity, 1005, "BD onLoadFail error , error code : " + errorCode + ", error message : " + message);
            }

            public void onNativeLoad(List<NativeResponse> list) {
                // A null or empty result is reported as an error.
                if (list == null || list.isEmpty()) {
                    listener.onError(adBottom.getAlli(), adEntity, 1005, "BD onNativeLoad error , error message : empty ad list");
                    return;
                }

                // Only the first response is used; any further responses in the list are ignored.
                nativeResponse = list.get(0);

                adView = new FeedNativeView(context);

                // Registration ties the SDK's click and exposure events for this view to the
                // listener.
                nativeResponse.registerViewForInteraction(adView, new NativeResponse.AdInteractionListener() {
                    @Override
                    public void onAdClick() {
                        listener.onClick(adBottom.getAlli(), false, adEntity);
                    }

                    @Override
                    public void onADExposed() {
                        listener.onShow(adEntity.getAlli(), false, adEntity);
                    }

                    @Override
                    public void onAdUnionClick() {

                    }

                    @Override
                    public void onADStatusChanged() {

                    }
                });

                // Success is reported before anything is shown; the caller renders afterwards
                // through onRender.
                listener.onSuccess(adBottom.getAlli() , false ,adEntity);
            }

            @Override
            public void onNativeFail(NativeErrorCode nativeErrorCode) {
            }

            @Override
            public void onVideoDownloadSuccess() {
            }

            public void onLpClosed() {
            }

            @Override
            public void onVideoDownloadFailed() {

            }
        });
    }

    @Override
    public void onDestroy(AdBottom bottom) {
        nativeResponse = null;
        adView = null;
    }

    @Override
    public void onPause(AdBottom bottom) {

    }

    @Override
    public void onResume(AdBottom bottom) {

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
        // With a null container the data is bound but nothing is attached.
        if (groupView != null) {
            groupView.setVisibility(View.VISIBLE);
            // An empty container gets the view. If the first child is some other view, all
            // children are cleared first. If the view is already first, nothing changes, so
            // repeated renders never add it twice.
            if (groupView.getChildCount() == 0) {
                groupView.addView(adView);
            } else if (groupView.getChildAt(0) != adView) {
                groupView.removeAllViewsInLayout();
                groupView.addView(adView);
            }
        }
    }
}
