/*
 * Holds the end-of-chapter gift data for one chapter and turns it into a JNIChapterPatchItem for
 * the reader. loadData requests the gift URL in cache-then-network mode with two listeners:
 * cacheListener parses the cached text into response, and httpListener overwrites it with the
 * network reply, caches images and posts message 411 when autoShow is set. getPatchItem reads the
 * shared response, author and autoShow fields, reloads when author data is missing, and hands the
 * chosen gift to GalvoNoUtil.buildPatchItem. updateAutoShow has to run before getPatchItem for a
 * gift picked in the popup to be shown, and it is shown only once.
 */
package galvono;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

import java.util.List;

import org.json.JSONObject;

import app.cache.CacheHelper;
import app.cache.CacheListener;
import app.http.HttpRequest;
import galvono.GiftResponse.AuthorRankTag;
import galvono.GiftResponse.GiftAuthor;
import galvono.GiftResponse.ReceivedGift;

/**
 * 章末打赏管理类
 */
public class GalvoNoManager {
    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_LOADED = 2;
    public static final int STATE_FAILED = 3;

    /**
     * Sent as the bookId query parameter by loadData; a null or empty value makes loadData return
     * without any request.
     */
    public String chapterId = "";

    /**
     * Last parsed reply, written by both listeners and read by the switch checks, getPatchItem,
     * getCompleteState and getCount; null until a reply has parsed.
     */
    public GiftResponse response;


    // 是否立即展示回调礼物
    public boolean autoShow;
    //在回调弹窗中选中的礼物
    public ReceivedGift selectedGift;

    /**
     * Set by getPatchItem to the first entry of authorInfo; stays null until a getPatchItem call
     * gets past the author check.
     */
    public GiftAuthor author;
    /**
     * Passed on to buildPatchItem; while it is null no subscribe parameters or template code are
     * used.
     */
    public CacheListener listener;

    public GalvoNoManager(String chapterId) {
        this.chapterId = chapterId;
    }

    /**
     * True only when giftSwitch is 1; a null reply, body or gift box gives false.
     */
    public boolean isGiftSwitchOn() {
        return response != null && response.body != null && response.body.giftBox != null && response.body.giftBox.giftSwitch == 1;
    }

    /**
     * True only when lineSwitch is 1, with the same null handling as isGiftSwitchOn.
     */
    public boolean isLineSwitchOn() {
        return response != null && response.body != null && response.body.giftBox != null  && response.body.giftBox.lineSwitch == 1;
    }

    /**
     * Needs both a bookInfo object and its isShow flag set.
     */
    public boolean isBookInfoShow() {
        return response != null && response.body != null && response.body.bookInfo != null && response.body.bookInfo.isShow;
    }

    public void loadData() {
        // Returns early on a null or empty chapter id, so no request is made.
        if (TextUtils.isEmpty(chapterId)) {
            return;
        }
        //缓存优先
        String url = GalvoNoUtil.buildUrl(URL.URL_CHAP_GIFT, chapterId);
        // The URL carries the chapter id, and both the HTTP listener and the cache listener are
        // registered for this one call.
        PluginRely.getUrlString(HttpRequest.CacheMode.CACHE_THEN_NET.getValue(), url, httpListener, cacheListener);
    }

    /**
     * Accepts a cached reply only when its "code" string is "0" and it has a "body" object; any
     * exception is swallowed and leaves response as it was.
     */
    public PluginRely.IPluginHttpCacheListener cacheListener = new PluginRely.IPluginHttpCacheListener() {
        @Override
        public <T> boolean isCacheAvailable(String obj, Object... objects) {
            GiftResponse giftResponse = null;
            try {
                JSONObject json = new JSONObject(obj);
                if (!"0".equals(json.getString("code"))) {
                    return false;
                }
                JSONObject body = json.optJSONObject("body");
                if (body == null) {
                    return false;
                }
                giftResponse = GalvoNoUtil.parseResponse(obj);
                if (giftResponse != null) {
                    response =  giftResponse;
                    GalvoNoUtil.cacheImages(chapterId, response);
                }
            } catch (Throwable e) {
            }
            // Returns false whenever autoShow is set, so the cached copy is never reported usable
            // while the gift popup still has to be shown.
            return !autoShow && giftResponse != null && giftResponse.body != null && giftResponse.body.giftBox != null;
        }
    };

