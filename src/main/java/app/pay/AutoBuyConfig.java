/*
 * Holds two kinds of shared state in one lazily created singleton. The per-book auto-buy switches
 * live in a JSONArray loaded on first use from SPHelperTemp and written back only by save. Fee
 * requests are keyed by save path: request cancels any earlier request for that path, records its
 * type and sends a GET, and the listener routes failure or response to onFeeFailed or
 * onFeeResponse. A free or already-bought result restarts the download through the type's manager
 * or the cartoon head manager. A charge result is stored for the reading page, and startDownload
 * resumes it after payment.
 */
package app.pay;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.cartoon.BookChargeInfo;
import app.cartoon.CartoonUtils;
import app.cartoon2.CartoonHeadManager;
import app.download.DownloadTaskManager;
import app.download2.BookDownloadManager;
import app.download2.CapDownloadManager;
import app.download2.ChapDownloadManager;
import app.download2.PackageDownloadManager;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import pay.AutoBuyInfo;

/**
 * 付费下载的两件事:
 * <ul>
 * <li>每本书的"自动购买下一章"开关, 存为 [{BookId, BookName, AutoBuy}] 的 json;</li>
 * <li>计费请求队列: 下载前先请求计费地址, 按保存路径登记。结果 Charging.FeeType 为 -1/2 (免费或已购)时,
 * 用 DownloadInfo.DownloadUrl 启动对应下载任务; 否则记下付费信息并发消息 600 由阅读页展示付费。</li>
 * </ul>
 * 计费请求的 type 决定由哪个下载管理器继续: 1 整书, 2/3/4 章节, 6 章节包, 7 预读章节, 9/11 漫画。
 */
public class AutoBuyConfig {
    public static final String SP_KEY_BOOKS = "auto_buy_books";
    public static final int MSG_CHARGE = 600;

    public static final int STATE_IDLE = 0;
    public static final int STATE_REQUESTING = 1;
    public static final int STATE_CHARGE = 9;
    public static final int STATE_ORDERING = 10;
    public static final int STATE_DOWNLOADING = 11;

    public static final int TYPE_BOOK = 1;
    public static final int TYPE_PACKAGE = 6;
    public static final int TYPE_CAP = 7;

    private static volatile AutoBuyConfig sInstance;

    /**
     * Pending fee requests, from save path to request type. onFeeResponse acts only when an entry
     * is still present, and remove and cancel drop the entry so that late answers are ignored.
     */
    private final Map<String, Integer> mRequests = new ConcurrentHashMap<>();
    /**
     * Holds the one live HTTP request per path; the listener compares against it to drop events
     * from replaced or cancelled requests.
     */
    private final Map<String, HttpRequest> mHttp = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> mAlbumWarn = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> mFileWarn = new ConcurrentHashMap<>();
    /**
     * Chapter files bought through the web order, by file id, stored as {path, url}; startDownload
     * prefers these over mBuyInfo and then clears them.
     */
    private final Map<Integer, String[]> mChapterUrls = new ConcurrentHashMap<>();
    private HashMap<String, Object> mResourceProperties;
    private String mDownloadUrl;
    private JSONArray mBooks;

    /**
     * Volatile so getState sees writes made from the HTTP listener. It is one value shared by all
     * paths, so it reflects the last transition of any request.
     */
    private volatile int mState = STATE_IDLE;
    private BookChargeInfo mChargeInfo;
    /** 付费信息的原文(阅读页从中取订单 ReadOrder) */
    private String mChargeResponse;
    private AutoBuyInfo mBuyInfo;
    private boolean mBatchBought;
    private String mSourcePage = "";
    private String mSourcePosition = "";

    private int mPendingBookId;
    private boolean mPendingAutoOrder;

    public static AutoBuyConfig getInstance() {
        if (sInstance == null) {
            synchronized (AutoBuyConfig.class) {
                if (sInstance == null) {
                    sInstance = new AutoBuyConfig();
                }
            }
        }
        return sInstance;
    }

    public static AutoBuyConfig getConfig() {
        return getInstance();
    }

    // ---------------- 自动购买开关 ----------------

