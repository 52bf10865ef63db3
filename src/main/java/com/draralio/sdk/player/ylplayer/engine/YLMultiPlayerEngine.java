/*
 * Drives one VideoView-based player per page container. play stops whatever was playing and builds
 * the player layer once. It then adds the layer on top of the item's container with the cover
 * hidden, attaches the controller, asks the video's card ad engine to fill the card layer, and
 * starts the URL. pause, resume, stop and the check helpers all match on the current video id, and
 * stop undoes play step by step. Every state change goes to the controller, if one is set, and to
 * the callback registered in YLPlayerConfig, or else to a logging fallback.
 */
package com.draralio.sdk.player.ylplayer.engine;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.data.entity.IAdEngine;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.player.ylplayer.YLPlayerConfig;
import com.draralio.sdk.player.ylplayer.callback.OnPlayerCallBack;
import com.draralio.sdk.player.ylplayer.ui.PGCPlayerUI;
import com.draralio.sdk.ylad.constant.YLAdConstants;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 列表/详情页共用的播放器: 一个页面容器对应一个引擎(getEngineByContainer), 播放时把播放层移到
 * 当前条目的容器里, 盖住 anchorId 指定的封面。用系统 VideoView 播放 MediaInfo.getUrl()。
 * 状态变化通知控制层和 YLPlayerConfig 注册的回调。
 */
public class YLMultiPlayerEngine {
    private static final String TAG = "YLMultiPlayerEngine";
    /**
     * With weak keys, a page container can be garbage-collected without an explicit release. All
     * access to the map holds the class lock.
     */
    private static final Map<ViewGroup, YLMultiPlayerEngine> ENGINES = new WeakHashMap<>();

    private final ViewGroup pageContainer;
    private final int playerType;
    private final String page;
    private boolean loop;
    private PGCPlayerUI controller;

    private FrameLayout playerRoot;
    private VideoView videoView;
    /** 视频随带的魔卡广告(商品卡)画在这一层; card 为当前视频的魔卡引擎 */
    private FrameLayout cardLayer;
    private IAdEngine card;
    private MediaInfo current;
    /**
     * The item container the layer sits in when not in full screen; exitFull returns the layer
     * there.
     */
    private ViewGroup playParent;
    private View anchor;
    /**
     * Lets pause and resume ignore repeated calls, and lets play tell a paused current video from
     * a playing one.
     */
    private boolean paused;
    private boolean full;
    /**
     * Completed passes of the current video. Each play resets it, so the first repeat reports 1.
     */
    private int loopCount;

    private YLMultiPlayerEngine(ViewGroup container, int playerType, String page) {
        this.pageContainer = container;
        this.playerType = playerType;
        this.page = page;
    }

    /**
     * 同一容器返回同一引擎; playerType 为播放器种类(1: 横版), page 为上报用的页面名
     */
    public static synchronized YLMultiPlayerEngine getEngineByContainer(ViewGroup container, int playerType, String page) {
        YLMultiPlayerEngine engine = ENGINES.get(container);
        // A stored engine is reused only when both type and page match; otherwise a new engine
        // replaces it in the map for this container.
        if (engine == null || engine.playerType != playerType || !TextUtils.equals(engine.page, page)) {
            engine = new YLMultiPlayerEngine(container, playerType, page);
            ENGINES.put(container, engine);
        }
        return engine;
    }

    public YLMultiPlayerEngine videoLoop(boolean loop) {
        this.loop = loop;
        return this;
    }

    public YLMultiPlayerEngine withController(PGCPlayerUI controller) {
        this.controller = controller;
        return this;
    }

    private boolean isCurrent(MediaInfo info) {
        return info != null && current != null && TextUtils.equals(info.getVideo_id(), current.getVideo_id());
    }

    private void ensurePlayer(Context context) {
        // Built once per engine with the first parent's context, then moved from container to
        // container.
        if (playerRoot != null) return;
        playerRoot = new FrameLayout(context);
        playerRoot.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(context);
        playerRoot.addView(videoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        cardLayer = new FrameLayout(context);
        // The card layer sits over the bottom of the video and is sized to its content.
        playerRoot.addView(cardLayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (current == null) return;
                // In loop mode a completion restarts the same video and reports the running count
                // instead of onComplete.
                if (loop) {
                    loopCount++;
                    callBack().onLoopComplete(page, current.getVideo_id(), null, loopCount);
                    videoView.start();
                } else {
                    callBack().onComplete(page, current.getVideo_id(), null);
                    if (controller != null) controller.onComplete(playerRoot);
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                FSLogcat.e(TAG, "play error " + what + "/" + extra);
                if (current != null) callBack().onError(page, current.getVideo_id(), null);
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and does not call the completion listener.
                return true;
            }
        });
    }

