/*
 * Builds a control overlay once and reattaches it on top of the container passed to each attach.
 * Its buttons call the engine given to the first attach. Playback events are passed to the
 * registered item UIs in the order they were added, and onStop also detaches the overlay.
 */
package com.draralio.sdk.player.ylplayer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.draralio.sdk.player.ylplayer.engine.YLMultiPlayerEngine;
import com.draralio.sdk.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 横版(PGC)播放器的控制层: 返回键(可选)和全屏切换按钮, 并把播放状态转给附加界面
 */
public class PGCPlayerUI {
    private boolean showBack;
    /**
     * Null entries are dropped. The same item can be added more than once and then gets each event
     * that many times.
     */
    private final List<IPlayerItemUI> itemUIs = new ArrayList<>();
    private FrameLayout controlView;

    public PGCPlayerUI showBackDefault(boolean show) {
        showBack = show;
        return this;
    }

    public PGCPlayerUI itemUI(IPlayerItemUI itemUI) {
        if (itemUI != null) itemUIs.add(itemUI);
        return this;
    }

    /**
     * 把控制层放到播放器所在容器的最上层
     */
    public void attach(final YLMultiPlayerEngine engine, ViewGroup parent) {
        Context context = parent.getContext();
        // Built only once, so showBack and the engine must be settled before the first attach;
        // later attaches reuse the same buttons.
        if (controlView == null) {
            controlView = new FrameLayout(context);
            // 36 dp converted to pixels, for example 108 px at density 3.
            int size = (int) (36 * context.getResources().getDisplayMetrics().density);
            if (showBack) {
                ImageView back = new ImageView(context);
                back.setImageResource(R.drawable.yl_ic_back);
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back first leaves full screen; only when not in full screen does it
                        // press back on the host Activity.
                        if (!engine.exitFull()) {
                            Activity activity = findActivity(v.getContext());
                            if (activity != null) activity.onBackPressed();
                        }
                    }
                });
                controlView.addView(back, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.START));
            }
            ImageView full = new ImageView(context);
            full.setImageResource(R.drawable.yl_ic_fullscreen);
            full.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    engine.toggleFull();
                }
            });
            controlView.addView(full, new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.END));
        }
        // Removed from any previous parent first, since a view that already has a parent cannot be
        // added again. It is then added as the topmost child.
        if (controlView.getParent() instanceof ViewGroup) ((ViewGroup) controlView.getParent()).removeView(controlView);
        parent.addView(controlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void detach() {
        if (controlView != null && controlView.getParent() instanceof ViewGroup) {
            ((ViewGroup) controlView.getParent()).removeView(controlView);
        }
    }

    public void onPlay(ViewGroup parent) {
        for (IPlayerItemUI ui : itemUIs) ui.onPlay(parent);
    }

    public void onPause(ViewGroup parent) {
        for (IPlayerItemUI ui : itemUIs) ui.onPause(parent);
    }

    public void onResume(ViewGroup parent) {
        for (IPlayerItemUI ui : itemUIs) ui.onResume(parent);
    }

    public void onComplete(ViewGroup parent) {
        for (IPlayerItemUI ui : itemUIs) ui.onComplete(parent);
    }

    public void onStop() {
        for (IPlayerItemUI ui : itemUIs) ui.onStop();
        // The item UIs are notified first, then the overlay is removed from the player layer.
        detach();
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