    private synchronized JSONArray books() {
        // Loaded once with "[]" as the default; unparsable stored JSON yields an empty list, which
        // the next save writes back.
        if (mBooks == null) {
            try {
                mBooks = new JSONArray(SPHelperTemp.getInstance().getString(SP_KEY_BOOKS, "[]"));
            } catch (Exception e) {
                LOG.e(e);
                mBooks = new JSONArray();
            }
        }
        return mBooks;
    }

    private JSONObject findBook(int bookId) {
        JSONArray array = books();
        // Linear search. setAutoBuy adds a new entry only when none is found, so the first match
        // is the only one it creates.
        for (int i = 0; i < array.length(); i++) {
            JSONObject book = array.optJSONObject(i);
            if (book != null && book.optInt("BookId") == bookId) {
                return book;
            }
        }
        return null;
    }

    public static boolean isAutoBuy(int bookId) {
        JSONObject book = getInstance().findBook(bookId);
        return book != null && book.optBoolean("AutoBuy");
    }

    /**
     * isEnabled and isAutoOrder(int) both return isAutoBuy's value.
     */
    public static boolean isEnabled(int bookId) {
        return isAutoBuy(bookId);
    }

    public static boolean isAutoOrder(int bookId) {
        return isAutoBuy(bookId);
    }

    /**
     * 只改内存中的设置, save 后才写入。开过的书留在列表里, 关闭后仍可在设置页再打开。
     * 该值同时记为待应用到书籍信息的自动订购值(见 getBookId / isAutoOrder)。
     */
    public static void setAutoBuy(int bookId, boolean autoBuy) {
        AutoBuyConfig config = getInstance();
        synchronized (config) {
            try {
                JSONObject book = config.findBook(bookId);
                if (book == null) {
                    book = new JSONObject();
                    book.put("BookId", bookId);
                    // A new entry stores the book's name from the database, or an empty string
                    // when the book is not found.
                    BookItem item = DBAdapter.getInstance().queryBookID(bookId);
                    book.put("BookName", item == null ? "" : item.mName);
                    config.books().put(book);
                }
                book.put("AutoBuy", autoBuy);
            } catch (Exception e) {
                LOG.e(e);
            }
            // Recorded even when the JSON update threw, so getBookId and isAutoOrder() report the
            // last requested value until clear.
            config.mPendingBookId = bookId;
            config.mPendingAutoOrder = autoBuy;
        }
    }

    public static void saveAutoBuy(int bookId, boolean autoBuy) {
        setAutoBuy(bookId, autoBuy);
        getInstance().save();
    }

    public synchronized void save() {
        SPHelperTemp.getInstance().setString(SP_KEY_BOOKS, books().toString());
    }

    public static JSONArray getAutoBuyBooks() {
        return getInstance().books();
    }

    /**
     * 最近一次设置开关的书, 打开该书时把开关写进书籍信息后调用 clear
     */
    public int getBookId() {
        return mPendingBookId;
    }

    public boolean isAutoOrder() {
        return mPendingAutoOrder;
    }

    public void clear() {
        mPendingBookId = 0;
        mPendingAutoOrder = false;
    }

    // ---------------- 计费请求 ----------------

