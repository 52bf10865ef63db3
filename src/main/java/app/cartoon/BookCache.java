/*
 * Holds the cache record for one book: identifying fields, a read-count map keyed by page index,
 * and a list of page entries that each lazily own a DanmuManager. Page entries read and bump
 * counts through static helpers on their owning BookCache. getLoader uses that count and the
 * owner's lastUsed time to decide whether to reload counts and fetch a list. The page list is
 * guarded by locking on the list object itself.
 */
package app.cartoon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.util.TimeUtils;
import danmu.DanmuManager;

public class BookCache implements Serializable {
    public String bookId;
    public String path;
    public String url;
    public String title;
    public long lastUsed;
    public int chapterCount;
    public int status;
    /**
     * When null, count reads return -1 and increments do nothing.
     */
    public ConcurrentHashMap<Integer, Integer> readCounts;
    public List<PageEntry> pages = new ArrayList<>();
    public int pageSize;
    public int priority;

    public BookCache() {
    }

    public static int getReadCount(BookCache bookCache, int index) {
        return bookCache.readCountOf(index);
    }

    public static void incrementReadCount(BookCache bookCache, int index) {
        bookCache.increment(index);
    }

    /**
     * Returns -1 if the map is null or the lookup throws, 0 for an index with no entry, and
     * otherwise the stored count; e.g. {3=2} gives 2 for index 3 and 0 for index 4.
     */
    private int readCountOf(int index) {
        int ret = -1;
        try {
            if (readCounts != null) {
                ret = readCounts.get(index) == null ? 0 : readCounts.get(index).intValue();
            }
        } catch (Throwable e) {
        }
        return ret;
    }

    public boolean isCompleted() {
        return status == 2;
    }

    /**
     * Stores the current count plus one, so a missing index becomes 1 and {3=2} becomes {3=3}.
     */
    private void increment(int index) {
        if (readCounts != null) {
            int ret = 0;
            if (readCounts.get(index) != null) {
                ret = 1 + readCounts.get(index).intValue();
            } else {
                ret = 1;
            }
            readCounts.put(index, ret);
        }
    }

    public void markCompleted() {
        status = 2;
    }

    /**
     * Keeps one entry per PageEntry.index: a later entry whose index is already present is dropped
     * and the first stays. The scan and the add happen under the list lock, so two threads cannot
     * both add the same index.
     */
    public void addPage(PageEntry entry) {
        synchronized (pages) {
            int size = pages.size();
            boolean fnd = false;
            for (int i = 0; i < size; i++) {
                PageEntry current = pages.get(i);
                if (current.index == entry.index) {
                    fnd = true;
                    break;
                }
            }
            if (!fnd) {
                pages.add(entry);
            }
        }

    }

    public List<PageEntry> getPages() {
        synchronized (pages) {
            return pages;
        }
    }

    public int getPageCount() {
        int ret = 0;
        synchronized (pages) {
            ret = pages.size();
        }
        return ret;
    }

    /**
     * The argument is a list position, not PageEntry.index; entries sit in the order addPage
     * appended them, and an out-of-range position returns null.
     */
    public PageEntry getPage(int index) {
        PageEntry ret = null;
        synchronized (pages) {
            if (index < pages.size() && index >= 0) {
                ret = pages.get(index);
            }
        }
        return ret;
    }

    public static class PageEntry {
        public BookCache owner;
        public int index;
        public String name;
        public String filePath;
        public int flags;
        public int width;
        public int height;
        public int offset;
        public int count;
        public long time;
        public DanmuManager loader;
        public int retries;

        public PageEntry(BookCache owner) {
            this.owner = owner;
        }

        private void attachLoader() {
            if (loader == null) {
                loader = new DanmuManager();
            }
            if (owner != null) {
                loader.loadReadCounts(this);
            }
        }

        /**
         * With no owner it returns the lazily created loader. Otherwise a count of -1 or an
         * expired owner lastUsed triggers attachLoader, and then a nonzero count with fetch set
         * calls loadDanmuList. For example, a null readCounts gives -1, which reloads counts and,
         * being nonzero, also fetches when fetch is true.
         */
        public synchronized DanmuManager getLoader(boolean fetch) {
            if (loader == null) {
                loader = new DanmuManager();
            }
            BookCache owner = this.owner;
            if (owner == null) {
                return loader;
            } else {
                if (BookCache.getReadCount(owner, index) == -1 || TimeUtils.isExpired(owner.lastUsed, 300000L)) {
                    attachLoader();
                }
                if (BookCache.getReadCount(this.owner, index) != 0 && fetch) {
                    loader.loadDanmuList(this);
                }
                return loader;
            }

        }

        /**
         * Cancels the request but keeps the instance, unlike destroyLoader.
         */
        public void releaseLoader() {
            if (loader != null) {
                loader.cancelRequest();
            }
        }

        public DanmuManager ensureLoader() {
            if (loader == null) {
                loader = new DanmuManager();
            }
            return loader;
        }

        public int getReadCount() {
            int ret = -1;
            if (owner != null) {
                ret = BookCache.getReadCount(owner, index);
            }
            return ret;
        }

        public int getMaxSize() {
            return 1000;
        }


        public boolean isFull() {
            return count >= 2000;
        }

        /**
         * Dropping the reference makes the next getLoader, ensureLoader or bindPath build a fresh
         * DanmuManager.
         */
        public synchronized void destroyLoader() {
            if (loader != null) {
                loader.pauseAll();
                loader = null;
            }
        }

        public void bindPath(String path) {
            if (loader == null) {
                loader = new DanmuManager();
            }
            if (owner != null) {
                loader.sendDanmu(path, this);
            }
        }

        /**
         * The owner must be non-null, because the static helper dereferences it.
         */
        public void reset() {
            time = 0;
            BookCache.incrementReadCount(owner, index);
        }
    }
}
