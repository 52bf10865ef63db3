/*
 * Connects SearchResultFragment to SearchResultModel. Search, refresh and load-more calls are
 * passed on to the model, and the search always uses video type 2. Each model callback is moved
 * onto the UI through doUITask before it calls the fragment. A click on an item opens
 * YLLittleVideoActivity with the current keyword, page, full result list, clicked position and
 * video id.
 */
package com.draralio.sdk.ui.search.result;

import com.draralio.sdk.common.ui.mvp.YLPresenter;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.ui.little.LittlePageConfig;
import com.draralio.sdk.ui.little.YLLittleType;
import com.draralio.sdk.ui.little.YLLittleVideoActivity;

import java.util.ArrayList;
import java.util.List;

public class SearchResultPresenter extends YLPresenter<SearchResultFragment, SearchResultModel> {
    public void OnItemClick(MediaInfo entity, int position) {

        doUITask(new Runnable() {
            @Override
            public void run() {
                LittlePageConfig.SearchBuilder builder = new LittlePageConfig.SearchBuilder();
                // Passes the page and the whole accumulated list, so the opened activity starts at
                // the clicked item within the same search context. The video type is fixed at 2,
                // the same as onSearch.
                builder.setKeyword(getKeyword())
                        .setVideoType(2)
                        .setNowPage(getPage())
                        .setMediaList(getDataList())
                        .setNowPosition(position)
                        .setLittleType(YLLittleType.SEARCH)
                        .setNowVideoId(entity.getVideo_id());
                YLLittleVideoActivity.start(ui.get().getContext(), builder.build());
            }
        });
    }

    private String getKeyword() {
        return model.getKeyword();
    }

    private int getVideoType() {
        return model.getVideoType();
    }

    public void onSearch(String keyword) {
        model.onSearch(keyword, 2);
    }

    public void doRefresh() {
        model.doRefresh();
    }

    public void doLoadMore() {
        model.doLoadMore();
    }

    public void onError(String msg) {
        // The toast is shown first, and then the fragment's loading state is reset on the UI task.
        showToast(msg);
        doUITask(new Runnable() {
            @Override
            public void run() {
                ui.get().resetLoadingState();
            }
        });
    }

    public void onEmpty() {
        doUITask(new Runnable() {
            @Override
            public void run() {
                ui.get().showEmpty();
            }
        });
    }

    public void onDataLoaded(List<MediaInfo> mediaInfos) {
        doUITask(new Runnable() {
            @Override
            public void run() {
                ui.get().notifyDataChanged(mediaInfos);
            }
        });
    }

    /**
     * Uses the same list refresh as onDataLoaded, and after it also calls the fragment's
     * schedulingScroll.
     */
    public void onMoreDataLoaded(List<MediaInfo> mediaInfos){
        doUITask(new Runnable() {
            @Override
            public void run() {
                ui.get().notifyDataChanged(mediaInfos);
                ui.get().schedulingScroll();
            }
        });

    }

    private int getPage() {
        return model.getPage();
    }

    public ArrayList<MediaInfo> getDataList() {
        return model.getDataList();
    }

    public boolean hasMore(){
        return model.isHasMore();
    }
}