    /**
     * 计费地址追加的来源参数, 如 "&pk=CLI_chapter_switch&pos=ReadMenu"
     */
    public String getCommonParams() {
        // Each part is appended only when non-empty, e.g. page "X" with no position gives "&pk=X";
        // with both empty the result is "".
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(mSourcePage)) {
            sb.append("&pk=").append(mSourcePage);
        }
        if (!TextUtils.isEmpty(mSourcePosition)) {
            sb.append("&pos=").append(mSourcePosition);
        }
        return sb.toString();
    }

    public String getUrlParams() {
        return getCommonParams();
    }

    public void setSource(String page, String position) {
        mSourcePage = page == null ? "" : page;
        mSourcePosition = position == null ? "" : position;
    }

    /**
     * 为 path 的下载请求计费地址, 同一路径只保留最后一次请求
     */
    public void request(String url, final String path, final int type) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
            return;
        }
        // An earlier request for the same path is cancelled and removed from mHttp before the new
        // one is registered, so its late events fail the identity check.
        cancelHttp(path);
        mRequests.put(path, type);
        mState = STATE_REQUESTING;
        final HttpRequest http = new HttpRequest();
        http.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest source, int event, Object data) {
                if (mHttp.get(path) != http) {
                    return;
                }
                // Event 0 is handled as a failure and event 5 as a response carrying the body as a
                // String; other events are ignored. The map entry is removed before handling, so
                // handling can register a new request for the path.
                if (event == 0) {
                    mHttp.remove(path);
                    onFeeFailed(path, type);
                } else if (event == 5) {
                    mHttp.remove(path);
                    onFeeResponse(path, type, (String) data);
                }
            }
        });
        // Registered before doGet, so an event delivered during the call already matches mHttp.
        mHttp.put(path, http);
        http.doGet(url);
    }

    public void requestFee(String url, String path, int type) {
        request(url, path, type);
    }

    public void enqueue(String url, String path, int type) {
        request(url, path, type);
    }

    public void sendBuy(String url, String path, int type) {
        request(url, path, type);
    }

    public void downloadPage(String url, String path, int type) {
        request(url, path, type);
    }

    private void cancelHttp(String path) {
        HttpRequest http = mHttp.remove(path);
        if (http != null) {
            http.cancel();
        }
    }

    /**
     * 不再为该路径计费, 下载任务本身不动
     */
    public void remove(String path) {
        if (path == null) {
            return;
        }
        cancelHttp(path);
        mRequests.remove(path);
    }

    public void pause(String path) {
        remove(path);
    }

    /**
     * 用户取消"正在打开"对话框: 停止计费并取消漫画页的下载
     */
    public void cancel(String path) {
        // The type is read before remove drops it; only cartoon types also cancel the cartoon head
        // task.
        Integer type = mRequests.get(path);
        remove(path);
        if (type != null && CartoonUtils.isCartoonType(type)) {
            CartoonHeadManager.getInstance().cancelTask(path);
        }
        mState = STATE_IDLE;
    }

    /**
     * Types other than 1, 6 and 7 go to ChapDownloadManager. Every caller here routes cartoon
     * types elsewhere before calling this.
     */
    private static DownloadTaskManager managerOf(int type) {
        switch (type) {
            case TYPE_BOOK:
                return BookDownloadManager.getInstance();
            case TYPE_PACKAGE:
                return PackageDownloadManager.getInstance();
            case TYPE_CAP:
                return CapDownloadManager.getInstance();
            default:
                return ChapDownloadManager.getInstance();
        }
    }

    private void onFeeFailed(String path, int type) {
        mRequests.remove(path);
        mState = STATE_IDLE;
        APP.hideProgressDialog();
        if (CartoonUtils.isCartoonType(type)) {
            CartoonHeadManager.getInstance().completeTask(null, path, false);
        } else {
            managerOf(type).pauseTask(path);
        }
    }

    private void onFeeResponse(String path, int type, String response) {
        // With no pending entry the path was removed or cancelled in the meantime, so the response
        // is dropped.
        Integer pending = mRequests.remove(path);
        if (pending == null) {
            return;
        }
        int feeType;
        String downloadUrl;
        try {
            JSONObject data = new JSONObject(response).getJSONObject("Data");
            JSONObject charging = data.optJSONObject("Charging");
            JSONObject download = data.optJSONObject("DownloadInfo");
            // A missing Charging object counts as -1. FeeType is read as a string and parsed, so a
            // non-numeric value throws and is handled as a failure.
            feeType = charging == null ? -1 : Integer.parseInt(charging.optString("FeeType", "-1"));
            downloadUrl = download == null ? null : download.optString("DownloadUrl", null);
            // Sticky: once a batch purchase with FeeType 2 is seen, the flag stays true until
            // clearAll.
            mBatchBought = mBatchBought || data.optBoolean("IsBatch", false) && feeType == 2;
        } catch (Exception e) {
            LOG.e(e);
            onFeeFailed(path, type);
            return;
        }
        APP.hideProgressDialog();
        // Only FeeType -1 or 2 together with a download URL downloads right away. For example,
        // FeeType 2 with an empty DownloadUrl still falls through to the charge branch.
        if ((feeType == -1 || feeType == 2) && !TextUtils.isEmpty(downloadUrl)) {
            mState = STATE_DOWNLOADING;
            if (CartoonUtils.isCartoonType(type)) {
                CartoonHeadManager.getInstance().completeTask(downloadUrl, path, true);
            } else {
                DownloadTaskManager manager = managerOf(type);
                manager.saveTaskWithUrl(path, downloadUrl); // 书先入库, 下载完成时要查到它
                manager.restartTask(path, downloadUrl);
            }
            return;
        }
        // 需要付费: 交给阅读页展示, 购买完成后经 AutoBuyInfo.startOrder 重新请求
        BookChargeInfo info = new BookChargeInfo(response);
        // The charge fields are set together under the instance lock, so the synchronized getters
        // never see a mix of two responses.
        synchronized (this) {
            mChargeInfo = info;
            mChargeResponse = response;
            mBuyInfo = new AutoBuyInfo((int) info.bookId, info.chapterId, path, type);
            mState = STATE_CHARGE;
        }
        // The reading page reacts to MSG_CHARGE and reads the stored charge data through the
        // synchronized getters.
        APP.sendEmptyMessage(MSG_CHARGE);
    }

    /**
     * 付费完成后继续下载: 网页订购记下的章节文件优先, 否则是等待付费的那个下载
     */
    public void startDownload() {
        // Web-ordered chapter files are always restarted through BookDownloadManager whatever
        // their type, and mBuyInfo is left untouched in this case.
        if (!mChapterUrls.isEmpty()) {
            for (String[] pathUrl : mChapterUrls.values()) {
                BookDownloadManager.getInstance().restartTask(pathUrl[0], pathUrl[1]);
            }
            mChapterUrls.clear();
            mState = STATE_DOWNLOADING;
            return;
        }
        AutoBuyInfo info = mBuyInfo;
        if (info != null && info.getPath() != null) {
            mState = STATE_DOWNLOADING;
            if (CartoonUtils.isCartoonType(info.getType())) {
                // mDownloadUrl comes only from setDownloadUrl; when it is null the cartoon task is
                // completed as failed.
                CartoonHeadManager.getInstance().completeTask(mDownloadUrl, info.getPath(), mDownloadUrl != null);
            } else {
                managerOf(info.getType()).restartTask(info.getPath(), mDownloadUrl);
            }
        }
    }

    // ---------------- 付费状态 ----------------

    public synchronized BookChargeInfo getChargeInfo() {
        return mChargeInfo;
    }

    public synchronized String getChargeResponse() {
        return mChargeResponse;
    }

    public synchronized void clearChargeInfo() {
        mChargeInfo = null;
    }

    public synchronized AutoBuyInfo getBuyInfo() {
        return mBuyInfo;
    }

    public int getState() {
        return mState;
    }

    /**
     * 离开付费页后回到空闲, 付费信息保留给阅读页
     */
    public void reset() {
        mState = STATE_IDLE;
    }

    public boolean isBatchBought() {
        return mBatchBought;
    }

    /**
     * 退出漫画阅读: 停止所有计费请求
     */
    public void release() {
        // cancelHttp removes keys while this loop iterates the key set, which ConcurrentHashMap
        // permits.
        for (String path : mHttp.keySet()) {
            cancelHttp(path);
        }
        mRequests.clear();
        mState = STATE_IDLE;
    }

    /**
     * Unlike release, also drops the charge and buy info, the batch flag, the download URL and
     * web-ordered chapter files. mChargeResponse, the warn maps and the pending auto-buy values
     * are kept.
     */
    public synchronized void clearAll() {
        release();
        mChargeInfo = null;
        mBuyInfo = null;
        mBatchBought = false;
        mDownloadUrl = null;
        mChapterUrls.clear();
    }

    // ---------------- 网页订购的结果 ----------------

    public void setDownloadUrl(String url) {
        mDownloadUrl = url;
    }

    /**
     * 订购成功的章节文件: fileId 对应的保存路径与下载地址
     */
    public void setChapterDownloadUrl(int fileId, String path, String url) {
        mChapterUrls.put(fileId, new String[]{path, url});
    }

    /**
     * 订购资源的属性与提醒开关, 随订购结果一起记下
     */
    public synchronized void setResourceProperties(HashMap<String, Object> properties) {
        mResourceProperties = properties;
    }

    /**
     * 是否在自动购买前提醒
     */
    public void setFileWarn(int fileId, boolean warn) {
        mFileWarn.put(fileId, warn);
    }

    public void setAlbumWarn(int albumId, boolean warn) {
        mAlbumWarn.put(albumId, warn);
    }
}
