/*
 * Adds a disk answer cache to AbstractHttpRequest. request() turns the mode code into a CacheMode
 * and builds a cache file path from the url, the post body and the tag. It reads any cached file
 * and asks cacheCallback whether that text is usable. Depending on the mode it then stops, or it
 * wraps the listener in a CacheWriter that saves the next string or byte answer before forwarding
 * every event. The many public aliases lead either into request() or straight into the base
 * class's GET/POST calls, and prepare() resets per-request state between uses of one channel.
 */
package app.http;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The reader's general http channel: AbstractHttpRequest plus an answer cache on disk.
 * A cached request is keyed by its url (without the changing signature params) and a caller tag;
 * the CacheCallback gets the cached text and says whether it was usable.
 */
public class HttpRequest extends AbstractHttpRequest {

    public enum CacheMode {
        NET_ONLY(10), CACHE_THEN_NET(11), CACHE_ONLE(12), CACHE_ELSE_NET(13);

        private final int mValue;

        CacheMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /** an unknown code (ordinals, 0, 2...) means network only */
        public static CacheMode valueOf(int value) {
            // Linear scan over the four constants; e.g. valueOf(12) gives CACHE_ONLE, while
            // valueOf(1) matches nothing and falls through to NET_ONLY.
            for (CacheMode mode : values()) {
                if (mode.mValue == value) {
                    return mode;
                }
            }
            return NET_ONLY;
        }
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Query parameter names left out of the cache key, so two calls that differ only in these
     * values share one cache file.
     */
    private static final Set<String> VOLATILE_PARAMS = new HashSet<>(Arrays.asList("timestamp", "sign", "ts", "t", "nonce"));

    public CacheCallback cacheCallback;
    /**
     * Set by request() and reset by prepare(); the aliases that call doGet, postForm or postBytes
     * directly leave it unchanged.
     */
    public CacheMode cacheMode = CacheMode.NET_ONLY;
    /**
     * Assigned only when the mode is not NET_ONLY and the url is non-empty; a network-only
     * request() keeps the previous value until prepare() clears it.
     */
    public String cachePath;

    public void setCacheCallback(CacheCallback cacheCallback) {
        this.cacheCallback = cacheCallback;
    }

    /** makes the channel ready for a new request */
    public void prepare() {
        // The listener is not touched here, so a CacheWriter from an earlier cached call stays in
        // place until the next request() unwraps it.
        responseHeaders.clear();
        statusCode = 0;
        cacheMode = CacheMode.NET_ONLY;
        cachePath = null;
    }

    /** GET through the cache; mode is a CacheMode value, tag a part of the cache key */
    public void getWithCache(String url, int mode, int tag) {
        request(url, null, mode, tag, false);
    }

    /** POST of a raw body, the answer read as text, through the cache */
    public void postWithCache(String url, byte[] data, int mode, int tag) {
        request(url, data, mode, tag, false);
    }

    /**
     * Same cache handling as getWithCache, but the answer is read as bytes (event 6) through
     * getBytes and the cache stores those raw bytes.
     */
    public void fetchBytes(String url, int mode, int tag) {
        request(url, null, mode, tag, true);
    }

    // the names callers use for the same requests
    public void fetchString(String url, int mode, int tag) {
        getWithCache(url, mode, tag);
    }

    public void load(String url, int mode, int tag) {
        getWithCache(url, mode, tag);
    }

    public void send(String url, int mode, int tag) {
        getWithCache(url, mode, tag);
    }

    public void execute(String url, int mode, int tag) {
        getWithCache(url, mode, tag);
    }

    public void postString(String url, byte[] data, int mode, int tag) {
        postWithCache(url, data, mode, tag);
    }

    public void postRaw(String url, byte[] data, int mode, int tag) {
        postWithCache(url, data, mode, tag);
    }

    /**
     * These aliases bypass request(): no cache lookup is made and cacheMode is not changed.
     */
    public void execute(String url) {
        doGet(url);
    }

    public void fetch(String url) {
        doGet(url);
    }

    public void requestUrl(String url) {
        doGet(url);
    }

    public void post(String url, java.util.Map<String, String> params) {
        postForm(url, params);
    }

    public void post(String url, byte[] data) {
        postBytes(url, data);
    }

