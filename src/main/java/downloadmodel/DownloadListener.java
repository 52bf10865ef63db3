package downloadmodel;

import download.DownloadInfo2;

/**
 * Events of FileDownloadManager: 1 stopped, 3 progress changed, 4 status changed, 5 cancelled.
 */
public interface DownloadListener {
    void onDownloadEvent(DownloadInfo2 info, int event);
}
