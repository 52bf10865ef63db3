/*
 * Lets JavaScript in the page talk to the app through the methods marked @JavascriptInterface.
 * Most of them take a JSON data string and the name of a JS function, then answer by calling that
 * function through callJS, usually with a status of "1" or "0" followed by a message or a payload.
 * Work that touches views, dialogs or activities is moved to the main thread with WebView.post or
 * executeInMain, and the location lookup runs on a background executor. The three ad engines and
 * the loading dialog are kept in fields, created on first use and reused by later calls. Getters
 * for user credentials return them only when isOwnPage finds that the current page is on the video
 * service's host.
 */
package com.draralio.sdk.ui.web;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.draralio.sdk.common.entity.LocationInfo;
import com.draralio.sdk.common.net.YLCommonRequest;
import com.draralio.sdk.common.net.YLICallBack;
import com.draralio.sdk.common.ui.dialog.LoadingDialog;
import com.draralio.sdk.common.util.ExecutorUtil;
import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.common.util.FSString;
import com.draralio.sdk.common.util.FSUdid;
import com.draralio.sdk.common.util.LocationUtil;
import com.draralio.sdk.data.entity.PlayData;
import com.draralio.sdk.data.net.Urls;
import com.draralio.sdk.data.user.YLUser;
import com.draralio.sdk.player.ylplayer.YLPlayerConfig;
import com.draralio.sdk.ui.video.VideoActivity;
import com.draralio.sdk.uibase.ui.widget.VideoEnabledWebView;
import com.draralio.sdk.ylad.YLAdSimpleListener;
import com.draralio.sdk.ylad.constant.YLAdConstants;
import com.draralio.sdk.ylad.engine.IYLAdEngine;
import com.draralio.sdk.ylad.entity.ExtraData;
import com.draralio.sdk.ylad.entity.YLAdEntity;
import com.draralio.sdk.ylad.service.AdEngineService;
import com.draralio.sdk.ylad.util.YLAdJumpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {

    private static final String TAG = "JsBridge";

    /**
     * Gives videojump and closePage the Activity that hosts the page.
     */
    private JsBridgeOwner mOwner;

    /**
     * The page whose JavaScript calls in, and the target of every callJS call. Its thread runs the
     * posted work.
     */
    private final VideoEnabledWebView mWebView;

    /**
     * Each engine is created on its first trigger and reset on later ones, so one instance per ad
     * kind lives as long as this bridge.
     */
    private IYLAdEngine fullEngine, engine, interstitialEngine;

    /**
     * The reward and full-screen flows share this one loading dialog. It is created on first use
     * with the WebView's context.
     */
    private Dialog dialog;

    /**
     * Returns the url as it is, with nothing appended.
     */
    public static String appendParameter(String url) {
        return url;
    }

    public JsBridge(JsBridgeOwner owner, VideoEnabledWebView webview) {
        mOwner = owner;
        mWebView = webview;
    }

    //调用JS
    public void callJS(final String funName, final String... args) {
        // Posting keeps the script evaluation on the WebView's thread even when the caller is the
        // JS bridge thread or a background executor.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("javascript:");
                stringBuilder.append(funName);
                stringBuilder.append("(");
                // Each argument becomes a quoted JS string. For example, callJS("cb", "1", "it's")
                // builds javascript:cb('1','it\'s'), and with no args it builds javascript:cb().
                if (args != null && args.length > 0) {
                    for (int i = 0; i < args.length; i++) {
                        if (i != 0) {
                            stringBuilder.append(",");
                        }
                        // escape so the argument stays inside its single-quoted JS string literal
                        String arg = String.valueOf(args[i]).replace("\\", "\\\\").replace("'", "\\'")
                                .replace("\n", "\\n").replace("\r", "\\r");
                        stringBuilder.append("'");
                        stringBuilder.append(arg);
                        stringBuilder.append("'");
                    }
                }
                stringBuilder.append(")");
                FSLogcat.e("JsBridge_callBack", stringBuilder.toString());

                if (mWebView == null) {
                    return;
                }

                // evaluateJavascript exists from KitKat on and does not navigate. Older versions
                // run the same javascript: URL through loadUrl instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebView.evaluateJavascript(stringBuilder.toString(), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                        }
                    });
                } else {
                    mWebView.loadUrl(stringBuilder.toString());
                }

            }
        });
    }

    @JavascriptInterface
    public void getDeviceInfo(final String data, final String callBack) {
        // The data argument is only logged. The reply is always "1", "success" and the device info
        // as JSON.
        FSLogcat.e(TAG, data + " " + callBack);
        DeviceInfo info = DeviceInfo.getInstance();
        callJS(callBack, "1", "success", new Gson().toJson(info));
    }

    @JavascriptInterface
    public void getDeviceRealTimeInfo(final String data, final String callBack) {
        FSLogcat.e(TAG, data + " " + callBack);
        // The location lookup runs off the main thread. callJS then posts the reply back to the
        // WebView by itself.
        ExecutorUtil.instance.execute(new Runnable() {
            @Override
            public void run() {
                LocationInfo location = LocationUtil.getLocationInfo(mWebView.getContext());
                callJS(callBack, "1", "success", new Gson().toJson(location.getLocation()));
            }
        });
    }

    @JavascriptInterface
    public void onDownloadAdTrigger(final String data, final String callBack) {
        FSLogcat.e(TAG, data + " " + callBack);
        ExecutorUtil.instance.executeInMain(new Runnable() {
            @Override
            public void run() {
                // data must be JSON with at least a url. If it is null or the url is empty, the
                // page gets "0", "data is error" and nothing is downloaded.
                H5Down down = new Gson().fromJson(data, H5Down.class);
                if (down == null || TextUtils.isEmpty(down.getUrl())) {
                    callJS(callBack, "0", "data is error");
                    return;
                }

                final YLAdEntity adEntity = new YLAdEntity();
                ExtraData extraData = new ExtraData();
                extraData.setClktype(down.getClktype());
                extraData.setDown(down.getDown());
                adEntity.setExtraData(extraData);

                YLAdEntity.Material material = new YLAdEntity.Material();

                // These headers make the download request look as if the page made it. Referer
                // carries the full page URL and Origin carries only its host, and both are skipped
                // when the WebView has no URL.
                HashMap<String, String> header = adEntity.getHeader();
                header.put("X-Requested-With", mWebView.getContext().getPackageName());
                header.put("Accept", "*/*");
                String url = mWebView.getUrl();
                if (!TextUtils.isEmpty(url)) {
                    String host = FSString.getHost(url);
                    if (!TextUtils.isEmpty(host)) {
                        header.put("Origin", host);
                    }
                    header.put("Referer", url);
                }
                header.put("Accept-Encoding", "gzip,deflate");
                header.put("Accept-Language", "zh-CN,zh;q=0.9,en-US;q=0.8,en;q=0.7");

                material.setDownloadUrl(down.getUrl());
                material.setTitle(down.getTitle());
                material.setSubTitle(down.getSubTitle());
                material.setIcon(down.getIcon());

                ArrayList<YLAdEntity.Material> materials = new ArrayList<>();
                materials.add(material);
                adEntity.setMaterials(materials);

                // The download is queued as a separate main-thread task, so the "success" sent
                // below only means the download was handed off, not that it finished.
                ExecutorUtil.instance.executeInMain(new Runnable() {
                    @Override
                    public void run() {
                        YLAdJumpUtil.download(mWebView.getContext(), adEntity);
                    }
                });

                callJS(callBack, "1", "success");
            }
        });
    }

    @JavascriptInterface
    public void onRewardVideoAdTrigger(final String data, final String callBack) {
        if (mWebView != null) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Reusing the engine means a second trigger resets the first request instead
                    // of running two of them side by side.
                    if (engine == null) {
                        engine = AdEngineService.instance.createEngine(YLAdConstants.AdName.REWARD_VIDEO);
                    } else {
                        engine.reset();
                    }
                    // The listener is replaced on every trigger, so only the latest callBack name
                    // hears the result: "0" when the request fails and "1" when the video's time
                    // is over.
                    engine.setAdListener(new YLAdSimpleListener() {
                        @Override
                        public void onError(int adType, YLAdEntity adEntity, int code, String message) {
                            FSLogcat.e(TAG, "激励视频，请求失败");
                            callJS(callBack, "0");
                            dialog.dismiss();
                        }

                        @Override
                        public void onTimeOver(int videoType, boolean isPlayOver, YLAdEntity adEntity) {
                            super.onTimeOver(videoType, isPlayOver, adEntity);
                            FSLogcat.e(TAG, "播放完成");
                            callJS(callBack, "1");
                            dialog.dismiss();
                        }
                    });

                    // The dialog is shown before the request starts, and both listener outcomes
                    // dismiss it.
                    if (dialog == null) {
                        dialog = new LoadingDialog(mWebView.getContext());
                    }
                    dialog.show();
                    engine.request(mWebView);
                }
            });
        }
    }

    @JavascriptInterface
    public void onFullScreenADTrigger(final String data, final String callBack) {
        if (mWebView != null) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Works like the reward flow, except that the listener only dismisses the
                    // loading dialog. The page gets no callback for this ad.
                    if (fullEngine == null) {
                        fullEngine = AdEngineService.instance.createEngine(YLAdConstants.AdName.FULL_SCREEN);
                    } else {
                        fullEngine.reset();
                    }
                    fullEngine.setAdListener(new YLAdSimpleListener() {
                        @Override
                        public void onError(int adType, YLAdEntity adEntity, int code, String message) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onSuccess(int adType, boolean isCache, YLAdEntity adEntity) {
                            super.onSuccess(adType, isCache, adEntity);
                            dialog.dismiss();
                        }
                    });

                    if (dialog == null) {
                        dialog = new LoadingDialog(mWebView.getContext());
                    }
                    dialog.show();
                    fullEngine.request(mWebView);

                }
            });
        }
    }

    @JavascriptInterface
    public void onInterstitialADTrigger(final String data, final String callBack) {
        if (mWebView != null) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // No loading dialog and no listener are set here. The engine is only created
                    // or reset, then asked to request.
                    if (interstitialEngine == null) {
                        interstitialEngine = AdEngineService.instance.createEngine(YLAdConstants.AdName.H5_INTERSTITIAL);
                    } else {
                        interstitialEngine.reset();
                    }
                    interstitialEngine.request(mWebView);

                }
            });
        }
    }

    @JavascriptInterface
    public void onSendH5Request(String data, final String callBack) {
        FSLogcat.e(TAG, data + " " + callBack);
        try {
            // The JSON needs a "url" key. If the key is missing or the JSON is malformed, a
            // JSONException is thrown and the page gets "0", "data format error". An empty url
            // sends nothing back.
            JSONObject jsonObject = new JSONObject(data);
            String url = jsonObject.getString("url");
            if (!TextUtils.isEmpty(url)) {
                // On success the response body is passed as the second argument after "1". On
                // onError the message follows "0".
                YLCommonRequest.request.requestGet(url, null, new YLICallBack<String>() {
                    @Override
                    public void onSuccess(String data) {
                        callJS(callBack, "1", data);
                    }

                    @Override
                    public void onErrorWithInfo(int httpCode, String url, String ylCode, String logID, String msg) {

                    }

                    @Override
                    public void onError(int httpCode, String ylCode, String msg) {
                        callJS(callBack, "0", msg);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callJS(callBack, "0", "data format error");
        }

    }

    @JavascriptInterface
    public void onRecommendVideoInfo(final String data, String callBack) {
        FSLogcat.e(TAG, data + "  " + callBack);
        // Nothing happens unless the JSON holds a non-empty video_id, which then opens the video
        // screen.
        ExecutorUtil.instance.executeInMain(new Runnable() {
            @Override
            public void run() {
                WebVideoEntity entity = new Gson().fromJson(data, WebVideoEntity.class);
                if (entity != null && !TextUtils.isEmpty(entity.video_id)) {
                    VideoActivity.start(mWebView.getContext(), entity.video_id);
                }
            }
        });
    }

    @JavascriptInterface
    public boolean videojump(final String src) {
        if (!TextUtils.isEmpty(src)) {
            ExecutorUtil.instance.executeInMain(new Runnable() {
                @Override
                public void run() {
                    String url;
                    try {
                        JSONObject object = new JSONObject(src);
                        url = (String) object.get("src");
                        // The device udid is appended as a query parameter. For example, "a.html"
                        // becomes "a.html?udid=…" and "a.html?x=1" becomes "a.html?x=1&udid=…".
                        url += (url.contains("?") ? "&" : "?") + "udid=" + FSUdid.getInstance().get();
                        WebActivity.start(mOwner.getHostActivity(), url, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public String getUDID(String __) {
        return FSUdid.getInstance().get();
    }

    @JavascriptInterface
    public void onVideoStart(String msg) {
        FSLogcat.e(TAG, msg);
        // The video_id and title are read from msg. Only the id reaches the player callback,
        // tagged "PAGE_WEB". When no callback is configured, the event is only logged.
        WebVideoEntity entity = new Gson().fromJson(msg, WebVideoEntity.class);
        if (entity != null) {
            PlayData data = new PlayData(entity.video_id);
            data.setTitle(entity.title);
            if (YLPlayerConfig.config().getPlayerCallBack() != null) {
                YLPlayerConfig.config().getPlayerCallBack().onStart("PAGE_WEB", data.getVideoId(), null);
            }
        }
    }

    @JavascriptInterface
    public void onVideoPause(String msg) {
        FSLogcat.e(TAG, msg);
        // Same flow as onVideoStart, reported through onPause.
        WebVideoEntity entity = new Gson().fromJson(msg, WebVideoEntity.class);
        if (entity != null) {
            PlayData data = new PlayData(entity.video_id);
            data.setTitle(entity.title);
            if (YLPlayerConfig.config().getPlayerCallBack() != null) {
                YLPlayerConfig.config().getPlayerCallBack().onPause("PAGE_WEB", data.getVideoId(), null);
            }
        }
    }

    @JavascriptInterface
    public void onVideoFinish(String msg) {
        FSLogcat.e(TAG, msg);
        // Same flow as onVideoStart, reported through onComplete.
        WebVideoEntity entity = new Gson().fromJson(msg, WebVideoEntity.class);
        if (entity != null) {
            PlayData data = new PlayData(entity.video_id);
            data.setTitle(entity.title);
            if (YLPlayerConfig.config().getPlayerCallBack() != null) {
                YLPlayerConfig.config().getPlayerCallBack().onComplete("PAGE_WEB", data.getVideoId(), null);
            }
        }

    }

    @JavascriptInterface
    public void onVideoPrepare(String msg) {
        FSLogcat.e(TAG, msg);
        WebVideoEntity entity = new Gson().fromJson(msg, WebVideoEntity.class);
        if (entity != null) {
            PlayData data = new PlayData(entity.video_id);
            data.setTitle(entity.title);
        }
    }

    @JavascriptInterface
    public void onVideoError(String msg) {
        FSLogcat.e(TAG, msg);
        // Same flow as onVideoStart, reported through onError.
        WebVideoEntity entity = new Gson().fromJson(msg, WebVideoEntity.class);
        if (entity != null) {
            PlayData data = new PlayData(entity.video_id);
            data.setTitle(entity.title);
            if (YLPlayerConfig.config().getPlayerCallBack() != null) {
                YLPlayerConfig.config().getPlayerCallBack().onError("PAGE_WEB", data.getVideoId(), null);
            }
        }
    }

    /**
     * Only logs the event. Nothing else reacts to it.
     */
    @JavascriptInterface
    public void upSlide(String msg) {
        FSLogcat.e(TAG, "upSlide");
    }

    @JavascriptInterface
    public void downSlide(String msg) {
        FSLogcat.e(TAG, "downSlide");
    }

    @JavascriptInterface
    public void clickLike() {
        FSLogcat.e(TAG, "clickLike");
    }

    @JavascriptInterface
    public void cancleClickLike() {
        FSLogcat.e(TAG, "cancleClickLike");
    }

    @JavascriptInterface
    private void onRecommendVideoInfo(final String json) {
    }

    @JavascriptInterface
    public void invoke(final String json) {
        // A type of "web" opens the id as a page URL, and "video" opens it as a video id. A null
        // entity or any other type is only logged.
        com.draralio.sdk.ui.web.JsEntity entity = new Gson().fromJson(json, com.draralio.sdk.ui.web.JsEntity.class);
        if (entity != null && "web".equals(entity.getType())) {
            WebActivity.start(mWebView.getContext(), entity.getId(), "");
        } else if (entity != null && "video".equals(entity.getType())) {
            VideoActivity.start(mWebView.getContext(), entity.getId());
        } else {
            FSLogcat.e(TAG, "js call invoke error,type is null or illegal");
        }
    }

    @JavascriptInterface
    public void clearCache(String param) {
        if (mWebView != null) {
            // Detaching both clients and turning JavaScript off stops the page from running
            // scripts after this. clearCache(true) also removes the cached files on disk.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.setWebChromeClient(null);
                    mWebView.setWebViewClient(null);
                    mWebView.getSettings().setJavaScriptEnabled(false);//disable javascript
                    mWebView.clearCache(true);
                }
            });
        }
    }

    @JavascriptInterface
    public void closePage(String unused) {
        // Finishes the host Activity, which closes this page. It does nothing when the owner or
        // its Activity is null.
        if (mOwner != null && mOwner.getHostActivity() != null) {
            mOwner.getHostActivity().finish();
        }
    }

    @JavascriptInterface
    public String getUser() {
        // Returns an empty string, not null, when the page is on another host.
        return isOwnPage() ? YLUser.getInstance().getUserJson() : "";
    }

    @JavascriptInterface
    public String getYltoken() {
        String token = "";
        // Both a logged-in user and a same-host page are required. Otherwise the empty default is
        // returned.
        if (YLUser.getInstance().isLogin() && isOwnPage()) {
            token = YLUser.getInstance().getUser().getYltoken();
        }
        return token;
    }

    @JavascriptInterface
    public String getPhoneHash() {
        String token = "";
        // Same checks as getYltoken, but returns the phone hash.
        if (YLUser.getInstance().isLogin() && isOwnPage()) {
            token = YLUser.getInstance().getUser().getMhash();
        }
        return token;
    }

    @JavascriptInterface
    public String getUserParams() {
        // mhash and yltoken come back empty for other hosts or logged-out users, while udid is
        // always filled. Gson uses the Params field names as the JSON keys.
        Params params = new Params();
        params.mhash = getPhoneHash();
        params.yltoken = getYltoken();
        params.udid = getUDID("");
        return new Gson().toJson(params);
    }

    /**
     * 当前页面与视频服务(Urls.getHost())同源时才交出用户凭据; 网址在主线程读取
     */
    private boolean isOwnPage() {
        // mWebView.getUrl() is read through a FutureTask run on the main thread. url.get() then
        // blocks the calling thread until that task has run.
        FutureTask<String> url = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() {
                return mWebView.getUrl();
            }
        });
        ExecutorUtil.instance.executeInMain(url);
        try {
            String host = FSString.getHost(url.get());
            // Only the hosts are compared, so any path or query on the same host counts as the
            // page's own. A null host, or any exception while waiting or parsing, gives false.
            return host != null && host.equals(FSString.getHost(Urls.getHost()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the "videoid" key from msg. It returns null for empty input, malformed JSON or a
     * non-string value, because every exception is caught.
     */
    private String getVideoId(String msg) {
        String videoId = null;
        if (!TextUtils.isEmpty(msg)) {
            try {
                JSONObject object = new JSONObject(msg);
                videoId = (String) object.get("videoid");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return videoId;
    }

    /**
     * Serialized by getUserParams. Its field names are the JSON keys the page reads.
     */
    class Params {
        String mhash;
        String udid;
        String yltoken;
    }

    /**
     * The hosting screen implements this. The bridge uses it only to reach the host Activity.
     */
    public interface JsBridgeOwner {

        Activity getHostActivity();

        Fragment getFragment();

        WebView getWebView();

    }
}
