/*
 * Sends phone-code, password, or auth-code logins as signed form posts and reports the outcome to
 * a PhoneLoginListener. login() rejects empty input, calls cancel() to mark itself the latest
 * request, records account and loginType for the chosen LoginType, and picks the endpoint. It then
 * builds the parameters with buildLoginParams, fires onLoginStart, and posts. httpListener
 * receives the reply and drops it if another request has called cancel() since. Otherwise it runs
 * the inherited parseLoginResponse, which may save to Account, and forwards the result fields.
 * setCallback, setMergeMe and extraParams must be set before login() to affect that request.
 */
package account.login;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import app.http.DownloadEventListener;
import app.http.FormRequest;
import app.util2.AesUtil;
import app.util2.RsaCrypto;

import java.util.Map;

import org.json.JSONObject;

/**
 * 手机号 / 账号密码 / 授权码登录请求实现类
 */
public class PhoneLoginRequest extends BaseLoginRequest {

    // ============================================================
    // ======  常量定义
    // ============================================================

    /**
     * 手机号登录参数
     */
    public class PhoneParams {
        /**
         * Form keys shared by all phone-code login types. AES_KEY is used only inside the
         * encrypted JSON built for TorbedorId.
         */
        public static final String AES_KEY         = "AesKey";
        public static final String PHONE           = "phone";
        public static final String PCODE           = "pcode";
        public static final String IMEI            = "imei";
        public static final String DEVICE          = "device";
        public static final String CHANNEL_ID      = "channel_id";
        public static final String VERSION_ID      = "version_id";
        public static final String VERSION         = "ver";
        public static final String USER_NAME       = "user_name";
        public static final String IS_BIND_ME      = "is_bindme";
        public static final String IS_MERGE_ME     = "is_mergeme";
        public static final String VERIFY_LOGIN    = "verify_login";
    }

    /**
     * 账号密码登录参数
     */
    public class TorbedorIdParams {
        /**
         * DATA carries a JSON string that holds the RSA-wrapped AES key and the AES-encrypted
         * password.
         */
        public static final String DATA        = "data";
        public static final String USER_NAME   = "user_name";
        public static final String PASSWORD    = "password";
        public static final String IMEI        = "imei";
        public static final String DEVICE        = "device";
        public static final String CHANNEL_ID  = "channel_id";
        public static final String VERSION_ID  = "version_id";
        public static final String VERSION = "ver";
        public static final String MERGE_ME    = "is_mergeme";
    }

    /**
     * 授权码登录专有参数
     */
    public class AuthCodeParams {
        /**
         * REFRESH_MY_TOKEN and MERGE_ME are sent with fixed values by buildLoginParams; PARAM_P1
         * comes from Account.
         */
        public static final String USER_NAME       = "user_name";
        public static final String AUTH_CODE       = "auth_code";
        public static final String IMEI            = "imei";
        public static final String DEVICE            = "device";
        public static final String CHANNEL_ID      = "channel_id";
        public static final String VERSION_ID      = "version_id";
        public static final String VERSION         = "ver";
        public static final String REFRESH_MY_TOKEN = "refresh_mytoken";
        public static final String MERGE_ME        = "is_mergeme";
        public static final String PARAM_P1        = "p1";
    }

    // ============================================================
    // ======  成员变量
    // ============================================================

    /** 登录结果回调 */
    public PhoneLoginListener callback;

    /** 当前 HTTP 请求 */
    public FormRequest httpRequest;

    /** 是否处于忘记密码 / 找回密码流程 */
    public boolean isForgetFlow;
    /** 是否申请合并账号操作 */
    public boolean mergeMe;
    /** 额外业务追加参数，在 buildLoginParams 中合并到请求体，参与签名计算 */
    public Map<String, String> extraParams;

    // ============================================================
    // ======  HTTP 回调
    // ============================================================

    /** HTTP 请求结果回调：只处理最新一次请求，解析返回 JSON 并通知 PhoneLoginListener */
    public DownloadEventListener httpListener = new DownloadEventListener() {
        @Override
        public void onHttpEvent(int msgType, Object data) {
            switch (msgType) {
                case 5:
                    // lastSessionTime is static across all BaseLoginRequest subclasses, so a login
                    // started by any other request silences this response.
                    if (!isRunning()) return;
                    String response = (String) data;
                    // Parsing happens before the callback, so Account may already hold the new
                    // user when onLoginResult runs.
                    boolean success = parseLoginResponse(response);
                    if (callback != null) {
                        callback.onLoginResult(success, response, resultCode, resultMsg, pcodeSid,
                                newlyBound, mergedFlag);
                    }
                    break;
                case 0:
                    if (!isRunning()) return;
                    if (callback != null) {
                        // resultMsg is not reset on this path. It carries the value from this
                        // instance's last parsed response, or null if there was none.
                        callback.onLoginResult(false, null, CODE_FAILURE, resultMsg, null, false, false);
                    }
                    break;
            }
        }
    };

