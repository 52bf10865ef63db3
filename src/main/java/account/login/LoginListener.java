package account.login;

/**
 * 短信上行登录（SmsLogin）的结果回调。参数与 PhoneLoginListener 相同, 短信登录没有响应正文和描述,
 * 这两项总为 null / ""; 失败时 code 为 SmsLogin.ERROR_* 或服务端返回码。
 */
public interface LoginListener extends PhoneLoginListener {
}
