package app.http;

/**
 * Listener of a ChannelRequest; gets the same event codes as HttpEventListener, without the request.
 */
public interface DownloadEventListener {
    void onHttpEvent(int event, Object data);
}
