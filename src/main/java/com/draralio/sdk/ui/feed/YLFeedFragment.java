/*
 * Shows one channel's video feed in a RecyclerView that mixes ad rows and video rows, with a
 * loading footer, swipe-to-refresh and an inline player. initView wires the views, two ad
 * managers, the player engine and the adapters, then gives the adapter the presenter's data list,
 * which refresh, scroll, click and render handlers all read and edit. When the player style is 1,
 * a settled scroll or a click moves the presenter's position and playVideo attaches the player to
 * that row; any other style opens a separate screen through FeedConfig.jump. Becoming visible
 * triggers a first load and resumes or restarts playback, becoming hidden pauses it, and
 * destroying the view releases the engine.
 */
package com.draralio.sdk.ui.feed;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.draralio.sdk.common.event.ThreadMode;
import com.draralio.sdk.common.event.YLSubscribe;
import com.draralio.sdk.common.ui.inter.OnItemClickListener;
import com.draralio.sdk.common.ui.mvp.YLBaseFragment;
import com.draralio.sdk.common.ui.recycle.BaseViewHolder;
import com.draralio.sdk.common.ui.recycle.IViewHolderCreator;
import com.draralio.sdk.common.ui.recycle.ViewAttachedToWindowListener;
import com.draralio.sdk.common.ui.recycle.YLMultiRecycleAdapter;
import com.draralio.sdk.common.ui.recycle.YLRecycleAdapter;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.data.entity.Channel;
import com.draralio.sdk.data.entity.IAdEngine;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.player.ylplayer.engine.YLMultiPlayerEngine;
import com.draralio.sdk.player.ylplayer.ui.PGCPlayerUI;
import com.draralio.sdk.reprotlib.ReporterEngine;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.comment.add.AddCommentEvent;
import com.draralio.sdk.ui.configs.FeedConfig;
import com.draralio.sdk.uibase.ui.widget.LoadingView;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.MagicVideoEngine;
import com.draralio.sdk.ylad.manager.YLAdManager;
import com.draralio.sdk.ylad.util.AdCache;
import com.draralio.sdk.ylad.view.PGCPlayerAdUI;

/**
 * <pre>
 *     desc  : 信息流界面
 * </pre>
 */

public class YLFeedFragment extends YLBaseFragment<YLFeedPresenter> {

    SwipeRefreshLayout refreshLayout;

    RecyclerView recyclerView;

    LinearLayoutManager manager;

    LoadingView loadingView;

    /**
     * Built in initView with the ad item adapter first and the video item adapter second, plus a
     * loading footer; onRender rebinds single rows through it.
     */
    YLMultiRecycleAdapter multiAdapter;

    /**
     * Created in initView on the inner player container; onDestroyView and onBackPressed
     * dereference it without a null check, so initView must have run first.
     */
    YLMultiPlayerEngine playerEngine;

    ViewGroup insertContainer;

    /**
     * Shares the player container with adManager but gets no magic-video listener; only adManager
     * is reset on pull-down refresh.
     */
    YLAdManager playerAdManager;

    PGCPlayerAdUI pgcPlayerAdUI;

    YLAdManager adManager;

    public YLFeedFragment() {
    }

    /**
     * newInstance stores the Channel under this key as a Serializable argument.
     */
    public static final String BUNDLE_CATEGORY = "category";

    public static YLFeedFragment newInstance(Channel channel) {
        YLFeedFragment fragment = new YLFeedFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_CATEGORY, channel);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public View onCreateContentView(LayoutInflater inflater) {
        // Inflated with no parent, so the root's layout attributes are not resolved against a
        // container at this point.
        return inflater.inflate(R.layout.yl_fragment_feed, null);
    }

