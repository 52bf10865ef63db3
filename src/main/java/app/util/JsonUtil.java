package app.util;

import com.torbedor.iReader.exception.JSONCodeException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.util2.JsonUtil2;

/**
 * Lists from the server envelope {"code":0,"msg":"","body":[...]}.
 */
public class JsonUtil {

    /**
     * A non-zero code throws JSONCodeException. A missing body gives an empty list.
     */
    public static <T> List<T> parseArray(String json, Class<T> c) throws JSONCodeException, JSONException {
        JSONObject obj = new JSONObject(json);
        int code = obj.optInt("code", -1);
        if (code != 0) {
            throw new JSONCodeException(code, obj.optString("msg", ""));
        }
        Object body = obj.opt("body");
        if (body == null || body == JSONObject.NULL) {
            return new ArrayList<T>();
        }
        return JsonUtil2.toList(body.toString(), c);
    }
}
