/*
 * Keeps one process-wide registry of audio fee requests keyed by action string, and routes each
 * outcome back to the caller that asked for it. The requestFee, fee and fetchAssets entry points
 * each build a FeeRequest and pass it to submit. submit records it in mTasks, then either hands it
 * to the single worker thread or parks it in mWaiting while paused. Result methods such as
 * onAssetReady, onAssetError and onNoAsset look the request up by action and remove it, wrap it in
 * an AssetInfo, and post the notification to the UI thread. The canceled flag is set on
 * replacement, chapter change or stop, and it is the shared signal that keeps stale results from
 * reaching callers.
 */
package app.task2;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import account.login.LaunchSource;
import app.callback.ActionCallback;
import web.WebNavigator;

/**
 * 有声书的计费与取音频资源。每个请求(FeeRequest)按 action 登记, 由 FeeQueryTask 在单独线程上逐个查询,
 * 结果在主线程上先交给请求自己的回调, 再交给 addCallback 登记的全局回调。
 * 网页里发起的购买用 startAction 登记, 由 completeAction / failAction / finishAction 结束。
 * pause 后新请求只排队, resume 时再发出; 需要登录(code 50000)的请求在登录成功后重发。
 */
public class ActionManager2 {
    public static final String EVENT_PLAY = "play";
    public static final String EVENT_DOWNLOAD = "download";

    /**
     * getInstance checks this twice; volatile makes the fully built instance visible to threads
     * that skip the lock.
     */
    private static volatile ActionManager2 sInstance;

    /**
     * One worker thread, so fee queries run one at a time in submission order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * At most one live request per action: a newer submit replaces the older one and cancels it.
     */
    private final Map<String, FeeRequest> mTasks = new ConcurrentHashMap<>();
    /**
     * This list's monitor also guards mPaused, so the pause check in submit and the drain in
     * resume cannot interleave.
     */
    private final ArrayList<FeeRequest> mWaiting = new ArrayList<>();
    /**
     * Copy-on-write: the UI thread iterates a snapshot, and adding the same callback twice keeps a
     * single entry.
     */
    private final Set<ActionCallback<AssetInfo>> mCallbacks = new CopyOnWriteArraySet<>();
    private FeeRequest mLoginPending;
    /**
     * Requests held until login. They are guarded by this list's own monitor and drained by
     * onLoginSuccess.
     */
    private final ArrayList<FeeRequest> mLoginWaiting = new ArrayList<>();
    private boolean mPaused;

    public static ActionManager2 getInstance() {
        if (sInstance == null) {
            synchronized (ActionManager2.class) {
                if (sInstance == null) {
                    sInstance = new ActionManager2();
                }
            }
        }
        return sInstance;
    }

    public void addCallback(ActionCallback<AssetInfo> callback) {
        if (callback != null) {
            mCallbacks.add(callback);
        }
    }

    // ---------------- 发起 ----------------

    private static String buildAction(String event, int bookId, ArrayList<Integer> ids) {
        // A null or empty event falls back to play. For example, event null, book 1001 and ids [5,
        // 6] give "play_1001_5_6", and null ids give "play_1001".
        StringBuilder sb = new StringBuilder(TextUtils.isEmpty(event) ? EVENT_PLAY : event).append('_').append(bookId);
        if (ids != null) {
            for (Integer id : ids) {
                sb.append('_').append(id);
            }
        }
        return sb.toString();
    }

    private void submit(final FeeRequest request) {
        // The request is registered before the pause check, so a parked request is already visible
        // to hasTask, setCurrentChapter and stop. Two requestFee calls for book 1001, chapter 5
        // both map to "play_1001_5", so the first one gets canceled.
        FeeRequest old = mTasks.put(request.action, request);
        // Resubmitting the same object, as onLoginSuccess does, must not cancel itself.
        if (old != null && old != request) {
            old.canceled = true;
        }
        synchronized (mWaiting) {
            if (mPaused) {
                mWaiting.add(request);
                return;
            }
        }
        mExecutor.execute(new FeeQueryTask(request));
    }

