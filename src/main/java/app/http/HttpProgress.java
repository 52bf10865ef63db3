package app.http;

/**
 * Payload of event 4: progress of a response body being read.
 */
public class HttpProgress {
    /** length of this response body, -1 when unknown */
    public int contentLength;
    /** bytes of this body read so far */
    public int downloadedBytes;
    public int recvLength;
    /** whole file size: bytes already on disk before this request plus contentLength */
    public int totalSize;
}
