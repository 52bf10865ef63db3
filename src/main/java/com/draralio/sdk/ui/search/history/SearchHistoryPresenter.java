/*
 * Connects the search-history fragment to its model and owns a banner ad engine for the same
 * screen. initData loads history first, then creates the engine and hands it to the fragment on
 * the UI thread. onResume, onPause and onDestroy are forwarded to the engine once it exists.
 */
package com.draralio.sdk.ui.search.history;

import com.draralio.sdk.common.ui.mvp.YLPresenter;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.IYLAdEngine;
import com.draralio.sdk.ylad.service.AdEngineService;

import java.util.List;

public class SearchHistoryPresenter extends YLPresenter<SearchHistoryFragment, SearchHistoryModel> {

    private IYLAdEngine mAdEngine;

    @Override
    protected void initData() {
        super.initData();
        model.initData();
        mAdEngine = AdEngineService.instance.createEngine(YLAdConstants.AdName.BANNER);
        doUITask(new Runnable() {
            @Override
            public void run() {
                ui.get().requestFeedAd(mAdEngine);
            }
        });
    }

    public void noData() {
        SearchHistoryFragment fragment = ui.get();
        // If the fragment reference is gone, the update is skipped.
        if (fragment != null) {
            // A null list and a hidden clear-all button mark the empty state; onDataLoaded passes
            // the list and shows the button instead.
            fragment.notifyDataChanged(null);
            fragment.showClearAll(false);
        }
    }

    public void onDataLoaded(List<HistoryEntity> dataList) {
        SearchHistoryFragment fragment = ui.get();
        if (fragment != null) {
            fragment.notifyDataChanged(dataList);
            fragment.showClearAll(true);
        }
    }

    public void recordHistory(String keyword) {
        model.recordHistory(keyword);
    }

    public void saveHistoryToLocal() {
        model.saveHistoryToLocal();
    }

    public void clearAllHistory() {
        model.clearAllHistory();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The engine is null until initData has run, so lifecycle calls made before that are
        // skipped.
        if (mAdEngine != null) {
            mAdEngine.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdEngine != null) {
            mAdEngine.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdEngine != null) {
            mAdEngine.onDestroy();
        }
    }
}
