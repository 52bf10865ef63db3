/*
 * Describes a session as a flat JSON object: session id, timestamp, sequence number, and app,
 * device, user and channel fields. Creating the event calls DeviceParams.generateSessionId. toJson
 * reads the session id from SPHelperTemp when it runs, so the event carries whatever id is stored
 * at that moment.
 */
package app.behavior;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionEvent extends BaseEvent {

    public SessionEvent() {
        super("sessions");
        DeviceParams.generateSessionId(BEvent.getAppContext());
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("type", "sessions");
            jsonObj.put("session_id", SPHelperTemp.getInstance().getString("session_id", ""));
            // ts is in milliseconds and is taken at serialization time, not at construction.
            jsonObj.put("ts", System.currentTimeMillis());
            // sn comes from BaseEvent.
            jsonObj.put("sn", sn);
            jsonObj.put("package_name", DeviceParams.getPackageName(BEvent.getAppContext()));
            jsonObj.put("app_version", Device.APP_UPDATE_VERSION);
            jsonObj.put("device_id", Account.getInstance().getDeviceId());
            jsonObj.put("user_id", Account.getInstance().getUserName());
            // rgt, channel_id2 and channel_inner are fixed values.
            jsonObj.put("rgt", "7");
            jsonObj.put("channel_id", Device.CHANNEL_ID);
            jsonObj.put("channel_id2", "");
            jsonObj.put("channel_inner", "");
        } catch (JSONException e) {
            // On a JSON error the partly filled object is still returned.
            LOG.e("prepareEventJSON::", e);
        }
        return jsonObj;
    }
}
