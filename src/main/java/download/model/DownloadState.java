/*
 * Plain mutable holder for download bookkeeping: a title, a two-level string-keyed index of string
 * lists, queue items by key, and pending flags. It declares no behavior, so callers fill and guard
 * every field; only PendingFlags.entries is a plain ArrayList.
 */
package download.model;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadState {

    public static class UrlRecord {
        public String fileName;
        public String packageName;
        public CopyOnWriteArrayList<String> callbacks;
    }

    public static class QueueItem {
        public String key;
        public int count;
        public CopyOnWriteArrayList<String> listeners;
    }

    public static class PendingFlags {
        public boolean enabled;
        public ArrayList<String> entries;
    }

    public String title;
    public ConcurrentHashMap<String, ConcurrentHashMap<String, CopyOnWriteArrayList<String>>> index;
    public ConcurrentHashMap<String, QueueItem> items;
    public PendingFlags status;
}