    public PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {
        @Override
        public void onHttpEvent(int type, Object obj, Object... objects) {
            // Only event type 5 with a non-null payload is handled; all other events are ignored.
            if (type == 5) {
                if (obj == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject((String) obj);
                    if (!"0".equals(json.getString("code"))) {
                        return;
                    }
                    JSONObject body = json.optJSONObject("body");
                    if (body == null) {
                        return;
                    }
                    // Same code and body checks as the cache path; the reply replaces whatever the
                    // cache listener stored.
                    response = GalvoNoUtil.parseResponse(String.valueOf(obj));
                    GalvoNoUtil.cacheImages(chapterId, response);
                    // Background images and shared resources are preloaded only after a network
                    // reply, never from the cache path.
                    GalvoNoUtil.preloadBackgrounds();
                    CacheHelper.preloadResources();
                    if (autoShow) {
                        // Message 411 is posted only when updateAutoShow asked for the popup.
                        APP.getCurrHandler().sendEmptyMessage(411);
                    }
                } catch (Exception e) {
                    // A parse failure is logged, and response keeps its previous value.
                    LOG.E("galvoNo", e.toString());
                }
            }
        }
    };



    public void setListener(CacheListener cacheRateListener) {
        this.listener = cacheRateListener;
    }

    // 更新是否立即展示回调礼物弹窗
    public void updateAutoShow(boolean autoShow, ReceivedGift selectedGift) {
        // Reloads when autoShow is true or the current reply has no author entries; otherwise the
        // existing response is reused and no request is sent.
        this.autoShow = autoShow;
        this.selectedGift = selectedGift;
        if (autoShow || response == null || response.body == null || response.body.giftBox == null || response.body.giftBox.authorInfo == null || response.body.giftBox.authorInfo.isEmpty()) {
            loadData();
        }
    }


    /**
     * Copied from the gift box on each getPatchItem call that gets past the author check.
     */
    public AuthorRankTag authorRankTag;
    public JNIChapterPatchItem getPatchItem(int index) {
        // Returns null when mBookEffectMode is 3, when mScreenDirection is 1 together with
        // two-page mode, when no author data exists, when the gift switch is off, or on any
        // exception.
        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
            return null;
        }
        boolean vertical = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
        boolean isDouble = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        if (vertical && isDouble) {
            return null;
        }
        try {
            // The check is repeated after loadData because the cache listener may have filled
            // response; if it is still empty, null is returned and a later call can use the loaded
            // data.
            if (response == null || response.body == null || response.body.giftBox.authorInfo == null || response.body.giftBox.authorInfo.isEmpty()) {
                loadData();
                if (response == null || response.body == null || response.body.giftBox.authorInfo == null || response.body.giftBox.authorInfo.isEmpty()) {
                    return null;
                }
            }
            //用户等级信息
            authorRankTag = response.body.giftBox.authorRankTag;
            // Only the first author in the list is used.
            author = response.body.giftBox.authorInfo.get(0);
            if (!isGiftSwitchOn()) {
                return null;
            }
            ReceivedGift gift = null;
            if (response.body.receivedGift != null && !response.body.receivedGift.isEmpty()) {
                List<ReceivedGift> list = response.body.receivedGift;
                // index rotates through the received gifts: with 3 gifts, index 4 gives pos 1.
                int pos = index % list.size();
                // A gift chosen in the popup is used once; clearing autoShow sends later calls
                // back to the rotation.
                if (autoShow && selectedGift != null) {
                    gift = selectedGift;
                    autoShow = false;
                } else {
                    gift = list.get(pos);
                }
            }
            // gift stays null when nothing was received, which makes GalvoNoUtil choose a no-gift
            // template and use sendGiftTitle as the default text.
            GiftRenderData data = new GiftRenderData(response.body.giftBox.sendGiftTitle, author, gift);
            return GalvoNoUtil.buildPatchItem(chapterId, data, listener, authorRankTag);
        } catch (Throwable e) {
            LOG.E("galvoNo", e.toString());
            return null;
        }
    }

    public AuthorRankTag getAuthorRankTagValue() {
        return authorRankTag;
    }

    public GiftAuthor getAuthor() {
        return author;
    }


    public int getCompleteState() {
        // Returns 0 when book info is missing or hidden, 1 when completeState is "y" in any case,
        // and 2 for any other value, null included.
        return (response != null && response.body != null && response.body.bookInfo != null && response.body.bookInfo.isShow) ? ("y".equalsIgnoreCase(response.body.bookInfo.completeState) ? 1 : 2) : 0;
    }
    /**
     * 本章收到的礼物数，没有数据时为 0
     */
    public int getCount() {
        return response != null && response.body != null && response.body.receivedGift != null ? response.body.receivedGift.size() : 0;
    }
}
