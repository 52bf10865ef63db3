/*
 * Shows a post-roll ad image with a countdown and skip label overlaid at the top right. onRender
 * clears the container, adds the first material's image, and starts a countdown task on the main
 * dispatcher. Each tick lowers time and skip by one and refreshes both labels. Once skip is at or
 * below zero, clicking the overlay reports onSkip and destroys the engine. When time reaches zero,
 * onTimeOver is reported and the engine is destroyed. onPause cancels the task while time remains
 * and onResume restarts it from the current time and skip. onDestroy cancels the task and sets
 * time to zero so a later resume does not restart it.
 */
package com.draralio.sdk.ylad.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draralio.sdk.common.executor.Dispatcher;
import com.draralio.sdk.common.executor.handler.Job;
import com.draralio.sdk.common.executor.handler.YLCoroutineScope;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.reprotlib.body.player.PlayData;
import com.draralio.sdk.uibase.util.ImageLoader;
import com.draralio.sdk.ylad.R;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.entity.YLAdEntity;

public class PostPlayerAdapter extends RenderAdAdapter {

    /**
     * Seconds left on the countdown, shown in totalText.
     */
    private int time;
    private TextView totalText;
    private TextView skipText;
    private Job job;
    /**
     * Seconds until skipping is allowed; the click handler only acts once it is at or below zero.
     */
    private int skip;

    public PostPlayerAdapter(YLInnerAdListener listener) {
        super(listener);
    }

    @Override public void onRender(ViewGroup container, YLAdEntity entity) {
        if (container == null) return;
        RelativeLayout rootView = new RelativeLayout(container.getContext());
        // Unlike the pause adapter, earlier views are removed before the new layout is added.
        container.removeAllViewsInLayout();
        container.setVisibility(View.VISIBLE);
        if (entity.getMaterials() != null && !entity.getMaterials().isEmpty()) {
            renderDirectUI(rootView, entity);
        }
        container.addView(rootView);
        if (viewThird != null) {
            viewThird.setBackgroundColor(Color.WHITE);
        }
        // Requires extra data with a conf object; its video_total and front_skip seed the
        // countdown.
        addTimeView(rootView, entity.getExtraData().getConf().getVideo_total(), entity.getExtraData().getConf().getFront_skip());
    }

    private void renderDirectUI(ViewGroup container, YLAdEntity entity) {
        final YLAdEntity.Material material = entity.getMaterials().get(0);
        // With a video URL the image is added only when its URL is non-empty. Without one, an
        // image view is always added and an empty URL is only logged.
        if (material.getVideoUrl() != null) {
            ImageView img = null;
            if (!TextUtils.isEmpty(material.getImgUrl())) {
                img = new ImageView(container.getContext());
            }
            if (img != null) {
                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FSScreen.getScreenWidth(container.getContext()) * 9 / 16);
                container.addView(img, imageParams);
                ImageLoader.load(img, material.getImgUrl());
            }
        } else {
            if (TextUtils.isEmpty(material.getImgUrl())) {
                FSLogcat.e("YL_AD_ADAPTER", "has no ad img");
            }
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FSScreen.getScreenWidth(container.getContext()) * 9 / 16);
            ImageView adImg = new ImageView(container.getContext());
            container.addView(adImg, imageParams);
            ImageLoader.load(adImg, material.getImgUrl());
        }
    }

    /**
     * When conf has no total, the countdown length comes from the player duration in ms, with
     * 15000 as a fallback. For example, 12500 ms gives 12 s, and the label shows it on the next
     * tick.
     */
    @Override public void onPrepared(YLAdEntity entity, PlayData playData) {
        super.onPrepared(entity, playData);
        int total = entity.getExtraData().getConf().getVideo_total();
        if (total < 1) {
            time = (int) ((playData.duration > 0 ? playData.duration : 15000) / 1000);
        }
    }

    private void addTimeView(RelativeLayout rootView, int total, int skip) {
        RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int padding = FSScreen.dip2px(rootView.getContext(), 10);
        vlp.setMargins(0, padding, padding, 0);
        vlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        View inflate = LayoutInflater.from(rootView.getContext()).inflate(R.layout.yl_ad_layout_pre, rootView, false);
        rootView.addView(inflate, vlp);
        totalText = inflate.findViewById(R.id.ad_total_time);
        skipText = inflate.findViewById(R.id.ad_skip_time);
        // Values below 1 get defaults; conf total 0 and skip 3 give a 15 s countdown with skipping
        // allowed after 3 ticks.
        startTimeTask(total < 1 ? 15 : total, skip < 1 ? 5 : skip);
        inflate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The listener is told only while a countdown job exists, but the engine is
                // destroyed in either case.
                if (PostPlayerAdapter.this.skip <= 0) {
                    if (job != null)
                        listener.onSkip(entity.getAlli(), viewThird == null || viewThird.getVisibility() == View.GONE, entity);
                    engine.onDestroy();
                }
            }
        });
    }

    private void startTimeTask(int total, int skip) {
        time = total;
        this.skip = skip;
        totalText.setText(time + "s");
        // The number is shown only while skip is positive; afterwards only the close label
        // remains.
        String num = skip > 0 ? ("" + this.skip) : "";
        skipText.setText(String.format("%s  关闭广告", num));
        // Cancelling first keeps a resume from running two countdowns at once.
        if (job != null) job.cancel();
        // Each run subtracts one from both counters; 990 ms is passed as the interval.
        job = YLCoroutineScope.instance.executeTime(Dispatcher.MAIN, new Runnable() {
            @Override public void run() {
                time -= 1;
                PostPlayerAdapter.this.skip -= 1;
                totalText.setText(time + "s");
                String num = PostPlayerAdapter.this.skip > 0 ? ("" + PostPlayerAdapter.this.skip) : "";
                skipText.setText(String.format("%s  关闭广告", num));
                // The job check stops the report after onDestroy has cleared the job.
                if (time <= 0 && job != null) {
                    listener.onTimeOver(entity.getAlli(), viewThird == null || viewThird.getVisibility() == View.GONE, entity);
                    engine.onDestroy();
                }
            }
        }, 990);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        if (job != null) {
            job.cancel();
            job = null;
        }
        // Zeroing time keeps onResume from restarting the countdown after destruction.
        time = 0;
    }

    @Override public void onPause() {
        super.onPause();
        // A finished countdown (time at zero) is left alone.
        if (job != null && time > 0) {
            job.cancel();
            job = null;
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Resumes with the remaining values without reapplying defaults; for example, paused at
        // time 8 and skip 0, it restarts at 8 s with skipping already allowed.
        if (time > 0)
            startTimeTask(time, skip);
    }
}
