package callback;

import account.login.LoginType;

/**
 * 登录表单提交: 验证码登录（手机号 + 验证码）或账号密码登录（账号 + 密码）
 */
public interface PcodeCallback {
    void onSubmit(LoginType loginType, String phone, String code);
}
