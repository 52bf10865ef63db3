/*
 * Holds one row of the download table that DownloadSQLiteHelper writes and reads, with each
 * private field matching a column. The getters for url, adDownData, appName, packageName and
 * apkPath turn a null field into "" and store it, so they never return null; getReqID and
 * getDownHash can return null.
 */
package com.draralio.sdk.ylad.download.db;

/**
 * 数据结构，列一些跟数据库对应的字段
 */

public class DBEntity {
    /**
     * DownloadSQLiteHelper.insert treats an empty or null reqID on a looked-up entity as meaning
     * no row exists yet.
     */
    private String reqID;
    private String url;             // 下载链接
    private String packageName;
    private String appName;
    /**
     * Defaults to 0 when not set or when no row was found.
     */
    private int state;
    private String apkPath;
    private String downHash;;
    /**
     * Public and not written to or read from the table by DownloadSQLiteHelper.
     */
    public int count;
    private String adDownData;      // 要保存到数据库的信息

    public String getUrl() {
        if (url == null){
            url = "";
        }
        return url;
    }

    public String getAdDownData() {
        if (adDownData == null){
            adDownData = "";
        }
        return adDownData;
    }

    public void setAdDownData(String adDownData) {
        this.adDownData = adDownData;
    }

    public String getReqID() {
        return reqID;
    }

    public void setReqID(String reqID) {
        this.reqID = reqID;
    }

    public String getDownHash() {
        return downHash;
    }

    public void setDownHash(String downHash) {
        this.downHash = downHash;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAppName() {
        if (appName == null){
            appName = "";
        }
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        if (packageName == null){
            packageName = "";
        }
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getApkPath() {
        if (apkPath == null){
            apkPath = "";
        }
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }
}
