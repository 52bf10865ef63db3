/*
 * Logs in by SMS: getCurrentUserName picks an SMS channel and text for the device's SIM type,
 * embeds a fresh random uniqueId in the message and asks SmsSender to send it. When the sender
 * reports result 1, a LoginRequestThread posts form requests carrying the same uniqueId and keeps
 * polling on ERROR_RETRY, spacing attempts at least TIMEOUT_CONNECT ms apart until TIMEOUT_TOTAL
 * runs out. Success is routed through handler to notifyLoginSuccess; every failure path calls
 * notifyLoginFailed, which sets cancelled so later sends stop, then reports to listener.
 */
package account.login;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import app.core.SmsSender;
import app.core.TipStrings;
import app.http.DownloadEventListener;
import app.http.FormRequest;

import java.util.Map;
import java.util.UUID;

/**
 * 短信登录实现类
 */
public class SmsLogin extends BaseLoginRequest {

    /**
     * Only the first request is sent on this thread; each later one is sent from inside
     * httpListener, on whatever thread delivers the HTTP event, including its sleep.
     */
    public class LoginRequestThread extends Thread {
        public static final int TIMEOUT_CONNECT = 3000;
        /**
         * Total polling budget of 15000 ms, counted from the first sendRequest.
         */
        public static final int TIMEOUT_TOTAL = 1000 * 15;
        /**
         * 0 means the clock has not started; isTimedOut stamps it on its first call.
         */
        public long startTime = 0;

        public DownloadEventListener httpListener = new DownloadEventListener() {
            @Override
            public void onHttpEvent(int what, Object arg) {
                switch (what) {
                    case 5:
                        if (!isRunning()) {
                            notifyLoginFailed(ERROR_CANCELLED);
                            return;
                        }
                        // Success goes through handler instead of a direct call, so
                        // notifyLoginSuccess runs on the thread that created the handler.
                        if (parseLoginResponse((String) arg)) {
                            handler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
                        } else {
                            // Only ERROR_RETRY leads to another poll; any other parse failure ends
                            // the login with that code.
                            if (resultCode == ERROR_RETRY) {
                                sendRequest();
                            } else {
                                notifyLoginFailed(resultCode);
                            }
                        }
                        break;
                    case 11:
                        // Unlike the other two cases, a stopped login exits here without reporting
                        // ERROR_CANCELLED.
                        if (!SmsLogin.this.isRunning()) {
                            return;
                        }
                        SmsLogin.this.notifyLoginFailed(ERROR_NETWORK);
                        break;
                    case 0:
                        if (!isRunning()) {
                            SmsLogin.this.notifyLoginFailed(ERROR_CANCELLED);
                            return;
                        }
                        // Event 0 also sends again, passing through the same cancel, timeout and
                        // spacing checks.
                        sendRequest();

                        break;
                }
            }
        };

        /**
         * isTimedOut already reports ERROR_TIMEOUT itself, so both early returns end the polling
         * without further notice.
         */
        private void sendRequest() {
            if (cancelled) {
                return;
            }
            if (isTimedOut()) {
                return;
            }
            try {
                // 两次请求之间至少间隔 TIMEOUT_CONNECT 毫秒
                long mLastTime = System.currentTimeMillis() - lastRequestTime;
                // Example: if the last attempt started 1000 ms ago it sleeps 2000 ms; a gap of
                // zero or less, or one of 3000 ms or more, sends at once.
                if (mLastTime < TIMEOUT_CONNECT && mLastTime > 0) {
                    long mSpace = TIMEOUT_CONNECT - mLastTime;
                    Thread.sleep(mSpace);
                    LOG.I("LOGIN", "sleep " + mSpace);
                }
            } catch (InterruptedException e) {
                LOG.e(e);
            }
            // Stamped before the request is issued, so spacing is measured between request starts.
            lastRequestTime = System.currentTimeMillis();
            Map<String, String> params = buildParams();
            // Each attempt gets a new FormRequest bound to the same listener; request always
            // refers to the latest one.
            request = new FormRequest(httpListener);
            LOG.log2File(URL.URL_ACCOUNT_SMS_LOGIN, params);
            request.postFormAsync(URL.appendURLParamNoSign(URL.URL_ACCOUNT_SMS_LOGIN), params);
        }