    /**
     * 播放单个章节前的计费, scene 为播放原因
     */
    public void requestFee(int type, int bookId, int chapterId, String event, int scene, int nextId,
                           ActionCallback<AssetInfo> callback, boolean needFeeGuide) {
        // Always exactly one chapter, so batch stays false.
        ArrayList<Integer> ids = new ArrayList<>(1);
        ids.add(chapterId);
        FeeRequest request = new FeeRequest();
        request.reqType = type;
        request.albumId = bookId;
        request.chapterIds = ids;
        request.scene = scene;
        request.action = buildAction(event, bookId, ids);
        request.callback = callback;
        submit(request);
    }

    /**
     * 订购/计费一组章节, 多于一章时按批量计费
     */
    public void fee(int bookType, int bookId, ArrayList<Integer> ids, String event, int scene, boolean autoOrder,
                    int bookFormatType, ActionCallback<AssetInfo> callback) {
        FeeRequest request = new FeeRequest();
        request.reqType = bookType;
        request.albumId = bookId;
        request.chapterIds = ids == null ? new ArrayList<Integer>() : ids;
        // ids [5] give a single request and [5, 6] give a batch; a null list becomes empty and is
        // not a batch.
        request.batch = request.chapterIds.size() > 1;
        request.scene = scene;
        request.action = buildAction(event, bookId, request.chapterIds);
        request.callback = callback;
        submit(request);
    }

    /**
     * 下载用的资源地址。isOrder 为 true 时需要先订购, 用批量方式请求。
     */
    public void fetchAssets(int type, int albumId, ArrayList<Integer> ids, String picUrl, int bookId, boolean isOrder,
                            int scene, ActionCallback<AssetInfo> callback) {
        FeeRequest request = new FeeRequest();
        request.reqType = type;
        request.albumId = albumId;
        request.chapterIds = ids == null ? new ArrayList<Integer>() : ids;
        // Batch applies only when an order is needed and there is more than one chapter. The
        // download prefix in the action is what buildInfo later turns into isDownload.
        request.batch = isOrder && request.chapterIds.size() > 1;
        request.scene = scene;
        request.action = buildAction(EVENT_DOWNLOAD, albumId, request.chapterIds);
        request.callback = callback;
        submit(request);
    }

    /**
     * 网页发起的购买, 只登记不查询
     */
    public void startAction(int albumId, String action, String url, String token, String type, boolean isBuy,
                            Runnable onSuccess) {
        if (TextUtils.isEmpty(action)) {
            return;
        }
        FeeRequest request = new FeeRequest();
        request.albumId = albumId;
        request.action = action;
        request.onSuccess = onSuccess;
        // Registered without submit: no query runs, and an older entry under this action is
        // replaced without being canceled. With no callback set, its result reaches only the
        // global callbacks and onSuccess.
        mTasks.put(action, request);
    }

    // ---------------- 结果 ----------------

    private FeeRequest take(String action) {
        // Removing on lookup makes each action resolve once. A second result for the same action
        // finds null, yet it is still broadcast to the global callbacks without book or chapter
        // data.
        return action == null ? null : mTasks.remove(action);
    }

    private static AssetInfo buildInfo(FeeRequest request, String url, String token, String tokenType, boolean isBuy) {
        AssetInfo info = new AssetInfo();
        if (request != null) {
            info.bookId = request.albumId;
            info.chapterIds = request.chapterIds;
            // For example, "download_1001_5" gives true and "play_1001_5" gives false.
            info.isDownload = request.action != null && request.action.startsWith(EVENT_DOWNLOAD);
        }
        info.mediaUrl = url;
        info.token = token;
        info.type = tokenType;
        info.isBuy = isBuy;
        return info;
    }

