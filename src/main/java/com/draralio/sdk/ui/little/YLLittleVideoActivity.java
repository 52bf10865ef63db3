/*
 * Full-screen vertical pager for little videos. A RecyclerView with a PagerSnapHelper shows one
 * item per screen, and each time scrolling stops the fully visible item is played by a single
 * looping player engine bound to the list. mList is the config's own list, so search pages fetched
 * later are appended to it and inserted into the adapter. The start item is the last one matching
 * the configured video id, or else the configured position, clamped to the list. The engine is
 * paused, resumed and released with the activity lifecycle.
 */
package com.draralio.sdk.ui.little;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.draralio.sdk.common.net.YLCommonRequest;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.data.entity.MediaList;
import com.draralio.sdk.data.net.Path;
import com.draralio.sdk.data.net.Urls;
import com.draralio.sdk.data.net.YLCallBack;
import com.draralio.sdk.player.ylplayer.engine.YLMultiPlayerEngine;
import com.draralio.sdk.player.ylplayer.ui.PGCPlayerUI;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.follow.MediaRecycleVViewHolder;
import com.draralio.sdk.ui.follow.MediaRecycleViewHolder;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.IYLAdEngine;
import com.draralio.sdk.ylad.service.AdConfigService;
import com.draralio.sdk.ylad.service.AdEngineService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 竖版小视频播放页: 一屏一条, 上下翻页, 停在哪条就播哪条(循环)。搜索来源翻到倒数第 2 条时加载下一页。
 * 有竖版盒子广告位设置时, 每播一条在页面上的盒子容器里请求一次盒子广告。
 */
public class YLLittleVideoActivity extends FragmentActivity {
    private static final String EXTRA_CONFIG = "little_config";

    private LittlePageConfig mConfig;
    private List<MediaInfo> mList;
    private RecyclerView mRecycler;
    private LinearLayoutManager mManager;
    private YLMultiPlayerEngine mPlayerEngine;
    private IYLAdEngine mBoxEngine;
    /**
     * Index of the item now playing; -1 means nothing has played yet, so the first valid playAt
     * always goes ahead.
     */
    private int mCurrent = -1;
    /**
     * Blocks a second search page request while one is in flight.
     */
    private boolean mLoading;
    /** 搜索来源已加载到的页码 */
    private int mPage;