    // ============================================================
    // ======  构建登录参数
    // ============================================================

    /**
     * 根据登录方式构建对应的请求参数 map，并追加签名
     *
     * @param type    登录方式
     * @param account 账号名 / 手机号 / 授权码
     * @param secret     密码 / pcode
     * @param userName    NeedBindPhone / NeedVerify 时使用的用户名
     * @return 完整的请求参数 map
     */
    private Map<String, String> buildLoginParams(LoginType type, String account, String secret,
                                                 String userName) {
        Map<String, String> params = new ArrayMap<String, String>();
        switch (type) {
            case Phone:
            case Forget:
            case ChangePwd:
            case BundPhone:
            case NeedBindPhone:
            case NeedVerify:
                // The six phone-code types send the same fields. They differ only in where
                // USER_NAME comes from and whether VERIFY_LOGIN is sent.
                params.put(PhoneParams.PHONE, account);
                params.put(PhoneParams.PCODE, secret);
                params.put(PhoneParams.VERSION, "1.0");
                params.put(PhoneParams.CHANNEL_ID, Device.CHANNEL_ID);
                params.put(PhoneParams.VERSION_ID, Device.APP_UPDATE_VERSION);
                params.put(PhoneParams.IMEI, DeviceInfor.getIMEI());
                params.put(PhoneParams.DEVICE, DeviceInfor.mModelNumber);
                // isForgetFlow is assigned only in the Phone and Forget branches of login(). For
                // the other phone types it keeps its value from an earlier call on this instance.
                params.put(PhoneParams.IS_BIND_ME, isForgetFlow ? "0" : "1");
                if (mergeMe) {
                    params.put(PhoneParams.IS_MERGE_ME, "1");
                }
                // The verify flows send the caller's userName with verify_login=1. All other phone
                // types send the currently stored account name.
                if (type == LoginType.NeedBindPhone || type == LoginType.NeedVerify) {
                    params.put(PhoneParams.VERIFY_LOGIN, "1");
                    params.put(PhoneParams.USER_NAME, userName);
                } else {
                    params.put(PhoneParams.USER_NAME, Account.getInstance().getUserName());
                }
                break;
            case TorbedorId:
                // 使用 AES + RSA 混合加密传输密码
                try {
                    // A fresh AES key encrypts the password JSON, and the embedded public key
                    // RSA-encrypts that AES key. Both go into one JSON object stored under "data".
                    String aesKey = AesUtil.generateKey();
                    String enKey  = RsaCrypto.encryptWithPublicKey(aesKey,
                            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAqSnnZ9BVOZjIMTkATIn29nM0hLOsQsXlPbqrGE4CUmDCncVBHdkfEIF73tSKjhYfLuPH1gDtHRKeCC1DQ4uYJL83oeHtXSldGUlfuv9rh0Q/2Hxl3iG8TUc1drTKTZFfkQWWseTb3vAx8Ggse9xZNTjI6enOEjNyGlAIF+RKrwIDAQAB");
                    JSONObject enData = new JSONObject();
                    enData.put(PhoneParams.AES_KEY, enKey);

                    JSONObject data = new JSONObject();
                    data.put(TorbedorIdParams.PASSWORD, secret);
                    enData.put("Data", AesUtil.encryptString(data.toString(), aesKey));
                    params.put(TorbedorIdParams.DATA, enData.toString());
                } catch (Exception e) {
                }
                // The user name is sent as a plain field next to the encrypted blob.
                params.put(TorbedorIdParams.USER_NAME, account);
                params.put(TorbedorIdParams.IMEI, DeviceInfor.getIMEI());
                params.put(TorbedorIdParams.VERSION, "1.0");
                params.put(TorbedorIdParams.CHANNEL_ID, Device.CHANNEL_ID);
                params.put(TorbedorIdParams.VERSION_ID, Device.APP_UPDATE_VERSION);
                params.put(TorbedorIdParams.DEVICE, DeviceInfor.mModelNumber);
                if (mergeMe) {
                    params.put(TorbedorIdParams.MERGE_ME, "1");
                }
                break;
            case AuthCode:
                params.put(AuthCodeParams.USER_NAME, account);
                params.put(AuthCodeParams.AUTH_CODE, secret);
                params.put(AuthCodeParams.IMEI, DeviceInfor.getIMEI());
                params.put(AuthCodeParams.VERSION, "1.0");
                params.put(AuthCodeParams.CHANNEL_ID, Device.CHANNEL_ID);
                params.put(AuthCodeParams.VERSION_ID, Device.APP_UPDATE_VERSION);
                params.put(AuthCodeParams.REFRESH_MY_TOKEN, "0");
                // Auth-code logins always request merging, whatever mergeMe is set to.
                params.put(AuthCodeParams.MERGE_ME, "1");
                params.put(AuthCodeParams.PARAM_P1, Account.getInstance().getP1());
                break;
            default:
                break;
        }
        // encrypt_method is added for every type, including the default branch, which adds no
        // type-specific fields.
        params.put("encrypt_method",
                "1");

        // 追加额外业务参数（在签名之前加入，参与签名计算）
        if (extraParams != null && !extraParams.isEmpty()) {
            // putAll replaces any key that is already present, so extraParams can override the
            // fields above. Because they are merged before signing, they are covered by the
            // signature.
            params.putAll(extraParams);
        }

        // timestamp and sign are appended last, so they are never overridden by extraParams.
        signParams(params);
        return params;
    }

    // ============================================================
    // ======  对外 API
    // ============================================================

    /**
     * 以指定登录方式发起登录请求
     *
     *
     * @param type    登录方式
     * @param loginKey    账号名 / 手机号 / 授权码
     * @param loginPwd    密码 / pcode
     * @param userName    NeedBindPhone / NeedVerify 时使用的用户名
     */
    public void login(LoginType type, String loginKey, String loginPwd, String userName) {
        // Empty input returns silently. No callback fires and cancel() is not called, so an
        // earlier request stays current.
        if (TextUtils.isEmpty(loginKey) || TextUtils.isEmpty(loginPwd)) {
            return;
        }
        // Cancelling first makes any older in-flight response stale, even if this request never
        // gets a reply.
        cancel();
        String url = null;
        switch (type) {
            case Phone:
                this.account = loginKey;
                // Reset here so a previous Forget call does not leave is_bindme at "0".
                isForgetFlow = false;
                loginType = LoginType.Phone;
                url  = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PHONENUM_LOGIN);
                break;
            case TorbedorId:
                this.account = loginKey;
                loginType = LoginType.TorbedorId;
                url  = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_LOGIN);
                break;
            case AuthCode:
                // this.account is not set for auth-code logins, so saveLoginType later uses
                // whatever value the field already holds, which is null on a fresh instance.
                loginType = LoginType.AuthCode;
                url   = URL.appendURLParamNoSign(URL.URL_ACCOUNT_AUTHCODE_LOGIN);
                break;
            case Forget:
                this.account = loginKey;
                isForgetFlow = true;
                loginType = LoginType.Forget;
                url  = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PHONENUM_LOGIN);
                break;
            case ChangePwd:
                this.account = loginKey;
                loginType = LoginType.ChangePwd;
                url  = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PHONENUM_LOGIN);
                break;
            case BundPhone:
                this.account = loginKey;
                loginType = LoginType.BundPhone;
                url  = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PHONENUM_LOGIN);
                break;
            case NeedBindPhone:
                this.account = loginKey;
                // bindPhone becomes the name getCurrentUserName compares against in
                // parseLoginResponse.
                this.bindPhone = userName;
                loginType = LoginType.NeedBindPhone;
                url  = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PHONENUM_LOGIN);
                break;
            case NeedVerify:
                this.account = loginKey;
                loginType = LoginType.NeedVerify;
                url  = URL.appendURLParamNoSign(URL.URL_ACCOUNT_PHONENUM_LOGIN);
                break;
        }
        // Parameters are built after the switch because buildLoginParams reads isForgetFlow, which
        // the switch has just set.
        Map<String, String> params = buildLoginParams(type, loginKey, loginPwd, userName);
        // Each call creates a new FormRequest. The earlier one is only replaced, and its reply is
        // filtered out by isRunning().
        httpRequest = new FormRequest(httpListener);
        if (callback != null) {
            // onLoginStart fires before the post is sent.
            callback.onLoginStart();
        }
        httpRequest.post(url, params);
    }

    /**
     * 设置登录结果回调
     *
     * @param callback PhoneLoginListener 实例
     */
    public void setCallback(PhoneLoginListener callback) {
        // Takes effect for replies handled after it is set, including a request already in flight.
        this.callback = callback;
    }

    /**
     * 是否申请合并账号操作
     *
     * @param mergeMe true=合并账号，false=不合并（默认）
     */
    public void setMergeMe(boolean mergeMe) {
        // Used only by the phone-code and TorbedorId branches of buildLoginParams; auth-code
        // logins always merge.
        this.mergeMe = mergeMe;
    }
}
