/*
 * Sends one realtime behavior upload over HTTP when run: either a single event wrapped in a JSON
 * array, or a payload string that is already built. run fills a signed parameter map with the user
 * name, a gzip marker and the data. It then sends the map as form params or as a gzip-compressed
 * form body, depending on mode. The server's code field decides success. A failed HTTP call or
 * missing network goes to retryLater, which lets the config's listener handle it or reposts the
 * event. Exceptions are caught and logged inside run.
 */
package app.behavior;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;

import account.login.BaseLoginRequest;

import app.util2.ArchiveExtractor;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealtimeEventUploader implements Runnable {
    public static final int MODE_ENQUEUE = 1;   //入队
    public static final int MODE_PAYLOAD = 2;   //直传
    /**
     * A server code treated like success: payload-mode listeners are told of success, and nothing
     * is retried.
     */
    public static final int RETRY_CODE = 34102;
    /**
     * Set by the constructor. MODE_ENQUEUE relies on event and MODE_PAYLOAD relies on payload; the
     * other field stays null.
     */
    public int mode = MODE_ENQUEUE;
    public EventConfig eventConfig;
    public KafkaEvent event;
    public String payload;


    public RealtimeEventUploader(KafkaEvent event, EventConfig eventConfig) {
        this.eventConfig = eventConfig;
        this.event = event;
        this.mode = MODE_ENQUEUE;
    }

    public RealtimeEventUploader(String payload, EventConfig eventConfig) {
        this.eventConfig = eventConfig;
        this.payload = payload;
        this.mode = MODE_PAYLOAD;
    }


    @Override
    public void run() {
        try {
            // A net type of -1 takes the no-network branch, which hands the upload to retryLater
            // without sending.
            if (Device.getNetType() != -1) {
                HttpRequest request = new HttpRequest(1);
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("user_name", Account.getInstance().getUserName());
                params.put("compress_type", "gzip");
                String eventData = mode != MODE_PAYLOAD ? wrapInArray(event.toJson()) : payload;
                params.put("data", eventData);
                // Signing runs once the map holds all three entries that will be sent.
                BaseLoginRequest.signParams(params);

                if (mode != MODE_PAYLOAD) {
                    request.setParams(params);
                } else {
                    // In payload mode the whole map is URL-encoded as a form string, then
                    // compressed and sent as the body with the gzip flag.
                    request.setGzip(true);
                    request.setBody(ArchiveExtractor.compress(encodeForm(params, "UTF-8")));
                }
                HttpResponse response = request.execute(URL.URL_REALTIME_BEHAVIOR_UPLOAD_USER_CENTER);

                if (response != null && response.statusCode == HttpURLConnection.HTTP_OK) {
                    String data = response.body;
                    JSONObject jsonObject = new JSONObject(data);
                    int code = jsonObject.optInt("code", -1);
                    // Only code 0 counts as accepted. A missing code reads as -1 and is logged as
                    // a failure, with neither a success call nor a retry.
                    if (code == 0) {
                        LOG.D("UserCenter", "post realTime event success ");
                        notifySuccess();
                    } else {
                        LOG.E("UserCenter", "post realTime event fail because of return code is not zero");
                        if (code == RETRY_CODE) {
                            notifySuccess();
                        }
                    }
                } else {
                    // A null response or any status other than 200 goes to retryLater.
                    retryLater();
                    LOG.E("UserCenter", "post realTime event fail because of http response code  is not 200");
                }
            } else {
                retryLater();
                LOG.E("UserCenter", "post realTime event fail because of no network");
            }
        } catch (Exception e) {
            // A response body that is not JSON also lands here, so it is neither reported nor
            // retried.
            LOG.E("UserCenter", "Exception " + e);
        }
    }


    /**
     * Joins URL-encoded key=value pairs with '&'; for example {a:"x y", b:"1"} gives "a=x+y&b=1".
     * The order follows the map's iteration order.
     */
    private byte[] encodeForm(Map<String, String> params, String encoding) throws UnsupportedEncodingException {
        StringBuilder encodedParams = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (encodedParams.length() > 0) {
                encodedParams.append("&");
            }
            encodedParams.append(
                    URLEncoder.encode(entry.getKey(), encoding));
            encodedParams.append('=');
            encodedParams.append(
                    URLEncoder.encode(entry.getValue(), encoding));
        }

        return encodedParams.toString().getBytes(encoding);
    }


    /**
     * A null event gives "[]".
     */
    private String wrapInArray(JSONObject eventJO) {
        JSONArray arr = new JSONArray();
        if (eventJO != null) {
            arr.put(eventJO);
        }
        return arr.toString();
    }

    /**
     * Only payload-mode uploads report success to the listener.
     */
    public void notifySuccess() {
        if (eventConfig != null && eventConfig.getUploadListener() != null && mode == MODE_PAYLOAD) {
            eventConfig.getUploadListener().onUploadSuccess();
        }
    }


    /**
     * If the listener's onUploadFail returns true, it has taken over the failure and nothing is
     * reposted. Otherwise only enqueue mode reposts its event through BEvent; a failed payload
     * upload goes no further here.
     */
    public void retryLater() {
        if (eventConfig != null && eventConfig.getUploadListener() != null && eventConfig.getUploadListener().onUploadFail()) {
            return;
        }

        //入队失败了再丢回重试队列，一次有效的上报过程不放入重试队列
        if (this.mode == MODE_ENQUEUE) {
            BEvent.postUcEvent(event);
        }
    }
}
