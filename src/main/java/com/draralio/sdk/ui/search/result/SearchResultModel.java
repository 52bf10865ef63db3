/*
 * Fetches keyword search results from the VIDEO_SEARCH endpoint eight at a time and builds them up
 * in one list. onSearch stores the keyword and video type, then refreshes. doRefresh clears the
 * list and loads page 1, and doLoadMore appends the next page. Each response updates hasMore and
 * the page counter, then reports back to the presenter through onDataLoaded, onMoreDataLoaded,
 * onEmpty or onError. The same list object is handed to the presenter every time, so later changes
 * to it are seen by anyone holding that reference.
 */
package com.draralio.sdk.ui.search.result;

import com.draralio.sdk.common.ui.mvp.YLModel;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.data.entity.MediaList;
import com.draralio.sdk.data.net.Path;
import com.draralio.sdk.data.net.Urls;
import com.draralio.sdk.data.net.YLCallBack;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchResultModel extends YLModel<SearchResultPresenter> {

    /**
     * One instance is kept and cleared on refresh rather than replaced, so references the
     * presenter or UI already hold stay current.
     */
    private ArrayList<MediaInfo> mDataList = new ArrayList<>();
    /**
     * Pages are 1-based. doRefresh resets the counter to 1.
     */
    private int mCurrentPage = 1;
    private int mVideoType;
    private String mCurrentKeyword;
    private boolean hasMore = true;

    public void onSearch(String keyword, int videoType) {
        this.mCurrentKeyword = keyword;
        this.mVideoType = videoType;
        doRefresh();
    }

    public void doRefresh() {
        mCurrentPage = 1;
        hasMore = true;
        if(mDataList == null){
            mDataList = new ArrayList<>();
        }else {
            mDataList.clear();
        }
        // Reports the now-empty list before the request is sent, so old results disappear at once
        // instead of waiting for the response.
        presenter.onDataLoaded(mDataList);
        doSearch(mCurrentKeyword, mVideoType, mCurrentPage, new YLCallBack<MediaList>() {

            @Override
            public void onSuccess(MediaList data) {
                if (data == null || data.getData() == null) {
                    presenter.onError("数据返回异常");
                    return;
                }

                if (data.getData().isEmpty()) { // empty
                    hasMore = false;
                    presenter.onEmpty();
                    return;
                }

                // A full page of 8 leaves hasMore true. A page of, say, 5 sets it false, so the
                // caller stops asking for more.
                hasMore = data.getData().size() >= 8;
                mDataList.addAll(data.getData());
                presenter.onDataLoaded(mDataList);
            }

            @Override
            public void onError(int httpCode, String ylCode, String msg) {
                // After a failed refresh the list stays empty and the page stays at 1.
                presenter.onError(msg);
            }
        });
    }


    public void doLoadMore() {
        // The page is advanced before the request. It is stepped back if the response is an
        // error.
        mCurrentPage++;
        if(mDataList == null){
            mDataList = new ArrayList<>();
        }
        doSearch(mCurrentKeyword, mVideoType, mCurrentPage, new YLCallBack<MediaList>() {
            @Override
            public void onSuccess(MediaList data) {
                if (data == null || data.getData() == null) {
                    mCurrentPage--;
                    presenter.onError("数据返回异常");
                    return;
                }

                // An empty later page turns off load-more and notifies the presenter.
                if (data.getData().isEmpty()) { // empty
                    // An empty page is not stepped back, so mCurrentPage stays on the page that
                    // came back empty.
                    hasMore = false;
                    presenter.onMoreDataLoaded(mDataList);
                    return;
                }
                // a page shorter than the page size means there is no more data
                hasMore = data.getData().size() >= 8;

                mDataList.addAll(data.getData());
                presenter.onMoreDataLoaded(mDataList);
            }

            @Override
            public void onError(int httpCode, String ylCode, String msg) {
                mCurrentPage--;
                presenter.onError(msg);
            }
        });
    }

    public boolean isHasMore(){
        return hasMore;
    }

    /**
     * Builds the request parameters: keyword, video type, page number (pg) and page size (sz). The
     * callback receives the parsed MediaList or the error.
     */
    private void doSearch(String currentKeyword, int videoType, int pg, YLCallBack<MediaList> callBack) {
        HashMap<String, String> param = new HashMap<>();
        param.put("keyword", currentKeyword);
        param.put("video_type", String.valueOf(videoType));
        param.put("pg", String.valueOf(pg));
        // Page size 8 must stay equal to the 8 in the hasMore checks in doRefresh and doLoadMore.
        param.put("sz", "8");
        requestData(Urls.getCommonUrl(Path.VIDEO_SEARCH), param, callBack);
    }

    public ArrayList<MediaInfo> getDataList() {
        return mDataList;
    }

    public int getPage() {
        return mCurrentPage;
    }

    public String getKeyword() {
        return mCurrentKeyword;
    }

    public int getVideoType() {
        return mVideoType;
    }
}
