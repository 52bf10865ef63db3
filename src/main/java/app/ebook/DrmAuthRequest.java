/*
 * Fetches a DRM token file for a whole book or for one chapter and stores it at the path
 * getTokenPath picks. begin and resume both run request. request succeeds at once when a non-empty
 * file is already there; otherwise it downloads straight to that path, overwriting. The listener
 * ignores events once the task is cancelled. After event 7 a non-empty file is a success, while
 * event 0 or an empty file deletes the path and fails. Each outcome calls finish before the
 * completion call.
 */
package app.ebook;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.drm.DrmPaths;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

/**
 * 向服务端申请 DRM 授权(token 包)并存到本地: 整本(chapId 为 WHOLE_BOOK)存 DrmPaths.getBookZipPath,
 * 单章存 DrmPaths.getSerializedZipPath。已有授权文件时直接成功。授权由服务端判定, 失败时观察者收到失败。
 */
public class DrmAuthRequest extends ReadOrderTask {
    /**
     * Sentinel chapter id that selects the whole book; any other value is used as a chapter id.
     */
    public static final int WHOLE_BOOK = -9527;

    private final int mBookId;
    private final int mChapId;
    private final boolean mIsCartoon;
    private HttpRequest mRequest;

    public DrmAuthRequest(int bookId, int chapId, boolean isCartoon) {
        // The key joins the book and chapter ids, so book 12 chapter 3 gives drm_12_3. The book id
        // is also passed as the order.
        super("drm_" + bookId + "_" + chapId, bookId);
        mBookId = bookId;
        mChapId = chapId;
        mIsCartoon = isCartoon;
    }

    public String getTokenPath() {
        return mChapId == WHOLE_BOOK ? DrmPaths.getBookZipPath(mBookId) : DrmPaths.getSerializedZipPath(mBookId, mChapId);
    }

    @Override
    public void begin() {
        super.begin();
        request();
    }

    @Override
    public void resume() {
        super.resume();
        request();
    }

    @Override
    public void cancel() {
        super.cancel();
        // The request is null if cancel comes before begin or resume.
        if (mRequest != null) {
            mRequest.cancel();
        }
    }

    private void request() {
        final String path = getTokenPath();
        if (FILE.getSize(path) > 0) {
            finish();
            completeSuccess();
            return;
        }
        String url;
        if (mChapId == WHOLE_BOOK) {
            // Whole-book requests pick the cartoon or the regular token URL. The cartoon flag has
            // no effect on chapter requests.
            url = (mIsCartoon ? URL.URL_DRM_TOKEN_CARTOON_DOWNLOAD : URL.URL_DRM_TOKEN_DOWNLOAD) + "?bookId=" + mBookId;
        } else {
            url = URL.URL_DRM_CHAP_TOKEN_DOWNLOAD + "?bookId=" + mBookId + "&chapterId=" + mChapId;
        }
        // Creates the parent directories so the download has somewhere to write the file.
        FILE.createDirWithFile(path);
        mRequest = new HttpRequest();
        mRequest.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int event, Object data) {
                if (getState() == STATE_CANCELLED) {
                    return;
                }
                if (event == 7 && FILE.getSize(path) > 0) {
                    finish();
                    completeSuccess();
                } else if (event == 0 || event == 7) {
                    LOG.E("DrmAuthRequest", "drm auth failed " + mBookId + "_" + mChapId + " " + data);
                    FILE.deleteFileSafe(path);
                    finish();
                    completeFailure();
                }
            }
        });
        mRequest.downloadFileOverwrite(URL.appendURLParam(url), path);
    }
}
