/*
 * Builds a GET from the base url plus query parameters and headers, and runs it asynchronously on
 * a shared OkHttp client with 10-second connect and read timeouts. Every outcome is handed to the
 * main thread. dataType walks the callback's class hierarchy to find its declared result type, and
 * parse uses that to either return the raw body or decode it with Gson. Bad urls, network
 * failures, non-2xx statuses and parse errors all go to onError, with -1 as the code when there is
 * no HTTP status.
 */
package com.draralio.sdk.common.net;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 视频/广告 SDK 的 GET 请求。结果在主线程回调: 回调的类型参数为 String 时给响应文本, 否则按该类型解析 JSON。
 */
public class YLCommonRequest {
    public static final YLCommonRequest request = new YLCommonRequest();

    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Gson mGson = new Gson();

    private YLCommonRequest() {
    }

    public <T> void requestGet(String url, Map<String, String> params, YLICallBack<T> callBack) {
        requestGet(url, params, callBack, null);
    }

    public <T> void requestGet(final String url, Map<String, String> params, final YLICallBack<T> callBack,
                               Map<String, String> header) {
        // A null or unparsable url is reported through onError instead of throwing.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            deliverError(callBack, -1, "url error: " + url);
            return;
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // addQueryParameter encodes each key and value and appends them to any query the
                // url already has.
                urlBuilder.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).get();
        if (header != null) {
            for (Map.Entry<String, String> e : header.entrySet()) {
                // Null keys or values are skipped; header() replaces any earlier value for the
                // same name.
                if (e.getKey() != null && e.getValue() != null) builder.header(e.getKey(), e.getValue());
            }
        }
        mClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(callBack, -1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String body;
                try {
                    // The whole body is read on OkHttp's worker thread, and the response is closed
                    // on both paths.
                    body = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    response.close();
                    deliverError(callBack, -1, e.getMessage());
                    return;
                }
                response.close();
                // For a failed status the body text becomes the error message; e.g. a 404 gives
                // onError(404, "404", body).
                if (!response.isSuccessful()) {
                    deliverError(callBack, code, body);
                    return;
                }
                // Without a callback, nothing is parsed once the request succeeds.
                if (callBack == null) return;
                final T data;
                try {
                    data = parse(body, callBack);
                } catch (Exception e) {
                    deliverError(callBack, code, "parse error: " + e.getMessage());
                    return;
                }
                mMain.post(() -> callBack.onSuccess(data));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T> T parse(String body, YLICallBack<T> callBack) {
        // E.g. an anonymous YLICallBack<Foo> subclass yields Foo, and the body is decoded with
        // Gson; YLICallBack<String>, or no resolvable type, returns the text unchanged.
        Type type = dataType(callBack.getClass());
        if (type == null || type == String.class) {
            return (T) body;
        }
        return mGson.fromJson(body, type);
    }

    /**
     * 回调类声明的数据类型(其父类或接口上的第一个具体类型参数)
     */
    private static Type dataType(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Type> candidates = new ArrayList<>();
            candidates.add(c.getGenericSuperclass());
            for (Type t : c.getGenericInterfaces()) candidates.add(t);
            for (Type t : candidates) {
                if (t instanceof ParameterizedType) {
                    Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
                    // Only concrete types count; a type variable such as T from a generic subclass
                    // is skipped, and the search moves up to the superclass.
                    if (arg instanceof Class || arg instanceof ParameterizedType) return arg;
                }
            }
        }
        return null;
    }

    private void deliverError(final YLICallBack<?> callBack, final int httpCode, final String msg) {
        if (callBack != null) {
            // The HTTP code is also passed as the second argument, in text form.
            mMain.post(() -> callBack.onError(httpCode, String.valueOf(httpCode), msg));
        }
    }
}
