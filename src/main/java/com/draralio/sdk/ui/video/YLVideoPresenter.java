/*
 * Drives the video detail page between YLVideoFragment and YLVideoModel. initIntentData reads the
 * video, its id and the comment flag from the activity intent. initData then creates the three
 * player ad engines, shows loading, requests data and fills the header. With a full MediaInfo only
 * recommendations are fetched. With an id alone, the detail comes first, and onDetailLoaded
 * repeats the same steps and starts playback. Model callbacks reach the UI through doUITask.
 * Header taps are routed by view id in onHeadViewClick. The ad engines are destroyed with the
 * presenter.
 */
package com.draralio.sdk.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.draralio.sdk.common.ui.mvp.YLPresenter;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.data.entity.Provider;
import com.draralio.sdk.data.user.YLUser;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.comment.list.CommentDialog;
import com.draralio.sdk.ui.configs.FeedConfig;
import com.draralio.sdk.ui.configs.PlayerConfig;
import com.draralio.sdk.ui.cp.CpDetailActivity;
import com.draralio.sdk.uibase.ui.widget.LoadingView;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.IYLAdEngine;
import com.draralio.sdk.ylad.service.AdConfigService;
import com.draralio.sdk.ylad.service.AdEngineService;

import java.util.List;

/**
 * 视频详情页逻辑: 从 Activity 的 Intent 取视频(只有 video_id 时先拉详情), 拉相关推荐,
 * 处理头部的关注、头像、评论、点赞、分享点击。
 */
public class YLVideoPresenter extends YLPresenter<YLVideoFragment, YLVideoModel> {
    private IYLAdEngine preAdEngine, pauseAdEngine, postAdEngine;
    /**
     * Id to fetch when only an id is known. setCurrentMedia keeps it in step with currentMedia.
     */
    private String pendingVideoId;
    /**
     * Asks for the comment dialog once a video is available. openComment clears it after showing
     * the dialog, so it opens one time.
     */
    private boolean toComment;

    @Override
    protected void initIntentData() {
        super.initIntentData();
        Activity activity = ui.get().getActivity();
        Intent intent = activity == null ? null : activity.getIntent();
        // With no activity or intent, the fields keep their defaults and requestData does nothing.
        if (intent == null) return;
        // Null when the page was opened by id only. pendingVideoId is still read from the same
        // intent.
        model.currentMedia = (MediaInfo) intent.getSerializableExtra(VideoActivity.EXTRA_MEDIA);
        pendingVideoId = intent.getStringExtra(VideoActivity.EXTRA_VIDEO_ID);
        toComment = intent.getBooleanExtra(VideoActivity.EXTRA_TO_COMMENT, false);
    }

    @Override
    protected void initData() {
        super.initData();
        preAdEngine = createPlayerEngine(YLAdConstants.AdName.PRE_PLAYER);
        pauseAdEngine = createPlayerEngine(YLAdConstants.AdName.PAUSE_PLAYER);
        postAdEngine = createPlayerEngine(YLAdConstants.AdName.POST_PLAYER);
        // The fragment is notified only after all three engines are assigned. Any of them may be
        // null.
        ui.get().onAdEngineCreate();
        ui.get().upDateLoadingState(LoadingView.Type.LOADING);
        requestData();
        // Does nothing when only an id is known. onDetailLoaded fills the header later.
        onNewIntent();
        // For id-only launches the comment dialog is opened in onDetailLoaded instead.
        if (toComment && getCurrentMedia() != null) openComment(getCurrentMedia());
    }

    /** 没有该广告位设置时为 null */
    private IYLAdEngine createPlayerEngine(YLAdConstants.AdName name) {
        // No ad config for this slot means no engine, so the engine getters can return null.
        if (AdConfigService.service.getAdConfig(name.value) == null) return null;
        return AdEngineService.instance.createEngine(name);
    }

    public void setCurrentMedia(MediaInfo info) {
        model.currentMedia = info;
        // Clearing the media also clears the id, so a later requestData does nothing.
        pendingVideoId = info == null ? null : info.getVideo_id();
    }

    public MediaInfo getCurrentMedia() {
        return model.currentMedia;
    }

    /**
     * 有当前视频时拉相关推荐, 只有 video_id 时先拉详情
     */
    public void requestData() {
        // Example: opened from a feed with a MediaInfo, only recommendations are fetched. Opened
        // by id, the detail is fetched first. Its success sets currentMedia and calls this method
        // again, which then takes the recommendations branch.
        if (model.currentMedia != null) {
            model.requestRelate(model.currentMedia.getVideo_id());
        } else if (pendingVideoId != null) {
            model.requestDetail(pendingVideoId);
        }
    }

