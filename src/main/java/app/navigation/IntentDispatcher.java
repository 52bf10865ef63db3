/*
 * Runs client commands carried in an intent's data URI. The text after the scheme prefix is
 * URL-decoded, Base64-decoded when it does not start with a brace, and must parse as JSON. The
 * Data object, or the whole JSON when Data is missing, goes to WebActionHandler.handleJsAction on
 * the given activity or the current one.
 */
package app.navigation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import app.jsbridge.WebActionHandler;

/**
 * 外部 intent 带来的客户端命令: zhangyueireader://<命令> 与 androidzhangyueireader://<命令>,
 * 命令是 {"Action":..,"Data":{..}} 的 json(可 Base64 编码), 与网页命令(JavascriptAction)同样交给 WebActionHandler 执行。
 */
public class IntentDispatcher {
    public static final String SCHEME = "zhangyueireader://";
    public static final String SCHEME_ANDROID = "androidzhangyueireader://";

    /**
     * @param activity 执行命令的页面, 为 null 时用当前页面
     * @param args     预留参数
     */
    public static boolean dispatch(Activity activity, Intent intent, Object[] args) {
        // args is not used; this entry matches against SCHEME.
        return run(activity, intent, SCHEME);
    }

    public static boolean dispatchAndroidScheme(Intent intent) {
        return run(null, intent, SCHEME_ANDROID);
    }

    private static boolean run(Activity activity, Intent intent, String prefix) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null) {
            return false;
        }
        String command = parseCommand(uri.toString(), prefix);
        if (command == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(command);
            JSONObject data = json.optJSONObject("Data");
            WebActionHandler.handleJsAction(activity != null ? activity : APP.getCurrActivity(), null,
                    data != null ? data : json);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * 去掉 scheme 前缀后的命令 json; 不是 json 时按 Base64 解一次。解不出 json 返回 null。
     */
    public static String parseCommand(String url, String prefix) {
        // Only the URL is lowercased for the test, so an upper-case scheme in the URL still
        // matches, but the prefix itself must be lower case.
        if (TextUtils.isEmpty(url) || !url.toLowerCase().startsWith(prefix)) {
            return null;
        }
        String body = Uri.decode(url.substring(prefix.length())).trim();
        try {
            if (!body.startsWith("{")) {
                body = new String(Base64.decode(body, Base64.DEFAULT), "UTF-8").trim();
            }
            // Parsed only as a check: invalid JSON throws here, and the method returns null.
            new JSONObject(body);
            return body;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }
}
