/*
 * Describes one page to download into a file, orders such pages by type and age through compareTo,
 * and signals the result through a CompletionFlag that a caller waits on. download fetches url
 * into getPagePath() plus ".tmp", checks the size against the response's content length and
 * renames the file to getLocalPath(). The local name depends on whether pageInfo's owner is
 * completed. readBytes later loads the finished file into memory.
 */
package app.cartoon2;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import app.cartoon.BookCache;
import app.cartoon.CartoonUtils;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

public class PageDownloadTask implements Comparable<PageDownloadTask> {

    public static final int DEFAULT_STATE = 0;
    public String url;
    public String bookId;
    public int chapterId;
    public int pageIndex;
    public BookCache.PageEntry pageInfo;
    public int bookType;

    public final Object lock = new Object();
    /**
     * Set at construction and by updateTime; compareTo puts the newer task first.
     */
    public long createdTime;
    public int priority;
    /**
     * 0 means not yet known; event 10 fills it from the content length, and event 7 falls back to
     * the same source.
     */
    public int expectedSize;
    public String localPath;
    public CompletionFlag waiter;

    public PageDownloadTask(String url, String bookId, int chapterId, int pageIndex, int bookType, int cost, String localPath) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.pageIndex = pageIndex;
        this.bookType = bookType;
        // The cost argument is stored as the priority that compareTo reads.
        this.priority = cost;
        this.url = url;
        this.localPath = localPath;

        updateTime();
    }

    public String getPagePath() {
        return PATH.getPaintPagePath(bookId, String.valueOf(chapterId), String.valueOf(pageIndex));
    }

    public String getSizedPagePath() {
        // Named by pageInfo.offset instead of the page index, so pageInfo must be set.
        return PATH.getPaintPagePath(bookId, String.valueOf(chapterId), String.valueOf(pageInfo.offset));
    }

    public void updateTime() {
        createdTime = System.currentTimeMillis();
    }

    public void download() {
        final String tmpPath = getPagePath() + ".tmp";

        if (TextUtils.isEmpty(url)) {
            notifyWaiter(false);
            return;
        }

        final HttpRequest request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest source, int event, Object param) {

                switch (event) {
                    case 0:
                        notifyWaiter(false);
                        break;

                    case 7:
                        // Fills in a size that event 10 did not supply before the check below.
                        if (expectedSize == 0) {
                            expectedSize = request.getContentLength();
                        }

                        long len = FILE.getSize(tmpPath);

                        // Any mismatch deletes the temp file and fails; for example, 2048 expected
                        // bytes and a 2000-byte file give failure.
                        if (expectedSize != len) {
                            FILE.delete(tmpPath);
                            notifyWaiter(false);
                            return;
                        }

                        if (FILE.isExist(tmpPath)) {
                            FILE.rename(tmpPath, getLocalPath());
                        }

                        // Checks the final path, so a rename that did not happen is reported as
                        // failure.
                        if (!FILE.isExist(getLocalPath())) {
                            notifyWaiter(false);
                            return;
                        }

                        notifyWaiter(true);
                        break;
                    case 10:

                        expectedSize = request.getContentLength();
                        break;
                }
            }
        });

        request.downloadFileOverwrite(url, tmpPath);
    }

    /**
     * Reads in 4096-byte chunks and returns null if the file cannot be opened or read, since every
     * throwable is swallowed.
     */
    public byte[] readBytes() {
        InputStream inDisk = null;
        ByteArrayOutputStream fs = null;
        byte[] bytes = null;

        try {
            inDisk = new FileInputStream(getLocalPath());

            byte[] temp = new byte[4096];
            int len = 0;

            fs = new ByteArrayOutputStream();
            while ((len = inDisk.read(temp, 0, temp.length)) != -1) {
                fs.write(temp, 0, len);
            }
            bytes = fs.toByteArray();

        } catch (Throwable e) {
        } finally {
            FILE.close(fs);
            FILE.close(inDisk);
        }
        return bytes;
    }

    public void setWaiter(CompletionFlag waiter) {
        this.waiter = waiter;
    }

    @Override
    public int compareTo(PageDownloadTask another) {
        int priority = another.priority;

        boolean otherCartoon = CartoonUtils.isCartoonType(priority);
        // Pages with different priorities, only one of them a cartoon type, put the cartoon one
        // first: 1 means this sorts after another.
        if (priority != this.priority && otherCartoon != CartoonUtils.isCartoonType(this.priority)) {
            return otherCartoon ? 1 : -1;

        } else {
            // Otherwise the newer task comes first; for example, this created at 100 and another
            // at 200 gives 1, so another sorts earlier.
            return another.createdTime > createdTime ? 1 : (another.createdTime < createdTime ? -1 : 0);
        }
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    private void notifyWaiter(boolean result) {
        synchronized (waiter) {
            this.waiter.done = true;
            this.waiter.success = result;
            // notify wakes a single waiting thread, whereas HeadDownloadTask uses notifyAll.
            this.waiter.notify();
        }
    }

    /**
     * Result pair written under the flag's own monitor by both task types; reset clears it for
     * reuse, and markDone sets both fields to true.
     */
    public static class CompletionFlag {

        public boolean done;
        public boolean success;

        public void reset() {
            done = false;
            success = false;
        }

        public void markDone() {
            done = true;
            success = true;
        }
    }

    public String getLocalPath() {
        // A completed owner uses the name built from the offset; otherwise the name built from the
        // page index is used.
        return pageInfo.owner.isCompleted() ? getSizedPagePath() : getPagePath();
    }
}
