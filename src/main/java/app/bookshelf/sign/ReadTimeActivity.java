/*
 * Parses a server reply of the form {code, body} into a ReadTimeActivity, and returns null unless
 * code is 0 and body holds a non-null activityId; a reply that fails to parse is logged and also
 * gives null.
 */
package app.bookshelf.sign;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class ReadTimeActivity {

    public String activityId;
    public String jumpUrl;
    public int readingTime = 0;
    /**
     * Stays -1 when the reply has no totalTime; ReadTimeHelper counts any totalTime <= 0 as a full
     * week.
     */
    public int totalTime = -1;

    public static ReadTimeActivity parse(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) return null;

        try {

            ReadTimeActivity activity = new ReadTimeActivity();
            JSONObject json = new JSONObject(jsonStr);
            int code = json.getInt("code");
            JSONObject body = json.optJSONObject("body");

            if (code == 0 && body != null && !body.isNull("activityId")) {
                activity.activityId = body.optString("activityId");
                activity.jumpUrl = body.optString("jumpUrl");
                activity.readingTime = body.optInt("readingTime", 0);
                activity.totalTime = body.optInt("totalTime", -1);
            } else {
                activity = null;
            }

            return activity;

        } catch (Exception e) {
            LOG.e(e);
        }

        return null;
    }

}
