/*
 * Binds the first material of one ad entity into a full-card layout. The layout has a cover,
 * avatar, like toggle, an action bar that slides in, a side window and a completion panel. Most
 * taps go to the LittleAdapter given through setAdapter. onBindData resets each transient state
 * (running animator, both delayed jobs, offsets, alpha, panel visibility) so a recycled view
 * starts clean, and it starts the bar animation only for materials without a video URL.
 * startAnimation and upToWindow share the animator and job fields that onBindData cancels, and
 * cancelWindow is also reached from the window's cancel button.
 */
package com.draralio.sdk.ylad.adapter.viewholder;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draralio.sdk.common.executor.Dispatcher;
import com.draralio.sdk.common.executor.handler.Job;
import com.draralio.sdk.common.executor.handler.YLCoroutineScope;
import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.uibase.ui.widget.LikeView;
import com.draralio.sdk.uibase.util.ImageLoader;
import com.draralio.sdk.ylad.R;
import com.draralio.sdk.ylad.adapter.LittleAdapter;
import com.draralio.sdk.ylad.entity.YLAdEntity;
import com.draralio.sdk.ylad.util.AdUtils;

public class LittleViewHolder extends BaseViewHolder implements View.OnClickListener {

    /**
     * Set through setAdapter. The like toggle and the click forwarding read the entity through it,
     * not from the entity passed to onBindData, and each returns early while it or its entity is
     * null.
     */
    private LittleAdapter adapter;
    private ImageView cover, avatar, likeImg, completeAvatar, windowAvatar;
    private TextView name, title, look, completeName, completeDes, completeReplay;
    private TextView likeTv, completeClick, windowClick, windowName, windowDes;
    /**
     * Entrance animation of animationContainer, kept so that a rebind or restart can cancel it
     * before it finishes.
     */
    private Animator animator;
    /**
     * job restyles the look button 5.5 s after startAnimation, and windowJob shows the side window
     * in upToWindow. Both are cancelled and nulled on rebind, so a delayed task queued for a
     * previous entity cannot change a recycled view.
     */
    private Job job, windowJob;
    private ViewGroup animationContainer;
    private View lookContainer, windowCancel, adWindow, completeCancel, completeContainer;
    private LikeView likeView;

    public LittleViewHolder(int adStyle) {
        super(adStyle);
    }