    /**
     * 把当前视频的信息刷到页面上
     */
    public void onNewIntent() {
        // Captured once, so the UI task shows this video even if currentMedia changes before the
        // task runs.
        final MediaInfo info = model.currentMedia;
        if (info == null) return;
        doUITask(new Runnable() {
            @Override
            public void run() {
                ui.get().loadCoverImage(info);
                ui.get().updateCpInfo(info);
                ui.get().updateAlbumInfo(info);
                ui.get().updateFollow(info.getProvider());
            }
        });
    }

    void onDetailLoaded(final MediaInfo info) {
        doUITask(new Runnable() {
            @Override
            public void run() {
                // The media must be set before requestData. Otherwise this second call would fetch
                // the detail again instead of the recommendations.
                setCurrentMedia(info);
                requestData();
                onNewIntent();
                ui.get().playVideo(info);
                // Opens comments for id-only launches. openComment resets the flag only once the
                // dialog is actually shown.
                if (toComment) openComment(info);
            }
        });
    }

    void onRelateLoaded() {
        doUITask(new Runnable() {
            @Override
            public void run() {
                ui.get().notifyRelateListChanged();
            }
        });
    }

    void onDataError(final String msg) {
        doUITask(new Runnable() {
            @Override
            public void run() {
                // The error state replaces only an empty page. If recommendations are already
                // shown, they stay and only the toast appears.
                if (model.relateList.isEmpty()) ui.get().upDateLoadingState(LoadingView.Type.NONET);
            }
        });
        showToast(msg);
    }

    void onFollowChanged(final Provider provider) {
        doUITask(new Runnable() {
            @Override
            public void run() {
                ui.get().updateFollow(provider);
            }
        });
    }

    public boolean hasAlbum() {
        return model.currentMedia != null && model.currentMedia.getAlbumInfo() != null;
    }

    public List<Object> getRelateList() {
        return model.relateList;
    }

    public IYLAdEngine getPreAdEngine() {
        return preAdEngine;
    }

    public IYLAdEngine getPauseAdEngine() {
        return pauseAdEngine;
    }

    public IYLAdEngine getPostAdEngine() {
        return postAdEngine;
    }

    public void onHeadViewClick(View view, int position) {
        MediaInfo info = model.currentMedia;
        if (info == null) return;
        int id = view.getId();
        if (id == R.id.bt_video_follow) {
            // Following needs both a provider and a logged-in user. Otherwise the tap does
            // nothing.
            if (info.getProvider() != null && YLUser.getInstance().isLogin()) model.follow(info.getProvider());
        } else if (id == R.id.ui_video_cp_h) {
            CpDetailActivity.start(view.getContext(), info.getProvider(), 1);
        } else if (id == R.id.layout_comment) {
            openComment(info);
        } else if (id == R.id.layout_praise) {
            // The toggle is applied locally at once, without waiting for the server, and even for
            // guests, for whom the model sends nothing. Example: like_num 10 and not liked becomes
            // 11 and liked; tapping again returns it to 10.
            boolean like = !info.isLike();
            model.like(info, like);
            info.setIsLike(like ? 1 : 0);
            info.setLike_num(info.getLike_num() + (like ? 1 : -1));
            ui.get().updateCpInfo(info);
            if (FeedConfig.getInstance().getLikeCallback() != null) {
                FeedConfig.getInstance().getLikeCallback().onLike(info.getVideo_id(), like);
            }
        } else if (id == R.id.layout_share) {
            FeedConfig.getInstance().onShare(view.getContext(), info);
        }
    }

    private void openComment(MediaInfo info) {
        // Skipped when the fragment is gone or detached, because showing the dialog needs its
        // child fragment manager. In that case toComment stays set.
        if (ui.get() == null || !ui.get().isAdded()) return;
        CommentDialog.newInstance(info.getVideo_id(), PlayerConfig.getInstance().getCommentType().getValue(), 1)
                .show(ui.get().getChildFragmentManager(), CommentDialog.class.getSimpleName());
        toComment = false;
    }

    @Override
    protected void onDestroy() {
        // Each engine may be null when its ad slot has no config.
        super.onDestroy();
        if (preAdEngine != null) preAdEngine.onDestroy();
        if (pauseAdEngine != null) pauseAdEngine.onDestroy();
        if (postAdEngine != null) postAdEngine.onDestroy();
    }
}
