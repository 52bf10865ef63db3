/*
 * Drives a video feed screen: it reads the channel from the fragment's arguments, asks the model
 * for the first, next and refreshed pages, and posts list refreshes, toasts, playback and ad
 * requests back to the fragment through doUITask. Clicks on feed items go to avatar, like, share
 * and comment handlers, which call configured callbacks, report user events and open screens or
 * dialogs. Like and comment counts are changed in place on the shared MediaInfo objects, and only
 * the matching visible holder is redrawn, not the whole adapter. Interstitial ads are requested as
 * positions are reached, and shownPosition keeps those requests to forward movement.
 */
package com.draralio.sdk.ui.feed;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.draralio.sdk.common.ui.mvp.YLPresenter;
import com.draralio.sdk.common.util.FSDevice;
import com.draralio.sdk.data.entity.Channel;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.reprotlib.ReporterEngine;
import com.draralio.sdk.reprotlib.body.UserEvent;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.comment.list.CommentDialog;
import com.draralio.sdk.ui.configs.FeedConfig;
import com.draralio.sdk.ui.configs.PlayerConfig;
import com.draralio.sdk.ui.cp.CpDetailActivity;
import com.draralio.sdk.uibase.ui.widget.LoadingView;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.IYLAdEngine;
import com.draralio.sdk.ylad.entity.AdPageConfig;
import com.draralio.sdk.ylad.service.AdConfigService;
import com.draralio.sdk.ylad.service.AdEngineService;

import java.util.ArrayList;
import java.util.List;

public class YLFeedPresenter extends YLPresenter<YLFeedFragment, YLFeedModel> {
    /**
     * Player ad engines; each one stays null when its ad config is absent at initData time.
     */
    IYLAdEngine preAdEngine, pauseAdEngine, postAdEngine;
    /**
     * How many items may remain past the current position before the next page is requested.
     */
    int preLoadWhenLastCount = 4;
    private IYLAdEngine insertEngine;
    /**
     * Highest position for which an interstitial was requested; only a larger position can trigger
     * another, so scrolling back never repeats one.
     */
    private int shownPosition = 0;

    public List getDataList() {
        return model.getInfos();
    }

    @Override
    protected void initIntentData() {
        super.initIntentData();
        // The channel comes from the "category" argument; with no arguments model.channel keeps
        // its old value, and dealAd later reads its id.
        Bundle bundle = ui.get().getArguments();
        if (bundle != null) {
            model.channel = (Channel) bundle.getSerializable("category");
        }
    }

    @Override
    protected void initData() {
        super.initData();
        ui.get().upDateLoadingState(LoadingView.Type.LOADING);
        // An engine is only fetched when its ad name has a config, so players without an ad setup
        // get no engine.
        if (AdConfigService.service.getAdConfig(YLAdConstants.AdName.PRE_PLAYER.value) != null) {
            preAdEngine = ui.get().playerAdManager.getEngine(YLAdConstants.AdName.PRE_PLAYER, "");
        }
        if (AdConfigService.service.getAdConfig(YLAdConstants.AdName.POST_PLAYER.value) != null) {
            postAdEngine = ui.get().playerAdManager.getEngine(YLAdConstants.AdName.POST_PLAYER, "");
        }
        if (AdConfigService.service.getAdConfig(YLAdConstants.AdName.PAUSE_PLAYER.value) != null) {
            pauseAdEngine = ui.get().playerAdManager.getEngine(YLAdConstants.AdName.PAUSE_PLAYER, "");
        }
        // Runs after the three lookups, so the fragment sees whichever engines now exist.
        ui.get().onPlayerEngineCreate();

        // A hidden fragment skips the first load here; firstLoadData can be called again once it
        // is shown.
        if (ui.get().isShow()) {
            firstLoadData();
        }
    }

    public void updatePosition(int position) {
        model.updatePosition(position);
    }

    public void loadNextData(final int position) {
        // With 20 items loaded, position 17 gives 20 < 4 + 17, so the next page loads; position 15
        // gives 20 < 19, so nothing happens.
        if (model.getInfos().size() < preLoadWhenLastCount + position) {
            loadNextPageData();
        }
    }

    public void firstLoadData() {
        // Only loads when the list is null or empty, so repeated calls after data has arrived do
        // not reload.
        if (model.infos == null || model.infos.isEmpty()) {
            model.firstLoadData();
        }
    }

    private void loadNextPageData() {
        model.loadNextPageData();
    }

    protected void refreshLoadData() {
        if (model != null) {
            model.refreshLoadData();
        }
    }

