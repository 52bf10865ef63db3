package com.draralio.sdk.ylad.download.db;

/**
 * 广告下载表的列名
 */
public enum DownloadDBTable {
    TABLE_ID("req_id"),
    TABLE_DOWN_DATA("down_data"),
    TABLE_URL("url"),
    TABLE_APP_NAME("app_name"),
    TABLE_PACKAGE("package_name"),
    TABLE_STATE("state"),
    TABLE_DOWN_HASH("down_hash"),
    TABLE_PATH("apk_path");

    public final String value;

    DownloadDBTable(String value) {
        this.value = value;
    }
}
