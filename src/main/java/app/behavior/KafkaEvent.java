/*
 * Packages an analytics event as JSON holding a topic, a local timestamp, a block of device and
 * account fields, and the caller's own string parameters. toJson builds the object by calling
 * buildPublicParams and buildBizParams, and toJsonString is its text form. The time and the public
 * fields are read again on every call, so two serializations of the same event can differ. JSON
 * errors are logged, and the partly filled object is still returned.
 */
package app.behavior;

import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;

import app.util2.NetworkInfo2;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KafkaEvent extends BaseEvent {
    public String topic;
    public Map<String, String> params;

    /**
     * The category goes to BaseEvent. The params map is kept by reference, so changes the caller
     * makes later show up in the next serialization.
     */
    public KafkaEvent(String category, String topic, Map<String, String> params) {
        super(category);
        this.topic = topic;
        this.params = params;
    }

    /**
     * The category defaults to "kafka".
     */
    public KafkaEvent(String topic, Map<String, String> params) {
        this("kafka", topic, params);
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        // The timestamp is taken when the event is serialized, not when it is created. It uses the
        // device's default time zone and the pattern yyyy-MM-dd HH:mm:ss.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = df.format(System.currentTimeMillis());
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("topic", topic);
            jsonObj.put("time", time);
            jsonObj.put("public_params", buildPublicParams());
            jsonObj.put("params", buildBizParams());
        } catch (JSONException e) {
            LOG.E("UserCenter", "prepareEventJSON::" + e);
        }

        return jsonObj;
    }

    /**
     * Each value is looked up fresh from the account, device and network helpers. If one put
     * throws, filling stops at that key: the fields before it are kept and the ones after it are
     * left out.
     */
    private JSONObject buildPublicParams() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("user_id", Account.getInstance().getUserName());
            jsonObj.put("device_id", DeviceParams.getUserId(BEvent.getAppContext()));
            jsonObj.put("inner_version", DeviceParams.getPackageName(BEvent.getAppContext()));
            // The version code is a fixed literal, sent as a string.
            jsonObj.put("version_code", String.valueOf(71501));
            jsonObj.put("channel_id", Device.CHANNEL_ID);
            jsonObj.put("app_platform", Device.APP_PLATFORM);
            jsonObj.put("model", DeviceInfor.mBrand + " " + DeviceInfor.mModelNumber);
            jsonObj.put("app_package", DeviceInfor.getApkPackageName());
            jsonObj.put("imei", DeviceInfor.getOriginIMEI());
            jsonObj.put("sim_num", DeviceParams.getSimSerial(BEvent.getAppContext()));
            jsonObj.put("sim_type", DeviceParams.getIspType(BEvent.getAppContext()));
            jsonObj.put("ip", NetworkInfo2.getIp());
            jsonObj.put("screen_size", DeviceParams.getResolution(BEvent.getAppContext()));
            jsonObj.put("oper_sys_ver", DeviceInfor.mAndroidVersion);
            jsonObj.put("oper_sys_rom", DeviceInfor.getRomId());
            // Appending "" turns the network type into a string.
            jsonObj.put("network", DeviceInfor.getNetAndApnType(BEvent.getAppContext()) + "");
        } catch (JSONException e) {
            LOG.E("UserCenter", "generateJsonObjForPublicParams fail::" + e);
        }

        return jsonObj;
    }

    /**
     * Copies the caller's map, skipping entries whose key is empty or null or whose value is null;
     * an empty value string is kept. For example, {"a":"", "":"x", "b":null} gives {"a":""}. A
     * null or empty map gives an empty object.
     */
    private JSONObject buildBizParams() {
        JSONObject jsonObj = new JSONObject();
        try {
            if (this.params != null && !this.params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey()) && !(entry.getValue() == null)) {
                        jsonObj.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        } catch (JSONException e) {
            LOG.E("UserCenter", "generateJsonArrForBizParams::" + e);
        }

        return jsonObj;
    }

}
