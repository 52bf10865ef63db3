/*
 * Forwards each manager event three ways: an in-app message carrying the description, a
 * package-scoped broadcast whose action suffix comes from toAction with book id, percent and path
 * as extras, and WebActionHandler's own status broadcast. Events that toAction does not map stop
 * after the in-app message. The static helpers re-trigger a status event for one item and build
 * the intent for the download service.
 */
package downloadmodel;

import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.FileDownloadManager;

import app.download.DownloadTask;
import app.jsbridge.WebActionHandler;
import download.DownloadInfo2;

/**
 * Turns FileDownloadManager events into the "com.torbedor.iReader.download.*" broadcasts that
 * DownloadReceiver relays to the web pages (bookid, percent, filePath).
 */
public class DefaultDownloadListener implements DownloadListener {
    public static final String ACTION_PREFIX = "com.torbedor.iReader.download.";
    public static final String ACTION_SERVICE = ACTION_PREFIX + "Service";

    @Override
    public void onDownloadEvent(DownloadInfo2 info, int event) {
        Context context = APP.getAppContext();
        // Nothing is sent for a description without transfer info or when no application context
        // is available.
        if (info == null || info.downloadInfo == null || context == null) {
            return;
        }
        // 下载管理/字体页(ActivityPluginBase)刷新这一行
        APP.sendMessage(99999, info);
        String action = toAction(event, info.downloadInfo.status);
        if (action == null) {
            return;
        }
        Intent intent = new Intent(ACTION_PREFIX + action);
        // Setting the package keeps the broadcast inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("bookid", getBookId(info));
        // The progress value is cast to float for the "percent" extra.
        intent.putExtra("percent", (float) info.downloadInfo.getProgress());
        intent.putExtra("filePath", info.getFilePathName());
        context.sendBroadcast(intent);
        // 安装包 (fileType 6) 另发一份给网页的应用下载 (包名、文件名)
        WebActionHandler.sendDownloadStatusBroadcast(info, event);
    }

    /**
     * 事件 5 取消, 1 出错停止, 3 进度变化; 事件 4 按任务状态区分
     */
    static String toAction(int event, int status) {
        switch (event) {
            case 5:
                return "Cancel";
            case 1:
                return "Error";
            case 3:
                return "Change";
            case 4:
                // For a status event the action follows the task's current state, e.g.
                // STATUS_PAUSE gives "...download.Pause"; any other state falls back to "Change".
                switch (status) {
                    case DownloadTask.STATUS_RUN:
                        return "Start";
                    case DownloadTask.STATUS_PAUSE:
                        return "Pause";
                    case DownloadTask.STATUS_WAIT:
                        return "Wait";
                    case DownloadTask.STATUS_FINISH:
                        return "Finish";
                    case DownloadTask.STATUS_ERROR:
                        return "Error";
                    default:
                        return "Change";
                }
            default:
                // Other events, e.g. 2, produce no broadcast.
                return null;
        }
    }

    static int getBookId(DownloadInfo2 info) {
        // Missing extras, a missing key or non-numeric text all give 0.
        if (info.extras == null) {
            return 0;
        }
        try {
            return Integer.parseInt(info.extras.get(FileDownloadManager.BOOK_ID));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Re-sends the item's current status to whoever listens to the manager.
     */
    public static void refresh(DownloadInfo2 info) {
        if (info != null) {
            FileDownloadManager.getInstance().onChangeStatus(info.getFilePathName());
        }
    }

    /**
     * The background download service; stopped when the app quits.
     */
    public static Intent getServiceIntent(Context context) {
        // Addressed by action and limited to this package with setPackage, since Android 5.0 and
        // later reject service intents that name no package or component.
        Intent intent = new Intent(ACTION_SERVICE);
        intent.setPackage(context.getPackageName());
        return intent;
    }
}