        @Override
        public void run() {
            super.run();
            sendRequest();
        }

        /**
         * Each LoginRequestThread has its own startTime, so the budget restarts per login.
         * Example: 15001 ms after the first call this reports ERROR_TIMEOUT and returns true.
         */
        private boolean isTimedOut() {
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
                return false;
            }

            final long delta = System.currentTimeMillis() - startTime;
            if (delta > TIMEOUT_TOTAL) {
                SmsLogin.this.notifyLoginFailed(ERROR_TIMEOUT);
                return true;
            }

            return false;
        }
    }

    /**
     * %s receives uniqueId; also used when the stored format is missing, empty or fails to format.
     */
    public static final String DEFAULT_SMS_FORMAT = "阅读#REG:%s";
    /**
     * Fallback SMS destination when the stored channel is missing or empty.
     */
    public static final String DEFAULT_CHANNEL = "12114";

    /**
     * Recreated by every getCurrentUserName via initHandler; both notify methods use it to drop
     * pending MSG_LOGIN_TIMEOUT messages.
     */
    public Handler handler;
    public final static int MSG_LOGIN_SUCCESS = 100;
    /**
     * When handled, msg.arg1 is passed on as the failure code.
     */
    public final static int MSG_LOGIN_TIMEOUT = 200;

    public final static int ERROR_RETRY = 30016;
    /**
     * Negative codes are produced locally; ERROR_RETRY is compared with resultCode after a
     * response is parsed.
     */
    public final static int ERROR_UNKNOWN = -1;
    public final static int ERROR_TIMEOUT = -2;
    public final static int ERROR_NETWORK = -3;
    public final static int ERROR_CANCELLED = -4;

    public LoginListener listener;
    public FormRequest request;
    /**
     * Set on every failure through markCancelled, checked first by sendRequest, cleared at the
     * start of getCurrentUserName.
     */
    public boolean cancelled = false;

    /**
     * getCurrentUserName does not reset it, so a new login can be spaced against the previous
     * login's last attempt.
     */
    public long lastRequestTime;

    /**
     * The same value goes into the SMS text and into the unique_id field of every poll; it is
     * regenerated for each login.
     */
    public String uniqueId;

    private String newUniqueId() {
        return UUID.randomUUID().toString();
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOGIN_SUCCESS:
                        notifyLoginSuccess();
                        break;
                    case MSG_LOGIN_TIMEOUT:
                        notifyLoginFailed(msg.arg1);
                        break;
                }
            }
        };
    }

    private void notifyLoginSuccess() {
        APP.showToast(TipStrings.SMS_LOGIN_SUCCESS);
        handler.removeMessages(MSG_LOGIN_TIMEOUT);
        if (listener != null && listener != null)
            listener.onLoginResult(true, null, 0, "", pcodeSid, newlyBound,mergedFlag);
    }

    /**
     * Codes 0 and ERROR_CANCELLED report silently; other codes show resultMsg with a suffix, or a
     * generic text when it is empty, then clear resultMsg so the next failure does not repeat it.
     */
    private void notifyLoginFailed(int errorCode) {
        markCancelled();
        if (errorCode != ERROR_CANCELLED && errorCode != 0) {
            // 弹窗提示
            APP.showToast(TextUtils.isEmpty(resultMsg) ? TipStrings.SMS_LOGIN_FAILED : (resultMsg + APP.getString(R.string.login_fail_tip)));
            resultMsg = "";
        }
        handler.removeMessages(MSG_LOGIN_TIMEOUT);
        if (listener != null) {
            listener.onLoginResult(false, null, errorCode, "", null,false,false);
        }
    }

    public class LoginParams {
        public static final String KEY_UNIQUE_ID = "unique_id";
        public static final String KEY_IMEI = "imei";
        public static final String KEY_DEVICE = "device";
        public static final String KEY_CHANNEL_ID = "channel_id";
        public static final String KEY_VERSION_ID = "version_id";
        public static final String KEY_USER_NAME = "user_name";
        public static final String KEY_IS_BINDME = "is_bindme";
        public static final String KEY_VER = "ver";
    }

    /**
     * Built anew for each attempt, so user_name reflects the current account each time; signParams
     * is applied last, after every field is set.
     */
    private Map<String, String> buildParams() {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put(LoginParams.KEY_VER, "1.0");
        params.put(LoginParams.KEY_CHANNEL_ID, Device.CHANNEL_ID);
        params.put(LoginParams.KEY_VERSION_ID, Device.APP_UPDATE_VERSION);
        params.put(LoginParams.KEY_IMEI, DeviceInfor.getIMEI());
        params.put(LoginParams.KEY_DEVICE, DeviceInfor.mModelNumber);
        params.put(LoginParams.KEY_USER_NAME, Account.getInstance().getUserName());
        params.put(LoginParams.KEY_UNIQUE_ID, uniqueId);
        params.put(LoginParams.KEY_IS_BINDME, "1");
        params.put("encrypt_method", "1");
        signParams(params);
        return params;
    }

    /**
     * The handler and uniqueId must exist before the SmsSender callbacks can call
     * notifyLoginFailed or start the polling thread.
     */
    public void getCurrentUserName() {
        cancelled = false;
        cancel();
        initHandler();
        uniqueId = newUniqueId();
        String channel = DEFAULT_CHANNEL;
        
        if (listener != null) {
            listener.onLoginStart();
        }
        String smsFormat = null;
        //默认值
        String defaultSmsChannel = DEFAULT_CHANNEL;

        String spuchannelKey = "";
        String spuformatKey = "";
        String cmccValue = String.valueOf(0);
        String unicomValue = String.valueOf(1);
        String telecomValue = String.valueOf(3);
        String simType = DeviceInfor.getSimType();
        // SIM types "1", "3" and "0" each select their own pair of stored keys; any other or empty
        // value uses the fallback pair.
        if (!TextUtils.isEmpty(simType)) {
            if (unicomValue.equals(simType)) {
                spuchannelKey = "login_sms_channel_unicom";
                spuformatKey = "login_sms_format_unicom";
            } else if (telecomValue.equals(simType)) {
                spuchannelKey = "login_sms_channel_telecom";
                spuformatKey = "login_sms_format_telecom";
            } else if (cmccValue.equals(simType)) {
                spuchannelKey = "login_sms_channel_cmcc";
                spuformatKey = "login_sms_format_cmcc";
            } else {
                spuchannelKey = "login_sms_channel_unknow";
                spuformatKey = "login_sms_format_unknow";
            }
        } else {
            spuchannelKey = "login_sms_channel_unknow";
            spuformatKey = "login_sms_format_unknow";
        }
        // If formatting throws, only smsFormat is discarded; channel keeps what was already read,
        // and the checks below replace empty values with defaults.
        try {
            smsFormat = SPHelper.getInstance().getString(spuformatKey, DEFAULT_SMS_FORMAT);
            channel = SPHelper.getInstance().getString(spuchannelKey, defaultSmsChannel);
            smsFormat = String.format(smsFormat, uniqueId);
        } catch (Exception e) {
            smsFormat = null;
        }
        if (TextUtils.isEmpty(channel)) {
            channel = defaultSmsChannel;
        }
        if (TextUtils.isEmpty(smsFormat)) {
            smsFormat = String.format(DEFAULT_SMS_FORMAT, uniqueId);
        }
        LOG.E("LOG", "channel:"+ channel + ",content:" + smsFormat);
        // Result 1 starts polling; result 0 fails with ERROR_UNKNOWN only when a listener is set;
        // any other result does nothing here. The trailing Runnable also fails with ERROR_UNKNOWN.
        SmsSender.requestSendSms(channel, smsFormat, new SmsSender.SmsResultCallback() {
            @Override
            public void onResult(int result, Object extra) {
                if(result == 0 && listener != null) {
                    notifyLoginFailed(ERROR_UNKNOWN);
                } else if (result == 1) {
                    new LoginRequestThread().start();
                }
            }
        }, null, new Runnable() {
            @Override
            public void run() {
                notifyLoginFailed(ERROR_UNKNOWN);
            }
        });
    }

    public void markCancelled() {
        cancelled = true;
    }

}
