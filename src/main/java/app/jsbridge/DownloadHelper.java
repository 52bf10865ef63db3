/*
 * Turns download requests that arrive as JSON strings, JSON objects, URIs or Bundles into
 * DownloadInfo2 records for app packages. Each entry point reads its own key names and maps the
 * file name to a local path through getFullPath. It then attaches a DownloadExtras holding a
 * report URL, the package name and version data. All of them except parseAppInfoWithUrl drop input
 * that lacks a download URL or file name. The report URL is built by WebActionHandler from the app
 * id, except in parseAppInfo, which takes callback_url as given. The parsers signal bad input by
 * returning null, and only handleDownloadUri starts a download itself.
 */
package app.jsbridge;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.tools.LOG;

import app.util2.StringUtil;

import web.WebNavigator;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import download.DownloadExtras;
import download.DownloadInfo2;
import download.AutoDownloadFlags;

/**
 * 下载信息解析与 URI 下载调度。
 */
public class DownloadHelper {

    /**
     * 解析下载 JSON 为 DownloadInfo2。
     */
    public static final DownloadInfo2 parseDownloadInfo(String jsonData) {
        // Empty input returns null before any parsing.
        if (StringUtil.isEmpty(jsonData)) {
            return null;
        }
        DownloadInfo2 downloadInfo = null;
        try {
            JSONObject json = new JSONObject(jsonData);
            // optString yields an empty string for a missing key, so absent fields do not throw;
            // only url and file are checked below.
            String apkUrl = json.optString("url");
            String fileName = json.optString("file");
            String pk = json.optString("pk");
            String showName = json.optString("name");
            String iconUrl = json.optString("icon");
            String apkSize = json.optString("size");
            String appId = json.optString("appid");
            // Both url and file must be non-empty and non-blank, so a file name of three spaces is
            // rejected.
            if (TextUtils.isEmpty(apkUrl) || TextUtils.isEmpty(fileName) || (StringUtil.isBlank(apkUrl) || StringUtil.isBlank(fileName))) {
                return null;
            }
            String fullName = getFullPath(fileName);
            String reportUrl = WebActionHandler.buildApkReportUrl(appId);
            DownloadExtras apkInfo = new DownloadExtras();
            // The version string is empty and the version code 0 here, because this JSON carries
            // neither.
            apkInfo.setApkInfo(reportUrl, pk, "", 0, false, true, true);
            apkInfo.putParam("appId", appId);
            downloadInfo = new DownloadInfo2(6, fullName, apkUrl, iconUrl, fileName, apkSize, 0, showName, true);
            downloadInfo.extras = apkInfo;
        } catch (NullPointerException e) {
        } catch (JSONException e) {
            // Malformed JSON is logged and null is returned, since downloadInfo is only assigned
            // after every check passes.
            LOG.e(e);
        }
        return downloadInfo;
    }

