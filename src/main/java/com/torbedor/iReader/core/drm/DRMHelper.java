/*
 * Stores a per-user byte array in shared preferences as Base64, under drmCorePrefix plus the uid,
 * and fetches a server timestamp for a DrmPathListener. Call setListener before requestTimeStamp.
 * The result then arrives as onPathReady with the timeStamp string, or as onPathError. The static
 * store methods share no state with the request path.
 */
package com.torbedor.iReader.core.drm;

import android.text.TextUtils;
import android.util.Base64;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import dns.DnsManager;
import app.drm.DrmPathListener;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

import org.json.JSONObject;

public class DRMHelper {
    public static final String drmCorePrefix = "DRM_CORE_PREFIX_";
    public DrmPathListener listener;

    public HttpRequest request;

    /**
     * Returns true, and copies the stored bytes into core, only if uid is non-empty, core is
     * non-null, a value is stored and its decoded length equals core.length. For example, a
     * 16-byte core with 20 stored bytes returns false and leaves core untouched.
     */
    public static boolean getDrmCore(String uid, byte[] core) {
        if (!TextUtils.isEmpty(uid) && core != null) {
            String key = drmCorePrefix + uid;
            String value = SPHelper.getInstance().getString(key, null);
            if (value == null) {
                return false;
            } else {
                byte[] buf = Base64.decode(value, 0);
                if (buf.length == core.length) {
                    System.arraycopy(buf, 0, core, 0, core.length);
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Encodes with Base64 flags 0, which matches the decode in getDrmCore. uid is not checked
     * before it forms the key.
     */
    public static void setDrmCore(String uid, byte[] core) {
        String key = drmCorePrefix + uid;
        String value = new String(Base64.encode(core, 0));
        SPHelper.getInstance().setString(key, value);
    }

    public void requestTimeStamp() {
        LOG.time("DRMHelper getTimeStamp 1");
        // When getNetTypeImmediately reports -1, the listener gets onPathError(null) at once and
        // no request is sent.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            if (listener != null) {
                listener.onPathError(null);
            }
            return;
        }
        LOG.time("DRMHelper getTimeStamp 2");
        request = new HttpRequest();
        LOG.time("DRMHelper getTimeStamp 2.1");
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest task, int eventType, Object data) {
                String postJsonData = null;
                // Event 0 is handled as a failure and event 5 as a response; other events are
                // ignored. postJsonData stays null, so errors carry the raw data or null.
                switch (eventType) {
                    case 0:
                        if (listener != null) {
                            listener.onPathError(data != null ? (String) data : postJsonData);
                        }
                        break;
                    case 5:
                        String result = parseTimeStamp((String) data);
                        // A null result from parseTimeStamp ends in onPathError with the raw
                        // response. Nothing is reported when listener is null.
                        if (!TextUtils.isEmpty(result) && listener != null) {
                            listener.onPathReady(result);
                        } else {
                            if (listener != null) {
                                listener.onPathError(data != null ? (String) data : postJsonData);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        LOG.time("DRMHelper getTimeStamp 2.2");

        String url = URL.appendURLParamNoSign(URL.URL_DRM_TIMESTAMP);
        LOG.time("DRMHelper getTimeStamp 2.3");

        // The URL gets its parameters unsigned, then DnsManager may rewrite its host before the
        // GET is sent.
        url = DnsManager.getInstance().mapHost(url);

        LOG.time("DRMHelper getTimeStamp 2.4");

        request.doGet(url);
        LOG.time("DRMHelper getTimeStamp 3");
    }

    public void setListener(DrmPathListener listener) {
        this.listener = listener;
    }

    /**
     * Returns body.timeStamp only when code is 0. For example,
     * {"code":0,"body":{"timeStamp":"123"}} yields "123"; any other code, a missing key or
     * malformed JSON yields null.
     */
    private String parseTimeStamp(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            int code = json.getInt("code");
            if (code == 0) {
                JSONObject body = json.getJSONObject("body");
                return body.getString("timeStamp");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
