/*
 * Sends the login screens' account requests and routes their answers back to the UI on the main
 * thread. Every request, whether a form post or a login, increments the shared mSerial and tags
 * its callbacks with the new value. A callback runs only if no later request or cancel has changed
 * mSerial since, so only the newest request reaches the listeners. A pcodeSid from a login result
 * is kept in mPcodeSid and later sent by submitPassword. Each listener is optional: every call
 * checks it for null, and a missing listener just drops that event.
 */
package auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;

import java.util.Map;

import org.json.JSONObject;

import account.login.AuthResultListener;
import account.login.BaseLoginRequest;
import account.login.LoginLauncher;
import account.login.LoginType;
import account.login.PhoneLoginListener;
import account.login.PhoneLoginRequest;
import app.http.DownloadEventListener;
import app.http.FormRequest;

/**
 * 登录页 (验证码登录、账号密码、绑定手机、修改密码、忘记密码、设置密码) 的请求助手: 发送验证码, 凭原密码改密码,
 * 提交登录 (交给 PhoneLoginRequest), 设置密码。进度、结果与错误在主线程交给 presenter 的三个监听。
 * requestType: 0 登录, 1 忘记密码, 2 修改密码, 4 绑定手机。
 */
public class LoginHelper {

    /**
     * Receives the outcomes of sendVerifyCode and the onDismiss from cancel; the default methods
     * let a page ignore page steps and dismissal.
     */
    public interface PhoneListener {
        void showMessage(String msg);

        /** 验证码状态: pass 已发出/通过, retry 可重新获取, sid 提示或会话 */
        void onAuthResult(boolean pass, boolean retry, String sid);

        default void onPageStep(int page) {
        }

        default void onDismiss() {
        }
    }

    /**
     * Receives the progress and outcomes of login, submitPassword and checkCode; the default
     * showProgress shows the generic progressing text.
     */
    public interface AuthListener {
        void showProgressMessage(String message);

        void hideProgress();

        void onLoginSuccess(boolean result);

        /** register 为 true 时需要为新账号设置密码 */
        void onNeedPassword(boolean register);

        default void showProgress() {
            showProgressMessage(APP.getString(R.string.progressing));
        }

        /** 修改密码、绑定手机流程里验证码校验的结果; action 为 requestType */
        default void onAuthorized(boolean authorized, int action) {
        }
    }

    /**
     * Receives failures. onError gets only the code, while onLoginError also gets the message and
     * the raw response, which is null for a form post that got no response.
     */
    public interface ErrorListener {
        void onLoginError(int code, String errorInfo, String response);

        default void onError(int code) {
        }
    }

    /**
     * Page index passed to onPageStep after a code has been sent, so the page shows the code
     * input.
     */
    public static final int PAGE_CODE_INPUT = 1;

    public final Activity mActivity;
    /**
     * Bound to the main looper, so every listener call made through post runs on the UI thread,
     * whatever thread the network answers on.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    public PhoneListener mPhoneListener;
    public AuthListener mAuthListener;
    public ErrorListener mErrorListener;
    public AuthResultListener mAuthResultListener;
    /**
     * Sent as the type of a code request, so it must be set before sendVerifyCode is called.
     */
    public int mRequestType;
    public String mPcodeSid;
    public String mPhone;
    /**
     * Set to the name passed to a login that succeeded.
     */
    public String mVerifiedPhone;
    /**
     * Read when a login starts, to set mergeMe on its request, so it must be set before login is
     * called.
     */
    public boolean mLoginFromBindPhone;
    public PhoneLoginRequest mLoginRequest;
    /** 每次发请求加一; 旧请求 (或 cancel 之后) 的结果被丢弃 */
    private int mSerial;

    public LoginHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * 一段登录流程完成后的打点: 1 登录 (含设置密码), 2 修改密码。
     */
    public static void notifyFinished(int flow) {
        // Sends the flow number as the value of a login_flow_finish event.
        BEvent.event("login_flow_finish", flow);
    }

    /** 打开登录页 (未登录时的入口, 如漫画页发弹幕) */
    public static void login(Activity activity) {
        LoginLauncher.openLoginActivity(activity);
    }

    public void setPhoneListener(PhoneListener listener) {
        mPhoneListener = listener;
    }

    public void setAuthListener(AuthListener listener) {
        mAuthListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        mErrorListener = listener;
    }

    public void setAuthResultListener(AuthResultListener listener) {
        mAuthResultListener = listener;
    }

    public void setRequestType(int type) {
        mRequestType = type;
    }