    /**
     * 处理 Activity 调起下载时的 URI。
     */
    public static final void handleDownloadUri(Activity activity, String url) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        try {
            // The query must carry a numeric type. parseInt throws NumberFormatException on a
            // missing or non-numeric value, and the catch below swallows it, so nothing happens.
            Uri uri = Uri.parse(url);
            String strId = uri.getQueryParameter("id");
            String strType = uri.getQueryParameter("type");
            String appurl = uri.getQueryParameter("appurl");
            String appName = uri.getQueryParameter("appname");
            String fileName = uri.getQueryParameter("filename");
            String packageName = uri.getQueryParameter("packagename");
            String softIcon = uri.getQueryParameter("softicon");
            String versionCode = uri.getQueryParameter("versionCode");
            int type = Integer.parseInt(strType);
            // Type 1 only opens the market page; any other type downloads and needs both appurl
            // and filename.
            if (type == 1) {
                WebNavigator.open(activity, URL.URL_MARKET, true);
            } else {
                if (TextUtils.isEmpty(appurl) || TextUtils.isEmpty(fileName)) {
                    return;
                }
                String fullName = getFullPath(fileName);
                DownloadInfo2 downloadInfo = new DownloadInfo2(6, fullName, appurl, softIcon, fileName, "", -1, appName, true);
                String reportUrl = WebActionHandler.buildApkReportUrl(strId);
                DownloadExtras apkInfo = new DownloadExtras();
                // An empty versionCode becomes -1 and versionCode=57 gives 57, while a non-numeric
                // value ends in the NumberFormatException catch. The last flag is true only for
                // type 2.
                apkInfo.setApkInfo(reportUrl, packageName, "", StringUtil.isEmpty(versionCode) ? -1 : Integer.parseInt(versionCode), false, true, type == 2);
                apkInfo.putParam("appId", strId);
                downloadInfo.extras = apkInfo;
                // This path starts the download itself through AutoDownloadFlags, unlike the
                // parsers.
                AutoDownloadFlags.download(activity, downloadInfo);
            }
        } catch (NullPointerException e) {
        } catch (NumberFormatException e) {
        }
    }

    /**
     * 解析单个 App JSON 为 DownloadInfo2。
     */
    public static final DownloadInfo2 parseAppInfo(JSONObject jsonObj) {
        try {
            // getString throws for a missing downloadurl or filename_apk, and the catch turns that
            // into a null result; the remaining fields are optional.
            String apkUrl = jsonObj.getString("downloadurl");
            String apkName = jsonObj.getString("filename_apk");
            String showName = jsonObj.optString("softname");
            String pkgName = jsonObj.optString("packagename");
            int versionCode = jsonObj.optInt("versioncode");
            String iconUrl = jsonObj.optString("softicon");
            String apkSize = jsonObj.optString("size");
            String introduce = jsonObj.optString("introduce");
            String callbackUrl = jsonObj.optString("callback_url");
            String version = jsonObj.optString("version");
            DownloadExtras apkInfo = new DownloadExtras();
            // callback_url is used directly as the report URL here, not one built from an app id.
            apkInfo.setApkInfo(callbackUrl, pkgName, version, versionCode, false, true, true);
            String apkDownloadedUrl = getFullPath(apkName);
            DownloadInfo2 downloadInfo = new DownloadInfo2(6, apkDownloadedUrl, 0, apkUrl,
                    iconUrl, apkName, apkSize, "", "", introduce, versionCode, showName, true, apkInfo);
            return downloadInfo;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 从 JSON 解析 DownloadInfo2，并合并外部传入的 URL。
     */
    public static final DownloadInfo2 parseAppInfoWithUrl(JSONObject json, String url) {
        try {
            // The defaults make every key optional. IsInstall defaults to 1, so the installed
            // check stays on unless the page sends another value, while Is2Manager must be exactly
            // 1 to set the guide flag.
            String apkName = json.optString("ApkName", "");
            String showName = json.optString("ShowName", "");
            String iconUrl = json.optString("IconUrl", "");
            String apkSize = json.optString("ApkSize", "");
            int versionCode = json.optInt("versioncode");
            String pkgName = json.optString("ApkPackageName", "");
            String checkInstalledStr = json.optString("IsInstall", "1");
            String isGuid = json.optString("Is2Manager", "");
            String id = json.optString("id", "");
            String version = json.optString("version");
            boolean checkInstalled = checkInstalledStr.equals("1");
            boolean isGuide = isGuid.equals("1");
            String apkDownloadedUrl = getFullPath(apkName);
            String reportUrl = WebActionHandler.buildApkReportUrl(id);
            DownloadExtras apkInfo = new DownloadExtras();
            apkInfo.setApkInfo(reportUrl, pkgName, version, versionCode, false, checkInstalled, isGuide);
            apkInfo.putParam("appId", id);
            // The download URL comes from the url argument rather than the JSON, so callers can
            // pair the app data with a URL read from another key.
            DownloadInfo2 downloadInfo = new DownloadInfo2(6, apkDownloadedUrl, 0, url, iconUrl,
                    apkName, apkSize, "", "", "", versionCode, showName, true, apkInfo);
            return downloadInfo;
        } catch (NullPointerException e) {
        }
        // Reached after a NullPointerException, for example when json is null.
        return null;
    }

    /**
     * Bundle counterpart of parseDownloadInfo with its own key names; a null bundle, or a blank
     * URL or FileName, returns null.
     */
    public static final DownloadInfo2 parseBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        DownloadInfo2 downloadInfo = null;
        try {
            String url = bundle.getString("URL");
            String filename = bundle.getString("FileName");
            String packageName = bundle.getString("PackageName");
            String showName = bundle.getString("ShowName");
            String iconUrl = bundle.getString("IconURL");
            String apkSize = bundle.getString("ApkSize");
            String id = bundle.getString("Id");
            if (StringUtil.isBlank(url) || StringUtil.isBlank(filename)) {
                return null;
            }
            String apkDownloadedUrl = getFullPath(filename);
            String reportUrl = WebActionHandler.buildApkReportUrl(id);
            DownloadExtras apkInfo = new DownloadExtras();
            apkInfo.setApkInfo(reportUrl, packageName, "", 0, false, true, true);
            apkInfo.putParam("appId", id);
            downloadInfo = new DownloadInfo2(6, apkDownloadedUrl, url, iconUrl, filename, apkSize, 0, showName, true);
            downloadInfo.extras = apkInfo;
        } catch (NullPointerException e) {
        }
        return downloadInfo;
    }

    public static final String getFullPath(String fileName) {
        // Only the last path segment is kept, so a/b/app.apk and app.apk map to the same download
        // path; null is passed through to FileDownloadConfig as is.
        return FileDownloadConfig.getDownloadFullPath(fileName == null ? null : new File(fileName).getName());
    }
}
