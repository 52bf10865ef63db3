/*
 * A Runnable that sends one behavior event to the realtime upload endpoint as a signed form POST,
 * and hands failures to a listener or a failed-event store. Depending on the constructor, the
 * event arrives as a string map, an org.json object or a JSON string. run picks a builder by
 * checking dataJson, then dataObject, then segmentation, and wraps the event as event_id plus
 * params. It then adds public device parameters, the topic and sign fields, and posts through
 * HttpRequest. An optional EventConfig supplies fastjson param data, a log adapter name and the
 * listener that is notified of success and failure.
 */
package app.behavior;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import behavior.BehaviorTopics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import app.util2.NetworkInfo2;
import app.util2.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RealTimeUploader implements Runnable {
    /**
     * The map entry key that sets the topic instead of becoming an event param.
     */
    public static final String TOPIC_KEY = "topic";
    /**
     * 默认topic
     */
    public static String defaultTopic = BehaviorTopics.TOPIC_REALTIME;
    /**
     * The topic posted with the event. An empty topic passed to a constructor falls back to the
     * realtime topic, and buildDataParamsFromMap may overwrite it.
     */
    private String topic = BehaviorTopics.TOPIC_REALTIME;
    public Map<String, String> segmentation;
    public JSONObject dataObject;
    public String dataJson;
    public String eventId;
    /**
     * When the config gives no log adapter, true adds logAdapter=A1 to the request.
     */
    public boolean useLogAdapter;
    /**
     * A null config turns off the param-data override, the config log adapter and all listener
     * callbacks.
     */
    public EventConfig config;

    public RealTimeUploader(String eventId, Map<String, String> segmentation) {
        this.topic = BehaviorTopics.TOPIC_REALTIME;
        this.eventId = eventId;
        this.segmentation = segmentation;
    }

    public RealTimeUploader(String topic, String eventId, JSONObject data) {
        if (StringUtil.isEmpty(topic)) {
            this.topic = BehaviorTopics.TOPIC_REALTIME;
        } else {
            this.topic = topic;
        }
        this.eventId = eventId;
        this.dataObject = data;
    }

    public RealTimeUploader(String eventId, String data) {
        this.topic = BehaviorTopics.TOPIC_REALTIME;
        this.eventId = eventId;
        this.dataJson = data;
    }

    public RealTimeUploader(String eventId, Map<String, String> segmentation, boolean useLogAdapter) {
        this.topic = BehaviorTopics.TOPIC_REALTIME;
        this.segmentation = segmentation;
        this.useLogAdapter = useLogAdapter;
        this.eventId = eventId;
    }

    public RealTimeUploader(String topic, String eventId, JSONObject data, boolean useLogAdapter) {
        if (StringUtil.isEmpty(topic)) {
            this.topic = BehaviorTopics.TOPIC_REALTIME;
        } else {
            this.topic = topic;
        }
        this.eventId = eventId;
        this.dataObject = data;
        this.useLogAdapter = useLogAdapter;
    }

    /**
     * When the config carries fastjson param data, that data replaces the map entirely. A "topic"
     * entry in the map is not sent as a param; it overrides this uploader's topic instead.
     */
    private String buildDataParamsFromMap(Map<String, String> upLoadTags) {

        // The instanceof check means only fastjson JSON values (object or array) trigger the
        // override; any other param data falls through to the map.
        if (config != null && config.getParamData() instanceof JSON) {
            com.alibaba.fastjson.JSONObject jsonData = new com.alibaba.fastjson.JSONObject();
            jsonData.put("event_id", !TextUtils.isEmpty(eventId) ? eventId : "");
            jsonData.put("params", config.getParamData());

            return jsonData.toString();
        }

        try {
            JSONObject data = new JSONObject();
            if (upLoadTags != null && !upLoadTags.isEmpty()) {
                for (Map.Entry<String, String> entry : upLoadTags.entrySet()) {
                    // Entries with an empty key or null value are dropped. For example,
                    // {page=home, topic=t2, x=null} sends params {"page":"home"} and sets the
                    // topic to t2.
                    if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
                        if (TextUtils.equals(TOPIC_KEY, entry.getKey())) {
                            topic = entry.getValue();
                        } else {
                            data.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            JSONObject innerJson = new JSONObject();
            innerJson.put("event_id", !TextUtils.isEmpty(eventId) ? eventId : "");
            innerJson.put("params", data);
            return innerJson.toString();
        } catch (final JSONException e) {
            LOG.e("buildDataParams fail::", e);
            // On failure the data is just "{}" with no event_id, and run still posts it.
            return "{}";
        }
    }

    /**
     * Nests the object under params; a null object becomes the string "{}" instead of a nested
     * object.
     */
    private String buildDataParamsFromJson(JSONObject dataObject) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event_id", !TextUtils.isEmpty(eventId) ? eventId : "");
            jsonObject.put("params", dataObject == null ? "{}" : dataObject);
            return jsonObject.toString();
        } catch (final JSONException e) {
            LOG.e("buildDataParams fail::", e);
            return "{}";
        }
    }

    /**
     * params holds the JSON text as a string value, so it is escaped inside data rather than
     * nested. For example, dataJson {"a":1} makes params the string "{\"a\":1}", and empty text
     * becomes "{}".
     */
    private String buildDataParamsFromString(String dataJson) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (!TextUtils.isEmpty(eventId)) {
                jsonObject.put("event_id", eventId);
                if (TextUtils.isEmpty(dataJson)) {
                    jsonObject.put("params", "{}");
                } else {
                    jsonObject.put("params", dataJson);
                }
            }
            jsonObject.put("event_id", !TextUtils.isEmpty(eventId) ? eventId : "");
            jsonObject.put("params", TextUtils.isEmpty(dataJson) ? "{}" : dataJson);
            return jsonObject.toString();
        } catch (final JSONException e) {
            LOG.e("buildDataParams fail::", e);
            return "{}";
        }
    }

    /**
     * Device and app fields sent with every upload. ts is the send time in milliseconds, and
     * version_code is a fixed value, not the package version code. A JSONException gives an empty
     * string, which is still posted and signed.
     */
    private String buildPublicParams() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", Account.getInstance().getUserName());
            jsonObject.put("device_id", DeviceParams.getUserId(BEvent.getAppContext()));
            jsonObject.put("network", DeviceInfor.getNetAndApnType(BEvent.getAppContext()) + "");
            jsonObject.put("channel_id", Device.CHANNEL_ID);
            jsonObject.put("app_platform", Device.APP_PLATFORM);
            jsonObject.put("ts", System.currentTimeMillis() + "");
            jsonObject.put("model", DeviceInfor.mBrand + " " + DeviceInfor.mModelNumber);
            jsonObject.put("version_code", String.valueOf(71501));
            jsonObject.put("ip", NetworkInfo2.getIp());
            jsonObject.put("imei", DeviceInfor.getOriginIMEI());
            jsonObject.put("os_ver", DeviceInfor.mAndroidVersion);
            jsonObject.put("inner_version", Device.APP_UPDATE_VERSION);
            jsonObject.put("app_version", Device.APP_UPDATE_VERSION);
            jsonObject.put("os_type", "android");
            return jsonObject.toString();
        } catch (final JSONException e) {
            LOG.e("buildPublicParams fail::", e);
            return "";
        }
    }

    /**
     * Must be called before run for the config's data, log adapter and callbacks to take effect.
     */
    public void setConfig(EventConfig config) {
        this.config = config;
    }

    /**
     * Called only when the server replies 200 with code 0.
     */
    public void notifySuccess() {
        if (config != null && config.getUploadListener() != null) {
            config.getUploadListener().onUploadSuccess();
        }
    }

    @Override
    public void run() {
        try {
            // A net type of -1 counts as no network, so the event goes to onUploadError without
            // any request.
            if (Device.getNetType() == -1) {
                onUploadError();
                LOG.e("post realTime event fail because of no network");
                return;
            }
            HttpRequest request = new HttpRequest(HttpRequest.METHOD_POST);
            ArrayMap<String, String> params = new ArrayMap<>();

            if (dataJson != null) {
                params.put("data", buildDataParamsFromString(dataJson));
            } else if (dataObject != null) {
                params.put("data", buildDataParamsFromJson(dataObject));
            } else {
                params.put("data", buildDataParamsFromMap(segmentation));
            }

            params.put("public_params", buildPublicParams());
            // topic is read after the data is built, because building from a map may change
            // topic.
            params.put("topic", topic);
            params.put("sign_type", "MD5");
            // A log adapter from the config takes precedence over useLogAdapter.
            if (config != null && !TextUtils.isEmpty(config.getLogAdapter())) {
                params.put("logAdapter", String.valueOf(config.getLogAdapter()));
            } else if (useLogAdapter) {
                params.put("logAdapter", "A1");
            }
            // The sign is computed last, over every other param sorted by key, with the topic
            // value reversed. Any param added after this line would be left out of the signature.
            params.put("sign", DeviceParams.signParams(params, "topic"));

            request.setParams(params);
            HttpResponse response = request.execute(URL.URL_REALTIME_BEHAVIOR_UPLOAD);
            // Only 200 counts as delivered. Other codes go to onUploadError, and codes of 400 and
            // above arrive as an IOException from HttpRequest instead.
            if (response != null && response.statusCode == HttpURLConnection.HTTP_OK) {
                String string = response.body;
                // A body that is not a JSON object throws JSONException, which the general catch
                // below treats as a failed upload.
                JSONObject json = new JSONObject(string);
                int flag = json.optInt("code", -1);
                if (flag == 0) {
                    LOG.d("post realTime event success ");
                    notifySuccess();

                } else {
                    // A 200 reply with a missing or non-zero code is only logged; it is neither
                    // reported as success nor stored.
                    LOG.e("post realTime event fail because of return code is not zero");
                }
            } else {
                onUploadError();
                LOG.e("post realTime event fail because of http response code  is not 200");
            }
        } catch (IOException e) {
            // 包含 UnknownHostException 和  SocketTimeoutException 异常
            onUploadError();
            LOG.e("post realTime event fail:", e);
            LOG.E("http", e.getMessage());
            return;
        } catch (Exception e) {
            onUploadError();
            LOG.e("post realTime event fail:", e);
            return;
        }
    }

    /**
     * 实时内容发送失败，存储起来
     */
    public void onUploadError() {
        // Unless the listener takes over, the event is stored under eventId. The checks go
        // segmentation first, then dataObject as JSON text, then non-empty dataJson, which is the
        // reverse of run's order. An event with none of these is dropped.
        LOG.d("realtime2 RealTimeUploader onUploadError mSegmentation: " + segmentation
                +
                " mConfig: " + config);

        if (config != null && config.getUploadListener() != null) {
            // 通过外部listener来回调，外部listener返回true，表示App方处理了发送失败事件存储
            // SDK不需要处理了。如果外部listener返回false，则还是走SDK内部的缓存机制。
            if (config.getUploadListener().onUploadFail()) {
                return;
            }
        }
        if (segmentation != null) {
            BEvent.addRealtimeFailedEvent(eventId, segmentation);
        } else if (dataObject != null) {
            BEvent.addRealtimeFailedEvent(eventId, dataObject.toString());
        } else if (!TextUtils.isEmpty(dataJson)) {
            BEvent.addRealtimeFailedEvent(eventId, dataJson);
        }
    }
}
