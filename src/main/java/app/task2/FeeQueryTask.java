/*
 * Resolves the URL and token for the audio in a FeeRequest and reports the outcome to
 * ActionManager2. run() skips cancelled tasks, serves a valid stored asset for single requests
 * outside scenes 0, 7 and 9, and otherwise posts a fee query built with FeeUrlBuilder.
 * handleFeeResponse turns the reply into an asset-ready, no-asset, error or order step. Status 3
 * in most scenes leads to requestOrderUrl, whose reply goes to onOrderResponse. In scene 7 an
 * ActionCallback sees the fee result first.
 */
package app.task2;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ClubFeeBean;

import app.util2.JsonUtil2;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.pay.AutoBuyConfig;
import app.voice.PlayConstants;
import download.DownloadTaskManager;
import download.FileManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FeeQueryTask implements Runnable {
    /**
     * A batch task always sends "batch"; a single task sends task.fromType, or "single" when that
     * is empty.
     */
    public static final String FROM_TYPE_BATCH = "batch";
    public static final String FROM_TYPE_SINGLE = "single";
    public static final int QUALITY_NORMAL = 0;
    public static final int QUALITY_HIGH = 1;
    public static final int AUTO_BUY_OFF = 0;
    public static final int AUTO_BUY_ON = 1;
    public static final int FLAG_ENABLED = 1;

    /**
     * The request being served, read both by the HTTP listener and by handleFeeResponse.
     */
    public FeeRequest task;

    public FeeQueryTask(FeeRequest r) {
        task = r;
    }

    @Override
    public void run() {
        // A null task, or one cancelled before it starts, ends with no report at all.
        if (task == null || task.canceled) {
            return;
        }
        // 非批量且不属于场景 0、7、9 时，先查本地缓存
        if (!task.batch && task.scene != 0 && task.scene != 7
                &&  task.scene != 9) {
                // Example: a single request in scene 3 with a valid stored asset is answered from
                // the FileManager with no network call, while the same request in scene 7 always
                // goes to the server.
                FileManager fm = DownloadTaskManager.getInstance().getFileManager(task.reqType);
                AlbumAssetBean asset = fm.getAlbumAsset(task.albumId, task.getAudioId());//获取本地音频
                if (asset != null && asset.isValid()) {
                    ActionManager2.getInstance().onAssetReady(task.action, asset.mUrl, asset.mToken, asset.mTokenType,
                            false, null, asset.mQuality);
                    return;
                }
        }

        // Event 0 becomes a NetworkErrorException with the localized tip, event 5 hands the body
        // string to handleFeeResponse, and other events are ignored.
        HttpRequest req = new HttpRequest();
        req.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest source, int event, Object obj) {
                switch (event) {
                    case 0:
                        ActionManager2.getInstance().onAssetError(task.action,
                                new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
                        break;
                    case 5:
                        PlayConstants.parseDuration("fee query success");
                        handleFeeResponse(task, (String) obj);
                        break;
                }
            }
        });

        // The per-album auto-buy setting decides the value, but scene 4 forces it off and also
        // leaves autoBuy out of the URL.
        int autobuy = AutoBuyConfig.isAutoBuy(task.albumId) ? AUTO_BUY_ON : AUTO_BUY_OFF;
        if (task.scene == 4) {
            autobuy = AUTO_BUY_OFF;
        }
        String baseUrl = URL.appendURLParam(URL.URL_VOICE_BATCH_FEE);
        StringBuilder sb = new StringBuilder(baseUrl);
        // reqType, id, action, fromType and plug go in the query string; the id list and the
        // device and user fields go in the POST body.
        sb.append("&reqType=").append(task.reqType)
                .append("&id=").append(task.albumId)
                .append("&action=").append(task.action)
                .append("&fromType=").append(task.batch ? FROM_TYPE_BATCH :
                        TextUtils.isEmpty(task.fromType) ? FROM_TYPE_SINGLE : task.fromType)
                .append("&plug=").append(PluginManager.getBookStoreVersion());
        // 场景 4 不传 autoBuy
        if (task.scene != 4) {
            sb.append("&autoBuy=").append(autobuy);
        }
        // The body is always built with QUALITY_NORMAL here.
        String params = FeeUrlBuilder.buildParams(task.reqType, task.albumId, task.chapterIds, task.batch, QUALITY_NORMAL);
        byte[] postBytes = params.getBytes();
        req.postBytesSync(sb.toString(), postBytes);
    }

    /**
     * Checks run in this order: preview flag, cancellation, scene-7 callback, missing bean, status
     * 3, then purchase or delivery. A JSONCodeException carrying mCode and a plain JSONException
     * take the separate catch paths below.
     */
    private void handleFeeResponse(FeeRequest task, String response) {
        try {
            ClubFeeBean feeBean = JsonUtil2.fromJson(response, ClubFeeBean.class);
            if (feeBean != null) {
                // preview is set even for a cancelled task, because the cancel check comes after
                // it.
                if (task != null)
                    task.preview = "Y".equals(feeBean.isPreview);
            }

            if (task.canceled)
                return;
            // In scene 7 an ActionCallback gets the bean, possibly null, first. Returning true
            // ends handling; false falls back to a valid stored asset, and without one the normal
            // path continues.
            if (task.callback instanceof ActionCallback && task.scene == 7) {
                boolean going = ((ActionCallback) task.callback).onFeeResult(feeBean);
                if (going) {
                    return;
                }
                AlbumAssetBean asset = DownloadTaskManager.getInstance().getFileManager(task.reqType).getAlbumAsset(task.albumId, task.getAudioId());
                if (asset != null && asset.isValid()) {
                    ActionManager2.getInstance().onAssetReadyWithStatus(task.action, asset.mUrl, asset.mToken, asset.mTokenType,
                            false, null, true, asset.mStatus, asset.mQuality);
                    return;
                }
            }

            if (feeBean == null) {
                ActionManager2.getInstance().onAssetError(task.action, new Exception("数据缺失关键属性"));
                return;
            }

            // For status 3, scenes 2, 6 and 9 get onNoAsset; every other scene fetches the bean's
            // order URL.
            if (feeBean.mStatus == 3) {
                if (task.scene == 2 || task.scene == 6 || task.scene == 9) {
                    ActionManager2.getInstance().onNoAsset(task.action);
                } else {
                    requestOrderUrl(task, feeBean);
                }
            } else {

                // Any action containing "buy" is reported ready with an empty URL, token and type,
                // passing only the high-quality flag; nothing is saved.
                if (task.action.contains("buy")) {
                    // 购买
                    ActionManager2.getInstance().onAssetReady(task.action, "", "", "",
                            true, null, feeBean.mDownloadInfo.isHighQuality);
                    return;
                }

                AlbumAssetBean asset = new AlbumAssetBean();
                asset.mAlbumId = task.albumId;
                asset.mAudioId = task.getAudioId();
                asset.mType = task.reqType;
                asset.mToken = feeBean.mDownloadInfo.mToken;
                asset.mUrl = feeBean.mDownloadInfo.mDownloadUrl;
                asset.mQuality = feeBean.mDownloadInfo.isHighQuality;
                asset.mStatus = feeBean.mStatus;
                asset.mTokenType = feeBean.mDownloadInfo.mType;
                asset.mVipCode = feeBean.mDownloadInfo.mVipCode;
                asset.mDrmStatus = feeBean.mDownloadInfo.mDrmStatus;
                // A batch result is passed on without isValid and without saving. A single result
                // must pass isValid and is then saved, so a later run() for the same album and
                // audio can be served from the FileManager.
                if (task.batch) {
                    ActionManager2.getInstance().onAssetReady(task.action, feeBean.mDownloadInfo.mDownloadUrl, feeBean.mDownloadInfo.mToken, asset.mTokenType,
                            false, null, asset.mQuality);
                } else {
                    if (!asset.isValid()) {
                        ActionManager2.getInstance().onAssetError(task.action, new Exception("数据缺失关键属性"));
                        return;
                    }

                    DownloadTaskManager.getInstance().getFileManager(task.reqType).saveAlbumAsset(asset);//保存下载任务
                    ActionManager2.getInstance().onAssetReadyWithStatus(task.action, feeBean.mDownloadInfo.mDownloadUrl, feeBean.mDownloadInfo.mToken, asset.mTokenType,
                            false, null, false, asset.mStatus, asset.mQuality);
                }
            }
        } catch (JSONCodeException e) {
            // In scene 7 the callback gets a bean built here with status 3 and preview fields read
            // from the response body; if reading fails, the error is logged and those fields keep
            // their defaults.
            if (task.callback instanceof ActionCallback && task.scene == 7) {
                ClubFeeBean feeBean = new ClubFeeBean();
                feeBean.mStatus = 3;
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject body = json.optJSONObject("body");
                    feeBean.preAudioUrl = body.optString("preAudioUrl");
                    feeBean.isPreview = body.optString("isPreview");
                    feeBean.audioDuration = body.optInt("audioDuration");
                    feeBean.preAudioDuration = body.optInt("preAudioDuration");
                } catch (Exception err) {
                    LOG.e(err);
                }
                boolean going = ((ActionCallback) task.callback).onFeeResult(feeBean);
                if (going) {
                    return;
                }

                AlbumAssetBean asset = DownloadTaskManager.getInstance().getFileManager(task.reqType).getAlbumAsset(task.albumId, task.getAudioId());
                if (asset != null && asset.isValid()) {
                    ActionManager2.getInstance().onAssetReady(task.action, asset.mUrl, asset.mToken, asset.mTokenType,
                            false, null, asset.mQuality);
                    return;
                }
            }
            LOG.e(e);
            // Example: mCode 50000 in scene 3 calls onFeeCodeError with the whole task; 50000 in
            // scene 2, 6 or 9, or any other code, gives onNoAsset.
            if (e.mCode == 50000 && task.scene != 2 && task.scene != 9 && task.scene != 6)
                ActionManager2.getInstance().onFeeCodeError(task);
            else
                ActionManager2.getInstance().onNoAsset(task.action);

        } catch (JSONException e) {
            LOG.e(e);
            // A plain JSON error reaches the action as an asset error carrying the exception.
            ActionManager2.getInstance().onAssetError(task.action, e);
        }
    }

    /**
     * Fetches the order URL with a GET and passes both the URL and the body to onOrderResponse; a
     * network failure becomes an asset error, as in run().
     */
    private void requestOrderUrl(final FeeRequest task, ClubFeeBean feeBean) {
        final String url = URL.appendURLParamNoSign(feeBean.mOrderInfo.mUrl);
        HttpRequest req = new HttpRequest();
        req.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest source, int event, Object obj) {
                switch (event) {
                    case 0:
                        ActionManager2.getInstance().onAssetError(task.action,
                                new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
                        break;
                    case 5:
                        ActionManager2.getInstance().onOrderResponse(task, url, (String) obj);
                        break;
                }
            }
        });
        req.doGetSync(url);
    }
}
