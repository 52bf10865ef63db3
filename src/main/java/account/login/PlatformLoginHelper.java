/*
 * Signs a user in through a third-party platform by posting that platform's credentials to the
 * account login URL. The public setters only store values that buildLoginParams reads later, so
 * they must be called before login or loginWithRefresh. loginWithRefresh checks the inputs, runs
 * cancel(), packs the credentials into an encrypted bindinfo value plus device and flag fields,
 * and posts them as a form. The reply comes back through httpListener, which parses it, calls
 * notifyLoginFinished and reports to the callback. notifyLoginFinished moves onto the app handler
 * to tell LoginLauncher and to broadcast a success.
 */
package account.login;

import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;

import app.http.DownloadEventListener;
import app.http.FormRequest;
import app.util2.DesUtil;
import app.util2.RsaCrypto;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlatformLoginHelper extends BaseLoginRequest {
    /**
     * JSON field names used inside the bindinfo object and inside the wrapper that carries its
     * encrypted form.
     */
    public class LoginKeys {
        public static final String UID = "uid";
        public static final String PKG_NAME = "pkg_name";
        public static final String PLATFORM = "platform";
        public static final String AUTH_MODE = "auth_mode";
        public static final String AUTH_TOKEN = "auth_token";
        public static final String EXPIRES_IN = "expires_in";
        public static final String REFRESH_TOKEN = "refresh_token";
        public static final String REFRESH_EXPIRES_IN = "refresh_expires_in";
        public static final String NICK = "nick";
        public static final String AVATAR = "avatar";

        public static final String AES_KEY = "AesKey";
        public static final String DES_KEY = "DesKey";
        public static final String DATA = "Data";

    }

    /**
     * Form field names for the top-level login post that sits next to bindinfo.
     */
    public class CommonParamKeys {
        public static final String BIND_INFO = "bindinfo";
        public static final String IMEI = "imei";
        public static final String DEVICE = "device";
        public static final String CHANNEL_ID = "channel_id";
        public static final String VERSION_ID = "version_id";
        public static final String VER = "ver";
        public static final String USER_NAME = "user_name";
        public static final String IS_BIND_ME = "is_bindme";
        public static final String IS_MERGE_ME = "is_mergeme";
        public static final String IS_NEW_USER = "is_newuser";

        public static final String ENCRYPT_METHOD = "encrypt_method";
    }

    /**
     * Base64 RSA public key, used here only to encrypt the per-request DES key.
     */
    private static final String PUBLIC_KEY_TEST = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAqSnnZ9BVOZjIMTkATIn29nM0hLOsQsXlPbqrGE4CUmDCncVBHdkfEIF73tSKjhYfLuPH1gDtHRKeCC1DQ4uYJL83oeHtXSldGUlfuv9rh0Q/2Hxl3iG8TUc1drTKTZFfkQWWseTb3vAx8Ggse9xZNTjI6enOEjNyGlAIF+RKrwIDAQAB";

    /**
     * Receives onLoginStart, onLoginCancel and onLoginResult; every use is null-checked, so
     * leaving it unset lets a login run with no reports.
     */
    public AuthResultListener callback;
    /**
     * Replaced by a fresh FormRequest on every login that passes the input check and the parameter
     * build.
     */
    public FormRequest request;
    /**
     * When null or empty, the current Account user name is sent instead.
     */
    public String userName;
    /**
     * newUser and bindMe both default to true, so a caller that never uses the setters sends
     * is_newuser=1 and is_bindme=1.
     */
    public boolean newUser = true;
    public boolean bindMe = true;
    /**
     * Defaults to false; is_mergeme is added to the form only when true and is never sent as "0".
     */
    public boolean mergeMe;
    /**
     * Avatar and nickname are optional and go into bindinfo only when non-empty.
     */
    public String avatar;
    public String nickname;

    /**
     * Event 0 is handled as a network error and event 5 as a finished response whose arg is the
     * body string; any other event is ignored.
     */
    public DownloadEventListener httpListener = new DownloadEventListener() {

        @Override
        public void onHttpEvent(int eventType, Object arg) {
            switch (eventType) {
                case 0:
                    LOG.I("LOG", "---HTTP.EVENT_ON_ERROR---");
                    // notifyLoginFinished(false) runs before the isRunning check, so LoginLauncher
                    // hears of the failure even when the request is no longer running; the
                    // callback then gets onLoginCancel instead of onLoginResult(false, -1).
                    notifyLoginFinished(false);
                    if (!isRunning()) {
                        if (callback != null) {
                            callback.onLoginCancel();
                        }
                        break;
                    }
                    if (callback != null) {
                        callback.onLoginResult(false, -1);
                    }
                    break;
                case 5:
                    String ret = (String) arg;
                    LOG.e("LOGaccountLOG" + ret);
                    // On success the running check comes first, so a request that is no longer
                    // running neither parses the body nor calls notifyLoginFinished.
                    if (!isRunning()) {
                        if (callback != null) {
                            callback.onLoginCancel();
                        }
                        break;
                    }
                    // The same boolean goes to notifyLoginFinished and the callback; the callback
                    // also gets resultCode as it stands after parseLoginResponse returns.
                    boolean result = parseLoginResponse(ret);
                    notifyLoginFinished(result);
                    LOG.I("LOG", "Ret:" + result + " mErrorno:" + resultCode);
                    if (callback != null) {
                        callback.onLoginResult(result, resultCode);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns null if any step throws (JSON, encryption, UTF-8 encoding or signing);
     * loginWithRefresh reports that as onLoginResult(false, -1). Bindinfo always carries pkg_name,
     * platform, auth_mode, uid, auth_token and expires_in, and carries nick, avatar, refresh_token
     * and refresh_expires_in only when they are non-empty.
     */
    private Map<String, String> buildLoginParams(String platform, int authMode, String uid,
                                                 String authToken, String expiresIn, String refreshToken,
                                                 String refreshExpiresIn) {
        Map<String, String> params = new HashMap<String, String>();

        try {
            SecureRandom rand = new SecureRandom();

            JSONObject bindInfoJson = new JSONObject();

            bindInfoJson.put(LoginKeys.PKG_NAME, APP.getPackageName());
            LOG.e("LOGaccountLOG packageName " + APP.getPackageName());

            bindInfoJson.put(LoginKeys.PLATFORM, platform);
            LOG.e("LOGaccountLOG platform " + platform);

            bindInfoJson.put(LoginKeys.AUTH_MODE, authMode);
            bindInfoJson.put(LoginKeys.UID, uid);
            bindInfoJson.put(LoginKeys.AUTH_TOKEN, authToken);
            bindInfoJson.put(LoginKeys.EXPIRES_IN, expiresIn);
            if (!TextUtils.isEmpty(nickname)) {
                bindInfoJson.put(LoginKeys.NICK, nickname);
            }

            if (!TextUtils.isEmpty(avatar)) {
                bindInfoJson.put(LoginKeys.AVATAR, avatar);
            }

            if (!TextUtils.isEmpty(refreshToken)) {
                bindInfoJson.put(LoginKeys.REFRESH_TOKEN, refreshToken);
            }

            if (!TextUtils.isEmpty(refreshExpiresIn)) {
                bindInfoJson.put(LoginKeys.REFRESH_EXPIRES_IN, refreshExpiresIn);
            }

            String bindInfo = bindInfoJson.toString();
            // nextInt(89999999) returns 0 to 89999998, so the key is an eight-digit decimal string
            // from "10000000" to "99999998", drawn afresh on every call.
            String desKey = String.valueOf(10000000 + rand.nextInt(89999999));

            // DES 密钥经 RSA 公钥加密，数据用 DES 加密后 BASE64
            String rsaDesKey = RsaCrypto.encryptWithPublicKey(desKey,
                    PUBLIC_KEY_TEST);
            // The DES key is sent only in its RSA-encrypted form under DesKey, next to the
            // encrypted data.
            JSONObject secret = new JSONObject();
            secret.put(LoginKeys.DES_KEY, rsaDesKey);
            // The JSON text is turned into UTF-8 bytes before encryption, and encryptDesCbc gets
            // the same decimal key string that was RSA-encrypted.
            byte[] data = DesUtil.encryptDesCbc(bindInfo.getBytes("UTF-8"), desKey);
            String signData = BASE64.encode(data);
            secret.put(LoginKeys.DATA, signData);

            // From here on, bindinfo holds only the wrapper with DesKey and Data; the plain JSON
            // is not put in the form.
            bindInfo = secret.toString();


            // Example: userName "" sends the Account user name, while userName "abc" sends "abc".
            String loginUserName = TextUtils.isEmpty(userName) ? Account.getInstance().getUserName() : userName;

            params.put(CommonParamKeys.BIND_INFO, bindInfo);
            params.put(CommonParamKeys.IMEI, DeviceInfor.getIMEI());
            params.put(CommonParamKeys.VER, "1.0");
            params.put(CommonParamKeys.CHANNEL_ID, Device.CHANNEL_ID);
            params.put(CommonParamKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
            params.put(CommonParamKeys.DEVICE, DeviceInfor.mModelNumber);
            params.put(CommonParamKeys.USER_NAME, loginUserName);
            // The flags become "1" or "0"; with mergeMe false the is_mergeme key is simply absent.
            params.put(CommonParamKeys.IS_BIND_ME, bindMe ? "1" : "0");
            params.put(CommonParamKeys.IS_NEW_USER, newUser ? "1" : "0");
            if (mergeMe) {
                params.put(CommonParamKeys.IS_MERGE_ME, "1");
            }
            // signParams runs after every other entry is in the map, so a field added after this
            // call is not part of what it sees.
            signParams(params);
        } catch (Exception e) {
            return null;
        }

        return params;
    }

    public void setBindMe(boolean _bindMe) {
        this.bindMe = _bindMe;
    }

    public void setNewUser(boolean _newUser) {
        newUser = _newUser;
    }

    public void setMergeMe(boolean _mergeMe) {
        mergeMe = _mergeMe;
    }

    /**
     * Same as loginWithRefresh with both refresh values null, so neither refresh field goes into
     * bindinfo.
     */
    public void login(String platform, int authMode, String uid, String authToken, String expiresIn) {
        loginWithRefresh(platform, authMode, uid, authToken, expiresIn, null, null);
    }

    public void setAvatar(String _avatar) {
        avatar = _avatar;
    }

    public void setUserName(String _userName) {
        userName = _userName;
    }

    public void setNickname(String _nick) {
        nickname = _nick;
    }

    public void loginWithRefresh(String platform, int authMode, String uid, String authToken,
                                 String expiresIn, String refreshToken, String refreshExpiresIn) {
        // A missing platform, uid or auth token ends the attempt with onLoginCancel rather than
        // onLoginResult; nothing is posted and LoginLauncher is not notified.
        if (TextUtils.isEmpty(platform) || TextUtils.isEmpty(uid) || TextUtils.isEmpty(authToken)) {
            if (callback != null) {
                callback.onLoginCancel();
            }
            return;
        }

        // cancel() runs before the params and the new FormRequest are built.
        cancel();

        Map<String, String> params = buildLoginParams(platform, authMode, uid, authToken, expiresIn,
                refreshToken, refreshExpiresIn);
        // A null map means buildLoginParams caught an exception; this is reported the same way as
        // a network error, with code -1, and onLoginStart is never sent.
        if (params == null) {
            notifyLoginFinished(false);
            if (callback != null) {
                callback.onLoginResult(false, -1);
            }
            return;
        }

        request = new FormRequest(httpListener);

        // onLoginStart is sent only once the params exist, right before posting.
        if (callback != null) {
            callback.onLoginStart();
        }

        LOG.log2File(URL.URL_ACCOUNT_PLATFORM_LOGIN, params);

        // The query string uses the NoSign variant of the URL helper; signParams was applied to
        // the form map instead.
        String urlWithParam = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PLATFORM_LOGIN);

        request.postForm(urlWithParam, params);
    }

    public void setCallback(AuthResultListener _callback) {
        callback = _callback;
    }

    /**
     * The work is posted to the app's current handler, so LoginLauncher and the broadcast run
     * there and not on the caller's thread.
     */
    public void notifyLoginFinished(final boolean result) {
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                // LoginLauncher is told about both outcomes, but only a success is broadcast.
                int ret = LoginLauncher.notifyLoginResult(result);
                if (result) {
                    // 发送消息登陆成功
                    Intent intent = new Intent(
                            "MSG_NOTIFIY_LOGIN_FINISH");
                    intent.putExtra("loginSuccess", result);
                    // needFinishAnimation is true exactly when notifyLoginResult returned 0; the
                    // intent goes out as an ordered broadcast through ActionManager.
                    intent.putExtra("needFinishAnimation",
                            (ret == 0));
                    ActionManager.sendOrderedBroadcast(intent);
                }
            }
        });
    }
}
