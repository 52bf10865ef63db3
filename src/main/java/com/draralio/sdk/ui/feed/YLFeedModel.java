/*
 * Loads a channel's video feed page by page and holds the combined item list and the current play
 * position. The three public load methods share loadVideoFeed, which sends load_type, channel_id
 * and a JSON location report, and a loading flag lets only one request run at a time. On success
 * onDataLoaded lets presenter.dealAd process the page, then replaces the list for a first load or
 * pull-down refresh, or appends for a next page, and reports the changed range to the presenter.
 * updatePosition records the current index and item and informs the presenter, and likeVideo sends
 * a like request only for a logged-in user.
 */
package com.draralio.sdk.ui.feed;

import com.google.gson.Gson;
import com.draralio.sdk.common.entity.LocationInfo;
import com.draralio.sdk.common.net.BaseEntity;
import com.draralio.sdk.common.net.YLCommonRequest;
import com.draralio.sdk.common.ui.mvp.YLModel;
import com.draralio.sdk.common.util.BaseApp;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.common.util.LocationUtil;
import com.draralio.sdk.data.entity.Channel;
import com.draralio.sdk.data.entity.EdReportEntity;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.data.entity.MediaList;
import com.draralio.sdk.data.net.Path;
import com.draralio.sdk.data.net.Urls;
import com.draralio.sdk.data.net.YLCallBack;
import com.draralio.sdk.data.user.YLUser;
import com.draralio.sdk.reprotlib.ReporterEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 *     desc  : 信息流界面Model
 * </pre>
 */

public class YLFeedModel extends YLModel<YLFeedPresenter> {


    /**
     * Sent to the server as load_type; UP appends a next page, while DOWN and FIRST replace the
     * list.
     */
    private static final int REFRESH_TYPE_UP = 0;
    private static final int REFRESH_TYPE_DOWN = 1;
    private static final int REFRESH_TYPE_FIRST = 2; // 首次刷新

    Channel channel;

    /**
     * A raw list that may hold items other than MediaInfo, which is why updatePosition checks each
     * item's type.
     */
    List infos = new ArrayList();
    MediaInfo currentInfo;

    protected List getInfos() {
        if (infos == null) {
            infos = new ArrayList();
        }
        return infos;
    }


    public void firstLoadData() {
        loadVideoFeed(REFRESH_TYPE_FIRST);
    }

    public void refreshLoadData() {
        loadVideoFeed(REFRESH_TYPE_DOWN);
    }

    public void loadNextPageData() {
        loadVideoFeed(REFRESH_TYPE_UP);
    }

    /**
     * Needs channel to be set; a call made while a request is pending is dropped, not queued, so a
     * refresh during a next-page load is ignored.
     */
    private void loadVideoFeed(final int loadType) {
        if (channel == null) {
            FSLogcat.e("YLFeedModel", "频道数据为空");
            return ;
        }
        if (loading) {
            return;
        }
        loading = true;
        Map<String, String> params = new HashMap<>();
        params.put("load_type", String.valueOf(loadType));
        params.put("channel_id", channel.getId());
        EdReportEntity edReportEntity = new EdReportEntity();
        LocationInfo location = LocationUtil.getLocationInfo(BaseApp.get());
        // Latitude and longitude from LocationUtil travel in the JSON-encoded ed parameter.
        edReportEntity.setLat(location.getLocation().getLat());
        edReportEntity.setLon(location.getLocation().getLng());
        params.put("ed", new Gson().toJson(edReportEntity));
        YLCommonRequest.request.requestGet(Urls.getCommonUrl(Path.VIDEO_FEED), params, new YLCallBack<MediaList>() {
            @Override
            public void onSuccess(MediaList data) {
                loading = false;
                // A null or empty page leaves the list untouched, shows a toast and reports zero
                // items.
                if (data != null && data.getData() != null && data.getData().size() > 0) {
                    onDataLoaded(loadType, data.getData());
                    ReporterEngine.instance().reportVideoFeed(0, data.getData().size(), Path.VIDEO_FEED.getPath());
                } else {
                    presenter.showToast("没有更多数据了");
                    ReporterEngine.instance().reportVideoFeed(0, 0, Path.VIDEO_FEED.getPath());
                }
            }
            @Override
            public void onError(int code, String resultCode, String msg) {
                loading = false;
                presenter.onDataError();
                presenter.showToast(msg);
                ReporterEngine.instance().reportVideoFeed(0, 0, Path.VIDEO_FEED.getPath());
            }
        });
    }

    private void onDataLoaded(int loadType, List<MediaInfo> data) {
        switch (loadType) {
            case REFRESH_TYPE_DOWN:
            case REFRESH_TYPE_FIRST:
                // The list is cleared before the new page goes in, and notifyData gets start 0 and
                // the page size measured after dealAd.
                getInfos().clear();
                presenter.dealAd(data, true);
                getInfos().addAll(data);
                presenter.notifyData(true, 0, data.size());
                break;
            case REFRESH_TYPE_UP:
                // The old size is taken before the append so the range starts at the first new
                // item; with 20 items and a page of 10, notifyData gets start 20 and count 10.
                int oldSize = getInfos().size();
                presenter.dealAd(data, false);
                getInfos().addAll(data);
                presenter.notifyData(false, oldSize, data.size());
                break;
        }
    }

    private boolean loading = false;
    /**
     * -1 means no current position; maxPosition keeps the highest position passed to
     * updatePosition.
     */
    private int current = -1;
    private int maxPosition = 0;

    /**
     * A position at or past the list end is ignored and current stays as it was; with 10 items, 10
     * is ignored, while -1 sets current to -1 but keeps currentInfo and does not notify.
     */
    public void updatePosition(int pos) {
        if (pos >= infos.size()) {
            return;
        }
        current = pos;
        if (pos < 0) {
            return;
        }
        if (maxPosition < pos) {
            maxPosition = pos;
        }
        // A non-video item at pos clears currentInfo and is reported to the presenter as null.
        if (infos.get(pos) instanceof MediaInfo) {
            currentInfo = (MediaInfo) infos.get(pos);
            presenter.onVideoChange(current, currentInfo);
        } else {
            currentInfo = null;
            presenter.onVideoChange(current, null);
        }
    }

    public void likeVideo(MediaInfo info) {
        // Without login nothing is sent; is_del carries the item's current isLike value, and both
        // callbacks are empty, so no local state changes.
        if (YLUser.getInstance().isLogin()) { // 需要登录
            Map<String, String> params = new HashMap<>();
            params.put("id", info.getVideo_id());
            params.put("is_del", info.getIsLike() + "");
            params.put("user_hash", YLUser.getInstance().getUserHash());
            YLCommonRequest.request.requestGet(Urls.getCommonUrl(Path.LIKE_UGC_VIDEO), params, new YLCallBack<BaseEntity>() {
                @Override
                public void onSuccess(BaseEntity data) {

                }

                @Override
                public void onError(int code, String resultCode, String msg) {

                }
            });
        }
    }

    public int getCurrent() {
        return current;
    }
}