    /**
     * 在 parent 里播放 info; parent 中 id 为 anchorId 的视图(封面)播放期间隐藏
     */
    public void play(MediaInfo info, ViewGroup parent, int anchorId) {
        if (info == null || parent == null) return;
        // Same video in the same container and not paused means nothing to do. A paused current
        // video falls through and restarts from the beginning.
        if (isCurrent(info) && playParent == parent && !paused) return;
        // Stopping first detaches the layer from the previous container and restores that
        // container's cover before the layer is reused.
        stop();
        ensurePlayer(parent.getContext());
        current = info;
        playParent = parent;
        loopCount = 0;
        paused = false;
        anchor = parent.findViewById(anchorId);
        // INVISIBLE keeps the cover's space in the layout, so the item does not change size.
        if (anchor != null) anchor.setVisibility(View.INVISIBLE);
        // The layer is added last, so it is drawn above the cover and the other children.
        parent.addView(playerRoot, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (controller != null) {
            // The controller is attached to the player layer itself. Its buttons therefore move
            // with the layer into full screen and are drawn above the video and the card layer.
            controller.attach(this, playerRoot);
            controller.onPlay(playerRoot);
        }
        // The card engine is looked up for each video and is null when the video carries none.
        card = info.getAdEngine(YLAdConstants.AdName.MAGIC_CARD.value);
        if (card != null) card.request(cardLayer);
        // Without a URL, the layer and controller stay attached and current stays set, so a later
        // stop still cleans up; only onError is reported.
        if (TextUtils.isEmpty(info.getUrl())) {
            FSLogcat.e(TAG, "no play url: " + info.getVideo_id());
            callBack().onError(page, info.getVideo_id(), null);
            return;
        }
        videoView.setVideoURI(Uri.parse(info.getUrl()));
        videoView.start();
        callBack().onStart(page, info.getVideo_id(), null);
    }

    public void pause() {
        // Does nothing when no video is current or it is already paused, so the callbacks are not
        // repeated.
        if (current == null || paused) return;
        paused = true;
        videoView.pause();
        if (controller != null) controller.onPause(playerRoot);
        callBack().onPause(page, current.getVideo_id(), null);
    }

    public void resume() {
        if (current == null || !paused) return;
        paused = false;
        videoView.start();
        if (controller != null) controller.onResume(playerRoot);
        callBack().onResume(page, current.getVideo_id(), null);
    }

    /**
     * info 正在播放时暂停并返回 true
     */
    public boolean checkPause(MediaInfo info) {
        // Returns true for the current video even when it was already paused.
        if (!isCurrent(info)) return false;
        pause();
        return true;
    }

    /**
     * info 是当前暂停的视频时继续播放并返回 true
     */
    public boolean checkResume(MediaInfo info) {
        if (!isCurrent(info) || !paused) return false;
        resume();
        return true;
    }

    /**
     * info 已是当前视频时(暂停则继续)返回 true, 调用方不必再 play
     */
    public boolean checkPlay(MediaInfo info) {
        // A playing current video is left as it is and a paused one is resumed; both cases return
        // true.
        if (!isCurrent(info)) return false;
        if (paused) resume();
        return true;
    }

    public void stop() {
        if (current == null) return;
        MediaInfo stopped = current;
        // exitFull runs first so the full-screen flag is reset and the layer leaves the Activity
        // content view.
        exitFull();
        videoView.stopPlayback();
        if (controller != null) controller.onStop();
        if (card != null) card.reset();
        card = null;
        // Detaches the layer from whichever container holds it; the layer is kept for the next
        // play.
        if (playerRoot.getParent() instanceof ViewGroup) ((ViewGroup) playerRoot.getParent()).removeView(playerRoot);
        if (anchor != null) anchor.setVisibility(View.VISIBLE);
        anchor = null;
        playParent = null;
        current = null;
        paused = false;
        // The saved video is used because current has already been cleared.
        callBack().onStop(page, stopped.getVideo_id(), null);
    }

    public void release() {
        stop();
        // Uses the same lock as getEngineByContainer, so map updates do not interleave.
        synchronized (YLMultiPlayerEngine.class) {
            ENGINES.remove(pageContainer);
        }
    }

    /**
     * 全屏: 播放层移到 Activity 的内容区最上层; 再次调用还原
     */
    public void toggleFull() {
        if (full) {
            exitFull();
            return;
        }
        if (current == null) return;
        // The layer's context comes from the first parent, and unwrapping it finds the Activity.
        // Without an Activity nothing changes.
        Activity activity = findActivity(playerRoot.getContext());
        if (activity == null) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        ((ViewGroup) playerRoot.getParent()).removeView(playerRoot);
        // Reparented as the last child of the content view, so the layer covers the whole Activity
        // content area.
        content.addView(playerRoot, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        full = true;
    }

    /**
     * 全屏时退出全屏并返回 true
     */
    public boolean exitFull() {
        // Returns false when not in full screen, which lets the back button fall through to the
        // Activity.
        if (!full) return false;
        full = false;
        if (playerRoot.getParent() instanceof ViewGroup) ((ViewGroup) playerRoot.getParent()).removeView(playerRoot);
        // Re-added as the last child of the item container, so it is on top again.
        if (playParent != null) {
            playParent.addView(playerRoot, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return true;
    }

    private static OnPlayerCallBack callBack() {
        OnPlayerCallBack cb = YLPlayerConfig.config().getPlayerCallBack();
        // Falls back to a logging implementation, so call sites never need to check for null.
        return cb != null ? cb : NO_CALLBACK;
    }

    private static final OnPlayerCallBack NO_CALLBACK = new OnPlayerCallBack() {
        @Override public void onStart(String pager, String videoid, String taskID) { log("start", videoid); }
        @Override public void onStuckStart(String pager, String videoid, String taskID) { log("stuck", videoid); }
        @Override public void onPause(String pager, String videoid, String taskID) { log("pause", videoid); }
        @Override public void onStuckEnd(String pager, String videoid, String taskID) { log("stuck end", videoid); }
        @Override public void onResume(String pager, String videoid, String taskID) { log("resume", videoid); }
        @Override public void onError(String pager, String videoid, String taskID) { log("error", videoid); }
        @Override public void onComplete(String pager, String videoid, String taskID) { log("complete", videoid); }
        @Override public void onLoopComplete(String pager, String videoID, String taskID, int num) { log("loop " + num, videoID); }
        @Override public void onStop(String pager, String videoid, String taskID) { log("stop", videoid); }
    };

    private static void log(String state, String videoId) {
        FSLogcat.d(TAG, state + " " + videoId);
    }

    private static Activity findActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity appears. An application context or any
        // non-wrapper ends the loop and returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
