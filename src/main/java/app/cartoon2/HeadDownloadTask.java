/*
 * Downloads one chapter header to item.taskKey and reports the result twice: to the
 * RequestListener with status 1 for success, 2 for failure and 3 for cancel, and to an optional
 * CompletionFlag that another thread may wait on. start either hands the page URL to AutoBuyConfig
 * or, with no page URL, downloads directly from downloadUrl. Both routes first report success at
 * once when the file already exists, unless the paint id is in the manager's pendingIds. A direct
 * download writes to the path plus ".th" and renames only on completion; CartoonHeadManager drives
 * retries through retryDownload.
 */
package app.cartoon2;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

import app.cartoon.CartoonPaintQueue;
import app.cartoon.CartoonUtils;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.pay.AutoBuyConfig;

public class HeadDownloadTask {

    public static final String tempSuffix = ".th";
    public CartoonPaintQueue.PaintTask item;
    public RequestListener listener;
    public String downloadUrl;
    public String pageUrl;
    public HttpRequest request;
    /**
     * Set by whoever waits for the result; when it is null, only the listener hears of the
     * outcome.
     */
    public PageDownloadTask.CompletionFlag waiter;

    public HeadDownloadTask(String downloadUrl, CartoonPaintQueue.PaintTask item) {
        pageUrl = downloadUrl;
        this.item = item;
    }

    /**
     * When the file already exists, reports success right away and returns false so the caller
     * stops; returns true when a download is needed.
     */
    private boolean prepareOutput() {
        final String path = item.taskKey;
        boolean exist = FILE.isExist(path);

        if (exist) {
            String key = getPath();
            succeed(key);
        }

        return !exist;
    }

    private void fail() {
        notifyWaiter(false);
        listener.onTaskEvent(2, item);
    }

    private void downloadFile() {
        // Membership in pendingIds short-circuits the test, so the existing-file check is skipped
        // for those ids.
        boolean downloadable = CartoonHeadManager.getInstance().pendingIds.contains(item.paintId) || prepareOutput();
        if (!downloadable) return;

        if (TextUtils.isEmpty(downloadUrl)) {
            fail();
            return;
        }

        // After removal, any later call for this paint id checks for an existing file again.
        CartoonHeadManager.getInstance().pendingIds.remove(item.paintId);

        request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int event, Object param) {

                // Events other than 0 and 7 are ignored.
                switch (event) {
                    case 0:
                        fail();
                        break;

                    case 7:
                        String temp = getPath() + tempSuffix;
                        boolean exist = FILE.isExist(temp);

                        if (exist) {
                            // A failed rename is reported as failure even though the temp file was
                            // downloaded.
                            boolean result = FILE.rename(temp, getPath());
                            if (result) {
                                succeed(getPath());
                            } else {
                                fail();
                            }
                        } else {
                            fail();
                        }
                        break;

                }
            }
        });

        request.downloadFileOverwrite(downloadUrl, getPath() + tempSuffix);
    }

    public String getPath() {
        return item.taskKey;
    }

    public void start() {
        boolean downloadable = CartoonHeadManager.getInstance().pendingIds.contains(item.paintId) || prepareOutput();
        if (!downloadable) return;

        if (!TextUtils.isEmpty(pageUrl)) {
            if (CartoonUtils.isCartoonType(item.priority)) {
                CartoonUtils.showOpeningDialogForReading(getPath());
            }

            int bookId = 0;
            try {
                // A book id that is not a number is logged and left at 0, which selects
                // save_assets=0 below.
                bookId = Integer.parseInt(item.bookId);
            } catch (Exception e) {
                LOG.e(e);
            }

            if (bookId != 0 && AutoBuyConfig.isEnabled(bookId)) {
                pageUrl = URL.replaceUrlParam(pageUrl, "save_assets", "1");
            } else {
                pageUrl = URL.replaceUrlParam(pageUrl, "save_assets", "0");
            }

            // On this route the outcome arrives later through updateTaskPath or completeTask,
            // which call retryDownload.
            AutoBuyConfig.getConfig().downloadPage(pageUrl, getPath(), item.priority);

        } else {
            downloadFile();
        }
    }

    public void retryDownload(boolean value) {
        // true continues with the direct download from downloadUrl, and false fails at once.
        if (value) {
            downloadFile();
        } else {
            fail();
        }
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setWaiter(PageDownloadTask.CompletionFlag flag) {
        this.waiter = flag;
    }

    private void succeed(String path) {
        notifyWaiter(true);
        listener.onTaskEvent(1, item);
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels the request if one started, removes any partial temp file, wakes the waiter with
     * failure and reports status 3.
     */
    public void cancel() {
        if (request != null) {
            request.cancel();
        }

        FILE.deleteFileSafe(new File(getPath() + tempSuffix));

        notifyWaiter(false);
        listener.onTaskEvent(3, item);
    }

    public void notifyWaiter(boolean success) {
        if (waiter != null) {
            synchronized (waiter) {
                waiter.done = true;
                waiter.success = success;
                // notifyAll wakes every thread waiting on the flag, and the flag is set before the
                // wake-up while the lock is held.
                waiter.notifyAll();
            }
        }
    }

}