    public static void start(Context context, LittlePageConfig config) {
        Intent intent = new Intent(context, YLLittleVideoActivity.class);
        intent.putExtra(EXTRA_CONFIG, config);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfig = (LittlePageConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        // A missing extra falls back to an empty KS config, so mList is never null. With an empty
        // list, start clamps to 0 and the posted playAt receives -1 and returns.
        if (mConfig == null) mConfig = new LittlePageConfig.Builder().build();
        mList = mConfig.getMediaList();
        // Starts from the config's page, 1 by default, so the first extra search request asks for
        // page 2.
        mPage = mConfig.getNowPage();
        setContentView(R.layout.yl_activity_little_video);
        mRecycler = findViewById(R.id.rv_little);
        mManager = new LinearLayoutManager(this);
        mRecycler.setLayoutManager(mManager);
        // The snap helper makes each fling settle on exactly one item.
        new PagerSnapHelper().attachToRecyclerView(mRecycler);
        // The box ad engine exists only when the vertical box slot has an ad config; otherwise it
        // stays null and every use below skips it.
        if (AdConfigService.service.getAdConfig(YLAdConstants.AdName.VERTICAL_BOX.value) != null) {
            mBoxEngine = AdEngineService.instance.createEngine(YLAdConstants.AdName.VERTICAL_BOX);
        }
        // The engine is bound to the recycler with a count of 1 and loops each video.
        mPlayerEngine = YLMultiPlayerEngine.getEngineByContainer(mRecycler, 1, "PAGE_LITTLE")
                .videoLoop(true)
                .withController(new PGCPlayerUI());
        mRecycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return MediaRecycleVViewHolder.createViewHolder(parent);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((MediaRecycleViewHolder) holder).onBindViewHolder(position, mList.get(position));
            }

            @Override
            public int getItemCount() {
                return mList.size();
            }
        });
        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Acts only once scrolling has stopped. If no item is fully visible the position
                // is -1, which playAt ignores.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) playAt(mManager.findFirstCompletelyVisibleItemPosition());
            }
        });
        int start = mConfig.getNowPosition();
        // 有起始 video_id 时以它在列表里的位置为准
        for (int i = 0; mConfig.getNowVideoId() != null && i < mList.size(); i++) {
            if (mConfig.getNowVideoId().equals(mList.get(i).getVideo_id())) start = i;
        }
        // Clamps to the list. For example, position 9 in a 5-item list gives 4, and a negative
        // position gives 0.
        start = Math.max(0, Math.min(start, mList.size() - 1));
        mRecycler.scrollToPosition(start);
        // Posted so that layout after scrollToPosition has run and a holder exists for playAt to
        // find. This first call uses the first visible item, not the first fully visible one.
        mRecycler.post(new Runnable() {
            @Override
            public void run() {
                playAt(mManager.findFirstVisibleItemPosition());
            }
        });
    }

    private void playAt(int position) {
        // Skips out-of-range positions and the item already playing, so settling back on the same
        // page does not restart it.
        if (position < 0 || position >= mList.size() || position == mCurrent) return;
        RecyclerView.ViewHolder holder = mRecycler.findViewHolderForAdapterPosition(position);
        // A position with no laid-out holder leaves mCurrent unchanged, so a later call for the
        // same position can still play it.
        if (!(holder instanceof MediaRecycleViewHolder)) return;
        mCurrent = position;
        mPlayerEngine.play(mList.get(position), ((MediaRecycleViewHolder) holder).mPlayerLayout, R.id.iv_media_cover);
        // A new box ad request is made for each newly played item.
        if (mBoxEngine != null) mBoxEngine.request(findViewById(R.id.little_box_container));
        // Near the end of a search list, loads more. With 8 items, reaching index 6 or 7 triggers
        // the next page.
        if (mConfig.getLittleType() == YLLittleType.SEARCH && position >= mList.size() - 2) loadNextSearchPage();
    }

    private void loadNextSearchPage() {
        if (mLoading) return;
        mLoading = true;
        Map<String, String> params = new HashMap<>();
        params.put("keyword", mConfig.getKeyword());
        params.put("video_type", String.valueOf(mConfig.getVideoType()));
        // Asks for page mPage + 1 with 8 items per page.
        params.put("pg", String.valueOf(mPage + 1));
        params.put("sz", "8");
        YLCommonRequest.request.requestGet(Urls.getCommonUrl(Path.VIDEO_SEARCH), params, new YLCallBack<MediaList>() {
            @Override
            public void onSuccess(MediaList data) {
                mLoading = false;
                // The flag is cleared before any checks, so a later selection can try again. An
                // empty or null reply leaves mPage unchanged, so the same page is requested again
                // next time.
                if (data == null || data.getData() == null || data.getData().isEmpty()) return;
                int start = mList.size();
                mList.addAll(data.getData());
                // The page advances only after a non-empty result has been appended.
                mPage++;
                // Inserting only the new range leaves existing items, including the one playing,
                // unrebound.
                mRecycler.getAdapter().notifyItemRangeInserted(start, data.getData().size());
            }

            @Override
            public void onError(int httpCode, String ylCode, String msg) {
                mLoading = false;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPlayerEngine.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPlayerEngine.resume();
    }

    @Override
    protected void onDestroy() {
        // Releases the player before the superclass teardown, and destroys the box engine only if
        // one was created.
        mPlayerEngine.release();
        if (mBoxEngine != null) mBoxEngine.onDestroy();
        super.onDestroy();
    }
}
