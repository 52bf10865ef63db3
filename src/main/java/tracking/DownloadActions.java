/*
 * Static tracking helpers for the download-manager and selections pages. Each public method fixes
 * a page and an action name and forwards to one private builder that sends a BEvent. The event
 * name is the action prefixed with batch_, and the same action also goes in the act parameter.
 */
package tracking;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * 批量下载、选集和下载管理页的行为打点。
 */
public class DownloadActions {
    public static final String PAGE_DOWNLOAD = "download_manage";
    public static final String PAGE_SELECTIONS = "selections";

    private DownloadActions() {
    }

    /**
     * bid and ext are left out of the map when null, so events with no book or extra carry only
     * page and act.
     */
    private static void track(String page, String action, String bookId, String extra) {
        Map<String, String> params = new HashMap<>();
        params.put("page", page);
        params.put("act", action);
        if (bookId != null) {
            params.put("bid", bookId);
        }
        if (extra != null) {
            params.put("ext", extra);
        }
        BEvent.event("batch_" + action, params);
    }

    // 下载管理页
    public static void trackTab(int position) {
        // The tab position is sent as the ext string; for example, position 2 gives ext "2".
        track(PAGE_DOWNLOAD, "tab", null, String.valueOf(position));
    }

    public static void trackCartoonTab(int position) {
        track(PAGE_DOWNLOAD, "cartoon_tab", null, String.valueOf(position));
    }

    public static void trackDelete() {
        track(PAGE_DOWNLOAD, "delete", null, null);
    }

    public static void trackClearAll() {
        track(PAGE_DOWNLOAD, "clear_all", null, null);
    }

    public static void trackManage() {
        track(PAGE_DOWNLOAD, "manage", null, null);
    }

    public static void trackRetry() {
        track(PAGE_DOWNLOAD, "retry_all", null, null);
    }

    public static void trackStop() {
        track(PAGE_DOWNLOAD, "stop_all", null, null);
    }

    public static void onMoreClick() {
        track(PAGE_DOWNLOAD, "more", null, null);
    }

    public static void onBookMoreClick(String bookId) {
        track(PAGE_DOWNLOAD, "book_more", bookId, null);
    }

    public static void onBookClick(String bookId, String extra) {
        track(PAGE_DOWNLOAD, "book_click", bookId, extra);
    }

    // 选集页
    public static void onOpenDownloadList(int reqType, int bookId) {
        // On the selections page the request type travels in ext, and the numeric book id is
        // turned into a string for bid.
        track(PAGE_SELECTIONS, "open_download_list", String.valueOf(bookId), String.valueOf(reqType));
    }

    public static void onOpenSelections(int reqType, int bookId) {
        track(PAGE_SELECTIONS, "open", String.valueOf(bookId), String.valueOf(reqType));
    }

    public static void onOpenCartoonSelections(int bookId) {
        // Cartoon selections reuse the open action, with ext fixed at 28 where the other selection
        // methods put a request type.
        track(PAGE_SELECTIONS, "open", String.valueOf(bookId), "28");
    }

    public static void onBatchDownload(int reqType, int bookId) {
        track(PAGE_SELECTIONS, "batch_download", String.valueOf(bookId), String.valueOf(reqType));
    }
}
