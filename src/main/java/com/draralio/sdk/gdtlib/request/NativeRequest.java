/*
 * Loads one native ad through the third-party ad SDK, keeps the first item returned and forwards
 * its load, exposure, click, error and video events to the YLInnerAdListener. request must run
 * first: it stores adEntity at once and the ad data when loading succeeds. onRender then builds a
 * NativeAdContainer that holds a MediaView and an inflated overlay, binds both to the ad and
 * attaches the container to the given parent. Each video start runs startAnimation, which slides
 * an overlay panel up and later recolours a "look" view. The animator and delayed job live in
 * fields so that a restart or onDestroy can cancel them.
 */
package com.draralio.sdk.gdtlib.request;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.VideoPreloadListener;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;
import com.draralio.sdk.adlib.R;
import com.draralio.sdk.common.executor.Dispatcher;
import com.draralio.sdk.common.executor.handler.Job;
import com.draralio.sdk.common.executor.handler.YLCoroutineScope;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.uibase.util.ImageLoader;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.third.ThirdRequest;
import com.draralio.sdk.ylad.entity.AdBottom;
import com.draralio.sdk.ylad.entity.YLAdEntity;

import java.util.ArrayList;
import java.util.List;

public class NativeRequest implements ThirdRequest {
    /**
     * First item of the latest successful load. It is null until onADLoaded runs and is cleared
     * again by onDestroy.
     */
    private NativeUnifiedADData ad;
    private YLAdEntity adEntity;
    /**
     * Created on the first onRender that finds ad set, then reused by later renders. onPause and
     * onResume only act once it exists.
     */
    private NativeAdContainer container;
    /**
     * Both views come from the overlay inflated by initYLView. startAnimation does nothing while
     * either of them is null.
     */
    private ViewGroup lookContainer;
    private ViewGroup animationContainer;
    /**
     * Pending recolour task from startAnimation. It is set to null when it runs or is cancelled,
     * so a non-null value always means the task is still waiting.
     */
    private Job job;
    private Animator animator;

    /**
     * Returns without any callback when the listener is null. It reports error 1002 when the SDK
     * class cannot be loaded, and otherwise starts an asynchronous load whose results arrive in
     * the listener below.
     */
    @Override
    public void request(YLInnerAdListener innerAdListener, final AdBottom adBottom, final YLAdEntity adEntity, YLAdConstants.AdName type, final Context context) {
        if (innerAdListener == null) {
            FSLogcat.e("YL_AD_GDT:", "listener can not be null");
            return;
        }
        // Checks that the class is present, so an app built without the SDK gets an error callback
        // instead of a failure when NativeUnifiedAD is first used.
        try {
            Class.forName("com.qq.e.ads.nativ.NativeUnifiedAD");
        } catch (ClassNotFoundException e) {
            innerAdListener.onError(adBottom.getAlli(), adEntity, 1002, "has no gdt sdk");
            return;
        }
        // Stored before loading because onRender returns early while adEntity is null, and
        // initYLView reads its like count.
        this.adEntity = adEntity;
        NativeUnifiedAD adManager = new NativeUnifiedAD(context, adBottom.getPsid(), new NativeADUnifiedListener() {
            @Override
            public void onADLoaded(List<NativeUnifiedADData> nativeUnifiedADData) {
                if (nativeUnifiedADData != null && !nativeUnifiedADData.isEmpty()) {
                    // Only the first item is kept, which matches the count of 1 passed to
                    // loadData.
                    ad = nativeUnifiedADData.get(0);
                    // Success is reported before the video preload. A later cache failure is
                    // reported through onVideoError and does not withdraw that success.
                    innerAdListener.onSuccess(adBottom.getAlli(), false, adEntity);
                    ad.preloadVideo(new VideoPreloadListener() {
                        @Override
                        public void onVideoCached() {
                        }

                        @Override
                        public void onVideoCacheFailed(int i, String s) {
                            innerAdListener.onVideoError(adBottom.getAlli(), false, adEntity);
                        }
                    });
                    ad.setNativeAdEventListener(new NativeADEventListener() {
                        @Override
                        public void onADExposed() {
                            innerAdListener.onShow(adBottom.getAlli(), false, adEntity);
                        }

                        @Override
                        public void onADClicked() {
                            innerAdListener.onClick(adBottom.getAlli(), false, adEntity);
                        }

                        @Override
                        public void onADError(AdError adError) {
                            innerAdListener.onError(adBottom.getAlli(), adEntity, 1002, "code:" + adError.getErrorCode() + "  msg:" + adError.getErrorMsg());
                        }

                        @Override
                        public void onADStatusChanged() {
                        }
                    });
                } else {
                    innerAdListener.onAdEmpty(adBottom.getAlli(), false, adEntity);
                }

            }

            @Override
            public void onNoAD(AdError adError) {
                innerAdListener.onError(adBottom.getAlli(), adEntity, 1002, "code:" + adError.getErrorCode() + "  msg:" + adError.getErrorMsg());
            }
        });
        // These settings are applied before loadData(1) starts the request, so they take effect
        // for that load.
        adManager.setVastClassName("com.qq.e.union.demo.adapter.vast.unified.ImaNativeDataAdapter");
        adManager.setMinVideoDuration(5);
        adManager.setMaxVideoDuration(300);
        adManager.setVideoPlayPolicy(1);
        adManager.setVideoADContainerRender(1);
        adManager.loadData(1);
    }

