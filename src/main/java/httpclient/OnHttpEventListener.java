package httpclient;

/**
 * Events of an HttpChannel: 0 failed, 5 finished with data.
 */
public interface OnHttpEventListener {
    void onHttpEvent(HttpChannel channel, int eventType, Object data);
}
