/*
 * Maps JSON text to beans with fastjson, either directly or after unwrapping a server envelope
 * that is parsed with org.json. fromJson checks the envelope's code and passes only the text of
 * the body on to toObject, and parseObject makes the same call. fastjson's runtime failures are
 * rethrown as org.json JSONException, so callers handle one checked exception type.
 */
package app.util2;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.exception.JSONCodeException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * JSON to bean mapping (fastjson, so @JSONField names apply).
 * fromJson/parseObject read the server envelope {"code":0,"msg":"","body":{...}}: a non-zero
 * code throws JSONCodeException, otherwise body is mapped. toObject/toList map the text itself.
 */
public class JsonUtil2 {

    public static <T> T fromJson(String json, Class<T> c) throws JSONCodeException, JSONException {
        JSONObject obj = new JSONObject(json);
        // A missing or non-numeric code counts as -1 and so throws like any other non-zero server
        // code.
        int code = obj.optInt("code", -1);
        if (code != 0) {
            throw new JSONCodeException(code, obj.optString("msg", ""));
        }
        Object body = obj.opt("body");
        if (body == null || body == JSONObject.NULL) {
            return null;
        }
        return toObject(body.toString(), c);
    }

    public static <T> T parseObject(String json, Class<T> c) throws JSONCodeException, JSONException {
        return fromJson(json, c);
    }

    public static <T> T toObject(String json, Class<T> c) throws JSONCodeException, JSONException {
        try {
            return JSON.parseObject(json, c);
        } catch (RuntimeException e) {
            // String.valueOf keeps the message non-null, giving the text "null" when fastjson
            // supplied none.
            throw new JSONException(String.valueOf(e.getMessage()));
        }
    }

    public static <T> List<T> toList(String json, Class<T> c) throws JSONCodeException, JSONException {
        try {
            return JSON.parseArray(json, c);
        } catch (RuntimeException e) {
            throw new JSONException(String.valueOf(e.getMessage()));
        }
    }
}
