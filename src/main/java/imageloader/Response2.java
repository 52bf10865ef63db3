/*
 * A Glide model loader that fetches a GlideUrl synchronously through an OkHttpClient, and hands
 * back the body stream of a successful response. The Factory gives each loader it builds the
 * client it was constructed with, so those loaders share that client's connection pool and
 * timeouts.
 */
package imageloader;

import com.torbedor.iReader.cache.glide.load.model.GlideUrl;
import com.torbedor.iReader.cache.glide.load.model.ModelLoader;
import com.torbedor.iReader.cache.glide.load.model.ModelLoaderFactory;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 经 OkHttp 取 GlideUrl 内容的加载器
 */
public class Response2 implements ModelLoader<GlideUrl, InputStream> {
    public final OkHttpClient client;

    public Response2(OkHttpClient client) {
        this.client = client;
    }

    /**
     * 非 2xx 应答抛 IOException; 返回的流由调用方关闭
     */
    @Override
    public InputStream load(GlideUrl model) throws IOException {
        // execute() runs the call on the calling thread and blocks until the response headers
        // arrive, so load must not be called on the main thread.
        Response response = client.newCall(new Request.Builder().url(model.toStringUrl()).build()).execute();
        // A failed or bodyless response is closed before the exception so its connection is
        // released; a successful one stays open because the returned stream reads from its body.
        if (!response.isSuccessful() || response.body() == null) {
            response.close();
            throw new IOException("HTTP " + response.code() + " " + model.toStringUrl());
        }
        return response.body().byteStream();
    }

    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        public final OkHttpClient client;

        public Factory(OkHttpClient client) {
            this.client = client;
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build() {
            return new Response2(client);
        }
    }
}