    private void notifySuccess(final FeeRequest request, final AssetInfo info) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread at delivery time, so a cancel that arrives after the
                // result but before this runs still suppresses every callback, onSuccess included.
                if (request != null && request.canceled) {
                    return;
                }
                // The order is fixed: the request's own callback, then each global callback, then
                // onSuccess.
                if (request != null && request.callback != null) {
                    request.callback.onActionSuccess(info);
                }
                for (ActionCallback<AssetInfo> callback : mCallbacks) {
                    callback.onActionSuccess(info);
                }
                if (request != null && request.onSuccess != null) {
                    request.onSuccess.run();
                }
            }
        });
    }

    private void notifyFailed(final FeeRequest request, final AssetInfo info) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // There is no canceled check on this path; onAssetError makes that check before
                // posting.
                if (request != null && request.callback != null) {
                    request.callback.onActionFailed(info);
                }
                for (ActionCallback<AssetInfo> callback : mCallbacks) {
                    callback.onActionFailed(info);
                }
            }
        });
    }

    private void notifyCancel(final FeeRequest request, final AssetInfo info) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (request != null && request.callback != null) {
                    request.callback.onActionCancel(info);
                }
                for (ActionCallback<AssetInfo> callback : mCallbacks) {
                    callback.onActionCancel(info);
                }
            }
        });
    }

    public void onAssetReady(String action, String url, String token, String tokenType, boolean isBuy,
                             Runnable onSuccess, int quality) {
        FeeRequest request = take(action);
        AssetInfo info = buildInfo(request, url, token, tokenType, isBuy);
        info.quality = quality;
        // A non-null onSuccess replaces the one stored by startAction. With no matching request it
        // is dropped and never runs.
        if (request != null && onSuccess != null) {
            request.onSuccess = onSuccess;
        }
        notifySuccess(request, info);
    }

    public void onAssetReadyWithStatus(String action, String url, String token, String tokenType, boolean isBuy,
                                       Runnable onSuccess, boolean isCacheAsset, int status, int quality) {
        FeeRequest request = take(action);
        AssetInfo info = buildInfo(request, url, token, tokenType, isBuy);
        info.isCacheAsset = isCacheAsset;
        info.status = status;
        info.quality = quality;
        if (request != null && onSuccess != null) {
            request.onSuccess = onSuccess;
        }
        notifySuccess(request, info);
    }

    public void completeAction(String action, String url, String token, String tokenType, boolean isBuy,
                               Runnable onSuccess, int quality) {
        // Web purchase completion reuses the asset path, so it consumes the startAction entry.
        onAssetReady(action, url, token, tokenType, isBuy, onSuccess, quality);
    }

    public void completeActionWithDownload(String action, String url, String token, String tokenType, boolean isBuy,
                                           Runnable onSuccess, int quality) {
        FeeRequest request = take(action);
        AssetInfo info = buildInfo(request, url, token, tokenType, isBuy);
        // Forced true regardless of the action prefix, so a purchase registered under any action
        // reports as a download.
        info.isDownload = true;
        info.quality = quality;
        if (request != null && onSuccess != null) {
            request.onSuccess = onSuccess;
        }
        notifySuccess(request, info);
    }

    public void onAssetError(String action, Exception error) {
        FeeRequest request = take(action);
        // The canceled request has already been removed by take, so its error is dropped silently.
        if (request != null && request.canceled) {
            return;
        }
        AssetInfo info = buildInfo(request, null, null, null, false);
        info.error = error;
        notifyFailed(request, info);
    }

    public void failAction(String action, Exception error) {
        onAssetError(action, error);
    }

    /**
     * 没有可用资源(未购买且不下单的场景), 按取消通知
     */
    public void onNoAsset(String action) {
        FeeRequest request = take(action);
        // The cancel is broadcast even when no request matches, with an info that holds only
        // defaults.
        notifyCancel(request, buildInfo(request, null, null, null, false));
    }

    public void finishAction(String action) {
        onNoAsset(action);
    }

    /**
     * 登录失效: 请求留到登录成功后重发, 并打开登录页
     */
    public void onFeeCodeError(FeeRequest request) {
        if (request == null) {
            return;
        }
        // Taken out of mTasks, so hasTask no longer counts it while login is pending.
        mTasks.remove(request.action);
        mLoginPending = request;
        synchronized (mLoginWaiting) {
            mLoginWaiting.add(request);
        }
        notifyCancel(request, buildInfo(request, null, null, null, false));
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = APP.getCurrActivity();
                // Without a current activity no login page opens, and the request stays in
                // mLoginWaiting until a later onLoginSuccess.
                if (activity == null) {
                    return;
                }
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("LauncherBy", LaunchSource.ORDER);
                activity.startActivity(intent);
            }
        });
    }

    public void onLoginSuccess() {
        ArrayList<FeeRequest> pending;
        synchronized (mLoginWaiting) {
            mLoginPending = null;
            // Copied and cleared under the lock, then submitted outside it, so submit never runs
            // while holding mLoginWaiting.
            pending = new ArrayList<>(mLoginWaiting);
            mLoginWaiting.clear();
        }
        for (FeeRequest request : pending) {
            if (request != null && !request.canceled) {
                submit(request);
            }
        }
    }

    /**
     * 下单接口的结果: code 非 0 为失败; body 带下载地址时视为已购买; 否则打开 body 中的订购页,
     * 请求按取消通知, 购买完成后由网页回调 completeAction。
     */
    public void onOrderResponse(FeeRequest request, String url, String response) {
        if (request == null || request.canceled) {
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            // A missing code reads as -1 and counts as failure, with msg as the error text.
            int code = json.optInt("code", -1);
            if (code != 0) {
                onAssetError(request.action, new Exception(json.optString("msg")));
                return;
            }
            JSONObject body = json.optJSONObject("body");
            JSONObject download = body == null ? null : body.optJSONObject("downloadInfo");
            // A non-empty downloadUrl means the chapter is already bought: success with isBuy
            // true, and quality taken from isHighQuality.
            if (download != null && !TextUtils.isEmpty(download.optString("downloadUrl"))) {
                onAssetReady(request.action, download.optString("downloadUrl"), download.optString("token"),
                        download.optString("type"), true, null, download.optInt("isHighQuality"));
                return;
            }
            // The null fallback leaves orderUrl null when the key is absent, so no page opens.
            final String orderUrl = body == null ? null : body.optString("orderUrl", null);
            // This removes the entry, so a later completeAction for this action finds a request
            // only if startAction registered one again.
            onNoAsset(request.action);
            if (!TextUtils.isEmpty(orderUrl)) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebNavigator.open(orderUrl);
                    }
                });
            }
        } catch (Exception e) {
            LOG.e(e);
            // Reached when the response is not a JSON object; it is reported as an asset error.
            onAssetError(request.action, e);
        }
    }

    // ---------------- 状态 ----------------

    public boolean hasTask(int bookId) {
        // Counts parked requests and startAction registrations, but not requests waiting for
        // login.
        for (FeeRequest request : mTasks.values()) {
            if (request.albumId == bookId && !request.canceled) {
                return true;
            }
        }
        return false;
    }

    /**
     * 换到别的章节后, 之前还未返回的播放计费作废
     */
    public void setCurrentChapter(int bookId, int chapterId) {
        for (Iterator<FeeRequest> it = mTasks.values().iterator(); it.hasNext(); ) {
            FeeRequest request = it.next();
            // Only play-prefixed actions are dropped. Moving to book 1001, chapter 6 cancels
            // "play_1001_5", while a multi-chapter request is compared by its first chapter only.
            if (request.action != null && request.action.startsWith(EVENT_PLAY)
                    && (request.albumId != bookId || request.getAudioId() != chapterId)) {
                request.canceled = true;
                // The ConcurrentHashMap view iterator supports remove. The flag also makes resume
                // skip a parked copy and notifySuccess skip a posted result.
                it.remove();
            }
        }
    }

    public void pause() {
        synchronized (mWaiting) {
            // Affects only later submits; requests already handed to the executor keep running.
            mPaused = true;
        }
    }

    /**
     * 发出 pause 期间排队的请求
     */
    public void resume(int bookType, int bookId, int channelId, boolean playNow) {
        ArrayList<FeeRequest> waiting;
        synchronized (mWaiting) {
            mPaused = false;
            waiting = new ArrayList<>(mWaiting);
            mWaiting.clear();
        }
        for (FeeRequest request : waiting) {
            // Requests canceled while parked, whether by replacement, chapter change or stop, are
            // skipped.
            if (!request.canceled) {
                mExecutor.execute(new FeeQueryTask(request));
            }
        }
    }

    /**
     * 停止下载: 未返回的下载请求全部作废
     */
    public void stop() {
        for (Iterator<FeeRequest> it = mTasks.values().iterator(); it.hasNext(); ) {
            FeeRequest request = it.next();
            if (request.action != null && request.action.startsWith(EVENT_DOWNLOAD)) {
                request.canceled = true;
                it.remove();
            }
        }
        synchronized (mWaiting) {
            for (Iterator<FeeRequest> it = mWaiting.iterator(); it.hasNext(); ) {
                // Prunes every canceled request, including play requests canceled by
                // setCurrentChapter, not just downloads.
                if (it.next().canceled) {
                    it.remove();
                }
            }
        }
    }
}
