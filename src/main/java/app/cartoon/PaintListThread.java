/*
 * Loads a book's chapter list from its cached file and reports it to the listener. It then fetches
 * updates from the server into a ".o" temp file when the cached list is missing, empty or
 * unreadable, or when the request is marked cancelled. If the downloaded list has a different
 * version, it replaces the cached file. If the version is the same, the local chapters go in front
 * of the new ones and the merged list is written back. The onResult codes are 3 for the cached
 * list loaded, 1 for the download starting, 2 for failure (skipped when silent) and 4 for the
 * updated list.
 */
package app.cartoon;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

/**
 * 获取默认漫画章节表线程
 */
public class PaintListThread extends Thread {
	public CartoonBook list;
	public String listPath;
	public String tempPath;
	public ListRequest options;
	public HttpRequest downloader;
	public Callback2 listener;
	/**
	 * Taken from the cached list and stamped onto the downloaded list, so the update keeps the
	 * local timestamp.
	 */
	public long listTimestamp;

	public PaintListThread(ListRequest options) {
		super("---CartoonPaintListThread---");
		this.listPath = PATH.getPaintListPath(options.bookId);
		this.tempPath = listPath + ".o";
		this.options = options;
	}

	public static class ListRequest {
		public boolean cancelled;
		public boolean withTimestamp;
		public boolean silent;

		public String bookId;

		public ListRequest(boolean cancelled, boolean silent, String bookId) {
			this(cancelled, silent, false, bookId);
		}

		public ListRequest(boolean cancelled, boolean silent, boolean withTimestamp, String bookId) {
			this.cancelled = cancelled;
			this.silent = silent;
			this.withTimestamp = withTimestamp;
			this.bookId = bookId;
		}
	}

	@Override
	public void run() {
		try {
			list = CartoonUtils.parseBookInfo(CartoonUtils.readFileText(listPath));
			// An empty list counts as a failure; the throw routes it to the catch, which deletes
			// the cached file.
			if (list == null || list.getChapterCount() == 0) {
				throw new NullPointerException("--List is NUll--");
			}
			listTimestamp = list.timestamp;
			listener.onResult(3, list, "");
		} catch (Exception e) {
			LOG.e(e);
			list = null;
			FILE.deleteFileSafe(new File(listPath));
		} finally {
			// A cancelled request always downloads, even after a good cached load; otherwise a
			// download starts only when no list was loaded.
			if (options.cancelled) {
				startDownload();
				return;
			} else if (list == null) {
				// 开始下载默认列表
				startDownload();
				return;
			}
		}
	}

