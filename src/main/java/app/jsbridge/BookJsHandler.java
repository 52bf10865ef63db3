/*
 * Turns a web-page book command into a download: it reads the file id, name, size, download and
 * fee addresses from Data.DownloadInfo, then either hands one chapter to ChapDownloadManager or
 * queues the whole book with BookDownloadManager, passing catalog, toast and open flags in a task
 * map. After the book is queued, or on any parsing or queueing exception, it broadcasts an add
 * result carrying the book id. The static notify methods reuse the same broadcast for saved and
 * open results, so listeners tell them apart by the type extra.
 */
package app.jsbridge;

import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

import java.util.HashMap;

import app.download.AlreBexTask;
import app.download2.BookDownloadManager;
import app.download2.ChapDownloadManager;

/**
 * 网页的书籍命令：{"Action":..,"Data":{"DownloadInfo":{..},"bookCatalog":{..}}}，下载书籍并加入书架；
 * 不是只加书架(jsonClientAddToBookshelfOnly)的命令是读书：带章节(ChapterId, 从 1 起)的下这一章(书不在时先取书头)，
 * 整本的下整本(任务参数 openBook)，下好即打开；
 * 加书架、保存、打开的结果以广播 ACTION_BOOK_RESULT 通知网页所在页面
 */
public class BookJsHandler {

    /**
     * Action of the result broadcast; its extras are type (one of the RESULT_ constants), bookid
     * and success.
     */
    public static final String ACTION_BOOK_RESULT = "com.torbedor.iReader.book.Result";
    public static final String RESULT_ADD = "add";
    public static final String RESULT_SAVED = "saved";
    public static final String RESULT_OPEN = "open";

    /**
     * @param json         书籍命令
     * @param startNow     下载任务是否立即开始（有计费地址时由计费流程开始）
     * @param showToast    加入书架成功时是否提示
     * @param fromCloud    是否为云书架恢复的下载
     */
    public boolean handleCommand(JSONObject json, boolean startNow, boolean showToast, boolean fromCloud) {
        // Declared outside the try so a failure after FileId was read still reports that id; a
        // failure before that reports -1.
        int bookId = -1;
        try {
            JSONObject data = json.getJSONObject("Data");
            JSONObject info = data.getJSONObject("DownloadInfo");
            bookId = info.optInt("FileId", -1);
            String fileName = Util.getLegalFileName(info.getString("FileName"));
            String path = PATH.getBookDir() + fileName;
            String downloadUrl = URL.appendURLParam(info.getString("DownloadUrl"));
            int size = info.optInt("FileSize", 0);
            String feeUrl = info.optString("FeeUrl", null);
            // optInt gives 0 when ChapterId is absent, so only a positive id takes the chapter
            // path, and shelf-only commands skip it. The 1-based id becomes a 0-based index, e.g.
            // ChapterId 3 gives index 2. This path returns without an add broadcast.
            if (info.optInt("ChapterId") > 0 && !json.optBoolean("jsonClientAddToBookshelfOnly")) {
                ChapDownloadManager.getInstance().downloadChapterWithUrl(bookId, info.getInt("ChapterId") - 1, path, feeUrl, downloadUrl);
                return true;
            }

            HashMap<String, Object> map = new HashMap<>();
            JSONObject catalog = data.optJSONObject("bookCatalog");
            if (catalog != null) {
                JSONObject genre = catalog.optJSONObject("data");
                map.put("resourceType", catalog.optInt("type"));
                if (genre != null) {
                    map.put("resourceName", genre.optString("genreName"));
                    map.put("resourceId", genre.optInt("genreId"));
                    map.put("resourceVersion", genre.optInt("orderId"));
                }
            }
            // The toast is suppressed when the caller asks for none or when DownloadInfo sets
            // NoToast to 1.
            map.put("notShowToast", !showToast || isNoToast(info));
            // Cloud restores and shelf-only commands do not open the book after the download.
            map.put("openBook", !fromCloud && !json.optBoolean("jsonClientAddToBookshelfOnly"));

            BookDownloadManager manager = BookDownloadManager.getInstance();
            // This branch gives addTaskFull one URL plus the cloud flag and the command's
            // CLOUD_BOOK_PATH_TMP value. The other branch passes the fee and download addresses
            // separately to addTask.
            if (startNow || fromCloud) {
                // 云书架的书: 无计费地址时下载地址即书籍文件, 下载完成后结束书架上那个任务(其 uuid)
                manager.addTaskFull(bookId, path, size, feeUrl == null ? downloadUrl : feeUrl, true, map, fromCloud,
                        json.optString(AlreBexTask.CLOUD_BOOK_PATH_TMP, null));
            } else {
                manager.addTask(bookId, path, size, feeUrl, downloadUrl, map);
            }
            notifyAddResult(bookId, true);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            notifyAddResult(bookId, false);
            return false;
        }
    }

    /** DownloadInfo 中 NoToast 为 1 时不提示 */
    public static boolean isNoToast(JSONObject downloadInfo) {
        return downloadInfo != null && downloadInfo.optInt("NoToast", 0) == 1;
    }

    public static void notifyAddResult(int bookId, boolean success) {
        sendResult(RESULT_ADD, bookId, success);
    }

    public static void notifyBookSaved(int bookId, boolean success) {
        sendResult(RESULT_SAVED, bookId, success);
    }

    public static void notifyOpenResult(int bookId, boolean success) {
        sendResult(RESULT_OPEN, bookId, success);
    }

    private static void sendResult(String type, int bookId, boolean success) {
        // Without an application context no broadcast can be sent, so the result is dropped
        // silently.
        if (APP.getAppContext() == null) {
            return;
        }
        Intent intent = new Intent(ACTION_BOOK_RESULT);
        intent.putExtra("type", type);
        intent.putExtra("bookid", bookId);
        intent.putExtra("success", success);
        APP.getAppContext().sendBroadcast(intent);
    }
}
