/*
 * Fetches one URL with HttpRequest and stores the raw response through ResponseCache under a file
 * named from the URL's MD5. It then passes the body, gunzipped if needed, to its HttpCallback as
 * bytes or a String. execute() starts the request, and the listener's body event leads to
 * processResponse. An error event, a null body or an exception there calls the callback with
 * ResponseType.Error. cancel() sets a flag that makes later bodies be ignored. Tasks sort by
 * priority and then by the order number HttpTaskManager sets, so setOrder must run before tasks
 * are compared.
 */
package http;

import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import http.HttpListener.DataSource;

public class HttpTask implements Comparable<HttpTask> {

    public static final String CACHE_PREFIX = "http_";
    public String url;
    /**
     * 缓存文件路径
     */
    public String cachePath;
    /**
     * 缓存临时文件路径
     */
    public String tempPath;
    public HttpCallback callback;
    public HttpRequest client;
    public boolean canceled;
    public HttpListener listener;
    public ResponseCache cache;

    public boolean saveToCache;//为true时才调用cache.put
    public boolean useCache;

    public ResponseType responseType;
    /**
     * 由{@link HttpTaskManager}设置的序号，优先级相同时按序号排序
     */
    public Integer order;

    public static enum Priority {
        LOW, NORMAL, HIGH, IMMEDIATE
    }

    public HttpTask(String url, String cacheDir, ResponseType responseType) {
        this.responseType = responseType;
        this.url = url;
        this.saveToCache = true;
        this.useCache = true;
        // The key is the URL's MD5 as 32 lowercase hex digits, or empty for a null URL.
        String cacheKey = md5(url);

        File file = new File(cacheDir);
        if (!file.exists() || !file.isDirectory()) {
            // mkdir creates only the last directory level, so the directory stays missing if its
            // parent does not exist.
            file.mkdir();
        }
        // A trailing slash gives cacheDir + key with no prefix; otherwise the http_ prefix is
        // added: "/data/c" gives "/data/c/http_<key>", but "/data/c/" gives "/data/c/<key>".
        if (cacheDir.endsWith("/")) {
            this.cachePath = cacheDir + cacheKey;
        } else {
            this.cachePath = cacheDir + File.separator + CACHE_PREFIX + cacheKey;
        }
        // The response is written to this ".ip" file first and renamed to cachePath after the
        // write.
        this.tempPath = this.cachePath + ".ip";
    }

    public HttpTask(String url, String cacheDir, boolean saveToCache,
                    boolean loadFromCache, ResponseType responseType) {
        this(url, cacheDir, responseType);
        useCache = loadFromCache;
        this.saveToCache = saveToCache;
    }

    /**
     * 回调失败
     */
    private void reportError() {
        if (callback != null) {
            callback.onResult(this, ResponseType.Error, null, DataSource.Net);
        }
    }

    private boolean renameTempFile() {
        File tempFile = new File(tempPath);
        File bookFile = new File(cachePath);
        if (tempFile.exists()) {
            // The old cache file is deleted first because File.renameTo may fail when the target
            // exists; with no temp file, nothing is deleted and the rename returns false.
            bookFile.delete();
        }
        return tempFile.renameTo(bookFile);
    }

    public Priority getPriority() {
        return Priority.NORMAL;
    }

    public synchronized HttpListener getListener() {
        return listener;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isCached() {
        File file = new File(cachePath);
        return file.exists();
    }

    public void execute() {
        client = new HttpRequest();
        client.setListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(AbstractHttpRequest t, int event, Object obj) {
                // Event 0 reports an error, event 6 carries the body as a byte array, and other
                // events are ignored.
                switch (event) {
                    case 0:
                        reportError();
                        break;
                    case 6:
                        if (canceled) return;
                        if (obj == null) {
                            reportError();
                            return;
                        }
                        byte[] data = (byte[]) obj;
                        processResponse(data, DataSource.Net, client.getResponseHeaders());
                        break;
                }
            }
        });
        client.onDone();
        client.getNoCompress(url);
    }

    private void processResponse(byte[] data, DataSource source, Map<String, String> headers) {
        HttpResponse response = HttpResponse.fromBytes(data, headers);

        // The raw bytes, before any gzip decompression, are what is cached.
        if (saveToCache && (null != response)) {
            cache.put(tempPath, response);
            renameTempFile();
        }

        // Release runs before the cancel check, so canceled tasks reach it too.
        RequestListener.getInstance().release();

        if (isCanceled()) {
            return;
        }

        Object result = null;

        //gzip
        boolean isGzip = HttpUtil.isGzip(headers);
        LOG.I("HttpChannelCache", "Cache By Http isGzip" + isGzip);

        if (isGzip) {
            data = HttpUtil.decompress(data);
        }

        try {
            // Only Bytes and Strings produce a value; any other response type calls back with a
            // null result.
            switch (responseType) {
                case Bytes:
                    result = data;
                    break;
                case Strings:
                    // A charset the JVM does not support throws here and is reported through the
                    // catch as an error.
                    String charset = HttpUtil.getCharset(headers);
                    result = new String(data, charset);
                    break;
            }
            if (callback != null) {
                callback.onResult(this, responseType, result, source);
            }
        } catch (Exception e) {
            reportError();
        }
    }

    public void cancel() {
        if (client != null) {
            client.cancel();
        }
        client = null;
        // This flag stops delivery: both the body handler and processResponse check it.
        canceled = true;
    }

    public synchronized void setCallback(HttpCallback callback) {
        this.callback = callback;
    }

    public void disableSaveToCache() {
        this.saveToCache = false;
    }

    public void disableUseCache() {
        this.useCache = false;
    }

    public synchronized HttpCallback getCallback() {
        return callback;
    }

    public synchronized void setListener(HttpListener listener) {
        this.listener = listener;
    }

    public final void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int compareTo(HttpTask another) {
        Priority left = getPriority();
        Priority right = another.getPriority();
        // Equal priorities sort by ascending order, so earlier tasks come first; otherwise the
        // higher priority sorts first, e.g. left HIGH (2) against right NORMAL (1) gives 1 - 2 =
        // -1. A null order throws NullPointerException on unboxing.
        return left == right ? this.order - another.order : right.ordinal()
                - left.ordinal();
    }

    public void setCache(ResponseCache cache) {
        this.cache = cache;
    }

    private String md5(String text) {
        if (text == null) {
            return "";
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        md.update(text.getBytes());
        byte[] md5 = md.digest();
        return toHex(md5);
    }

    private String toHex(byte[] buffer) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buffer.length; i++) {
            // %02x writes each byte as two hex digits even when negative, so -1 becomes "ff".
            sb.append(String.format("%02x", buffer[i]));
        }
        return sb.toString();
    }
}
