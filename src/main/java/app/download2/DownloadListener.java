package app.download2;

/**
 * Callback of a single chapter block download (ChapDownloadBlock): started, finished or failed.
 */
public interface DownloadListener {
    void onStart();

    void onFinish();

    void onError();
}
