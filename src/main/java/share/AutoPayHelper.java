/*
 * Handles an auto-pay sign-up flow and reports its outcome back to a web page. startAutoPay
 * decrypts a payload from the server and, for the alipay type, opens it as a view intent through
 * openAlipay, which records the sign-up in the shared static fields payPending and payPlatform.
 * When the app is called back with a URI, handleIntentCallback and handlePayCallback read its
 * ireader-scheme query parameters and call javascript:alipaySign with 1 or 0. notifyPayResult is
 * the fallback: it reports a still-pending sign-up as 0, to the page or by broadcast, and then
 * clears the shared state, so it only has something to report after openAlipay has set that state.
 */
package share;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

import app.util2.RsaUtils;

import org.json.JSONObject;

public class AutoPayHelper {
    public static final String PLATFORM_WEIXIN = "weixin";
    public static final String PLATFORM_ALIPAY = "alipay";
    public static final String SCHEME_IREADER = "ireader";

    /**
     * Set by openAlipay and reset if the launch throws or after notifyPayResult reports; while
     * false, notifyPayResult does nothing.
     */
    public static boolean payPending = false;
    /**
     * Empty when no sign-up is in flight; isWeixinPaying and isAlipayPaying compare it with the
     * PLATFORM_ constants.
     */
    public static String payPlatform = "";

    public static void startAutoPay(JSONObject json) {
        try {
            // optString returns the empty default for an absent key, so a missing ChargingType
            // simply matches no platform below.
            String encryptedData = json.optString("Charging", "");
            String platform = json.optString("ChargingType", "");
            String content = null;
            try {
                // A decryption failure is logged and leaves content null, which ends the method
                // before any platform is opened.
                content = RsaUtils.decryptByPublicKey(encryptedData,
                        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNmfyIOtU73DFoqN7XHuo9hnBPGVOitnaVf91YNrXwTJLl7pxmRWA0OEd2RWNC/1ajL4Afal4l8kfMMkfLk5ZW884DS6RUiB0rDbvR9B0+3nsEBOfMae7AazP4bj5RlL8SE6trQ/jZqiSa/zHrkAw0viKpIZGB73/4V8GiMITW3QIDAQAB");
            } catch (Exception e) {
                LOG.e(e);
            }
            if (content == null)
                return;

            // Only the alipay type acts; any other ChargingType, weixin included, is dropped after
            // decryption.
            if (platform.equals(PLATFORM_ALIPAY)) {
                openAlipay(content);
            }
        } catch (Throwable th) {
            LOG.E("json", "signToPay error");
        }
    }

    public static boolean isWeixinPaying() {
        return payPlatform.equals(PLATFORM_WEIXIN);
    }

    public static void sendWeixinSignBroadcast() {
        Intent weixinSignIntent = new Intent("com.torbedor.iReader.RECEIVER_AUTO_PAY_SIGN_WX");
        APP.getAppContext().sendBroadcast(weixinSignIntent);
    }

    public static void sendAlipaySignBroadcast() {
        Intent weixinSignIntent = new Intent("com.torbedor.iReader.RECEIVER_AUTO_PAY_SIGN_ZHIFUBAO");
        APP.getAppContext().sendBroadcast(weixinSignIntent);
    }

    public static final void openAlipay(String url) {
        // If parsing the URI or starting the activity throws, both fields are reset in the catch
        // block, so notifyPayResult later reports nothing.
        payPending = true;
        payPlatform = PLATFORM_ALIPAY;
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            APP.startActivity(intent);
        } catch (Throwable th) {
            payPending = false;
            payPlatform = "";
        }
    }

    public static boolean isAlipayPaying() {
        return payPlatform.equals(PLATFORM_ALIPAY);
    }

    public static String getJsCallback(Uri uri, String scheme) {
        String ret = "";

        if (uri == null)
            return ret;

        // Only URIs with the ireader scheme are read; a null or other scheme yields an empty
        // string.
        if (!TextUtils.isEmpty(scheme) && scheme.equals(SCHEME_IREADER)) {
            ret = uri.getQueryParameter("jscallback");
            // The jscallback value must itself be an http or https URL; a missing parameter comes
            // back null and isWebUrl rejects it too.
            if (!isWebUrl(ret)) {
                ret = "";
            }
        }

        return ret;
    }

    private static boolean isWebUrl(String url) {
        if (TextUtils.isEmpty(url))
            return false;
        // Trimmed first and compared ignoring case, so " HTTPS:..." passes while a javascript:
        // scheme does not.
        String urlScheme = Uri.parse(url.trim()).getScheme();
        return "http".equalsIgnoreCase(urlScheme) || "https".equalsIgnoreCase(urlScheme);
    }

    public static boolean isPaySuccess(Uri uri) {
        // Only the exact value T counts as success; a missing parameter, lowercase t or anything
        // else counts as failure.
        boolean isSuccess = "T".equals(uri.getQueryParameter("is_success"));
        return isSuccess;
    }

    public static void handlePayCallback(Uri uri, final AbsDownloadWebView webView) {
        String scheme = uri.getScheme();
        String jsCallback = getJsCallback(uri, scheme);
        if (!TextUtils.isEmpty(jsCallback)) {
            if (webView == null)
                return;
            // The callback page loads first, then alipaySign runs 3000 ms later, e.g. is_success=T
            // gives alipaySign(1).
            webView.loadUrl(URL.appendURLParam(jsCallback));
            boolean isSuccess = isPaySuccess(uri);
            int result = isSuccess ? 1 : 0;
            webView.postDelayed(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:alipaySign(" + result + ")");
                }
            }, 3000);
        }
    }

    // Reports a pending sign-up as not completed, either to the page or by broadcast
    public static void notifyPayResult(AbsDownloadWebView webView) {
        if (!payPending)
            return;

        if (TextUtils.isEmpty(payPlatform))
            return;

        if (isWeixinPaying()) {
            if (webView != null) {
                webView.loadUrl("javascript:weixinSign(0)");
            } else {
                AutoPayHelper.sendWeixinSignBroadcast();
            }
        } else if (isAlipayPaying()) {
            if (webView != null) {
                webView.loadUrl("javascript:alipaySign(0)");
            } else {
                AutoPayHelper.sendAlipaySignBroadcast();
            }
        }
        // Clearing both fields makes any repeat call a no-op until openAlipay runs again.
        payPending = false;
        payPlatform = "";
    }

    public static void handleIntentCallback(Intent intent, final AbsDownloadWebView webView) {
        String scheme = intent.getScheme();
        final Uri uri = intent.getData();
        String jsCallback = getJsCallback(uri, scheme);
        if (!TextUtils.isEmpty(jsCallback)) {
            final boolean isSuccess = isPaySuccess(uri);
            final int result = isSuccess ? 1 : 0;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:alipaySign(" + result + ")");
                }
            });
        } else {
            // With no valid callback, including an intent without data, the page is still told
            // alipaySign(0).
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:alipaySign(0)");
                }
            });
        }
    }

}