    /**
     * 广告处理
     * @param data
     */
    public void dealAd(final List data, final boolean needReset) {
        doUITask(new Runnable() {
            @Override
            public void run() {
                // A reset clears earlier ad placements before the feed ad engine is given the new
                // data.
                if (needReset) {
                    ui.get().adManager.reset();
                }
                ui.get().adManager.insertEngineByName(YLAdConstants.AdName.FEED,
                        model.channel.getId(), data);
            }
        });
    }

    /**
     * 刷新列表
     * @param allChange
     * @param start
     * @param count
     */
    public void notifyData(final boolean allChange, final int start, final int count) {
        doUITask(new Runnable() {
            @Override
            public void run() {
                if (allChange) {
                    // The toast wording depends on the sensitive-content setting.
                    String string = FSDevice.isSensitiveEnable() ? "为你精心挑选了%s条内容" : "更新%s条热门内容";
                    showToast(String.format(string, 8));
                }
                ui.get().hideLoading();
                ui.get().upDateLoadingState(LoadingView.Type.DISMISS);
                //播放适配数据
                if (allChange) {
                    ui.get().multiAdapter.notifyDataSetChange();
                    // Posted to the RecyclerView's queue, so the autoplay check runs after this UI
                    // task has returned and the full refresh has been issued.
                    ui.get().recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            //播放第一个
                            if (FeedConfig.getInstance().getPlayerStyle() == 1
                                    && FeedConfig.getInstance().getFeedPlayAuto()) {
                                updatePosition(0);
                            }
                        }
                    });
                } else {
                    // Paged loads only insert the new range, so items already on screen are not
                    // rebound.
                    ui.get().multiAdapter.notifyItemRangeInsert(start, count);
                }
            }
        });
    }

    public void onVideoChange(final int current, final MediaInfo currentInfo) {
        doUITask(new Runnable() {
            @Override
            public void run() {
                ui.get().playVideo(current, currentInfo);
            }
        });
    }

    public boolean onViewClick(View view, int position, MediaInfo data) {
        if (view.getId() == R.id.layout_cp_header) { //cp 头像点击
            // Returns false when the provider or its id is missing, so the click stays unhandled.
            if(data.getProvider() == null || TextUtils.isEmpty(data.getProvider().getId())) return false;
            onCpHeadClick(view, data);
            return true;
        } else if (view.getId() == R.id.rl_like) {
            onLikeClick(position, data);
            return true;
        } else if (view.getId() == R.id.ic_share) {
            onShareClick(view, data);
            return true;
        } else if (view.getId() == R.id.rl_comment) {
            onCommentClick(view, data);
            return true;
        }
        // Ids not matched above leave the click unhandled.
        return false;
    }

    private void onShareClick(View view, MediaInfo data) {
        if (data.getProvider() != null) {
            ReporterEngine.instance().reportUserEvent(UserEvent.CLICK_SHARE, data.getProvider().getId(), data.getVideo_id(),0);
        }
        FeedConfig.getInstance().onShare(view.getContext(), data);
    }

    private void onCpHeadClick(View view, MediaInfo data) {
        if(FeedConfig.getInstance().getOnAvatarClickListener() != null){
            FeedConfig.getInstance().getOnAvatarClickListener().onAvatarClick();
        }
        CpDetailActivity.start(view.getContext(), data.getProvider(), 1);
        // The provider is known to be non-null here because onViewClick returns early when it or
        // its id is missing.
        ReporterEngine.instance().reportUserEvent(UserEvent.CLICK_CP, data.getProvider().getId(), data.getVideo_id(),0);
    }

    private void onCommentClick(View view, MediaInfo data) {
        // The host is told about every comment tap first, whether or not it takes over the
        // display.
        if (FeedConfig.getInstance().getCommentCallback() != null && data != null) {
            FeedConfig.getInstance().getCommentCallback().onCommentClick(data.getVideo_id());
        }
        // If the host's onCommentShow returns true, it has shown comments itself and nothing else
        // happens.
        if (FeedConfig.getInstance().getCommentCallback() != null && data != null
                && FeedConfig.getInstance().getCommentCallback().onCommentShow(data.getVideo_id())) {
            return;
        }
        if (ui.get().getFragmentManager() == null || data == null) {
            return;
        }

        // Player style 0 opens the detail page with comments; any other style shows the comment
        // dialog over the feed.
        if (FeedConfig.getInstance().getPlayerStyle() == 0) {
               /*
                进入详情评论
                 */
            FeedConfig.jump(view.getContext(), data, true);
        } else {
                /*
                信息流评论
                 */
            if (data.getProvider() != null) {
                ReporterEngine.instance().reportUserEvent(UserEvent.CLICK_COMMENT, data.getProvider().getId(), data.getVideo_id(),0);
            }
            CommentDialog dialog = CommentDialog.newInstance(data.getVideo_id(),
                    PlayerConfig.getInstance().getCommentType().getValue(), 0);
            dialog.show(ui.get().requireFragmentManager(), CommentDialog.class.getSimpleName());
        }
    }

    private void onLikeClick(final int position, final MediaInfo data) {
        model.likeVideo(data);
        if (FeedConfig.getInstance().getLikeCallback() != null) {
            // The flag is read before the local toggle below, so it is true when the video is
            // about to become liked.
            FeedConfig.getInstance().getLikeCallback().onLike(data.getVideo_id(), data.getIsLike() == 0);
        }
        // The like state and count are flipped locally without waiting for the model, e.g. liked
        // with 10 likes becomes unliked with 9.
        if (data.isLike()) {
            data.setIsLike(0);
            int like_num = data.getLike_num() - 1;
            data.setLike_num(like_num);
        } else {
            data.setIsLike(1);
            int like_num = data.getLike_num() + 1;
            data.setLike_num(like_num);
        }
        doUITask(new Runnable() {
            @Override
            public void run() {
                // Only a holder currently bound at that position is updated; an off-screen item
                // gets the new values when it is next bound.
                RecyclerView.ViewHolder holder = ui.get().recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    ((YLFeedViewHolder) holder).upDateLikeInfo(data);
                }
            }
        });
        if (data.getProvider() != null) {
            // The value is computed after the toggle: an isLike of 1 reports (1+1)%2 = 0, and 0
            // reports 1.
            ReporterEngine.instance().reportUserEvent(UserEvent.CLICK_LIKE, data.getProvider().getId(), data.getVideo_id(), (data.getIsLike() + 1) % 2);
        }
    }

    public MediaInfo getCurrentInfo() {
        return model.currentInfo;
    }

    public int getCurrent() {
        return model.getCurrent();
    }

    public void checkShowInsertAd(final int position) {
        doUITask(new Runnable() {
            @Override
            public void run() {
                // Nothing is requested while the fragment is not shown.
                if (!ui.get().isShow()) return;
                AdPageConfig config = AdConfigService.service.getAdConfig(YLAdConstants.AdName.FEED_INTERSTITIAL.value);
                if (config == null || position < 0) return;
                if (insertEngine == null) {
                    // The interstitial engine is created on first need and kept until onDestroy.
                    insertEngine = AdEngineService.instance.createEngine(YLAdConstants.AdName.FEED_INTERSTITIAL);
                }
                // first_pos and interval_num are raised to at least 1.
                int first_pos = config.getFirst_pos() < 1 ? 1 : config.getFirst_pos();
                int interval_num = config.getInterval_num() < 1 ? 1 : config.getInterval_num();
                // Example with first_pos 3 and interval_num 2: position 3 matches here, and
                // positions 6 and 9 match below since (6-3)%3 and (9-3)%3 are 0; each fires once,
                // because shownPosition must be below it.
                if (position == config.getFirst_pos() && shownPosition < position) {
                    // The engine is reset before each request so that it starts fresh.
                    insertEngine.reset();
                    shownPosition = position;
                    insertEngine.request(ui.get().getInsertView());
                } else if ((position - first_pos) % (interval_num + 1) == 0 && shownPosition < position) {
                    insertEngine.reset();
                    shownPosition = position;
                    insertEngine.request(ui.get().getInsertView());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (insertEngine != null) {
            insertEngine.onDestroy();
            // Nulled so a later checkShowInsertAd would create a new engine rather than use the
            // destroyed one.
            insertEngine = null;
        }
    }

    public void onCommentAdd(int position, String videoID){
        // The index must be in range, hold a MediaInfo and carry the same video id before the
        // count is raised; otherwise nothing changes.
        if(position >= 0 && position < model.infos.size()
                && model.infos.get(position) instanceof MediaInfo
                && videoID.equals(((MediaInfo) model.infos.get(position)).getVideo_id())) {
            ((MediaInfo) model.infos.get(position)).setComment_num(((MediaInfo) model.infos.get(position)).getComment_num() + 1);
            updateComment(position);
        }
    }

    public void updateComment(final int position) {
        doUITask(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the UI task, since the list can shrink before the task
                // runs.
                if (position < model.infos.size()) {
                    RecyclerView.ViewHolder holder = ui.get().recyclerView.findViewHolderForAdapterPosition(position);
                    if(holder instanceof YLFeedViewHolder){
                        // The comment payload makes the holder refresh only its comment count.
                        List<Object> payloads = new ArrayList<>();
                        payloads.add(R.id.yl_payload_comment);
                        ((YLFeedViewHolder) holder).onBindViewHolder((MediaInfo) model.infos.get(position), model.infos, payloads);
                    }
                }
            }
        });
    }

    public void onDataError() {
        // Only hides the loading view; the list and its data are left as they are.
        doUITask(new Runnable() {
            @Override
            public void run() {
                ui.get().hideLoading();
            }
        });
    }
}
