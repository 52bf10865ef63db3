/*
 * Handles JSON messages from a web page about ordering chapters, buying audio albums, recharging
 * and book download status. doOrder reads the Data object's DownloadInfo and Charging parts and
 * stores download URLs, warn flags and resource properties in the shared AutoBuyConfig singleton.
 * It then posts message 601, starts a payment, or hands the whole JSON to ChapterDownloadManager.
 * handleAlbumBuy registers an action with ActionManager2 and later completes or finishes it,
 * either locally or after an HTTP post in payClubBatch. Both doOrder and recharge reach
 * startPayment, which picks a pay channel by name; onDownloadEvent turns a broadcast Bundle into a
 * JSON string for a page function.
 */
package app.jsbridge;

import android.accounts.NetworkErrorException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ClubFeeBean;

import java.util.HashMap;

import app.ebook.ChapterDownloadManager;

import app.pay.AutoBuyConfig;
import app.pay.BasePayInfo;
import app.pay.PayInfo;
import app.pay.QqWalletChannel;
import app.pay.Sms4Channel;

import app.stats.VoicePlayer;
import app.task2.ActionManager2;
import app.task2.FeeUrlBuilder;
import app.cartoon2.CartoonHeadManager;
import app.util2.JsonUtil2;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceOrderHandler {

    /**
     * Compared with the second underscore-separated part of the action in payBatchItems; a match
     * completes the action even when audioId does not list that part.
     */
    public static final String NO_FEE = "0";

    /**
     * Only the failure path of startPayment reads this flag: when false, no 602 message is posted
     * for an unknown channel or a failed parse.
     */
    public boolean showErrorTip = true;

    public long timeoutMs = 10000L;

    /**
     * A missing required key (Data, DownloadInfo, Type, DownloadUrl, Ebk3DownloadUrl, FileName,
     * FileId, FeeUnit, Charging, FeeType) throws, and the outer catch only logs, so later steps
     * are skipped while AutoBuyConfig writes already made remain.
     */
    public void doOrder(JSONObject json) {
        try {
            JSONObject downloadInfo = json.getJSONObject("Data");
            JSONObject bookCatalog = downloadInfo.optJSONObject("bookCatalog");
            JSONObject result = downloadInfo.getJSONObject("DownloadInfo");
            final int downloadType = result.getInt("Type");
            // This check reads catalog key "bookType", while the later bookType variable comes
            // from key "type". On this path the whole JSON, not just Data, is passed on and
            // nothing else here runs.
            if (bookCatalog != null && bookCatalog.optInt("bookType") == 1
                    && downloadType == 2) {
                ChapterDownloadManager.getInstance().startDownload(json);
            } else {
                String downloadUrl = URL.appendURLParam(result.getString("DownloadUrl"));
                String ebk3Url = result.getString("Ebk3DownloadUrl");
                String path = PATH.getBookDir() + Util.getLegalFileName(result.getString("FileName"));
                final int chapterFileId = result.getInt("FileId");
                final int feeUnit = result.getInt("FeeUnit");
                AutoBuyConfig.getInstance().setDownloadUrl(downloadUrl);
                // A chapter URL is registered only when ChapterId is present. A non-empty Ebk3 URL
                // wins; otherwise a path ending in .epub reuses the main download URL; in any
                // other case nothing is set.
                if (result.has("ChapterId")) {
                    if (ebk3Url.length() > 0) {
                        AutoBuyConfig.getInstance().setChapterDownloadUrl(chapterFileId, path, URL.appendURLParam(ebk3Url));
                    } else if (path != null && path.endsWith(".epub")) {
                        AutoBuyConfig.getInstance().setChapterDownloadUrl(chapterFileId, path, URL.appendURLParam(downloadUrl));
                    }
                }
                boolean isWarn = false;
                int bookType = 0;
                String genreName = "";
                int genreId = 0;
                int orderId = 0;
                // When bookCatalog or its data object is absent, the properties default to an
                // empty name and zeros, but the map is still stored.
                if (bookCatalog != null) {
                    JSONObject data = bookCatalog.optJSONObject("data");
                    bookType = bookCatalog.optInt("type");
                    if (data != null) {
                        genreName = data.optString("genreName");
                        genreId = data.optInt("genreId");
                        orderId = data.optInt("orderId");
                    }
                }
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("resourceName", genreName);
                map.put("resourceId", genreId);
                map.put("resourceType", bookType);
                map.put("resourceVersion", orderId);
                AutoBuyConfig.getInstance().setResourceProperties(map);

                JSONObject charging = json.getJSONObject("Data").getJSONObject("Charging");
                // FeeType arrives as a string; a non-numeric value throws NumberFormatException,
                // which the outer catch handles. Values -1 and 2 need no payment, 1 starts a
                // payment, and any other value is only logged.
                int feeType_ = Integer.parseInt(charging.getString("FeeType"));
                if (feeType_ == -1 || feeType_ == 2) {
                    if (charging.has("IsWarn")) {
                        isWarn = charging.getBoolean("IsWarn");
                        AutoBuyConfig.getInstance().setFileWarn(chapterFileId, isWarn);
                    }
                    if (bookType != 2) {
                        // The third argument is 1 when FeeUnit is 10 and 0 for any other unit.
                        APP.sendMessage(601, 1, feeUnit == 10 ? 1 : 0);
                    } else {
                        // This branch requires ChapterId even though the earlier branch treated it
                        // as optional; getInt throws when it is missing. The page index is
                        // recorded only for FeeType 2 with a non-empty task path.
                        final int _chapterToken = result.getInt("ChapterId");
                        String _cfPath = CartoonHeadManager.getInstance().updateTaskPath(downloadUrl, chapterFileId + "", _chapterToken, true);
                        if (feeType_ == 2 && !TextUtils.isEmpty(_cfPath)) {
                            CartoonHeadManager.getInstance().recordPageIndex(_cfPath);
                        }
                        APP.sendMessage(601, Integer.valueOf(1));
                    }
                } else if (feeType_ == 1) {
                    // Payment type 1 marks an order; recharge uses 2. The channel data comes from
                    // Data.SmsInfo here rather than from Charging.
                    startPayment(json.getJSONObject("Data").getString("ChargingType"), json
                            .getJSONObject("Data").getJSONObject("SmsInfo"), 1);
                } else {
                    LOG.E("json", "do_order:FeeType" + feeType_);
                }
            }
        } catch (Exception e) {
            LOG.E("json", "do_order");
        }
    }

    /**
     * Throws when Data, albumId or action is missing. The runnable copies IsWarn into the album
     * warn setting. It goes to startAction, runs once on the UI thread, and may run again inside
     * addToBookshelf or on completion; each run writes the same value.
     */
    public void handleAlbumBuy(JSONObject jsonObject) throws Exception {
        final JSONObject data = jsonObject.getJSONObject("Data");
        final int albumId = data.getInt("albumId");
        String audioId = data.optString("audioId");
        int reqType = data.optInt("reqType");
        String fromType = data.optString("fromType");
        final boolean isBatch = "batch".equals(fromType);
        final String action = data.getString("action");
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                if (data.has("IsWarn")) {
                    boolean isWarn = false;
                    try {
                        isWarn = data.getBoolean("IsWarn");
                    } catch (JSONException e) {
                        LOG.e(e);
                    }
                    AutoBuyConfig.getInstance().setAlbumWarn(albumId, isWarn);
                }
            }
        };
        ActionManager2.getInstance().startAction(albumId, action, "", "", "", true, runnable);
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(runnable != null) {
                    runnable.run();
                }
            }
        });
        VoicePlayer.getInstance().refreshBook(albumId);
        // A batch request only adds the album to the bookshelf, with no payment step, and leaves
        // the action as started.
        if (isBatch) {
            addToBookshelf(data, runnable);
            APP.sendEmptyMessage(601, 3000L);
        } else {
            // Example: "buy_0" splits to ["buy","0"] and goes to payBatchItems; "club_3" goes to
            // payClubBatch with buy type 3. With fewer than two parts, only the delayed message is
            // sent and the action stays open.
            String[] actionArr = splitUnderscore(action);
            if (actionArr == null || (actionArr != null && actionArr.length < 2)) {
                APP.sendEmptyMessage(601, 3000L);
                return;
            }
            if (action.contains("buy")) {
                // The reqType passed here is always 0, not the value read from data.
                payBatchItems(actionArr, audioId, data, runnable, albumId, action, 0);
            } else {
                payClubBatch(actionArr, audioId, data, runnable, albumId, action, reqType, fromType);
            }
        }
    }

    /**
     * The buy type must appear in the comma list audioId. For action "club_3", audioId "1,3" leads
     * to a POST, while "1,2" adds to the bookshelf and finishes the action without a request.
     */
    private void payClubBatch(final String[] actionArr, String audioId, final JSONObject data, final Runnable runnable, final int albumId, final String action, int reqType, String fromType) {
        final int buyType;
        if (!containsItem(audioId, actionArr[1])) {
            addToBookshelf(data, runnable);
            ActionManager2.getInstance().finishAction(action);
            APP.sendEmptyMessage(601, 3000L);
            return;
        } else {
            // A non-numeric part throws NumberFormatException, which is unchecked and leaves
            // handleAlbumBuy uncaught.
            buyType = Integer.valueOf(actionArr[1]);
        }

        HttpRequest hr = new HttpRequest();
        hr.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest httpRequest, int event, Object param) {
                // Event 0 fails the action with a network error and posts 601 at once. Event 5
                // parses the body as ClubFeeBean and completes with its download info; a parse
                // error or null field fails the action. 601 is then posted after 3000 ms, and
                // other events are ignored.
                switch (event) {
                    case 0:
                        ActionManager2.getInstance().failAction(action, new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
                        APP.sendEmptyMessage(601);
                        break;
                    case 5:
                        try {
                            ClubFeeBean cfb = JsonUtil2.parseObject((String) param, ClubFeeBean.class);
                            ActionManager2.getInstance().completeActionWithDownload(action, cfb.mDownloadInfo.mDownloadUrl, cfb.mDownloadInfo.mToken, cfb.mDownloadInfo.mType, true, runnable, cfb.mDownloadInfo.isHighQuality);
                        } catch (Exception e) {
                            LOG.e(e);
                            ActionManager2.getInstance().failAction(action, e);
                        }
                        APP.sendEmptyMessage(601, 3000L);
                        break;
                }
            }
        });
        // The query carries reqType, albumId, fromType and the bookstore plugin version; the body
        // is built from the buy type and encoded with the platform default charset.
        String clubUrl = URL.appendURLParam(URL.URL_VOICE_BATCH_FEE) + "&reqType=" +
                reqType + "&id=" + albumId + "&fromType=" + fromType +
                "&plug=" + PluginManager.getBookStoreVersion();
        String postData = FeeUrlBuilder.buildSingleParams(reqType, albumId, buyType, 0);
        hr.post(clubUrl, postData.getBytes());
    }

    /**
     * Every path ends with the delayed 601 message, whether the action is completed or only
     * finished.
     */
    private void payBatchItems(String[] actionArr, String audioId, final JSONObject data, Runnable runnable, int albumId, String action, int reqType) {
        if (NO_FEE.equals(actionArr[1]) || containsItem(audioId, actionArr[1])) {
            ActionManager2.getInstance().completeAction(action, "", "", "", true, runnable, reqType);
        } else {
            addToBookshelf(data, runnable);
            ActionManager2.getInstance().finishAction(action);
        }
        APP.sendEmptyMessage(601, 3000L);
    }

    /**
     * optString yields "" for missing keys, so every entry is present. The runnable then runs
     * synchronously on the caller's thread.
     */
    private void addToBookshelf(JSONObject data, Runnable runnable) {
        HashMap<String, String> bookshelfInfo = new HashMap<>();
        bookshelfInfo.put("type", data.optString("reqType"));
        bookshelfInfo.put("albumId", data.optString("albumId"));
        bookshelfInfo.put("player", data.optString("player"));
        bookshelfInfo.put("albumName", data.optString("albumName"));
        bookshelfInfo.put("pic", data.optString("pic"));
        PluginRely.add2Bookshelf(bookshelfInfo);
        if(runnable != null) {
            runnable.run();
        }
    }

    /**
     * Returns null only for null input. String.split drops trailing empty strings, so "buy_" gives
     * one element and is treated as too short.
     */
    private String[] splitUnderscore(String value) {
        String[] parts = null;
        if (value != null) {
            parts = value.split("_");
        }
        return parts;
    }

    private String[] splitComma(String value) {
        String[] parts = null;
        if (value != null) {
            parts = value.split(",");
        }
        return parts;
    }

    /**
     * Matching is exact per comma part with no trimming: "1, 3" does not contain "3" because the
     * part is " 3". A null list or item returns false.
     */
    private boolean containsItem(String values, String item) {
        String[] items = splitComma(values);
        if (items != null) {
            if (item == null) {
                return false;
            } else {
                int size = items.length;
                for (int i = 0; i < size; i++) {
                    if (item.equals(items[i])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * ChargingType is read at the top level here, not under Data. The four listed names go to
     * startPayment with type 2, CommonSDK sends a broadcast, and any other type is ignored.
     */
    public void recharge(JSONObject json) {
        try {
            String chargingType = json.getString("ChargingType");
            if (chargingType == null) {
                return;
            }
            if (chargingType.equalsIgnoreCase("alipay") || chargingType.equalsIgnoreCase("weixin")
                    || chargingType.equalsIgnoreCase("sms4")
                    || chargingType.equalsIgnoreCase("qqwallet")) {
                startPayment(chargingType, json.getJSONObject("Charging"), 2);
            } else if (chargingType.equalsIgnoreCase("CommonSDK")) {
                // Charging is first read as a string to test for emptiness, then read again as an
                // object; a non-object value throws and is only logged.
                String strCharging = json.getString("Charging");
                if (!TextUtils.isEmpty(strCharging)) {
                    Intent intent = new Intent();
                    JSONObject por = json.getJSONObject("Charging");
                    intent.putExtra("key", por.optString("key"));
                    intent.putExtra("data", por.optString("data"));
                    // Setting the package limits the broadcast to receivers in this app.
                    intent.setPackage(APP.getPackageName());
                    intent.setAction("com.torbedor.pay");
                    APP.getAppContext().sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            LOG.E("json", "recharge error");
        }
    }

    /**
     * Names match without regard to case; only alipay, sms4 and qqwallet yield a channel, and any
     * other name fails like a parse error. On success, payType is set before sendResult, and sms4
     * skips the progress tip.
     */
    private void startPayment(String chargingType, JSONObject object, int pt) {
        BasePayInfo payInfo = null;
        if (chargingType.equalsIgnoreCase("alipay")) {
            payInfo = new PayInfo();
        } else if (chargingType.equalsIgnoreCase("sms4")) {
            payInfo = new Sms4Channel();
        } else if (chargingType.equalsIgnoreCase("qqwallet")) {
            payInfo = new QqWalletChannel();
        }

        if (payInfo == null || !payInfo.parse(object)) {
            if(showErrorTip) {
                APP.sendMessage(602, pt, 0);
            }
        } else {
            payInfo.payType = pt;
            if (!chargingType.equalsIgnoreCase("sms4")) {
                payInfo.showProgress(APP.getString(R.string.dealing_tip));
            }
            payInfo.sendResult();
        }
    }

    /** 网页接收书籍下载状态的 js 函数 */
    public static final String JS_DOWNLOAD_STATUS = "onBookDownloadStatus";

    /**
     * 书籍下载广播(开始、进度、暂停、完成、出错…)转给网页：onBookDownloadStatus('{"bookId":..,"event":..,"percent":..}')
     */
    public void onDownloadEvent(CustomWebView webView, String action, Bundle b) {
        // Returns without calling the page when the view, bundle or action is missing.
        if (webView == null || b == null || TextUtils.isEmpty(action)) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("bookId", b.getInt("bookid"));
            // The event is the text after the last dot, so "x.y.done" gives "done"; an action
            // without a dot is used whole because lastIndexOf returns -1.
            json.put("event", action.substring(action.lastIndexOf('.') + 1));
            // A missing bookid reads as 0 and a missing percent as 0; the float is widened to
            // double before being put into the JSON.
            json.put("percent", (double) b.getFloat("percent", 0f));
            WebActionHandler.callJsWithArg(webView, JS_DOWNLOAD_STATUS, json.toString());
        } catch (JSONException e) {
            LOG.e(e);
        }
    }
}
