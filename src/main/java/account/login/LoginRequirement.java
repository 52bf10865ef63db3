/*
 * Asks the server for a device account when none is stored locally, and tells the caller how it
 * went through a LoginCallback. requestWithCallback either answers at once, when an account
 * already exists or the last attempt was under a minute ago, or posts a signed form to the device
 * login path. The reply then arrives in httpListener, where the inherited parseLoginResponse saves
 * it and sets resultCode. The static lastRequestTime is shared by every instance, so the
 * one-minute spacing holds app-wide.
 */
package account.login;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import app.http.DownloadEventListener;
import app.http.FormRequest;

import java.util.Map;

/**
 * 本地没有账号时向服务端申请一个设备账号（只有用户名, 之后可用手机号等绑定登录）。
 * 响应与登录接口同格式, 由 parseLoginResponse 保存; 两次申请至少间隔 MIN_INTERVAL。
 * 不调用 cancel(), 所以不会打断正在进行的手机号登录。
 */
public class LoginRequirement extends BaseLoginRequest {
    public static final String PATH_DEVICE_LOGIN = "/open/login/device";
    public static final long MIN_INTERVAL = 60 * 1000;

    /**
     * Wall-clock time of the last request actually sent; read and written only inside the
     * class-level lock in requestWithCallback.
     */
    public static long lastRequestTime;

    public LoginCallback callback;
    public FormRequest request;

    public DownloadEventListener httpListener = new DownloadEventListener() {
        @Override
        public void onHttpEvent(int event, Object data) {
            // Event 0 is a network failure and event 5 carries the response text; other events are
            // ignored.
            switch (event) {
                case 0:
                    if (callback != null) {
                        callback.onResult(false, CODE_FAILURE);
                    }
                    break;
                case 5:
                    boolean success = parseLoginResponse((String) data);
                    LOG.I("LOGIN", "device account: " + success + " code:" + resultCode);
                    if (callback != null) {
                        // On failure the code is the resultCode that parseLoginResponse left
                        // behind, so callers see the server's code rather than CODE_FAILURE.
                        callback.onResult(success, success ? 0 : resultCode);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void request() {
        requestWithCallback(null);
    }

    public void requestWithCallback(LoginCallback cb) {
        // Stored before the throttle check so that the early return below can still report to this
        // caller.
        callback = cb;
        // Locks on the class because lastRequestTime is static, so two instances can't both pass
        // the check and send at once.
        synchronized (LoginRequirement.class) {
            long now = System.currentTimeMillis();
            // Math.abs also throttles if the clock moved backwards; e.g. last 10:00:00, now
            // 10:00:30 gives 30000 < 60000, so nothing is sent.
            if (Account.getInstance().hasAccount() || Math.abs(now - lastRequestTime) < MIN_INTERVAL) {
                if (callback != null) {
                    boolean hasAccount = Account.getInstance().hasAccount();
                    callback.onResult(hasAccount, hasAccount ? 0 : CODE_FAILURE);
                }
                return;
            }
            // Stamped before the post, so a failed request also blocks the next attempt for
            // MIN_INTERVAL.
            lastRequestTime = now;
        }
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("imei", DeviceInfor.getIMEI());
        params.put("device", DeviceInfor.mModelNumber);
        params.put("channel_id", Device.CHANNEL_ID);
        params.put("version_id", Device.APP_UPDATE_VERSION);
        params.put("ver", "1.0");
        params.put("p1", Account.getInstance().getP1());
        params.put("encrypt_method", "1");
        // Called last, after every field is in the map.
        signParams(params);
        // onStart fires only when a request really goes out, never on the early-return path.
        if (callback != null) {
            callback.onStart();
        }
        request = new FormRequest(httpListener);
        request.post(URL.appendURLParamNoSign(URL.URL_UC_HTTPS_BASE + PATH_DEVICE_LOGIN), params);
    }
}
