/*
 * Loads a paged short-video feed of MediaInfo items and keeps them in one growing list that the
 * presenter reads. The three entry points differ only in the load_type they send. A busy flag
 * drops any request made while another is in flight, and both callbacks clear it before passing
 * results to onDataLoaded or errors to the presenter.
 */
package com.draralio.sdk.ui.littlevideo;

import com.draralio.sdk.common.ui.mvp.YLModel;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.data.entity.MediaList;
import com.draralio.sdk.data.net.Path;
import com.draralio.sdk.data.net.Urls;
import com.draralio.sdk.data.net.YLCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KSLittleVideoModel extends YLModel<KSLittleVideoPresenter> {
    /**
     * Set when a request starts and cleared in both callbacks; while it is true,
     * requestLittleVideo returns without sending anything.
     */
    boolean isLittleLoading = false;

    private List<MediaInfo> infos = new ArrayList<>();

    /**
     * 首次加载
     */
    void firstLoadData() {
        requestLittleVideo(2);
    }

    /**
     * 刷新
     */
    void refreshLoadData() {
        requestLittleVideo(1);
    }

    /**
     * 加载下一页
     */
    void loadNextPageData() {
        requestLittleVideo(0);
    }


    public void requestLittleVideo(final int requestType) {
        if (isLittleLoading) return;
        isLittleLoading = true;

        HashMap<String, String> params = new HashMap<>();
        params.put("prid", "10");
        // requestType is sent as is: 2 for the first load, 1 for a refresh, 0 for the next page.
        params.put("load_type", String.valueOf(requestType));
        params.put("sz", String.valueOf(8));

        requestData(Urls.getCommonUrl(Path.VIDEO_UGC_FEED), params, new YLCallBack<MediaList>() {

            @Override
            public void onSuccess(MediaList data) {
                isLittleLoading = false;
                onDataLoaded(data, requestType);
            }

            @Override
            public void onError(int httpCode, String ylCode, String msg) {
                isLittleLoading = false;
                presenter.onError(httpCode, ylCode, msg);
            }
        });
    }

    private void onDataLoaded(MediaList data, int requestType) {
        if (data.getData() != null && data.getData().size() > 0) {
            // Only a refresh replaces the list; other types append, so start is the index of the
            // first new item.
            if (requestType == 1) infos.clear();
            int start = infos.size();
            int count = data.getData().size();
            infos.addAll(data.getData());
            // Asks for a full redraw on a refresh or on a first load into an empty list, otherwise
            // for the appended range only; 8 items added after 8 gives start 8, count 8.
            presenter.notifyData(requestType == 1 || (requestType == 2 && start == 0), start, count);
        } else {
            // Empty or null data leaves the list as it was.
            presenter.onNoData("没有视频啦～");
        }
    }


    public List<MediaInfo> getDataList() {
        if (infos == null) infos = new ArrayList<>();
        return infos;
    }


}
