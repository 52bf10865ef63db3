/*
 * Fetches the server's font list for one type over HTTP and turns each valid entry into a
 * DownloadInfo2 registered with FileDownloadManager under the font directory, without starting a
 * download. load sends the request and the listener parses the reply on success or reports failure
 * on error. cancel sets a flag the listener checks first, so replies arriving after it are
 * dropped. The callback gets RESULT_OK with the registered descriptions, or RESULT_FAIL with null.
 */
package download;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

/**
 * 取服务端的可下载字体列表(type 1 中文, 7 英文), 每个字体登记到 FileDownloadManager(只登记, 不开始下载,
 * 文件放在字体目录)。结果 5 成功, 0 失败。
 */
public class FontDownloadTask {
    public static final int RESULT_FAIL = 0;
    public static final int RESULT_OK = 5;

    public interface Callback {
        void onLoadStatus(int result, ArrayList<DownloadInfo2> fontList);
    }

    private final Callback mCallback;
    private HttpRequest mRequest;
    /**
     * Written by cancel and read in the listener; volatile makes the write visible across threads.
     */
    private volatile boolean mCanceled;

    public FontDownloadTask(Callback callback) {
        mCallback = callback;
    }

    public void load(final int type) {
        // Reset on each load, and a new request replaces the previous one.
        mCanceled = false;
        mRequest = new HttpRequest();
        mRequest.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int event, Object data) {
                if (mCanceled) {
                    return;
                }
                // Event 5 is treated as success with the body as a String, event 0 as failure; any
                // other event is ignored.
                if (event == 5) {
                    ArrayList<DownloadInfo2> list = parse(type, (String) data);
                    notifyResult(list == null ? RESULT_FAIL : RESULT_OK, list);
                } else if (event == 0) {
                    notifyResult(RESULT_FAIL, null);
                }
            }
        });
        mRequest.fetch(URL.appendURLParam(URL.URL_FONT_LIST + "?type=" + type));
    }

    public void cancel() {
        mCanceled = true;
        if (mRequest != null) {
            mRequest.cancel();
        }
    }

    private void notifyResult(int result, ArrayList<DownloadInfo2> list) {
        if (mCallback != null) {
            mCallback.onLoadStatus(result, list);
        }
    }

    /**
     * {"code":0,"body":[{"name","fileName","url","icon","size","version","md5"}]}; 格式不对时返回 null
     */
    private ArrayList<DownloadInfo2> parse(int type, String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // A missing code reads as -1, so only an explicit 0 passes.
            if (obj.optInt("code", -1) != 0) {
                return null;
            }
            JSONArray array = obj.optJSONArray("body");
            ArrayList<DownloadInfo2> list = new ArrayList<>();
            FileDownloadManager manager = FileDownloadManager.getInstance();
            // A missing body array yields an empty list and RESULT_OK rather than a failure.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String fileName = item.optString("fileName");
                String url = item.optString("url");
                // Entries without a file name or URL, or whose name contains "/", are skipped, so
                // every path stays directly inside the font directory.
                if (fileName.length() == 0 || fileName.contains("/") || url.length() == 0) {
                    continue;
                }
                // The display name defaults to the file name and the version to 0; autoDownload is
                // false and extras null.
                DownloadInfo2 info = new DownloadInfo2(type, PATH.getFontDir() + fileName, 0, url,
                        item.optString("icon"), fileName, item.optString("size"), "", item.optString("md5"),
                        "", item.optDouble("version", 0), item.optString("name", fileName), false, null);
                // 已登记过的保留原任务和进度, 只更新描述; 新的以停止(未下载)状态登记
                FileDownload task = manager.getProperty(info.getFilePathName()) == null
                        ? manager.add(info, 0) : manager.add(info);
                // A null from the manager leaves the font out; the list holds the manager's stored
                // description, not the one just built.
                if (task != null) {
                    list.add(task.mFileProperty);
                }
            }
            return list;
        } catch (Exception e) {
            // Malformed JSON or a non-object entry ends the whole parse with null, i.e.
            // RESULT_FAIL, even if earlier entries were already registered.
            LOG.e(e);
            return null;
        }
    }
}
