/*
 * Rewrites each outgoing request: the body becomes a JSON AppRequest carrying channel, sign, check
 * and data, and session headers are added. intercept reads the token, the current time and the
 * CHANNEL_NAME metadata once and passes the same values to encrypt and to the headers. Because of
 * this, sign, check and both session headers all come from a single timestamp.
 */
package com.seltalia.fairyland.net;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.seltalia.fairyland.MintsApplication;
import com.seltalia.fairyland.manager.UserManager;
import com.seltalia.fairyland.mvp.model.AppRequest;
import com.seltalia.fairyland.utils.AESUtils;
import com.seltalia.fairyland.utils.Base64;
import com.torbedor.iReader.tools.MD5;
import com.seltalia.library.utils.CommonUtils;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class OkHttpInterceptor implements Interceptor {

    private String aesKey = "";


    public OkHttpInterceptor(String aesKey) {
        this.aesKey = aesKey;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        String tokenID = UserManager.getInstance().getTokenID();
        long time = System.currentTimeMillis();
        String channel = CommonUtils.getAppMetaData(MintsApplication.getContext(), "CHANNEL_NAME");
        Request request = chain.request();
        // The body is wrapped first and the headers go onto the rebuilt request. addHeader
        // appends, so any header of the same name already present stays alongside these.
        request = encrypt(request, tokenID, time, channel);
        // The channel header is sent raw, while the body's channel gets an android_ prefix. Both
        // session headers encode the same millisecond time, one as MD5 and one as Base64 of its
        // UTF-8 text.
        request = request.newBuilder()
                .addHeader("version", "1.0.0")
                .addHeader("token", tokenID)
                .addHeader("channel", channel)
                .addHeader("new-session", MD5.GetMD5Code(String.valueOf(time)))
                .addHeader("last-session", Base64.encode(String.valueOf(time).getBytes("UTF-8")))
                .build();
        return chain.proceed(request);
    }

    // Wraps the body into a signed AppRequest; bodies of "common/" urls are sent unencrypted
    private Request encrypt(Request request, String tokenID, long time, String channel) throws IOException {
        boolean isSign = true;
        String url = request.url().toString();
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("common/"))
                isSign = false;
        }
        RequestBody requestBody = request.body();
        if (null != requestBody) {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            Charset charset = Charset.forName("UTF-8");
            MediaType contentType = requestBody.contentType();
            if (null != contentType)
                charset = contentType.charset(charset);
            String valueStr = buffer.readString(charset);
            // Keeps the plaintext so that check hashes the body as it was before encryption.
            String checkStr = valueStr;
            if (isSign) {
                // An empty body is not encrypted, so its data goes out as an empty string.
                if (!TextUtils.isEmpty(valueStr)) {
                    String AesValue = AESUtils.encrypt(valueStr, aesKey);
                    valueStr = AesValue;
                }
            }

            channel = "android_" + channel;
            // For token t, channel x and time 5, requestSign is "t:android_x:5". sign is the MD5
            // of that string, and check is the MD5 of "t:android_x:5:" followed by the plaintext
            // body.
            String requestSign = tokenID + ":" + channel + ":" + time;
            String sign = MD5.GetMD5Code(requestSign);
            String check = MD5.GetMD5Code(requestSign + ":" + checkStr);
            AppRequest appRequest = new AppRequest();
            appRequest.setChannel(channel);
            appRequest.setSign(sign);
            appRequest.setCheck(check);
            appRequest.setData(valueStr);
            // This is RequestBody's static create, reached through the subclass; the JSON
            // AppRequest keeps the original content type.
            requestBody = MultipartBody.create(contentType, new Gson().toJson(appRequest));
            request = request.newBuilder()
                    .post(requestBody)
                    .build();
        }

        // A request without a body comes back unchanged and only receives the headers.
        return request;
    }
}
