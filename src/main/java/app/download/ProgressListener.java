package app.download;

/**
 * Receives the events of an upload/download job (same codes as HttpEventListener: 0 error, 4 progress, 5 done...).
 */
public interface ProgressListener {
    void onEvent(int eventType, Object data);
}