	/**
	 * 开始下载默认列表
	 */
	private void startDownload() {
		// Code 1 is sent before the request, with list possibly null.
		listener.onResult(1, list, "");
		FILE.deleteFileSafe(new File(tempPath));
		if (downloader != null) {
			// Cancelling the earlier request keeps its listener from handling the same temp file.
			downloader.cancel();
		}
		FILE.delete(tempPath);
		this.downloader = new HttpRequest();
		downloader.setListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(AbstractHttpRequest request, int i, Object o) {
				switch (i) {
				// Event 7 without a temp file falls through to case 0 and is reported as a
				// failure.
				case 7:
					if (FILE.isExist(getTempPath(PaintListThread.this))) {
						handleDownloadedList(getTempPath(PaintListThread.this));
						return;
					}
					// 文件不存在时按失败处理
				case 0:
					if (!getOptions(PaintListThread.this).silent) {
						getListener(PaintListThread.this).onResult(2, getList(PaintListThread.this), "");
					}
					break;
				default:
					break;
				}
			}
		});
		downloader.downloadFileOverwrite(buildUpdateUrl(list), tempPath);
	}

	/**
	 * 构造获取漫画列表url
	 *
	 * @param list 已有列表
	 * @return url
	 */
	private String buildUpdateUrl(CartoonBook list) {
		String url = URL.URL_CARTOON_CHAPLIST_UPDATE;
		List<PageDownload> chapters = list == null ? null : list.getChapters();
		// Example: cached chapters ending at id 40 with version 3 give sid=41&vs=3; with no cached
		// list the request uses sid=1&vs=0.
		int version = list == null ? 0 : list.version;
		int startChapterId = 1;
		if (chapters != null && chapters.size() > 0) {
			startChapterId = chapters.get(chapters.size() - 1).chapterId + 1;
		}
		url += "&bid=" + options.bookId + "&sid=" + startChapterId + "&vs=" + version;
		if (options.withTimestamp) {
			url += "&timestamp=" + DATE.getFixedTimeStamp();
		}
		return URL.appendURLParam(url);
	}

	/**
	 * 解析下载的默认列表
	 *
	 * @param temp 下载的默认列表
	 */
	private void handleDownloadedList(String temp) {
		CartoonBook local = list;
		// A missing local list counts as version 0, so any downloaded version other than 0
		// replaces the file as is.
		int localVersion = (local == null ? 0 : local.version);
		try {
			CartoonBook updated = CartoonUtils.parseBookInfo(CartoonUtils.readFileText(temp));
			if (updated == null) {
				throw new NullPointerException("--List is Null--");
			}
			updated.timestamp = listTimestamp;
			if(localVersion != updated.version) { // 服务器书籍有更新
				FILE.rename(temp, listPath);
				listener.onResult(4, updated, "");
			} else {
				List<PageDownload> list_chapters = list == null ? null : list.getChapters();
				if (list_chapters != null && !list_chapters.isEmpty()) {
					// With the same version, the download was requested from sid onward, so the
					// local chapters go in front, and the merged list is written to the temp file
					// before the rename.
					updated.addChaptersAt(0, list_chapters);
				}
				FILE.writeFile(toJson(updated).getBytes("UTF-8"), temp);
				FILE.rename(temp, listPath);
				listener.onResult(4, updated, "");
			}
		} catch (Exception e) {
			LOG.e(e);
			// Only the temp file is removed; the cached list file is left as it was.
			FILE.deleteFileSafe(new File(tempPath));
			if (!options.silent) {
				listener.onResult(2, list, "");
			}
		}
	}

	/**
	 * 转json
	 */
	public static String toJson(CartoonBook info) throws JSONException {
		// The output has "attr" for the book fields, "freecp" for the ids of the built-in chapters
		// and "chapters" for each chapter's id, name and size.
		JSONObject bookInfo = new JSONObject();
		JSONObject listAttrs = new JSONObject();
		JSONArray free = new JSONArray();
		JSONArray listChaps = new JSONArray();
		listAttrs.put("bookId", info.bookId);
		listAttrs.put("totalcp",info.totalPages);
		listAttrs.put("author", info.author);
		listAttrs.put("cs", info.contentSource);
		listAttrs.put("version", info.version);
		listAttrs.put("bookName", info.bookName);
		listAttrs.put("timestamp", info.timestamp);
		for (int i = 0, size = info.getChapters().size(); i < size; i++) {
			PageDownload chapter = (PageDownload) info.getChapters().get(i);
			JSONObject chapterObj = new JSONObject();
			chapterObj.put("id", chapter.chapterId);
			chapterObj.put("chapterName", chapter.chapterName);
			chapterObj.put("size", chapter.fileSize);
			if (chapter.builtIn) {
				free.put(chapter.chapterId);
			}
			listChaps.put(chapterObj);
		}
		bookInfo.put("attr", listAttrs);
		bookInfo.put("freecp", free);
		bookInfo.put("chapters", listChaps);
		return bookInfo.toString();
	}

	/**
	 * These static getters let the anonymous HTTP listener read the thread's state.
	 */
	public static String getTempPath(PaintListThread thread) {
		return thread.tempPath;
	}

	public static ListRequest getOptions(PaintListThread thread) {
		return thread.options;
	}

	public static CartoonBook getList(PaintListThread thread) {
		return thread.list;
	}

	public static Callback2 getListener(PaintListThread thread) {
		return thread.listener;
	}

	public void setListener(Callback2 listener) {
		this.listener = listener;
	}
}
