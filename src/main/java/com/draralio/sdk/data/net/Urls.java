/*
 * Builds full request URLs from the configured server host and a Path constant.
 */
package com.draralio.sdk.data.net;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;

/**
 * 视频服务地址。系统属性 ireader.server(与 com.torbedor.iReader.app.URL 同一设置)设定时指向它,
 * 否则用占位域名。
 */
public class Urls {
    private static final String DEFAULT_HOST = "http://video.example";

    public static String getHost() {
        String server = System.getProperty(URL.SERVER_PROPERTY);
        if (TextUtils.isEmpty(server)) return DEFAULT_HOST;
        return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }

    public static String getCommonUrl(Path path) {
        return getHost() + path.getPath();
    }
}