    private void request(String url, byte[] data, int mode, int tag, boolean bytes) {
        cacheMode = CacheMode.valueOf(mode);
        // Unwraps a CacheWriter left by an earlier cached request, so a network-only call does not
        // write into that request's old cache file.
        if (listener instanceof CacheWriter) {
            setListener(((CacheWriter) listener).mTarget);
        }
        if (cacheMode != CacheMode.NET_ONLY && !NetUtils2.isEmpty(url)) {
            // The file name is the UUID text returned by cacheKey, placed under the cache
            // directory's http/ folder.
            cachePath = PATH.getCacheDir() + "http/" + cacheKey(url, data, tag);
            byte[] cached = readCache(cachePath);
            // used is true only if a cache file exists, a callback is set and the callback accepts
            // the file's text; that text reaches the caller only through the callback, never as a
            // listener event.
            boolean used = cached != null && cacheCallback != null && cacheCallback.isCacheAvailable(new String(cached, UTF8));
            // CACHE_ONLE always stops here, and CACHE_ELSE_NET stops only when the cache was used;
            // CACHE_THEN_NET, and a CACHE_ELSE_NET whose cache was rejected, go on to the network.
            if (cacheMode == CacheMode.CACHE_ONLE || (used && cacheMode == CacheMode.CACHE_ELSE_NET)) {
                // A cache-only request with no usable cache reports event 0 with the text "no
                // cache".
                if (!used && listener != null) {
                    listener.onHttpEvent(this, 0, "no cache");
                }
                return;
            }
            HttpEventListener target = listener instanceof CacheWriter ? ((CacheWriter) listener).mTarget : listener;
            // From here on, every event of this request passes through the writer, which saves the
            // answer under cachePath.
            setListener(new CacheWriter(target, cachePath));
        }
        // Four outcomes: body plus bytes goes to postRawAsync, body alone to postBytes (text
        // answer), bytes alone to getBytes, and neither to doGet.
        if (data != null) {
            if (bytes) {
                postRawAsync(url, data);
            } else {
                postBytes(url, data);
            }
        } else if (bytes) {
            getBytes(url);
        } else {
            doGet(url);
        }
    }

    /** stores a network answer in the cache, then passes the event on */
    private static class CacheWriter implements HttpEventListener {
        /**
         * The listener that events are passed on to; when it is null, answers are still cached but
         * nothing is forwarded.
         */
        final HttpEventListener mTarget;
        final String mPath;

        CacheWriter(HttpEventListener target, String path) {
            mTarget = target;
            mPath = path;
        }

        @Override
        public void onHttpEvent(AbstractHttpRequest request, int event, Object result) {
            // Only string (5) and byte (6) answers are stored; progress, headers, errors and error
            // statuses (11) are only forwarded.
            if (event == 5 && result instanceof String) {
                writeCache(mPath, ((String) result).getBytes(UTF8));
            } else if (event == 6 && result instanceof byte[]) {
                writeCache(mPath, (byte[]) result);
            }
            if (mTarget != null) {
                mTarget.onHttpEvent(request, event, result);
            }
        }
    }

    /** url without the params that change on every call, plus the post body and the caller's tag */
    public static String cacheKey(String url, byte[] data, int tag) {
        StringBuilder key = new StringBuilder();
        // Example: "a/b?id=3&ts=99&sign=x" with tag 2 yields the text "a/b&id=3#2" before hashing.
        int q = url.indexOf('?');
        key.append(q < 0 ? url : url.substring(0, q));
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                // A pair without '=' is matched by its whole text, so a bare "t" is dropped as
                // well.
                if (!VOLATILE_PARAMS.contains(eq < 0 ? pair : pair.substring(0, eq))) {
                    key.append('&').append(pair);
                }
            }
        }
        key.append('#').append(tag);
        byte[] raw = key.toString().getBytes(UTF8);
        if (data != null) {
            // The post body bytes follow the key text, so equal urls with different bodies get
            // different cache files.
            byte[] all = Arrays.copyOf(raw, raw.length + data.length);
            System.arraycopy(data, 0, all, raw.length, data.length);
            raw = all;
        }
        // A name-based (MD5, version 3) UUID turns a key of any length into a fixed-length file
        // name.
        return UUID.nameUUIDFromBytes(raw).toString();
    }

    /**
     * Returns null when the file is missing or cannot be read; request() treats both cases as
     * having no cache.
     */
    private static byte[] readCache(String path) {
        File file = new File(path);
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes to a .tmp file and then renames it onto the target, so readCache does not pick up a
     * partly written file; if the rename fails, the tmp file is removed and any old cache file is
     * left as it was.
     */
    private static synchronized void writeCache(String path, byte[] data) {
        File file = new File(path);
        File tmp = new File(path + ".tmp");
        try {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(data);
            }
            if (!tmp.renameTo(file)) {
                tmp.delete();
            }
        } catch (IOException e) {
            tmp.delete();
        }
    }
}
