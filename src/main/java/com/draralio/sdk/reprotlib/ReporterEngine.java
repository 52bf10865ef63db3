/*
 * Sends playback and interaction analytics. Each public report method calls params, which seeds
 * the event "type" and the device udid, then adds its own fields and passes the map to send for
 * one GET to the report path. All calls go through the one shared instance. There is no queue,
 * retry or batching, and a failed request is only logged with its type, HTTP code and message.
 */
package com.draralio.sdk.reprotlib;

import com.draralio.sdk.common.net.YLCommonRequest;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.common.util.FSUdid;
import com.draralio.sdk.data.entity.MediaInfo;
import com.draralio.sdk.data.net.Path;
import com.draralio.sdk.data.net.Urls;
import com.draralio.sdk.data.net.YLCallBack;
import com.draralio.sdk.reprotlib.body.UserEvent;
import com.draralio.sdk.reprotlib.body.UserPage;

import java.util.HashMap;
import java.util.Map;

/**
 * 视频行为上报: 每个事件一次 GET 到 Path.REPORT, 参数 type 区分事件种类; 失败只记日志
 */
public class ReporterEngine {
    private static final String TAG = "ReporterEngine";
    /**
     * Eagerly created singleton. The class keeps no mutable fields, so concurrent report calls
     * share nothing but the request client.
     */
    private static final ReporterEngine INSTANCE = new ReporterEngine();

    public static ReporterEngine instance() {
        return INSTANCE;
    }

    /**
     * 信息流请求结果: code 为请求结果码, count 为返回条数, path 为接口路径
     */
    public void reportVideoFeed(int code, int count, String path) {
        // Numbers are sent as decimal strings. For example, code 0 and count 10 become "0" and
        // "10"; path is sent as given.
        Map<String, String> p = params("feed");
        p.put("code", String.valueOf(code));
        p.put("count", String.valueOf(count));
        p.put("path", path);
        send(p);
    }

    public void reportUserEvent(UserEvent event, String cpId, String videoId, int value) {
        // event must be non-null because event.value is read directly. cpId and videoId are put
        // into the map as given.
        Map<String, String> p = params("user_event");
        p.put("event", event.value);
        p.put("cp_id", cpId);
        p.put("video_id", videoId);
        p.put("value", String.valueOf(value));
        send(p);
    }

    public void reportVideoShow(MediaInfo info, int position) {
        // A null MediaInfo drops the show report silently instead of throwing.
        if (info == null) return;
        Map<String, String> p = params("video_show");
        p.put("video_id", info.getVideo_id());
        p.put("position", String.valueOf(position));
        send(p);
    }

    public void reportAlbumEvent(UserPage page, UserEvent event, String albumId, String videoId, int orderNum) {
        Map<String, String> p = params("album_event");
        // page and event must be non-null. Their value strings are sent, not the constant names,
        // so UserPage.PPLAY sends "pplay".
        p.put("page", page.value);
        p.put("event", event.value);
        p.put("album_id", albumId);
        p.put("video_id", videoId);
        p.put("order_num", String.valueOf(orderNum));
        send(p);
    }

    private Map<String, String> params(String type) {
        Map<String, String> p = new HashMap<>();
        p.put("type", type);
        // The udid is read on every report, so each request carries the id current at call time.
        p.put("udid", FSUdid.getInstance().get());
        return p;
    }

    private void send(final Map<String, String> params) {
        // The callback captures the same map to name the event type in its log lines; the map is
        // not changed after this call.
        YLCommonRequest.request.requestGet(Urls.getCommonUrl(Path.REPORT), params, new YLCallBack<String>() {
            @Override
            public void onSuccess(String data) {
                FSLogcat.d(TAG, "reported " + params.get("type"));
            }

            @Override
            public void onError(int httpCode, String ylCode, String msg) {
                FSLogcat.e(TAG, "report " + params.get("type") + " failed: " + httpCode + " " + msg);
            }
        });
    }
}
