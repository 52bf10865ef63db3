/*
 * Builds the OkHttpClient for image downloads with a 15-second connect timeout and a 30-second
 * read timeout; each createClient call builds a new client.
 */
package imageloader;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 图片下载使用的 OkHttpClient
 */
public class RequestListener {
    public static final int CONNECT_TIMEOUT_SECONDS = 15;
    public static final int READ_TIMEOUT_SECONDS = 30;

    public static OkHttpClient createClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }
}
