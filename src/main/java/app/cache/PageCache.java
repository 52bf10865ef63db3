/*
 * Keeps two per-book string maps in memory and stores each as one text file under the book's cache
 * directory: a page map from page number to a comma-separated list of item ids, and a count map.
 * load reads both files on a background thread and sets loaded when done. save writes them back,
 * deleting the file of a map that is empty. Page changes are staged in pendingPages and only reach
 * the page map through updatePages, while loadPages turns one page's id list into items parsed
 * from per-item files.
 */
package app.cache;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 按书保存的两份缓存：页面映射和计数，读写到文件
 */
public class PageCache {

	/**
	 * Keys are page numbers as decimal strings, as hasPage and updatePages build them; values are
	 * comma-separated ids that loadPages splits.
	 */
	public KeyValueStore<String, String> pages = new KeyValueStore<>();
	public HashMap<String, String> pendingPages = new HashMap<>();
	public KeyValueStore<String, String> counts = new KeyValueStore<>();
	/**
	 * Both flags are volatile because load writes loaded from its own thread while other threads
	 * read them.
	 */
	public volatile boolean loaded = false;
	public volatile boolean ready = false;

	public void save(String bookKey) {
		// pages
		String path = CacheFiles.getPagesPath(bookKey);
		writeStore(pages, path);
		// counts
		path = CacheFiles.getCountsPath(bookKey);
		writeStore(counts, path);

	}

	/**
	 * A missing key starts at 1. A stored value that is not an integer also restarts at 1, since
	 * the parse failure leaves current unchanged.
	 */
	public void increment(String key) {
		int current = 1;
		if (counts.containsKey(key)) {
			String counted = counts.get(key);
			try {
				current = Integer.valueOf(counted) + 1;
			} catch (Exception e) {
			}

		}
		counts.put(key, String.valueOf(current));
	}

	/**
	 * Returns 0 for a missing key or for a value that does not parse as an integer.
	 */
	public int getCount(String key) {
		int ret = 0;
		try {
			ret = Integer.valueOf(counts.containsKey(key) ? counts.get(key) : "0");
		} catch (Exception e) {
		}
		return ret;
	}

	public int pageCount() {
		return pages.size();
	}

	public boolean hasPage(int nPage) {
		return pages.containsKey(String.valueOf(nPage));
	}

	public void remove(String bookKey) {
		if (counts.containsKey(bookKey)) {
			counts.remove(bookKey);
		}

	}

	/**
	 * 设置后，load 读完缓存时通知当前 handler
	 */
	public void setReady(boolean ready) {
		this.ready = ready;
	}

	/**
	 * 将缓存读到内存里
	 */
	public List<PageItem> loadPages(String bookKey, int nPage) {
		// Returns null when the page is not mapped at all, but an empty list when it is mapped and
		// none of its listed items could be read or parsed.
		if (pages.containsKey(String.valueOf(nPage))) {
			String page = pages.get(String.valueOf(nPage));
			List<PageItem> videoItems = new ArrayList<>();
			String[] split = page.split(",");
			for (String s : split) {
				if (TextUtils.isEmpty(s)) {
					continue;
				}
				String read = FILE.read(CacheFiles.getPagePath(bookKey, s));
				if (TextUtils.isEmpty(read)) {
					continue;
				}
				try {
					PageItem item = CacheFiles.parsePage(bookKey, new JSONObject(read));
					// Each parsed item is written back through savePage before it is added to the
					// result.
					CacheFiles.savePage(bookKey, item);
					videoItems.add(item);
				} catch (Exception e) {
				}

			}
			return videoItems;
		}
		return null;
	}

	/**
	 * Every page number from lastPage to maxPage inclusive is rewritten: it takes the staged value
	 * if one exists, otherwise it is removed. For lastPage 3, maxPage 5 and staged keys "3", "5"
	 * and "9", pages 3 and 5 are set and 4 is removed. The staged 9 is dropped, because the whole
	 * staging map is cleared afterwards.
	 */
	public void updatePages(int lastPage, int maxPage) {
		for (int i = lastPage; i <= maxPage; i++) {
			String k = String.valueOf(i);
			// update
			if (pendingPages.containsKey(k)) {
				String v = pendingPages.get(k);
				pages.put(k, v);
			} else {
				// remove
				if (pages.containsKey(k)) {
					pages.remove(k);
				}
			}
		}
		pendingPages.clear();
	}

	public Map<String, String> getPendingPages() {
		return pendingPages;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void load(final String bookKey) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// When the directory does not exist it is only created: nothing is read, no
				// message is sent, and loaded still becomes true.
				File dir = new File(CacheFiles.getDirPath(bookKey));
				if (!dir.exists()) {
					dir.mkdirs();
				} else {
					String path = CacheFiles.getPagesPath(bookKey);
					String load = FILE.read(path);
					if (!TextUtils.isEmpty(load)) {
						pages.deserialize(load);
					}
					path = CacheFiles.getCountsPath(bookKey);
					load = FILE.read(path);
					if (!TextUtils.isEmpty(load)) {
						counts.deserialize(load);
					}
					// The message goes out only if setReady(true) happened before the thread
					// reached this point.
					if (ready) {
						APP.getCurrHandler().sendEmptyMessage(411);
					}
				}
				loaded = true;
			}
		}).start();
	}

	/**
	 * Deleting the file for an empty map keeps an older file from being read back into memory by a
	 * later load.
	 */
	private void writeStore(KeyValueStore store, String path) {
		if (store.size() == 0) {
			FILE.delete(path);
			return;
		}
		String s = store.serialize();
		if (TextUtils.isEmpty(s))
			return;
		FILE.writeFile(s.getBytes(), path);
	}

	public class KeyValueStore<T, S> extends ConcurrentHashMap<String, S> {

		/**
		 * Writes each entry as key:value| in the map's iteration order, so {"3": "a,b"} becomes
		 * "3:a,b|".
		 */
		public String serialize() {
			StringBuilder builder = new StringBuilder();

			if (size() == 0) {
				return "";
			}
			Iterator iterator = keySet().iterator();
			while (iterator.hasNext()) {
				String next = (String) iterator.next();
				Object v = get(next);
				builder.append(next).append(":").append(v).append("|");
			}

			return builder.toString();
		}

		/**
		 * Entries are added on top of what the map already holds. A part that does not split into
		 * exactly two pieces on ':' is skipped, so a key or value containing ':' is lost on
		 * reading back.
		 */
		public void deserialize(String s) {

			if (TextUtils.isEmpty(s)) {
				return;
			}
			String[] split = s.split("\\|");
			if (split.length == 0) {
				return;
			}
			for (String part : split) {
				if (TextUtils.isEmpty(part)) {
					continue;
				}
				String[] kv = part.split(":");
				if (kv.length != 2) {
					continue;
				}
				put(kv[0], (S) kv[1]);
			}

		}
	}

}
