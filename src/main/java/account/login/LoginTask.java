/*
 * Fetches the current account's profile and hands it to a UserInfoCallback as a Bundle.
 * fetchUserInfo calls onStart, signs a form holding the stored user name and posts it; the HTTP
 * listener sends network failures straight to deliver and passes response text to onResponse.
 * onResponse turns the JSON into either profile keys or error keys, then hands off to deliver as
 * well, so every outcome reaches the callback exactly once. setCallback must be called before
 * start for onStart to be seen.
 */
package account.login;

import android.os.Bundle;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import java.util.Map;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

import org.json.JSONObject;

/**
 * 拉取当前账号的用户信息（手机号、昵称、头像、性别）。结果以 UserInfoCallback 的 KEY_ 键放进 Bundle：
 * 成功时是资料，失败时是 errno/errmsg（网络失败 errno 为 -1）。
 */
public class LoginTask {
    public static final String PATH_USER_INFO = "/open/user/info";

    public UserInfoCallback callback;
    /**
     * Holds the request most recently posted; each fetch replaces it.
     */
    public HttpRequest request;

    public void setCallback(UserInfoCallback callback) {
        this.callback = callback;
    }

    public void start() {
        fetchUserInfo();
    }

    public void fetchUserInfo() {
        if (callback != null) {
            callback.onStart();
        }
        Map<String, String> params = new ArrayMap<>();
        params.put("user_name", Account.getInstance().getUserName());
        BaseLoginRequest.signParamsWithAccount(params);
        request = new HttpRequest();
        // Event 0 is a network failure and reports errno -1; event 5 carries the response body.
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest req, int event, Object data) {
                if (event == 0) {
                    Bundle result = new Bundle();
                    result.putInt(UserInfoCallback.KEY_ERRNO, -1);
                    deliver(false, result);
                } else if (event == 5) {
                    // String.valueOf turns a null body into the text "null", which then fails JSON
                    // parsing and reports errno -1.
                    onResponse(String.valueOf(data));
                }
            }
        });
        request.post(URL.appendURLParamNoSign(URL.URL_UC_BASE + PATH_USER_INFO), params);
    }

    public void onResponse(String response) {
        Bundle result = new Bundle();
        boolean success = false;
        try {
            JSONObject json = new JSONObject(response);
            // A reply with no "code" counts as -1, so it goes down the error branch.
            int code = json.optInt("code", -1);
            if (code == 0) {
                JSONObject body = json.optJSONObject("body");
                // Code 0 is still a success when "body" is missing; the callback then gets an
                // empty Bundle.
                if (body != null) {
                    result.putString(UserInfoCallback.KEY_PHONE, body.optString("phone"));
                    result.putString(UserInfoCallback.KEY_NICK, body.optString("nick"));
                    result.putString(UserInfoCallback.KEY_AVATAR, body.optString("avatar"));
                    result.putInt(UserInfoCallback.KEY_SEX, body.optInt("sex"));
                }
                success = true;
            } else {
                result.putInt(UserInfoCallback.KEY_ERRNO, code);
                result.putString(UserInfoCallback.KEY_ERRMSG, json.optString("msg"));
            }
        } catch (Exception e) {
            LOG.e(e);
            result.putInt(UserInfoCallback.KEY_ERRNO, -1);
        }
        deliver(success, result);
    }

    /**
     * Single exit for all results; a null callback silently drops the result.
     */
    private void deliver(boolean success, Bundle result) {
        if (callback != null) {
            callback.onResult(success, result);
        }
    }
}
