/*
 * Backs the "mine" page fragment: it loads the user's page data, shows it, and turns each tap on
 * the page into a URL opened through PluginRely, with a click report. onViewCreated loads cached
 * data and onResume loads from the network; both results reach loadCallback, which keeps the
 * result in mineData and pushes it to the view on the UI thread. mineData is the shared state read
 * by every click handler, the avatar loader and the card badge checks. The card badge is driven by
 * a short list of records in shared preferences, which saveCardRecord writes and isCardValid
 * reads. The account-change callback is registered in onCreate and removed in onDestroy, and it
 * clears the shown data when the account changes.
 */
package app.presenter;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.mine.model.MineData;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.HostMineFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.ArrayList;
import java.util.List;

import app.book2.MineDataLoader;
import app.http.HttpRequest;
import app.util2.StringUtil;
import app.util2.BitmapUtil;
import statistics.EventHelper;

public class MinePresenter extends FragmentPresenter<HostMineFragment> {

    /**
     * Preference key holding a JSON array of strings, each written by saveCardRecord as
     * recordTime_cardTimestamp_userName.
     */
    public static final String SP_KEY_MINE_CARD = "sp_key_mine_card";
    /**
     * Preference key read by hasUnreadMedal; its entries use the same underscore-joined layout as
     * the card records, with the timestamp second.
     */
    public static final String SP_KEY_MINE_MEDAL = "sp_key_mine_medal";
    public static final String ACTION_FREE_AD_BROADCAST = "com.torbedor.iReader.free.FreeAdBroadCast";
    public static final String KEY_FREE_AD = "free_ad";
    /**
     * Latest page data; null before the first load and after an account change. Click handlers
     * fall back to fixed URLs when it or its parts are null.
     */
    public MineData mineData;
    public String cachedUrl;
    public AvatarListener avatarListener;
    /**
     * Cleared whenever loadData finds the user logged out.
     */
    public String pendingUrl;
    /**
     * Captured in onCreate and used by onSettingClick to start the settings screen.
     */
    public Activity activity;
    public MineDataLoader dataLoader;
    /**
     * Set through setRedPointTime; written to MineRely and cleared the first time the message
     * entry is opened.
     */
    public String redPointTime;

    public MinePresenter(HostMineFragment view) {
        super(view);
    }

