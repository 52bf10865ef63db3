package app.http;

/**
 * Payload of events 7 and 8: the file a request writes.
 */
public class DownloadInfo2 {
    public String filePath;
    public int totalBytes;
    public int downloadedBytes;
    public String lastModified;
}
