/*
 * Drives a short-video feed screen. It reads the show_search argument, starts the first load,
 * forwards refresh and paging to the model, and turns model callbacks into UI updates posted
 * through doUITask. Tapping an item opens the full-screen player with that item and every item
 * after it; tapping the header avatar opens the provider's detail page instead.
 */
package com.draralio.sdk.ui.littlevideo;

import android.view.View;

import com.draralio.sdk.common.ui.mvp.YLPresenter;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.cp.CpDetailActivity;
import com.draralio.sdk.ui.little.LittlePageConfig;
import com.draralio.sdk.ui.little.YLLittleType;
import com.draralio.sdk.ui.little.YLLittleVideoActivity;
import com.draralio.sdk.uibase.ui.widget.LoadingView;

import java.util.ArrayList;
import java.util.List;

public class KSLittleVideoPresenter extends YLPresenter<KSLittleVideoFragment, KSLittleVideoModel> {
    /**
     * Read from the fragment's "show_search" argument and stays false when no arguments are set.
     */
    boolean showTopContainer;

    @Override
    protected void initIntentData() {
        super.initIntentData();
        doUITask(new Runnable() {
            @Override
            public void run() {
                if (ui.get().getArguments() != null) {
                    showTopContainer = ui.get().getArguments().getBoolean("show_search");
                }
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        firstLoadData();
    }

    void firstLoadData() {
        model.firstLoadData();
    }

    void refreshLoadData() {
        model.refreshLoadData();
    }

    void loadNextPageData() {
        model.loadNextPageData();
    }

    /**
     * View代理点击事件部分
     */
    public boolean onProxyViewClicked(View view, int position, MediaInfo mediaInfo) {
        // Returns true only for the header avatar, which tells the caller the click was handled;
        // any other view returns false.
        if (view.getId() == R.id.ic_head) {
            CpDetailActivity.start(view.getContext(), mediaInfo.getProvider(), 0);
            return true;
        }
        return false;
    }

    /**
     * 条目的点击
     */
    public void onItemClicked(View view, int position, MediaInfo data) {
        // Positions outside the current list are ignored.
        if (position >= 0 && position < getDataList().size()) {
            List<MediaInfo> dataList = getDataList();
            List<MediaInfo> subList = new ArrayList<>();
            // Copies the items from position to the end; position 3 in a list of 10 hands items 3
            // to 9 to the player.
            for (int i = 0; i < dataList.size(); i++) {
                if (i >= position) {
                    subList.add(dataList.get(i));
                }
            }

            LittlePageConfig config = new LittlePageConfig.Builder()
                    .setLittleType(YLLittleType.KS)
                    .setMediaList(subList)
                    .build();
            YLLittleVideoActivity.start(view.getContext(), config);
        }
    }


    /**
     * 主线程刷新
     */
    public void notifyData(final boolean isAllChange, final int start, final int count) {
        doUITask(new Runnable() {
            @Override
            public void run() {
                ui.get().stopRefresh();
                // True for a refresh or a first load into an empty list; otherwise only the newly
                // appended range is inserted.
                if (isAllChange) {
                    ui.get().adapter.notifyDataSetChange();
                } else {
                    ui.get().adapter.notifyItemRangeInsert(start, count);
                }
            }
        });
    }

    public void onError(final int httpCode, final String ylCode, final String msg) {
        doUITask(new Runnable() {
            @Override
            public void run() {
                // With nothing loaded, the no-network state is shown; with items already on
                // screen, the loading view is dismissed so the list stays visible.
                if (model.getDataList().size() == 0) {
                    ui.get().onError(LoadingView.Type.NONET, msg);
                } else {
                    ui.get().onError(LoadingView.Type.DISMISS, msg);
                }
            }
        });
    }

    public List<MediaInfo> getDataList() {
        return model.getDataList();
    }

    public void onNoData(final String msg) {
        doUITask(new Runnable() {
            @Override
            public void run() {
                // Ends the pull-to-refresh state even though no items arrived.
                ui.get().stopRefresh();
                showToast(msg);
            }
        });
    }

    public void tryLoadMoreByPosition(int position) {
        // Loads the next page once position is within four items of the end. With 16 items,
        // position 13 triggers it (16 < 17) but 12 does not. Repeat calls made during a load are
        // dropped by the model.
        if (getDataList().size() < position + 4) {
            loadNextPageData();
        }
    }
}