    public void setPcodeSid(String pcodeSid) {
        mPcodeSid = pcodeSid;
    }

    public String getPcodeSid() {
        return mPcodeSid;
    }

    public String getVerifiedPhone() {
        return mVerifiedPhone;
    }

    public void setLoginFromBindPhone(boolean fromBindPhone) {
        mLoginFromBindPhone = fromBindPhone;
    }

    /**
     * 请求发送短信验证码。subBizCode 为业务子类型, needGraphCode 为 true 时服务端先要图形验证。
     */
    public void sendVerifyCode(String phone, int subBizCode, boolean needGraphCode) {
        // An empty phone sends nothing and calls no listener.
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        mPhone = phone;
        Map<String, String> params = new ArrayMap<>();
        params.put("phone", phone);
        params.put("type", String.valueOf(mRequestType));
        params.put("sub_biz_code", String.valueOf(subBizCode));
        params.put("graph_code", needGraphCode ? "1" : "0");
        // No progress is shown for a code request; the result reaches only the phone listener and,
        // on failure, the error listener.
        post(URL.URL_ACCOUNT_SEND_PCODE, params, new ResultCallback() {
            @Override
            public void onResult(int code, String msg, JSONObject body, String response) {
                if (code == 0) {
                    if (mPhoneListener != null) {
                        // 先把页面复位到输入验证码, 再开始重发倒计时
                        mPhoneListener.onPageStep(PAGE_CODE_INPUT);
                        mPhoneListener.onAuthResult(true, false, msg);
                    }
                    return;
                }
                if (mPhoneListener != null) {
                    // retry set to true lets the page offer another request; the message is shown
                    // only if the server sent one.
                    mPhoneListener.onAuthResult(false, true, msg);
                    if (!TextUtils.isEmpty(msg)) {
                        mPhoneListener.showMessage(msg);
                    }
                }
                if (mErrorListener != null) {
                    mErrorListener.onError(code);
                }
            }
        });
    }