    @Override
    public void onDestroy(AdBottom adBottom) {
        if (ad != null) {
            ad.destroy();
            ad = null;
            adEntity = null;
        }
        if(job != null){
            job.cancel();
            job = null;
        }
        if(animator != null){
            animator.cancel();
            animator = null;
        }
        lookContainer = null;
        animationContainer = null;
        if(container != null){
            if(container.getParent() != null) {
                ((ViewGroup) container.getParent()).removeViewInLayout(container);
            }
        }
        FSLogcat.d("YL_AD_GDT:", "gdt destroy");
    }

    @Override
    public void onPause(AdBottom adBottom) {
        if (ad != null && container != null) {
            ad.pauseVideo();
        }
    }

    @Override
    public void onResume(AdBottom adBottom) {
        if (ad != null && container != null) {
            ad.resume();
            ad.resumeVideo();
        }
    }

    @Override
    public void onRender(final AdBottom adBottom, ViewGroup parent, final YLInnerAdListener innerAdListener) {
        if (parent == null || adEntity == null) return;
        if (ad != null) {
            ad.setVideoMute(false);
            if (container == null) {
                container = new NativeAdContainer(parent.getContext());
                MediaView mediaView = new MediaView(parent.getContext());
                // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the media view fills the container
                // in both directions.
                container.addView(mediaView, -1, -1);
                // initYLView inflates the overlay into the container and fills lookContainer and
                // animationContainer, which startAnimation needs. Its returned views are
                // registered as the ad's click targets.
                ad.bindAdToView(parent.getContext(), container, null, initYLView(ad, container));
                ad.bindMediaView(mediaView, new VideoOption.Builder()
                        .setAutoPlayMuted(false)
                        .setEnableUserControl(false)
                        .setDetailPageMuted(false)
                        .setNeedCoverImage(true)
                        .setEnableDetailPage(true)
                        .setAutoPlayPolicy(1)
                        .build(), new NativeADMediaListener() {
                    @Override
                    public void onVideoInit() {

                    }

                    @Override
                    public void onVideoLoading() {

                    }

                    @Override
                    public void onVideoReady() {

                    }

                    @Override
                    public void onVideoLoaded(int i) {

                    }

                    // This also fires on each restart from onVideoCompleted, so the overlay
                    // animation replays on every loop.
                    @Override
                    public void onVideoStart() {
                        innerAdListener.onVideoStart(adBottom.getAlli(), false, adEntity);
                        startAnimation();
                    }

                    @Override
                    public void onVideoPause() {
                        innerAdListener.onVideoPause(adBottom.getAlli(), false, adEntity);
                    }

                    @Override
                    public void onVideoResume() {
                        innerAdListener.onVideoResume(adBottom.getAlli(), false, adEntity);
                    }

                    // The host still receives onVideoComplete on every loop, after the restart has
                    // been requested.
                    @Override
                    public void onVideoCompleted() {
                        // Loop the video
                        if (ad != null) ad.startVideo();
                        innerAdListener.onVideoComplete(adBottom.getAlli(), false, adEntity);
                    }

                    @Override
                    public void onVideoError(AdError adError) {
                        innerAdListener.onVideoError(adBottom.getAlli(), false, adEntity);
                    }

                    @Override
                    public void onVideoStop() {

                    }

                    @Override
                    public void onVideoClicked() {
                        innerAdListener.onClick(adBottom.getAlli(), false, adEntity);
                    }
                });
            }
            // A view can have only one parent, and addView throws IllegalStateException otherwise,
            // so the container is first detached from any earlier parent.
            if (container.getParent() != null && container.getParent() != parent) {
                ((ViewGroup) container.getParent()).removeViewInLayout(container);
            }

            parent.setVisibility(View.VISIBLE);
            // An empty parent just gets the container. A parent whose first child is something
            // else is cleared first. When the container is already the first child nothing
            // changes, so repeated renders into the same parent are cheap.
            if (parent.getChildCount() == 0) {
                parent.addView(container, -1, -1);
            } else if (parent.getChildAt(0) != container) {
                parent.removeAllViewsInLayout();
                parent.addView(container, -1, -1);
            }
        }
    }

