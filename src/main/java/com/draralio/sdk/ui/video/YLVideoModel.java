/*
 * Holds the detail page's data and issues its network calls. currentMedia is the video being shown
 * and relateList holds its recommendations; YLVideoPresenter reads and sets both. Each request
 * builds a parameter map that includes the user hash and reports back to the presenter. Detail
 * results go to onDetailLoaded, recommendations refill relateList before onRelateLoaded, and
 * failures go to onDataError or a toast. follow marks the provider followed locally only after a
 * reply that is not rejected. like only reports the change and leaves local state to the
 * presenter.
 */
package com.draralio.sdk.ui.video;

import com.draralio.sdk.common.net.BaseEntity;
import com.draralio.sdk.common.ui.mvp.YLModel;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.data.entity.MediaList;
import com.draralio.sdk.data.entity.Provider;
import com.draralio.sdk.data.net.Path;
import com.draralio.sdk.data.net.Urls;
import com.draralio.sdk.data.net.YLCallBack;
import com.draralio.sdk.data.user.YLUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频详情页的数据: 当前视频, 相关推荐列表; 详情、推荐、点赞、关注的请求
 */
public class YLVideoModel extends YLModel<YLVideoPresenter> {
    /**
     * Set by the presenter. It is also used to drop recommendation replies for a video that is no
     * longer shown.
     */
    MediaInfo currentMedia;
    /**
     * The presenter hands this same list to the UI, so it is refilled in place and never
     * reassigned.
     */
    final List<Object> relateList = new ArrayList<>();

    /** 详情接口的返回 */
    static class MediaDetail extends BaseEntity {
        /**
         * Null when the server returns no video. requestDetail treats that as an error.
         */
        MediaInfo data;
    }

    void requestDetail(String videoId) {
        Map<String, String> params = new HashMap<>();
        params.put("video_id", videoId);
        params.put("user_hash", YLUser.getInstance().getUserHash());
        requestData(Urls.getCommonUrl(Path.VIDEO_DETAIL), params, new YLCallBack<MediaDetail>() {
            @Override
            public void onSuccess(MediaDetail data) {
                // A missing body and a body without data both count as a missing video.
                if (data == null || data.data == null) {
                    presenter.onDataError("视频不存在");
                    return;
                }
                presenter.onDetailLoaded(data.data);
            }

            @Override
            public void onError(int httpCode, String ylCode, String msg) {
                presenter.onDataError(msg);
            }
        });
    }

    void requestRelate(final String videoId) {
        Map<String, String> params = new HashMap<>();
        params.put("video_id", videoId);
        params.put("user_hash", YLUser.getInstance().getUserHash());
        requestData(Urls.getCommonUrl(Path.VIDEO_RELATE), params, new YLCallBack<MediaList>() {
            @Override
            public void onSuccess(MediaList data) {
                // 请求期间已换了视频时丢弃
                if (currentMedia == null || !videoId.equals(currentMedia.getVideo_id())) return;
                // Cleared even when the reply carries no data, so a new video never shows the
                // previous video's list.
                relateList.clear();
                if (data != null && data.getData() != null) relateList.addAll(data.getData());
                presenter.onRelateLoaded();
            }

            @Override
            public void onError(int httpCode, String ylCode, String msg) {
                presenter.onDataError(msg);
            }
        });
    }

    /** 登录用户才上报; is_del 为 1 表示取消点赞 */
    void like(MediaInfo info, boolean like) {
        // Guests send no request. The presenter still flips the like state and count locally.
        if (!YLUser.getInstance().isLogin()) return;
        Map<String, String> params = new HashMap<>();
        params.put("id", info.getVideo_id());
        params.put("is_del", like ? "0" : "1");
        params.put("user_hash", YLUser.getInstance().getUserHash());
        requestData(Urls.getCommonUrl(Path.LIKE_UGC_VIDEO), params, new YLCallBack<BaseEntity>() {
            @Override
            public void onSuccess(BaseEntity data) {
                // A null body counts as success. Only a body whose isOk is false shows its
                // message.
                if (data != null && !data.isOk()) presenter.showToast(data.getMsg());
            }

            @Override
            public void onError(int httpCode, String ylCode, String msg) {
                presenter.showToast(msg);
            }
        });
    }

    void follow(final Provider provider) {
        Map<String, String> params = new HashMap<>();
        params.put("cp_id", provider.getId());
        params.put("user_hash", YLUser.getInstance().getUserHash());
        // is_del is always 0 here, so this method can only follow. There is no unfollow path.
        params.put("is_del", "0");
        requestData(Urls.getCommonUrl(Path.CP_FOLLOW), params, new YLCallBack<BaseEntity>() {
            @Override
            public void onSuccess(BaseEntity data) {
                // A null body is treated as success, so the provider is then marked followed.
                if (data != null && !data.isOk()) {
                    presenter.showToast(data.getMsg());
                    return;
                }
                // The Provider object is changed in place, so anything holding it sees the new
                // state once onFollowChanged runs.
                provider.setFollowd(true);
                presenter.onFollowChanged(provider);
            }

            @Override
            public void onError(int httpCode, String ylCode, String msg) {
                presenter.showToast(msg);
            }
        });
    }
}
