package com.seltalia.fairyland.common;

/**
 * 常量：协议页和分享地址都在接口服务器上，服务器地址可用系统属性 fairyland.server 指定
 */
public class Constant {

    public static final String BASE_URL = System.getProperty("fairyland.server", "http://203.0.113.10:9082/zz-api/");

    public static final String REGISTER_URL = BASE_URL + "h5/register.html";
    public static final String PRIVACY_URL = BASE_URL + "h5/privacy.html";
    public static final String SHARE_URL = BASE_URL + "h5/share.html";
    public static final String SHARE_CONTENT = "看视频、玩游戏、做任务，每天都能领金币，快来一起赚钱吧！";
}
