/*
 * Fetches a zyeid for a user name from the account server and stores it on the Account singleton.
 * fetchZyeidWithCallback throttles calls with a static timestamp shared by all instances, then
 * posts a signed user_name form. Its listener parses the reply into a result and errorCode for the
 * callback.
 */
package account.login;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import app.http.DownloadEventListener;
import app.http.FormRequest;

import java.util.Map;

import org.json.JSONObject;

public class ZyeidFetcher {
    public FormRequest request;
    public AccountCheckCallback callback;
    /**
     * Server code from the last parsed response. The -1 sent for a throttled call or a network
     * error does not go through this field.
     */
    public int errorCode;

    public static final int TIMEOUT_MS = 2 * 60 * 1000;
    /**
     * Static, so the two-minute window covers every instance; it starts at 0, so the first call
     * goes through.
     */
    public static long lastRequestTime;

    public class UserNameKeys {
        public static final String USER_NAME = "user_name";
    }

    public class ZyeidResponseKeys {
        public static final String CODE = "code";
        public static final String BODY = "body";

        public static final String ZYEID = "zyeid";
    }

    /**
     * Returns true only when code is 0 and body.zyeid is non-empty. A missing field or bad JSON is
     * logged and gives false; code 0 with an empty zyeid gives false while errorCode stays 0.
     */
    private boolean parseZyeidResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);

            errorCode = json.getInt(ZyeidResponseKeys.CODE);
            if (errorCode != 0) {
                return false;
            }

            JSONObject body = json.getJSONObject(ZyeidResponseKeys.BODY);
            String zyeid = body.getString(ZyeidResponseKeys.ZYEID);
            if (!TextUtils.isEmpty(zyeid)) {
                Account.getInstance().setZyeid(zyeid);
                return true;
            }

        } catch (Exception e) {
            LOG.e(e);
        }
        return false;
    }

    private Map<String, String> buildZyeidParams(String userName) {
        Map<String, String> params = new ArrayMap<String, String>();
        params.put(UserNameKeys.USER_NAME, userName);

        BaseLoginRequest.signParams(params);
        return params;
    }

    public void fetchZyeid(String userName) {
        fetchZyeidWithCallback(userName, null);
    }

    public void fetchZyeidWithCallback(String userName, AccountCheckCallback cb) {
        long currentTime = System.currentTimeMillis();
        // Math.abs makes a clock that moved backwards block as well. Example: last request at
        // 1,000,000 ms and this call at 1,060,000 ms gives 60,000 < 120,000, so cb gets
        // onResult(false, -1) and nothing is sent.
        if (Math.abs(currentTime - lastRequestTime) < TIMEOUT_MS) {
            if (cb != null) {
                cb.onResult(false, -1);
            }
            return;
        }

        // The callback and timestamp change only after the throttle check, so a throttled call
        // never replaces the callback of a request in flight. The time is recorded before sending,
        // so a failed request still blocks retries for two minutes.
        callback = cb;
        lastRequestTime = currentTime;

        request = new FormRequest(new DownloadEventListener() {
            @Override
            public void onHttpEvent(int eventType, Object arg) {
                switch (eventType) {
                    case 0:
                        if (callback != null) {
                            callback.onResult(false, -1);
                        }
                        break;
                    case 5:
                        String ret = (String) arg;
                        boolean result = parseZyeidResponse(ret);
                        if (callback != null) {
                            callback.onResult(result, errorCode);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        Map<String, String> params = buildZyeidParams(userName);
        String urlWithParam = URL.appendURLParamNoSign(URL.URL_ACCOUNT_ZYEID);

        // onStart is sent only after the listener and params are ready, right before posting.
        if (callback != null) {
            callback.onStart();
        }

        request.postForm(urlWithParam, params);
    }
}