    /**
     * Receives loader results. The fragment can detach while a request is in flight, so every path
     * checks isViewAttached before touching the view.
     */
    public MineDataLoader.MineCallback loadCallback = new MineDataLoader.MineCallback() {
        @Override
        public void onMineData(MineData data, HttpRequest.CacheMode refreshPolicy) {
            if (!isViewAttached()) {
                return;
            }
            // Cached results only fill an empty mineData, so a cache read that finishes after the
            // network read never replaces fresher data; network results always replace it.
            if (refreshPolicy == HttpRequest.CacheMode.CACHE_ONLE) {
                if (mineData == null) {
                    mineData = data;
                }
            } else {
                mineData = data;
            }
            // The view is updated on the UI thread. Attachment is checked again inside the
            // runnable because the view may detach before it runs.
            PluginRely.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    getView().setData(mineData);
                }
            });
        }

        @Override
        public void onMineError(HttpRequest.CacheMode refreshPolicy, Exception e) {
            if (!isViewAttached()) {
                return;
            }
            // A null exception is ignored, and so is any type other than the two handled below.
            if (e == null) {
                return;
            }
            if (e instanceof JSONCodeException) {
                JSONCodeException jsonException = (JSONCodeException) e;
                // Error code 50000 logs the user out, shows the logged-out state through the
                // view's handler, and shows a toast; any other code only shows the exception
                // message.
                if (jsonException.mCode == 50000) {
                    MineRely.logout();
                    getView().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isViewAttached()) {
                                getView().onLoggedOut();
                            }
                        }
                    });
                    PluginRely.showToast("账号已下线，请重新登录");
                    return;
                }
                PluginRely.showToast(e.getMessage());
            } else if (e instanceof NetworkErrorException) {
                PluginRely.showToast("您的网络状态不好");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: dataLoader must exist before onViewCreated and onResume call loadData,
        // and the callback registered here is removed in onDestroy.
        activity = getView().getActivity();
        dataLoader = new MineDataLoader(loadCallback, this);
        MineRely.addGlobalAccountChangeCallback(accountChangeCallback);
    }

    @Override
    public void onResume() {
        // Each resume refetches from the network, replacing any cached data shown by
        // onViewCreated.
        loadData(HttpRequest.CacheMode.NET_ONLY);
        MineRely.uploadTasks();
        dataLoader.loadActMenu();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows cached data first; loadCallback only uses it while nothing has been loaded yet.
        loadData(HttpRequest.CacheMode.CACHE_ONLE);
    }

    @Override
    public void onDestroy() {
        MineRely.removeGlobalAccountChangeCallback(accountChangeCallback);
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            // Message 910030 scrolls the page to the top, but when the view is detached it returns
            // false, so the message is not marked as handled.
            case 910030:
                handled = true;
                if (!isViewAttached()) {
                    return false;
                }
                getView().scrollToTop();
                break;
            // Message 910031 is posted by openUrlAndRefresh and onMessageClick and is consumed
            // here with no further action; any other message goes to the superclass.
            case 910031:
                handled = true;
                break;
        }
        if (handled) {
            return handled;
        }
        return super.handleMessage(msg);
    }

    /**
     * Both methods return false.
     */
    public IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String oldAccount, String newAccount) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldAccount, String newAccount) {
            // Reacts when the old account is null or differs from the new one; a change to the
            // same account name leaves the data alone.
            if (isViewAttached() && (oldAccount == null || !oldAccount.equals(newAccount))) {
                PluginRely.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        // The old account's data is cleared; every resume loads the new one.
                        mineData = null;
                        getView().setData(mineData);
                    }
                });
            }
            return false;
        }
    };

    public void login() {
        if (!isViewAttached()) {
            return;
        }
        PluginRely.login(getView().getActivity());
    }

    public MineData getCurrentData() {
        return mineData;
    }

    /**
     * Takes the avatar from the loaded user info, or from MineRely when that is empty. One
     * listener is created on first use and reused for every later load.
     */
    public void loadAvatar() {
        if (!isViewAttached()) {
            return;
        }
        String avatar = "";
        if (mineData != null && mineData.userInfo != null && !TextUtils.isEmpty(mineData.userInfo.avatar)) {
            avatar = mineData.userInfo.avatar;
        } else {
            avatar = MineRely.getUserAvatar();
        }
        if (avatarListener == null) {
            avatarListener = new AvatarListener();
        }
        // Width and height 0 with RGB_565 are passed straight to the image loader. The result
        // arrives in AvatarListener.onResponse.
        ZyImageLoader.getInstance().get(avatar, avatarListener, 0, 0, Bitmap.Config.RGB_565);
        // The avatar frame is loaded into its own view separately from the avatar bitmap.
        getView().headView.avatarView.loadImage(MineRely.getAvatarFrameUrl());
    }

    public void openUrl(String url) {
        openActivity(url, null);
    }

    /**
     * Inner class, so it reads the presenter's view. Responses are moved to the UI thread and
     * dropped when the view has detached.
     */
    public class AvatarListener implements ZyImageLoaderListener {
        @Override
        public void onResponse(final Bitmap bmp, String url, final boolean fromCache) {
            if(!isViewAttached()) {
                return;
            }
            PluginRely.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!isViewAttached()) {
                        return;
                    }
                    // Bitmaps that BitmapUtil reports as invalid are skipped, so the previous
                    // avatar stays on screen.
                    if (!BitmapUtil.isBitmapInvalid(bmp)) {
                        getView().setHeadAvatar(bmp, fromCache);
                    }
                }
            });
        }
        @Override
        public void onError(Exception e, String url, Drawable errorDrawable) {

        }
    }

    /**
     * Uses the free-mode URL from the page data, or PluginRely's default free-ad URL when that is
     * missing, and adds PluginRely's common URL parameters before opening it.
     */
    public void openFreeAd() {
        String url = "";
        if (mineData != null && mineData.freeModel != null && !TextUtils.isEmpty(mineData.freeModel.url)) {
            url = mineData.freeModel.url;
        } else {
            url = PluginRely.getFreeAdUrl();
        }
        url = PluginRely.appendURLParam(url);
        if (!isViewAttached()) {
            return;
        }
        openUrl(url);
    }

    /**
     * Starts from URL.URL_SIGN, replaced by the server's sign URL when one is present, then adds
     * the common parameters and the "pk=CLI_my_sign&pca=mine" query. Nothing is reported when the
     * view has detached.
     */
    public void onSignClick() {
        String url = URL.URL_SIGN;
        if (mineData != null && mineData.sign != null && !TextUtils.isEmpty(mineData.sign.url)) {
            url = mineData.sign.url;
        }
        url = Util.pinUrlParam(PluginRely.appendURLParam(url), "pk=CLI_my_sign&pca=mine");
        if (!isViewAttached()) {
            return;
        }
        openUrl(url);
        trackMyClick("my_sign");
    }

    /**
     * The argument must be a String; any other non-null type fails the cast. The URL opens first,
     * then message 910031 is sent to the view's handler and the click is reported.
     */
    public void openUrlAndRefresh(Object url) {
        if (url == null) {
            return;
        }
        openUrl(PluginRely.appendURLParam((String) url));
        Message msg = getView().getHandler().obtainMessage();
        msg.what = 910031;
        getView().getHandler().sendMessage(msg);
        trackPersonalCenterClick();
    }

    /**
     * Same pattern as onSignClick: server URL when present, else URL.URL_VIP, then the common
     * parameters and the click parameters.
     */
    public void onVipClick() {
        String url = URL.URL_VIP;
        if (mineData != null && mineData.vip != null && !TextUtils.isEmpty(mineData.vip.url)) {
            url = mineData.vip.url;
        }
        openUrl(Util.pinUrlParam(PluginRely.appendURLParam(url), "pk=CLI_my_vip&pca=mine"));
        trackMyClick("my_vip");
    }

    public void onPersonalCenterClick() {
        openHomepage();
        trackMyClick("personal");
    }

    /**
     * Reports a "login" click only when the user was not logged in when the check ran.
     */
    public void onUserInfoClick() {
        openHomepage();
        if (!PluginRely.isLoginSuccess()) {
            trackMyClick("login");
        }
    }

    /**
     * Logged-in users open their homepage with their user name in a Bundle, but only when the page
     * data holds a homepage URL; otherwise nothing opens. Logged-out users get the login screen.
     */
    private void openHomepage() {
        if (PluginRely.isLoginSuccess()) {
            Bundle data = new Bundle();
            data.putString("userName", PluginRely.getUserName());
            if (mineData != null && mineData.userInfo != null && !TextUtils.isEmpty(mineData.userInfo.homepageUrl)) {
                PluginRely.startActivityOrFragment(mView.getActivity(), mineData.userInfo.homepageUrl, data);
            }
        } else {
            login();
        }
    }

    public void onCircleClick() {
        String url = PluginRely.appendURLParam(URL.URL_CIRCLE);
        openUrl(url);
        trackMyClick("bookClub");
    }

    /**
     * The click is reported right away, whether or not the runnable runs now or waits on login.
     */
    public void onBookListClick() {
        runIfLoggedIn(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }
                String url = PluginRely.appendURLParam(URL.URL_BOOKLIST);
                openUrl(url);
            }
        });
        trackMyClick("my_bl");
    }

    public void onAccountClick() {
        openUrlAfterLoginCheck(Util.pinUrlParam(URL.URL_ACCOUNT, "pk=CLI_MyProperty&pca=mine"));
        trackMyClick("my_account");
    }

    public void onBookClick() {
        runIfLoggedIn(new Runnable() {
            @Override
            public void run() {
                openUrl("page://main/CloudFragment");
            }
        });
        trackMyClick("my_book");
    }

    /**
     * The card record is saved before the login check, so tapping the card hides its badge even if
     * login is abandoned.
     */
    public void onCardClick() {
        saveCardRecord();
        String url = URL.URL_CARD;
        if (mineData != null && mineData.card != null && !TextUtils.isEmpty(mineData.card.url)) {
            url = mineData.card.url;
        }
        final String cardUrl = Util.pinUrlParam(PluginRely.appendURLParam(url), "pk=CLI_my_vip&pca=mine");
        runIfLoggedIn(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }
                openUrl(cardUrl);
            }
        });
        trackMyClick("my_voucher");
    }

    public void onPostClick() {
        runIfLoggedIn(new Runnable() {
            @Override
            public void run() {
                String url = Util.makePluginUrl("pluginwebdiff_mine") + "/FeedBackGroupFragment";
                openUrl(url);
            }
        });
        trackMyClick("my_post");
    }

    public void onHelpClick() {
        if (PluginRely.getFeedBackSwitch()) {
            openUrl(Util.pinUrlParam(URL.URL_HELPER_CENTER, "pk=CLI_myFeedback&pca=mine"));
        } else {
            PluginRely.showToast("根据定制厂商的要求做跳转");
        }
        trackMyClick("help");
    }

    public void onSettingClick() {
        PluginRely.event("mu05");
        PluginRely.startSetting(activity);
        trackMyClick("setting");
    }

    public void onRechargeClick() {
        openUrl(Util.pinUrlParam(PluginRely.appendURLParam(URL.URL_RECHARGE), "pk=CLI_recharge&pca=mine"));
        trackMyClick("recharge");
    }

    /**
     * Builds the same URL as onCardClick, then rewrites the act parameter to upgrade. For example
     * "...&act=show&x=1" becomes "...&act=upgrade&x=1". The pattern needs an ampersand on both
     * sides and a lowercase value, so an act parameter that ends the URL or comes right after the
     * question mark is left unchanged.
     */
    public void onUpgradeVoucherClick() {
        saveCardRecord();
        String url = URL.URL_CARD;
        if (mineData != null && mineData.card != null && !TextUtils.isEmpty(mineData.card.url)) {
            url = mineData.card.url;
        }
        String cardUpgradeUrl = Util.pinUrlParam(PluginRely.appendURLParam(url), "pk=CLI_my_vip&pca=mine");
        if (!TextUtils.isEmpty(cardUpgradeUrl)) {
            cardUpgradeUrl = cardUpgradeUrl.replaceAll("&act=[a-z]+&", "&act=upgrade&");
            cardUpgradeUrl = cardUpgradeUrl.replaceAll("&Act=[a-z]+&", "&Act=upgrade&");
        }
        final String upgradeUrl = cardUpgradeUrl;
        runIfLoggedIn(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }
                openUrl(upgradeUrl);
            }
        });
        trackMyClick("my_voucher");
    }

    public void onMessageClick() {

        runIfLoggedIn(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }
                // Sent before the message page opens, as in openUrlAndRefresh.
                Message msg = getView().getHandler().obtainMessage();
                msg.what = 910031;
                getView().getHandler().sendMessage(msg);

                PluginRely.event("msg_center");
                openUrl("page://main/MessageFragment");
                // The stored red-point time is written once and then cleared, so it is not written
                // again on later visits until setRedPointTime supplies a new value.
                if (!TextUtils.isEmpty(redPointTime)) {
                    MineRely.setRedPointLastUpdateTime(redPointTime);
                    redPointTime = null;
                }
            }
        });
        trackMyClick("message");
    }

    /**
     * Does nothing and reports nothing unless the page data holds an author rank URL.
     */
    public void onAuthorRankClick() {

        if (mineData != null && mineData.userInfo != null && mineData.userInfo.authorRank != null && !StringUtil.isEmpty(mineData.userInfo.authorRank.url)) {
            if (PluginRely.isLoginSuccess()) {
                openUrl(mineData.userInfo.authorRank.url);
            } else {
                login();
            }
        }
    }

    public void onReadTimeClick() {
        if (PluginRely.isLoginSuccess()) {
            openUrl(PluginRely.appendURLParam(URL.URL_READ_RANK));
        } else {
            login();
        }
        trackMyClick("readtime");
    }

    /**
     * Same as openFreeAd but reads the freeVip URL; both fall back to PluginRely.getFreeAdUrl.
     */
    public void onFreeVipClick() {
        String url = "";
        if (mineData != null && mineData.freeVip != null && !TextUtils.isEmpty(mineData.freeVip.url)) {
            url = mineData.freeVip.url;
        } else {
            url = PluginRely.getFreeAdUrl();
        }
        url = PluginRely.appendURLParam(url);
        if (!isViewAttached()) {
            return;
        }
        openUrl(url);
    }

    public void onFreeModeClick() {
        // A network type of -1 shows a toast and returns before the click is reported. Otherwise
        // mode 1 calls switchFreeMode, and any other mode opens the free-ad page.
        if (-1 == PluginRely.getNetTypeImmediately()) {
            PluginRely.showToast("请检查网络连接是否正常");
            return;
        }
        reportModeSwitchClick();
        if (PluginRely.getCurrentMode() == 1) {
            PluginRely.switchFreeMode();
        } else {
            openFreeAd();
        }
    }

    public boolean isFreeModeEnabled() {
        return false;
    }

    public static void reportModeSwitchClick() {
        EventMapData data = new EventMapData();
        data.page_type = "mine";
        data.page_name = "我的首页";
        data.page_key = "";
        data.cli_res_type = "switch";
        PluginRely.clickEvent(data);
    }

    /**
     * Header states passed to onHeadStatChanged; loadData sends STATE_NONE on logout.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_EXPIRED = 2;

    public static final String TEXT_OPEN_FREE_MODE = "开启免费阅读模式";
    public static final String TEXT_EXIT_FREE_MODE = "退出免费模式";
    public static final String TEXT_OPEN_AD_FREE = "开通去广告特权";
    public static final String TEXT_MY_PRIVILEGE = "我的特权";
    public static final String TEXT_NO_AD_READING = "纯净阅读无广告";

    /**
     * Same result as isCardValid, plus an exposure report whenever the card badge is shown.
     */
    public boolean checkCardValid() {
        boolean valid = isCardValid();
        if (valid) {
            trackCardVoucherExpose();
        }
        return valid;
    }

    private void trackCardVoucherExpose() {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page_type", "mine");
        map.put("page_name", "我的首页");
        map.put("cli_res_type", "expose");
        map.put("block_type", "red_voucher");
        map.put("block_name", "我的卡券");
        EventHelper.reportShow(map, true, null);
    }

    /**
     * Returns hasUnreadMedal and, when true, reports an exposure through trackCardVoucherExpose.
     */
    public boolean checkMedalValid() {
        boolean valid = hasUnreadMedal();
        if (valid) {
            trackCardVoucherExpose();
        }
        return valid;
    }

    /**
     * Decides whether the card badge shows. It needs page data with a card and a non-empty user
     * name. When the stored records mention the user, the newest matching entry is checked: within
     * 24 hours of its start value the badge is hidden; otherwise it shows when the card is
     * expiring or its timestamp is newer than the recorded one. For example, a record "R_500_u1"
     * with card timestamp 600 shows, since 600 - 500 > 0.
     */
    public boolean isCardValid() {
        String userName = PluginRely.getUserName();
        if (mineData != null && mineData.card != null && !TextUtils.isEmpty(userName)) {
            String cardInfo = PluginRely.getSPString(SP_KEY_MINE_CARD, "");
            if (!TextUtils.isEmpty(cardInfo) && cardInfo.contains(userName)) {
                List<String> cardInfoList = null;
                try {
                    cardInfoList = JSON.parseArray(cardInfo, String.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 取该用户最近的一条记录：记录时间_卡券时间戳_用户名
                String cardData = "0_0_0";
                // Entries are searched newest first. If parsing failed or no entry matches,
                // "0_0_0" is used, so the recorded time and timestamp are both 0.
                if (cardInfoList != null) {
                    for (int i = cardInfoList.size() - 1; i >= 0; i--) {
                        if (cardInfoList.get(i).contains(userName)) {
                            cardData = cardInfoList.get(i);
                            break;
                        }
                    }
                }
                // A record whose first two parts are not numbers makes the badge stay hidden.
                String[] cardDataArr = cardData.split("_");
                long userSign, systemTime;
                try {
                    userSign = Long.valueOf(cardDataArr[0]);
                    systemTime = Long.valueOf(cardDataArr[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return false;
                }
                // 距记录当天起始时间24小时内，不展示
                long startTime = Util.getStartTimestamp(userSign);
                long currentTime = System.currentTimeMillis();
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day after the start value that
                // Util.getStartTimestamp derives from the record time.
                if (currentTime > startTime && currentTime < startTime + 24 * 60 * 60 * 1000) {
                    return false;
                }
                if (!TextUtils.isEmpty(mineData.card.expiring) && Double.valueOf(mineData.card.expiring) > 0) {
                    return true;
                }
                // 卡券时间戳比记录中的新
                if (mineData.card.timestamp - systemTime > 0) {
                    return true;
                }
            }
            // Reached when no stored record names this user, or when the record checks above did
            // not return. Then any expiring value above 0 or any positive card timestamp shows the
            // badge.
            if (!TextUtils.isEmpty(mineData.card.expiring) && Double.valueOf(mineData.card.expiring) > 0) {
                return true;
            }
            if (mineData.card.timestamp > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without a stored record for the user, any positive lastReceivedTime counts as unread. With
     * one, the newest matching entry's second part must be older than lastReceivedTime.
     */
    private boolean hasUnreadMedal() {
        String userName = PluginRely.getUserName();
        if (mineData == null || mineData.medal == null || TextUtils.isEmpty(userName)) {
            return false;
        }
        String medalInfo = PluginRely.getSPString(SP_KEY_MINE_MEDAL, "");
        if (!TextUtils.isEmpty(medalInfo) && medalInfo.contains(userName)) {
            List<String> medalInfoList;
            medalInfoList = JSON.parseArray(medalInfo, String.class);
            String medalData = "0_0_0";
            for (int i = medalInfoList.size() - 1; i >= 0; i--) {
                if (medalInfoList.get(i).contains(userName)) {
                    medalData = medalInfoList.get(i);
                    break;
                }
            }
            String[] medalDataArr = medalData.split("_");
            long systemTime = Long.valueOf(medalDataArr[1]);
            return mineData.medal.lastReceivedTime - systemTime > 0;
        }
        return mineData.medal.lastReceivedTime > 0;
    }

    /**
     * Only writes when the badge would currently show. The new entry is stamped with the current
     * time, so isCardValid hides the badge for the following 24-hour window.
     */
    private void saveCardRecord() {
        if (mineData == null || mineData.card == null) {
            return;
        }
        if (isCardValid()) {
            List<String> cardInfoList = new ArrayList<>();
            String cardInfo = PluginRely.getSPString(SP_KEY_MINE_CARD, "");
            // 记录格式：记录时间_卡券时间戳_用户名，最多保留5条
            String newCardInfo = System.currentTimeMillis() + "_" + mineData.card.timestamp + "_" + PluginRely.getUserName();
            if (!TextUtils.isEmpty(cardInfo)) {
                cardInfoList = JSON.parseArray(cardInfo, String.class);
                // Oldest entries go first until four remain, so after the add the list holds at
                // most five. For example, five entries become four, then five again.
                while (cardInfoList.size() >= 5) {
                    cardInfoList.remove(0);
                }
            }
            cardInfoList.add(newCardInfo);
            PluginRely.setSPString(SP_KEY_MINE_CARD, JSON.toJSONString(cardInfoList));
        }
    }

    private void trackPersonalCenterClick() {
        ArrayMap<String, String> arrayMap = new ArrayMap<>();
        arrayMap.put("page_type", "personal");
        arrayMap.put("page_name", "个人中心");
        arrayMap.put("page_key", PluginRely.getUserName());
        arrayMap.put("cli_res_type", "data_centre");
        EventHelper.reportClick(arrayMap, true, null);
    }

    private void trackClickWithExt(String resType, String extKey, String extValue) {
        EventMapData data = new EventMapData();
        data.page_type = "mine";
        data.page_name = "我的首页";
        data.cli_res_type = resType;
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put(extKey, extValue);
        data.ext = ext;
        PluginRely.clickEvent(data);
    }

    /**
     * Shared click report for the mine page; resType tells which entry was tapped.
     */
    private void trackMyClick(String resType) {
        ArrayMap<String, String> arrayMap = new ArrayMap<>();
        arrayMap.put("page_type", "mine");
        arrayMap.put("page_name", "我的首页");
        arrayMap.put("cli_res_type", resType);
        EventHelper.reportClick(arrayMap, true, null);
    }

    private void openUrlAfterLoginCheck(final String url) {
        runIfLoggedIn(new Runnable() {
            @Override
            public void run() {
                openUrl(url);
            }
        });
    }

    /**
     * Runs the action now when logged in. Otherwise the runnable is handed to PluginRely.login
     * together with the activity.
     */
    private void runIfLoggedIn(Runnable runnable) {
        boolean loggedIn = PluginRely.isLoginSuccess();
        if (loggedIn) {
            runnable.run();
        } else {
            PluginRely.login(getView().getActivity(), runnable);
        }
    }

    /**
     * Logged-in users get a load in the given cache mode. Logged-out users get the logged-out
     * view, a cleared pendingUrl and the STATE_NONE header; mineData is left as it is.
     */
    public void loadData(HttpRequest.CacheMode refreshPolicy) {
        if (!isViewAttached()) {
            return;
        }
        boolean loggedIn = PluginRely.isLoginSuccess();
        if (loggedIn) {
            dataLoader.load(refreshPolicy);
        } else {
            getView().onLoggedOut();
            pendingUrl = null;
            updateViewState(false, STATE_NONE);
        }
    }

    public void setGuideBooksShown(boolean shown) {
        PluginRely.setSPBoolean("guide_mine_books", shown);
    }

    public void finishActivity() {
        if (isViewAttached() && getView().getActivity() != null) {
            getView().getActivity().finish();
        }
    }

    /**
     * Every openUrl call ends here, so opening anything is a no-op once the view has detached.
     */
    public void openActivity(String url, Bundle bundle) {
        if (!isViewAttached()) {
            return;
        }
        PluginRely.startActivityOrFragment(getView().getActivity(), url, bundle);
    }

    private void updateViewState(boolean pending, int viewState) {
        if (!isViewAttached()) {
            return;
        }
        getView().onHeadStatChanged(pending, viewState);
    }

    public void loginThen(Runnable callback) {
        if (!isViewAttached()) {
            return;
        }
        PluginRely.login(getView().getActivity(), callback);
    }

    /**
     * Like openUrlAfterLoginCheck, but the caller passes the login state instead of it being read
     * from PluginRely.
     */
    private void openUrlAfterLogin(String url, boolean isLoggedIn) {
        runOrLogin(new Runnable() {
            @Override
            public void run() {
                openUrl(url);
            }
        }, isLoggedIn);
    }

    private void runOrLogin(Runnable callback, boolean isLoggedIn) {
        if (isLoggedIn) {
            callback.run();
        } else {
            PluginRely.login(getView().getActivity(), callback);
        }
    }

    /**
     * Static accessors that read or replace the given presenter's fields; the setters return the
     * value they store.
     */
    static public MineData setMineData(MinePresenter presenter, MineData mineData) {
        presenter.mineData = mineData;
        return mineData;
    }

    static public MineData getMineData(MinePresenter instance) {
        return instance.mineData;
    }

    static public String setRedPointTime(MinePresenter instance, String redPointTime) {
        instance.redPointTime = redPointTime;
        return redPointTime;
    }

    static public String getRedPointTime(MinePresenter instance) {
        return instance.redPointTime;
    }
}
