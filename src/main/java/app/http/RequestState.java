package app.http;

import events.RequestListener;

/**
 * Per request bookkeeping; travels as the OkHttp request tag so the client's interceptor sees it.
 */
public class RequestState {
    public long id;
    public Object data;
    public String url;
    public int maxRetries;
    public int retries;
    /** bit 1: made on network type 3, bit 2: request failed */
    public int flags;
    public int statusCode;
    public long contentLength;
    public String reportInfo;
    /** the failure and its causes, e.g. a certificate error behind an SSL handshake failure */
    public String errorMessage;
    public long startTime = System.currentTimeMillis();
    public RequestListener requestListener;
}
