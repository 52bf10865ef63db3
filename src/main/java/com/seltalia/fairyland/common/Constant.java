/*
 * Builds the API base URL from a system property and derives the agreement and share page URLs
 * from it.
 */
package com.seltalia.fairyland.common;

/**
 * 常量：协议页和分享地址都在接口服务器上。接口服务器为系统属性 ireader.server(如 http://127.0.0.1:8080)
 * 下的 /zz-api/，与 com.torbedor.iReader.app.URL 同一设置；未设定时用占位域名(不可解析)
 */
public class Constant {

    /**
     * Computed once when the class loads, so the page URLs below keep this value even if the
     * property changes later.
     */
    public static final String BASE_URL = apiBaseUrl();

    public static final String REGISTER_URL = BASE_URL + "h5/register.html";
    public static final String PRIVACY_URL = BASE_URL + "h5/privacy.html";
    public static final String SHARE_URL = BASE_URL + "h5/share.html";
    public static final String SHARE_CONTENT = "看视频、玩游戏、做任务，每天都能领金币，快来一起赚钱吧！";

    /** 当前的接口地址，每次按系统属性 ireader.server 计算 */
    public static String apiBaseUrl() {
        String server = System.getProperty("ireader.server");
        if (server == null || server.isEmpty()) {
            return "http://zz-api.example/zz-api/";
        }
        // Drops one trailing slash before appending. For example, a server value ending in "x/"
        // gives "x/zz-api/" rather than a doubled slash.
        return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + "/zz-api/";
    }
}
