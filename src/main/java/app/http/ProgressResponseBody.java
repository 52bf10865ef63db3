/*
 * Wraps an OkHttp ResponseBody so that reading it reports progress. source() builds, once, a
 * buffered source over a forwarding source whose read() adds each chunk to one shared HttpProgress
 * and sends it as event 4. The same HttpProgress object goes out every time, so listeners see it
 * change. totalSize also counts bytes already in the request's file, which covers resumed
 * downloads.
 */
package app.http;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Wraps a response body and sends event 4 (HttpProgress) to the listener as the body is read.
 */
public class ProgressResponseBody extends ResponseBody {
    private final ResponseBody mBody;
    private final HttpEventListener mListener;
    private final AbstractHttpRequest mRequest;
    private final HttpProgress mProgress = new HttpProgress();
    private BufferedSource mSource;

    public ProgressResponseBody(ResponseBody body, HttpEventListener listener, AbstractHttpRequest request) {
        mBody = body;
        mListener = listener;
        mRequest = request;
        // contentLength is -1 when unknown; Math.max then counts it as 0 in totalSize, e.g. 1000
        // bytes on disk plus a 5000-byte body gives 6000.
        mProgress.contentLength = (int) body.contentLength();
        long existing = request.filePath == null ? 0 : new File(request.filePath).length();
        mProgress.totalSize = (int) (existing + Math.max(0, mProgress.contentLength));
    }

    @Override
    public MediaType contentType() {
        return mBody.contentType();
    }

    @Override
    public long contentLength() {
        return mBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Built only once, so repeated source() calls share one stream and each byte is counted
        // once.
        if (mSource == null) {
            mSource = Okio.buffer(track(mBody.source()));
        }
        return mSource;
    }

    private Source track(Source source) {
        return new ForwardingSource(source) {
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long n = super.read(sink, byteCount);
                // End of stream (-1) and empty reads are not counted and send no event.
                if (n > 0) {
                    mProgress.downloadedBytes += (int) n;
                    mProgress.recvLength = mProgress.downloadedBytes;
                    if (mListener != null) {
                        mListener.onHttpEvent(mRequest, 4, mProgress);
                    }
                }
                return n;
            }
        };
    }
}