    @Override
    public void initView(View viewRoot) {
        insertContainer = viewRoot.findViewById(R.id.feed_insert_container);
        refreshLayout = viewRoot.findViewById(R.id.refresh_layout);
        // Pull-to-refresh works only when FeedConfig allows it; the listener below is still
        // attached either way.
        refreshLayout.setEnabled(FeedConfig.getInstance().isSwipeRefreshEnable());
        recyclerView = viewRoot.findViewById(R.id.rv_video);
        loadingView = viewRoot.findViewById(R.id.loading_view);
        loadingView.setBackgroundColor(ContextCompat.getColor(loadingView.getContext(), FeedConfig.getInstance().getFeedBackgroundColor()));
        ViewGroup container = viewRoot.findViewById(R.id.feed_player_container_inner);
        adManager = YLAdManager.with(this).playerContainer(container).magicVideo(new MagicVideoEngine.OnMagicVideoRenderListener() {
            @Override
            public void onRender(MediaInfo video) {
                // 魔卡视频广告的视频顶替它的广告位, 播放时带出商品卡
                int index = presenter.getDataList().indexOf(video.getAdEngine(YLAdConstants.AdName.FEED.value));
                // indexOf matches with equals, so if the ad engine is no longer in the list, for
                // example after a refresh cleared it, the render is dropped; if the ad sits at
                // index 5, index 5 becomes the video and only that row is rebound.
                if (index < 0) return;
                presenter.getDataList().set(index, video);
                multiAdapter.notifyItemChanged(index);
            }
        });
        playerAdManager = YLAdManager.with(this).playerContainer(container);
        pgcPlayerAdUI = new PGCPlayerAdUI();
        // Looping is off, and the controller embeds pgcPlayerAdUI, which onPlayerEngineCreate
        // later fills with the presenter's pre, pause and post ad engines.
        playerEngine = YLMultiPlayerEngine.getEngineByContainer(container, 1, "PAGE_FEED")
                .videoLoop(false)
                .withController(new PGCPlayerUI().itemUI(pgcPlayerAdUI));


        YLRecycleAdapter<IAdEngine> adItemAdapter = new YLRecycleAdapter<IAdEngine>().itemCreator(new IViewHolderCreator<IAdEngine>() {
            @Override
            public BaseViewHolder<IAdEngine> createViewHolder(Context context, ViewGroup parent, int viewType) {
                return new YLFeedAdViewHolder(context, parent, R.layout.yl_feed_ad_item);
            }
        });

        YLRecycleAdapter<MediaInfo> videoItemAdapter = new YLRecycleAdapter<MediaInfo>().itemCreator(new IViewHolderCreator<MediaInfo>() {
            @Override
            public BaseViewHolder<MediaInfo> createViewHolder(Context context, ViewGroup parent, int viewType) {
                return new YLFeedViewHolder(context, parent, R.layout.yl_feed_media_item);
            }
        }).clickListener(new OnItemClickListener<MediaInfo>() {
            @Override
            public void onClick(View view, int position, MediaInfo data) {
                // The presenter handles the click first; only when it returns false does the row
                // play inline or open the video screen.
                if (!presenter.onViewClick(view, position, data))
                    playOnCurrentPageOrJumpToVideoAct(position, data);
            }
        }).viewAttachListener(new ViewAttachedToWindowListener() {
            @Override
            public void onViewAttachedToWindow(BaseViewHolder holder) {
                // playVideo hides the play icon on the playing row, so a reattached row shows it
                // again and is reported as shown at its holder position.
                if (holder instanceof YLFeedViewHolder && holder.getData() != null) {
                    ((YLFeedViewHolder) holder).playIcon.setVisibility(View.VISIBLE);
                    ReporterEngine.instance().reportVideoShow(((YLFeedViewHolder) holder).getData(), holder.getViewHolderPosition());
                }
            }

            @Override
            public void onViewDetachedFromWindow(BaseViewHolder holder) {
                // Detaches while the list is idle are ignored; only a detach during scrolling can
                // stop playback.
                if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }

                // Stops only when the detached row holds the current video and checkPause returns
                // true, then moves the position to -1 so no row counts as current.
                if (presenter.getCurrentInfo() == holder.getData() && playerEngine.checkPause(presenter.getCurrentInfo())) {
                    playerEngine.stop();
                    presenter.updatePosition(-1);

                }
            }
        });


