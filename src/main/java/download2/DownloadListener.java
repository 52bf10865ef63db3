/*
 * Callbacks telling whether a DownloadData item downloaded or failed.
 */
package download2;

import com.torbedor.iReader.batch.model.DownloadData;

/**
 * 下载监听接口
 */
public interface DownloadListener {

    void onDownloadSuccess(DownloadData item);

    void onDownloadFailure(DownloadData item);
}