    /**
     * 修改密码页第二页 (LoginViewChangePwdByPwd): 验证原密码后改为新密码, 结果交给 onAuthorized (action 2)。
     * 两个参数是原密码与新密码 (presenter 的 submitCode 按位置传来)。
     */
    public void checkCode(String oldPassword, String newPassword) {
        // If either password is empty, nothing is sent and no progress is shown.
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)) {
            return;
        }
        Map<String, String> params = new ArrayMap<>();
        params.put("old_password", oldPassword);
        params.put("password", newPassword);
        showProgress();
        post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_CHANGE_PWD), params, new ResultCallback() {
            @Override
            public void onResult(int resultCode, String msg, JSONObject body, String response) {
                hideProgress();
                if (mAuthListener != null) {
                    // Any non-zero code, including the failure code used when no response arrives,
                    // reports not authorized; the value 2 matches the change-password request
                    // type.
                    mAuthListener.onAuthorized(resultCode == 0, 2);
                }
            }
        });
    }

    /**
     * 提交登录。name / password / code 按 PhoneLoginRequest.login 的 loginKey / loginPwd / userName 传递。
     */
    public void login(LoginType type, String name, String password, String code) {
        // Taking a new serial also makes the results of any earlier request stale.
        final int serial = ++mSerial;
        // Kept so that cancel can stop the most recent login.
        mLoginRequest = new PhoneLoginRequest();
        mLoginRequest.setMergeMe(mLoginFromBindPhone);
        final String phone = name;
        mLoginRequest.setCallback(new PhoneLoginListener() {
            @Override
            public void onLoginStart() {
                post(serial, new Runnable() {
                    @Override
                    public void run() {
                        if (mAuthListener != null) {
                            mAuthListener.showProgress();
                        }
                    }
                });
            }

            @Override
            public void onLoginResult(final boolean success, final String response, final int code, final String msg,
                                      final String pcodeSid, final boolean newlyBound, boolean merged) {
                post(serial, new Runnable() {
                    @Override
                    public void run() {
                        // Progress is hidden before branching, so it disappears on both success
                        // and failure.
                        hideProgress();
                        // An empty sid keeps the one already stored, such as one from an earlier
                        // result.
                        if (!TextUtils.isEmpty(pcodeSid)) {
                            mPcodeSid = pcodeSid;
                        }
                        if (success) {
                            mVerifiedPhone = phone;
                            if (mAuthListener != null) {
                                // A newly bound account that has a code session goes to the
                                // set-password step, where submitPassword sends mPcodeSid; in
                                // every other case the login is complete.
                                if (newlyBound && !TextUtils.isEmpty(mPcodeSid)) {
                                    mAuthListener.onNeedPassword(true);
                                } else {
                                    mAuthListener.onLoginSuccess(true);
                                }
                            }
                            return;
                        }
                        if (mErrorListener != null) {
                            // onError is called first, then onLoginError with the message and the
                            // raw response.
                            mErrorListener.onError(code);
                            mErrorListener.onLoginError(code, msg, response);
                        }
                    }
                });
            }
        });
        mLoginRequest.login(type, name, password, code);
    }

    /**
     * 用验证码会话 (pcodeSid) 设置新密码; 成功即登录完成。
     */
    public void submitPassword(String password, boolean isForgetPwd) {
        if (TextUtils.isEmpty(password)) {
            return;
        }
        Map<String, String> params = new ArrayMap<>();
        // A missing session is sent as an empty string rather than left out.
        params.put(BaseLoginRequest.LoginResponseKeys.PCODE_SID, mPcodeSid == null ? "" : mPcodeSid);
        params.put("password", password);
        params.put("type", isForgetPwd ? "forget" : "register");
        showProgress();
        post(URL.URL_ACCOUNT_SET_PWD, params, new ResultCallback() {
            @Override
            public void onResult(int code, String msg, JSONObject body, String response) {
                hideProgress();
                if (code == 0) {
                    if (mAuthListener != null) {
                        mAuthListener.onLoginSuccess(true);
                    }
                    return;
                }
                // Unlike the other requests, a failure here also shows the server message as a
                // toast before onLoginError is called.
                if (!TextUtils.isEmpty(msg)) {
                    APP.showToast(msg);
                }
                if (mErrorListener != null) {
                    mErrorListener.onLoginError(code, msg, response);
                }
            }
        });
    }

    /**
     * 放弃进行中的请求: 它的结果不再回调。
     */
    public void cancel() {
        // Bumping the serial drops every queued or future result of requests started earlier. Form
        // posts keep running on the network; only their callbacks are skipped.
        mSerial++;
        if (mLoginRequest != null) {
            mLoginRequest.cancel();
        }
        hideProgress();
        if (mPhoneListener != null) {
            mPhoneListener.onDismiss();
        }
    }

    private void showProgress() {
        if (mAuthListener != null) {
            mAuthListener.showProgress();
        }
    }

    private void hideProgress() {
        if (mAuthListener != null) {
            mAuthListener.hideProgress();
        }
    }

    /**
     * The serial is compared when the runnable runs on the main thread, not when it is posted, so
     * a cancel in between still drops the result.
     */
    private void post(final int serial, final Runnable r) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (serial == mSerial) {
                    r.run();
                }
            }
        });
    }

    /**
     * Receives a form post's code, its message, the body object (null when the body is missing or
     * not an object) and the raw response text.
     */
    private interface ResultCallback {
        void onResult(int code, String msg, JSONObject body, String response);
    }

    /**
     * 签名后的表单请求; 应答 {"code":0,"msg":"","body":{...}}, 网络失败按 code -1 回调。
     */
    private void post(String url, Map<String, String> params, final ResultCallback callback) {
        // Each form post takes its own serial, so it also supersedes a login still in progress.
        final int serial = ++mSerial;
        BaseLoginRequest.signParams(params);
        new FormRequest(new DownloadEventListener() {
            @Override
            public void onHttpEvent(int event, final Object data) {
                // Only events 0 and 5 lead to a callback: event 0 with no response and the
                // network-error text, and event 5 with data as the response text.
                if (event != 0 && event != 5) {
                    return;
                }
                int code = BaseLoginRequest.CODE_FAILURE;
                String msg = event == 0 ? APP.getString(R.string.tip_net_error) : "";
                JSONObject body = null;
                String response = event == 5 ? String.valueOf(data) : null;
                if (response != null) {
                    try {
                        // If the text is not JSON, the code stays at CODE_FAILURE and the
                        // network-error text replaces the message; a missing code also defaults to
                        // CODE_FAILURE.
                        JSONObject json = new JSONObject(response);
                        code = json.optInt("code", BaseLoginRequest.CODE_FAILURE);
                        msg = json.optString("msg", "");
                        body = json.optJSONObject("body");
                    } catch (Exception e) {
                        msg = APP.getString(R.string.tip_net_error);
                    }
                }
                final int fCode = code;
                final String fMsg = msg;
                final JSONObject fBody = body;
                final String fResponse = response;
                post(serial, new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(fCode, fMsg, fBody, fResponse);
                    }
                });
            }
        }).post(url, params);
    }
}