        multiAdapter = new YLMultiRecycleAdapter()
                .itemAdapter(adItemAdapter, videoItemAdapter)
                .footCreator(new IViewHolderCreator<Object>() {
                    @Override
                    public BaseViewHolder<Object> createViewHolder(Context context, ViewGroup parent, int viewType) {
                        return new LoadingFooterHolder(context, parent);
                    }
                })
                .viewAttachListener(new ViewAttachedToWindowListener() {
                    @Override
                    public void onViewAttachedToWindow(BaseViewHolder holder) {
                        // 展示插屏广告
                        presenter.checkShowInsertAd(holder.getAdapterPosition());

                    }

                    @Override
                    public void onViewDetachedFromWindow(BaseViewHolder holder) {

                    }
                });


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {  // 滑动停止
                    // Both calls return -1 when no row is fully visible; with first 3 and last 6,
                    // pos is (6 - 3) / 2 + 3 = 4 through integer division.
                    int first = manager.findFirstCompletelyVisibleItemPosition();
                    int last = manager.findLastCompletelyVisibleItemPosition();
                    int pos = (last - first) / 2 + first;
                    // Auto-play on scroll needs both the inline player style and the feed
                    // auto-play setting.
                    if (pos >= 0 && FeedConfig.getInstance().getPlayerStyle() == 1) {
                        if (FeedConfig.getInstance().getFeedPlayAuto()) {
                            presenter.updatePosition(pos);
                        }
                    }
                    // Next-page loading is checked from the middle visible position whatever the
                    // player style.
                    if (pos >= 0) {
                        presenter.loadNextData(pos);
                    }
                }
            }
        });
        // The scroll listener reads manager only when it fires, so creating the manager after
        // adding the listener still works.
        manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        // onRender edits this same presenter list and then notifies the adapter of the changed
        // row.
        multiAdapter.setDataList(presenter.getDataList());
        recyclerView.setAdapter(multiAdapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-down refresh requests new data, stops playback and resets the magic-video
                // ad manager.
                presenter.refreshLoadData();
                if (playerEngine != null) {
                    playerEngine.stop();
                }
                if (adManager != null)
                    adManager.reset();

            }
        });
    }

    /**
     * Passes the presenter's post, pause and pre ad engines to the player's ad UI; before initView
     * the UI is null and nothing happens.
     */
    public void onPlayerEngineCreate() {
        if (pgcPlayerAdUI != null) {
            pgcPlayerAdUI.setPostAdEngine(presenter.postAdEngine);
            pgcPlayerAdUI.setPauseAdEngine(presenter.pauseAdEngine);
            pgcPlayerAdUI.setPreAdEngine(presenter.preAdEngine);
        }
    }

    public void refresh() {
        if (presenter != null)
            presenter.refreshLoadData();
    }

    /**
     * Uptime in milliseconds of the last click that was handled, used to drop fast repeat clicks.
     */
    long lastClickTime = 0;

    private void playOnCurrentPageOrJumpToVideoAct(int position, MediaInfo info) {
        // With the last handled click at 10000 ms, a click at 10200 ms is dropped because 200 is
        // under 250; the timestamp is updated only after a handled click, so dropped clicks do not
        // extend the window.
        if (SystemClock.uptimeMillis() - lastClickTime < 250) {
            return;
        }
        if (FeedConfig.getInstance().getPlayerStyle() == 1) {
            // Inline style: the position changes only when checkPlay returns false for this item.
            if (!playerEngine.checkPlay(info))
                presenter.updatePosition(position);
        } else {
            FeedConfig.jump(getActivity(), info);
        }
        lastClickTime = SystemClock.uptimeMillis();
    }

    final String TAG = "YL_FEED";

    /**
     * Plays the item at current inside its row; it needs the inline style, a shown fragment and an
     * engine, and stops playback when the item, its video id or the index is missing.
     */
    void playVideo(int current, MediaInfo info) {
        if (FeedConfig.getInstance().getPlayerStyle() != 1)
            return;
        if (!isShow() || playerEngine == null) {
            FSLogcat.e(TAG, "当前状态：" + isShow());
            return;
        }
        if (info == null || TextUtils.isEmpty(info.getVideo_id()) || current < 0) {
            playerEngine.stop();
            return;
        }
        // Returns null when that position is not laid out, so playback cannot start on an
        // off-screen row.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(current);

        if (holder == null) {
            FSLogcat.e(TAG, "播放错误：" + isShow() + "  current:" + current);
            return;
        }
        recyclerView.scrollToPosition(current);
        // Only video rows host the player; an ad row at current is scrolled to but not played.
        if (holder instanceof YLFeedViewHolder) {
            playerEngine.play(info, ((YLFeedViewHolder) holder).contentContainer, R.id.layout_content);
            ((YLFeedViewHolder) holder).playIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Ends only the swipe-refresh spinner; the loading view is changed through upDateLoadingState.
     */
    public void hideLoading() {
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }


    @Override
    protected void onShow(boolean isVisibleToUser) {
        super.onShow(isVisibleToUser);
        // firstLoadData is requested each time the fragment becomes visible.
        if (isVisibleToUser)
            presenter.firstLoadData();
        if (playerEngine != null && presenter.getCurrentInfo() != null) {
            if (isVisibleToUser) {
                // When checkResume returns true, playback is not restarted through playVideo.
                if (playerEngine.checkResume(presenter.getCurrentInfo())) { // 重复resume
                    return;
                }
                if (FeedConfig.getInstance().getPlayerStyle() == 1)
                    playVideo(presenter.getCurrent(), presenter.getCurrentInfo());
            } else {
                // When hidden, playback of the current item is paused.
                playerEngine.checkPause(presenter.getCurrentInfo());
            }
        }
    }

    public void upDateLoadingState(LoadingView.Type state) {
        if (loadingView != null)
            loadingView.show(state);
    }


    public ViewGroup getInsertView() {
        return insertContainer;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        playerEngine.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the AdCache instance returned by getInstance when the fragment is destroyed.
        AdCache.getInstance().clear();
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed when exitFull returns true.
        return playerEngine.exitFull();
    }

    @Override
    protected boolean useEvent() {
        return true;
    }

    @YLSubscribe(threadMode = ThreadMode.MAIN)
    public void onAddCommentEvent(AddCommentEvent event) {
        if (manager == null || event == null ||
                TextUtils.isEmpty(event.getVideoID())) {
            return;
        }
        // Partially visible rows count too; with first 2 and last 5, positions 2, 3, 4 and 5 each
        // get the video id, and -1 from either call skips the loop.
        int firstPos = manager.findFirstVisibleItemPosition();
        int lastPos = manager.findLastVisibleItemPosition();
        if (firstPos >= 0 && lastPos >= 0) {
            for (int i = firstPos; i <= lastPos; i++) {
                presenter.onCommentAdd(i, event.getVideoID());
            }
        }
    }

}
