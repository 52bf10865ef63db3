package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * WebView that keeps the page's registered download-progress callback (ApkMethod), so download
 * events of apps started from the page can be reported back to it.
 */
public class AbsDownloadWebView extends WebView {

    public ApkMethod mApkMethod;

    public AbsDownloadWebView(Context context) {
        super(context);
    }

    public AbsDownloadWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsDownloadWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void registerApkMethod(ApkMethod apkMethod) {
        mApkMethod = apkMethod;
    }

    public ApkMethod getRegisterApkMethod() {
        return mApkMethod;
    }

    /**
     * 网页注册的下载进度回调：callback 为 js 函数名，packageName 为空时对所有应用回调。
     */
    public static class ApkMethod {
        public String callback;
        public String packageName;

        public void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            callback = json.optString("Callback", "");
            packageName = json.optString("packName", "");
        }

        public boolean isValid() {
            return !TextUtils.isEmpty(callback);
        }
    }
}
