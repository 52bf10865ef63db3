/*
 * Callback that receives a download's progress along with a show flag.
 */
package app.download2;

public interface ProgressListener {
	void onEventProgress(DownloadProgress progress,boolean show);
}