    @Override
    public View createView(Context context, ViewGroup parent) {
        View convertView = View.inflate(context, R.layout.holder_little_ad, null);
        cover = convertView.findViewById(R.id.cover);
        avatar = convertView.findViewById(R.id.ic_head);
        likeImg = convertView.findViewById(R.id.ic_like);
        likeTv = convertView.findViewById(R.id.tv_like);
        likeView = convertView.findViewById(R.id.like_view);
        name = convertView.findViewById(R.id.cpname);
        title = convertView.findViewById(R.id.title);
        look = convertView.findViewById(R.id.ad_look);
        animationContainer = convertView.findViewById(R.id.ll_animation);
        lookContainer = convertView.findViewById(R.id.ad_look_container);
        adWindow = convertView.findViewById(R.id.ad_window_view);
        windowCancel = convertView.findViewById(R.id.ad_window_cancel);
        windowAvatar = convertView.findViewById(R.id.ad_window_img);
        windowName = convertView.findViewById(R.id.ad_window_name);
        windowDes = convertView.findViewById(R.id.ad_window_des);
        windowClick = convertView.findViewById(R.id.ad_window_click);
        completeContainer = convertView.findViewById(R.id.look_full_container);
        completeCancel = convertView.findViewById(R.id.ad_cancel);
        completeAvatar = convertView.findViewById(R.id.look_icon);
        completeName = convertView.findViewById(R.id.look_title);
        completeDes = convertView.findViewById(R.id.look_desc);
        completeClick = convertView.findViewById(R.id.look);
        completeReplay = convertView.findViewById(R.id.replay);
        // Toggles the like state on the adapter's entity: unliking subtracts one and liking adds
        // one, so a liked count of 10 becomes 9 unliked. The count is not clamped, so the text
        // shows whatever the entity holds.
        likeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter == null|| adapter.getAdEntity()==null) return;
                if (adapter.getAdEntity().isLike()) {
                    adapter.getAdEntity().setLikeCount(adapter.getAdEntity().getLikeCount()-1);
                    adapter.getAdEntity().setLike(false);
                    likeImg.setImageResource(R.drawable.icon_heart_white);
                }else{
                    adapter.getAdEntity().setLikeCount(adapter.getAdEntity().getLikeCount()+1);
                    adapter.getAdEntity().setLike(true);
                    likeImg.setImageResource(R.drawable.icon_heart_red);
                }
                likeTv.setText(adapter.getAdEntity().getLikeCount()+"");
            }
        });
        windowCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelWindow();
            }
        });

        completeReplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter == null|| adapter.getAdEntity()==null) return;
                // Replays through the adapter, then hides the completion panel. The panel stays
                // visible when there is no adapter or entity.
                adapter.replay();
                completeContainer.setVisibility(View.GONE);
            }
        });

        completeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeContainer.setVisibility(View.GONE);
            }
        });
        // The remaining clickable views share onClick, which passes the tapped view to the adapter
        // so it can tell them apart.
        adWindow.setOnClickListener(this);
        completeClick.setOnClickListener(this);
        avatar.setOnClickListener(this);
        lookContainer.setOnClickListener(this);
        name.setOnClickListener(this);
        title.setOnClickListener(this);
        cover.setOnClickListener(this);
        return convertView;
    }

    public void setAdapter(LittleAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onBindData(YLAdEntity entity) {
        // An entity without materials returns before any reset, so the previous binding's views
        // and any pending jobs remain.
        if (entity == null || entity.getMaterials() == null || entity.getMaterials().isEmpty()) return;
        if (animator != null) animator.cancel();
        // Parks the action bar 63 dp below its resting spot and undoes any side shift from
        // upToWindow, which matches the start value startAnimation animates from.
        animationContainer.setTranslationY(FSScreen.dip2px(dataView.getContext(),63));
        animationContainer.setTranslationX(0);
        if(job!=null){
            job.cancel();
            job=null;
        }
        if(windowJob!=null){
            windowJob.cancel();
            windowJob=null;
        }
        // The look button starts dimmed with the default background, and the job in startAnimation
        // later switches it to full alpha and the yellow background.
        lookContainer.setAlpha(0.4f);
        lookContainer.setBackgroundResource(R.drawable.yl_ad_little_look);
        YLAdEntity.Material material = entity.getMaterials().get(0);
        ImageLoader.loadWithDefault(cover, material.getImgUrl(), R.drawable.yl_ad_little_bg);
        // Prefers the cp head from the extra conf and falls back to the first material's icon. If
        // both are empty, the three avatars are cleared.
        String icon = entity.getExtraData().getConf().getCp_head();
        if(TextUtils.isEmpty(icon)){
            icon = entity.getMaterials().get(0).getIcon();
        }
        if (!TextUtils.isEmpty(icon)) {
            ImageLoader.loadCpRound(avatar, icon);
            ImageLoader.loadCpRound(windowAvatar, icon);
            ImageLoader.loadCpRound(completeAvatar, icon);
        } else {
            avatar.setImageDrawable(null);
            windowAvatar.setImageDrawable(null);
            completeAvatar.setImageDrawable(null);
        }
        if(entity.isLike()){
            likeImg.setImageResource(R.drawable.icon_heart_red);
        }else {
            likeImg.setImageResource(R.drawable.icon_heart_white);
        }
        likeTv.setText(entity.getLikeCount()+"");
        // The adapter also receives the like view's gestures. onDoubleClick below only redraws
        // from an entity and does not change it.
        likeView.setOnGestureListener(adapter);
        name.setText(entity.getMaterials().get(0).getSubTitle());
        completeName.setText(entity.getMaterials().get(0).getSubTitle());
        windowName.setText(entity.getMaterials().get(0).getSubTitle());
        title.setText(entity.getMaterials().get(0).getTitle());
        windowDes.setText(entity.getMaterials().get(0).getTitle());
        completeDes.setText(entity.getMaterials().get(0).getTitle());
        look.setText(AdUtils.getButtonText(entity));
        windowClick.setText(AdUtils.getButtonText(entity));
        completeClick.setText(AdUtils.getButtonText(entity));
        // Both overlay panels are hidden on each bind, whatever state the recycled view was left
        // in.
        adWindow.setVisibility(View.GONE);
        completeContainer.setVisibility(View.GONE);
        // With a video URL, the bar stays 63 dp down until startAnimation is called.
        if (TextUtils.isEmpty(entity.getMaterials().get(0).getVideoUrl())) startAnimation();
    }

    /**
     * Refreshes the heart icon and count from the given entity without changing it. Both branches
     * set the same count text.
     */
    public void onDoubleClick(YLAdEntity entity){
        if(entity.isLike()){
            likeImg.setImageResource(R.drawable.icon_heart_red);
            likeTv.setText(entity.getLikeCount()+"");
        }else {
            likeImg.setImageResource(R.drawable.icon_heart_white);
            likeTv.setText(entity.getLikeCount()+"");
        }
    }

    /**
     * Slides the bar up from 63 dp to 0 over 1.5 s after a 2 s delay, so it lands at 3.5 s, then
     * restyles the look button at 5.5 s. Any previous animator and job are cancelled first, so
     * repeated calls restart the whole sequence.
     */
    public void startAnimation() {
        if(animator!=null) animator.cancel();
        if(job!=null){
            job.cancel();
            job=null;
        }
        if(dataView!=null){
            animationContainer.setVisibility(View.VISIBLE);
            animationContainer.setTranslationX(0);
            animator = ObjectAnimator.ofFloat(animationContainer, "translationY", FSScreen.dip2px(dataView.getContext(),63), 0);
            animator.setDuration(1500);
            animator.setStartDelay(2000);
            animator.start();
        }
        // Scheduled even when dataView is null. The runnable clears job first, so a later cancel
        // does not target a task that has already run.
        job = YLCoroutineScope.instance.executeDelay(Dispatcher.MAIN, new Runnable() {
            @Override
            public void run() {
                job = null;
                lookContainer.setAlpha(1f);
                lookContainer.setBackgroundResource(R.drawable.yl_little_look_yellow);
            }
        }, 5500);

    }

    /**
     * Schedules the side window at 70% of duration, so 10000 ms gives 7000 ms. Returns early if
     * the window is already visible or there is no dataView, and otherwise replaces any pending
     * windowJob. When it runs, the bar slides left by its width plus 20 sp while the window slides
     * in from 300 sp to the left, both over 500 ms.
     */
    public void upToWindow(long duration) {
        if(adWindow.getVisibility()==View.VISIBLE||dataView==null) return;
        if(windowJob!=null){
            windowJob.cancel();
            windowJob=null;
        }
        windowJob = YLCoroutineScope.instance.executeDelay(Dispatcher.MAIN, new Runnable() {
            @Override
            public void run() {
                adWindow.setVisibility(View.VISIBLE);
                ObjectAnimator containerAnimator = ObjectAnimator.ofFloat(animationContainer, "translationX", 0, -FSScreen.sp2px(dataView.getContext(),20) - animationContainer.getWidth());
                containerAnimator.setDuration(500);
                containerAnimator.start();
                ObjectAnimator windowAnimator = ObjectAnimator.ofFloat(adWindow, "translationX", -FSScreen.sp2px(dataView.getContext(),300), 0);
                windowAnimator.setDuration(500);
                windowAnimator.start();
            }
        }, (long) (0.7f*duration));
    }
    /**
     * Animates both views from their current offsets: the bar back to 0 over 500 ms, and the
     * window left by its width plus 20 dp over 600 ms. The window's visibility is not changed, so
     * upToWindow keeps returning early until onBindData hides it.
     */
    public void cancelWindow() {
        ObjectAnimator containerAnimator = ObjectAnimator.ofFloat(animationContainer, "translationX", animationContainer.getTranslationX(), 0);
        containerAnimator.setDuration(500);
        containerAnimator.start();

        ObjectAnimator windowAnimator = ObjectAnimator.ofFloat(adWindow, "translationX", adWindow.getTranslationX(), -FSScreen.dip2px(adWindow.getContext(),20) - adWindow.getWidth());
        windowAnimator.setDuration(600);
        windowAnimator.start();
    }
    /**
     * Shows the completion panel, whose avatar, name, description, action text and replay button
     * were filled or wired earlier.
     */
    public void showFullWindow() {
        completeContainer.setVisibility(View.VISIBLE);
    }

    public void hideFullWindow() {
        completeContainer.setVisibility(View.GONE);
    }

    /**
     * Shared handler for the cover, avatar, name, title, look button, side window and completion
     * action. Ignored while no adapter or entity is set.
     */
    @Override
    public void onClick(View v) {
        if (adapter == null || adapter.getAdEntity() == null) return;
        adapter.onClick(v);
    }

}
