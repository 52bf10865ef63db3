/*
 * Callback that receives the platform name and the profile map after a successful authorization.
 */
package com.seltalia.fairyland.login;

import java.util.HashMap;

/**
 * 第三方授权登录结果：res 是平台返回的用户资料（openid、unionid、nickname、headimgurl、sex ...）
 */
public interface OnLoginListener {

    boolean onLogin(String platform, HashMap<String, Object> res);
}
