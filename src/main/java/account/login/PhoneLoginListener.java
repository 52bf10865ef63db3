package account.login;

/**
 * 手机号 / 账号密码 / 授权码登录（PhoneLoginRequest）的结果回调
 */
public interface PhoneLoginListener {
    void onLoginStart();

    /**
     * @param success    登录成功
     * @param response   服务端原始响应, 网络失败时为 null
     * @param code       服务端返回码; BaseLoginRequest.CODE_FAILURE / CODE_ACCOUNT_CHANGED 为本地错误
     * @param msg        服务端描述
     * @param pcodeSid   设置密码时要带上的 pcode_sid
     * @param newlyBound 手机号是新绑定的
     * @param merged     账号已合并
     */
    void onLoginResult(boolean success, String response, int code, String msg, String pcodeSid,
                       boolean newlyBound, boolean merged);
}
