package app.http;

/**
 * Receives the events of an AbstractHttpRequest:
 * 0 error(String), 4 progress(HttpProgress), 5 string, 6 bytes, 7 file finished(DownloadInfo2),
 * 8 file chunk written(DownloadInfo2), 9 not modified, 10 headers(Map), 11 error status(ErrorResult).
 */
public interface HttpEventListener {
    void onHttpEvent(AbstractHttpRequest request, int event, Object data);
}
