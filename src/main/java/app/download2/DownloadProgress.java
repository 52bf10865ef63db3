/*
 * Data holder for one download's status, path, URL, progress, retries and error.
 */
package app.download2;

public class DownloadProgress {
	public int status;
	public String savePath;
	public int priority;
	public int downloaded;
	public int retryCount;
	public String url;
	public int errorCode;
	public int total;
}
