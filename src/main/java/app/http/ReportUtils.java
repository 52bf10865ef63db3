/*
 * Holds the single OkHttpClient that every getClient() caller receives, built lazily with
 * double-checked locking, fixed timeouts, the HttpDns resolver and a retry interceptor. The
 * interceptor reads the RequestState carried as the request tag, retries IO failures up to
 * maxRetries, notifies its requestListener and records the cause chain in errorMessage. log and
 * report write only to the Android log under one tag, and reportRequest summarises a finished
 * RequestState. createSslConfig builds a TLS socket factory from given CA certificates or from the
 * platform trust store.
 */
package app.http;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * The shared OkHttp client of the http channels, plus their log and failure reports.
 */
public class ReportUtils {
    public static final String TAG = "HttpChannel";
    private static final Pattern IP_HOST = Pattern.compile("^[0-9.]+$|^\\[?[0-9a-fA-F:]+]?$");

    public static final HostnameVerifier hostnameVerifier = OkHostnameVerifier.INSTANCE;
    /**
     * A copy-on-write set, so concurrent adds need no lock and a repeated id is stored once.
     */
    private static final Set<Integer> sChannels = new CopyOnWriteArraySet<>();
    /**
     * volatile so that the double-checked locking in getClient publishes a fully built client to
     * other threads.
     */
    private static volatile OkHttpClient sClient;

    public static class SslConfig {
        public SSLSocketFactory socketFactory;
        public X509TrustManager trustManager;
    }

    public static void registerChannel(int channelId) {
        sChannels.add(channelId);
    }

    public static void log(long requestId, boolean error, String msg) {
        if (error) {
            Log.e(TAG, "[" + requestId + "] " + msg);
        } else {
            Log.d(TAG, "[" + requestId + "] " + msg);
        }
    }

    /**
     * type: 1 dns hijack, 2 timeout, 4 http status, 5 dns prefetch failed, 6 no dns answer, 999 exception.
     */
    public static void report(int type, Object... args) {
        Log.w(TAG, "report " + type + " " + Arrays.toString(args));
    }

    public static void reportRequest(RequestState state) {
        if (state == null) {
            return;
        }
        // Flag value 2 marks failure: the line is logged at error level with "fail" instead of
        // "done", followed by the ms elapsed since startTime.
        boolean failed = (state.flags & 2) != 0;
        log(state.id, failed, (failed ? "fail " : "done ") + state.statusCode + " " + state.url + " len=" + state.contentLength
                + " in " + (System.currentTimeMillis() - state.startTime) + "ms");
    }

    /**
     * A host name (not a bare IP) is checked by the normal certificate and host rules.
     */
    public static boolean isValidUrl(String host) {
        return !TextUtils.isEmpty(host) && !IP_HOST.matcher(host).matches();
    }

    public static OkHttpClient getClient(RequestState state) {
        // The unlocked test avoids taking the lock once the client exists; the locked test keeps
        // two threads from building two clients.
        if (sClient == null) {
            synchronized (ReportUtils.class) {
                if (sClient == null) {
                    sClient = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .dns(new HttpDns())
                            .addInterceptor(ReportUtils::intercept)
                            .build();
                }
            }
        }
        return sClient;
    }

    /** tries a request up to its RequestState.maxRetries times on IO failure */
    private static Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        RequestState state = request.tag() instanceof RequestState ? (RequestState) request.tag() : null;
        // At least one try: no state or maxRetries 0 gives 1, while maxRetries 3 gives 3.
        int tries = state == null ? 1 : Math.max(1, state.maxRetries);
        IOException last = null;
        for (int i = 0; i < tries; i++) {
            // A canceled call stops retrying; if it was canceled before any try, an IOException
            // "Canceled" is thrown.
            if (chain.call().isCanceled()) {
                break;
            }
            try {
                if (state != null && state.requestListener != null) {
                    state.requestListener.onRequest(request);
                }
                // Any response, whatever its status, is returned at once; only an IOException
                // leads to another try.
                Response response = chain.proceed(request);
                if (state != null && state.requestListener != null) {
                    state.requestListener.onResponse(response);
                }
                return response;
            } catch (IOException e) {
                last = e;
                if (state != null) {
                    // Counts the failed tries so far, e.g. 2 after the second failure.
                    state.retries = i + 1;
                    StringBuilder msg = new StringBuilder();
                    // Walks the cause chain one throwable per line and stops once 2048 chars are
                    // reached; the last line may run past that limit.
                    for (Throwable t = e; t != null && msg.length() < 2048; t = t.getCause()) {
                        msg.append(t).append('\n');
                    }
                    state.errorMessage = msg.toString();
                    log(state.id, true, "try " + (i + 1) + " failed: " + e);
                }
            }
        }
        // After the final try, the most recent IOException is rethrown.
        throw last != null ? last : new IOException("Canceled");
    }

    /**
     * Trust material for a connection: the given CA certificates, else the platform's trust store.
     * Client keys (keyStore, password) are not used by any channel.
     */
    public static SslConfig createSslConfig(InputStream[] certificates, InputStream keyStore, String password, X509TrustManager trustManager) {
        try {
            X509TrustManager tm = trustManager;
            // A trust manager passed in is used as it is; only without one is a store built.
            if (tm == null) {
                KeyStore trustStore = null;
                if (certificates != null && certificates.length > 0) {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // load(null, null) creates an empty store, which is filled with entries named
                    // ca0, ca1 and so on.
                    trustStore.load(null, null);
                    int i = 0;
                    for (InputStream in : certificates) {
                        Certificate cert = cf.generateCertificate(in);
                        trustStore.setCertificateEntry("ca" + (i++), cert);
                        // The streams are closed here, so callers hand them over rather than close
                        // them.
                        in.close();
                    }
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null store, when no certificates were given, makes the factory fall back to
                // the platform's default trust store.
                tmf.init(trustStore);
                for (TrustManager t : tmf.getTrustManagers()) {
                    if (t instanceof X509TrustManager) {
                        tm = (X509TrustManager) t;
                        break;
                    }
                }
            }
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{tm}, new SecureRandom());
            SslConfig config = new SslConfig();
            config.socketFactory = ctx.getSocketFactory();
            config.trustManager = tm;
            return config;
        } catch (Exception e) {
            // Any setup failure becomes an unchecked IllegalStateException that keeps the original
            // cause.
            throw new IllegalStateException("ssl config", e);
        }
    }
}