    /**
     * View.inflate with adView as root attaches the layout to the container and returns adView
     * itself. The title, description and icon views are returned so the SDK treats taps on them as
     * ad clicks. The like area is left out of that list and handled locally.
     */
    private ArrayList<View> initYLView(NativeUnifiedADData data, ViewGroup adView) {
        String title = data.getTitle();
        String subTitle = data.getDesc();
        String imgUrl = data.getIconUrl();
        ArrayList<View> clickViews = new ArrayList<>();
        ViewGroup viewGroup = (ViewGroup) View.inflate(adView.getContext(), R.layout.layout_native_right, adView);
        TextView tv_cpname = viewGroup.findViewById(R.id.cpname);
        tv_cpname.setText(title);
        clickViews.add(tv_cpname);
        TextView tv_title = viewGroup.findViewById(R.id.title);
        tv_title.setText(subTitle);
        clickViews.add(tv_title);
        ImageView iv_head = viewGroup.findViewById(R.id.ic_head);
        ImageLoader.loadCpRound(iv_head, imgUrl);
        clickViews.add(iv_head);
        final TextView tvLike = viewGroup.findViewById(R.id.tv_like);
        // The like count is shown only when an entity exists; otherwise the layout's default text
        // stays.
        if (adEntity != null)
            tvLike.setText(adEntity.getLikeCount() + "");

        final ImageView imageLike = viewGroup.findViewById(R.id.ic_like);
        View view = viewGroup.findViewById(R.id.ll_like);
        // Toggles the like state only on the local entity. For example, with isLike false and a
        // count of 10, a tap sets it to true, raises the count to 11 and shows the red heart; a
        // second tap goes back to 10 and the white heart.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adEntity != null) {
                    if (adEntity.isLike()) {
                        adEntity.setLike(false);
                        adEntity.setLikeCount(adEntity.getLikeCount() - 1);
                        imageLike.setImageResource(R.drawable.icon_native_heart_white);
                    } else {
                        adEntity.setLike(true);
                        adEntity.setLikeCount(adEntity.getLikeCount() + 1);
                        imageLike.setImageResource(R.drawable.icon_native_heart_red);
                    }
                    tvLike.setText(adEntity.getLikeCount() + "");
                }
            }
        });
        // Kept in fields for startAnimation.
        lookContainer = viewGroup.findViewById(R.id.ad_look_container);
        animationContainer = viewGroup.findViewById(R.id.ll_animation);
        return clickViews;
    }

    /**
     * Timeline: the look view is reset at once to alpha 0.4 with its plain background, and the
     * panel is pushed 63dp down. After a 2000 ms delay the panel slides to 0 over 1500 ms, ending
     * at 3500 ms. At 5500 ms the look view turns fully opaque with the yellow background. Any
     * previous animator and job are cancelled first so that a restart begins from the reset state.
     */
    public void startAnimation() {
        if (lookContainer == null || animationContainer == null) return;
        if(animator != null){
            animator.cancel();
        }
        if(job != null) {
            job.cancel();
            job = null;
        }
        lookContainer.setAlpha(0.4f);
        lookContainer.setBackgroundResource(R.drawable.yl_native_look);
        animationContainer.setTranslationY(FSScreen.dip2px(animationContainer.getContext(), 63));
        animationContainer.setTranslationX(0);
        if (animationContainer != null) {
            animationContainer.setVisibility(View.VISIBLE);
            animationContainer.setTranslationX(0);
            animator = ObjectAnimator.ofFloat(animationContainer, "translationY", FSScreen.dip2px(animationContainer.getContext(), 63), 0);
            animator.setDuration(1500);
            animator.setStartDelay(2000);
            animator.start();
        }

        if (lookContainer != null) {
            // The task runs on the main dispatcher because it changes views. It clears job itself
            // so that later cancel calls do not target a finished task.
            job = YLCoroutineScope.instance.executeDelay(Dispatcher.MAIN, new Runnable() {
                @Override
                public void run() {
                    job = null;
                    if (lookContainer != null) {
                        lookContainer.setAlpha(1f);
                        lookContainer.setBackgroundResource(R.drawable.yl_native_look_yellow);
                    }
                }
            }, 5500);
        }
    }
}
