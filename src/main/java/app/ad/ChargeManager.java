/*
 * Decides whether an in-book ad may appear, keeping the server's answers in AdUserBookPrefs under
 * keys that end in the user name or the book id. requestBookAd fetches user-and-book info, but
 * only when no request is in flight, free mode is off and the freeze window has run out.
 * httpListener parses the reply and applyAdInfo stores the group flag, the freeze timestamps and
 * the book's chargeBegin. The query methods read those stored values back. tryShowAd clears the
 * shared canShowAd flag, so isDefaultReadLayout returns false until enableAds runs.
 */
package app.ad;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;

import app.store.AdUserBookPrefs;

import java.util.List;

import app.http.HttpRequest;

public class ChargeManager {

    public final String tag = ChargeManager.class.getSimpleName();

    /**
     * Class initialization creates INSTANCE once, and only when the holder is first used by
     * getInstance.
     */
    public static class InstanceHolder {
        public static final ChargeManager INSTANCE = new ChargeManager();


        public static ChargeManager getInstance() {
            return InstanceHolder.INSTANCE;
        }
    }

    public static ChargeManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * The stored key is this prefix plus the current user name, so each account keeps its own flag
     * and freeze time.
     */
    public static final String KEY_USER_IS_IN_GROUP = "USER_IS_IN_GROUP";

    public static final String KEY_USER_IS_IN_GROUP_FREEZE_TIME = "USER_IS_IN_GROUP_FREEZE_TIME";

    public static final int IS_GROUP_VALUE = 1;

    /**
     * 1000*60*60 is computed as int (3,600,000), then times 24L gives 86,400,000 as a long.
     */
    public static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24L;

    /**
     * These prefixes get the book id appended, giving one chargeBegin and one freeze time per
     * book.
     */
    public static final String KEY_BOOK_CHARGE_BEGIN = "BOOK_CHARGEBEGIN";

    public static final String KEY_BOOK_CHARGE_BEGIN_FREEZE_TIME = "BOOK_CHARGEBEGIN_FREEZE_TIME";

    public static final long THREE_HOURS_MILLIS = 1000 * 60 * 60 * 3L;

    /**
     * Set before a request is sent and cleared at the end of httpListener, so repeated
     * requestBookAd calls don't stack requests.
     */
    public boolean requesting;

    public boolean canShowAd = true;

    private boolean isUserInGroup() {
        return AdUserBookPrefs.getInstance().getBoolean(KEY_USER_IS_IN_GROUP + PluginRely.getUserName(), false);
    }

    /**
     * A stored 0, or a value that was never stored, means no freeze. Otherwise a full day must
     * pass: stored at 10:00, a check at 09:59 the next day is still frozen.
     */
    private boolean isGroupFreezeExpired() {
        long lastFreezeTimestamp = AdUserBookPrefs.getInstance().getLong(KEY_USER_IS_IN_GROUP_FREEZE_TIME + PluginRely.getUserName(), 0);
        if (lastFreezeTimestamp == 0) {
            return true;
        }
        return (getCurrentTimestamp() - lastFreezeTimestamp) >= ONE_DAY_MILLIS;
    }


    /**
     * The timestamp is written on every book reply, so the same book is fetched again at most once
     * every three hours (10,800,000 ms).
     */
    private boolean isBookFreezeExpired(String bookId) {
        long lastFreezeTimestamp = AdUserBookPrefs.getInstance().getLong(KEY_BOOK_CHARGE_BEGIN_FREEZE_TIME + bookId, 0);
        if (lastFreezeTimestamp == 0) {
            return true;
        }
        return (getCurrentTimestamp() - lastFreezeTimestamp) >= THREE_HOURS_MILLIS;
    }

    /**
     * Integer.MIN_VALUE stands both for "nothing stored" and for a book stored with showAd other
     * than 1.
     */
    private int getChargeBeginValue(String bookId) {
        return AdUserBookPrefs.getInstance().getInt(KEY_BOOK_CHARGE_BEGIN + bookId, Integer.MIN_VALUE);
    }


    /**
     * A user in the group refetches each book after its three-hour freeze. Any other user waits a
     * day from the reply that said they were outside the group.
     */
    private boolean isChargeAllowed(String bookId) {
        if (isUserInGroup()) {
            return isBookFreezeExpired(bookId);
        } else {
            return isGroupFreezeExpired();
        }
    }

    /**
     * True for a user in the group whose book has any stored chargeBegin other than the sentinel,
     * including -1.
     */
    public boolean hasChargeRecord(String bookId) {
        return isUserInGroup() && getChargeBeginValue(bookId) != Integer.MIN_VALUE;
    }


    public boolean isChargeAllowedFor(String bookId, int layoutEndIndex) {
        // negative positions count as 0
        return isChargeAllowedWithin(bookId, layoutEndIndex >= 0 ? layoutEndIndex : 0);
    }

    /**
     * A chargeBegin of -1 allows every position. Otherwise the position must come before it: with
     * chargeBegin 120, position 80 is allowed and 150 is not. With the sentinel, every position
     * from 0 up is allowed.
     */
    public boolean isChargeAllowedWithin(String bookId, int layoutEndIndex) {
        if (isUserInGroup()) {
            int chargeBeginValue = getChargeBeginValue(bookId);
            return (chargeBeginValue == -1 || layoutEndIndex < chargeBeginValue);
        } else {
            return false;
        }
    }

    /**
     * Applies the same test as hasChargeRecord.
     */
    public boolean isChargeBegun(String bookId) {
        return isUserInGroup() && getChargeBeginValue(bookId) != Integer.MIN_VALUE;
    }

    private long getCurrentTimestamp() {
        return DATE.getFixedTimeStamp();
    }


    public PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {
        @Override
        public void onHttpEvent(int eventId, Object msg, Object...  obj) {
            switch (eventId) {
                case 5:
                    if (msg == null) {
                        return;
                    }
                    // Replies that fail to parse are logged and leave result null, so nothing is
                    // stored.
                    if (msg instanceof String) {
                        QueryResult<UserAndBookAdInfo> result = null;
                        try {
                            result = JSON.parseObject(
                                    (String) msg,
                                    new TypeReference<QueryResult<UserAndBookAdInfo>>() {}
                            );
                        } catch (Exception e) {
                            LOG.E("galvoNo", e.toString());
                        }
                        // isSuccess also requires a non-null body, so applyAdInfo never receives
                        // null.
                        if (result != null && result.isSuccess()) {
                            LOG.E(tag + "_result", result.body.toString());
                            applyAdInfo(result.body);
                        }
                    }

                    break;
                case 0:
                    LOG.E(tag + "_net_error", "net_error");
                    break;
            }
            // Runs after both handled cases and after any other event id.
            requesting = false;
        }


    };


    private void applyAdInfo(UserAndBookAdInfo adInfo) {
        if (adInfo.user != null) {
            applyUserInfo(adInfo.user);
        }
        // Only the first book entry is used, and any further entries are ignored.
        if (adInfo.books != null && !adInfo.books.isEmpty() && adInfo.books.get(0) != null) {
            applyBookInfo(adInfo.books.get(0));
        }
    }

    private void applyUserInfo(UserAndBookAdInfo.UserInfo user) {
        boolean inGroup = IS_GROUP_VALUE == user.isGroup;
        AdUserBookPrefs.getInstance().putBoolean(KEY_USER_IS_IN_GROUP + PluginRely.getUserName(), inGroup);
        // Joining the group clears the freeze, so the next check passes at once. Staying outside
        // starts a one-day freeze.
        if (inGroup) {
            AdUserBookPrefs.getInstance().putLong(KEY_USER_IS_IN_GROUP_FREEZE_TIME + PluginRely.getUserName(), 0);
        } else {
            AdUserBookPrefs.getInstance().putLong(KEY_USER_IS_IN_GROUP_FREEZE_TIME + PluginRely.getUserName(), getCurrentTimestamp());
        }
    }


    private void applyBookInfo(UserAndBookAdInfo.BookInfo book) {
        // Stores the sentinel when showAd isn't 1, so isChargeAllowedWithin treats that book as
        // unlimited.
        AdUserBookPrefs.getInstance().putInt(
                KEY_BOOK_CHARGE_BEGIN + book.id,
                book.isAdShown() ? book.chargeBegin : Integer.MIN_VALUE
        );
        AdUserBookPrefs.getInstance().putLong(KEY_BOOK_CHARGE_BEGIN_FREEZE_TIME + book.id, getCurrentTimestamp());
    }

    public void requestBookAd(String bookId) {
        if (!requesting) {
            // The book id "0" is never requested.
            if (!"0".equals(bookId)) {
                if (!FreeControl.getInstance().isCurrentFreeMode()) {
                    if (isChargeAllowed(bookId)) {
                        requesting = true;
                        // UrlBuilder adds usr and the sign parameters to bookId before the request
                        // is sent with NET_ONLY caching.
                        String url = new UrlBuilder(URL.URL_AD_USER_AND_BOOK)
                                .addParam("bookId", bookId).build();
                        PluginRely.getUrlString(HttpRequest.CacheMode.NET_ONLY.getValue(), url, httpListener, null);
                    }

                }
            }

        }
    }

    /**
     *
     *判断是否需要出广告。广告入口函数。
     * 1、判断是否是默认的阅读模式
     * 2、是否是免广告模式
     */
    public boolean isAdAllowedForLayout(LayoutCore tag) {
        // Returns true only when free mode is off and isDefaultReadLayout is true. Both other
        // branches fall through to false.
        boolean freeMode = FreeControl.getInstance().isCurrentFreeMode();
        if (freeMode) {
        } else if (!isDefaultReadLayout(tag)) {
        } else {
            return true;
        }

        return false;
    }


    /**
     * check if it's default book layout style: screen direction, vertical layout, two pages,
     * auto scrolling, custom progress style and effect mode are all off, and ads may be shown
     *
     * @return boolean
     */
    public boolean isDefaultReadLayout(LayoutCore layoutCore) {
        boolean isDefaultReadLayout = false;

        // Any one of these settings being on makes the layout non-default. The numbers compared
        // are the config values the code checks for.
        boolean vScreen = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;

        boolean isChap = ConfigMgr.getInstance().getReadConfig().mIsVLayout;

        boolean mIsTwoPageModePort = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;

        boolean isAutoModeOn = layoutCore.mIsAutoScrolling;
        boolean resetModeOn = ConfigMgr.getInstance().getReadConfig().mCustomReadProgStyle == 1;

        boolean colorModeOn = ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3;

        if (vScreen || isChap || mIsTwoPageModePort || isAutoModeOn || resetModeOn || colorModeOn) {
            isDefaultReadLayout = false;
        } else {
            isDefaultReadLayout = true;
        }
        // Even a default layout returns false while canShowAd is cleared by tryShowAd.
        return isDefaultReadLayout && canShowAd;
    }

    public void enableAds() {
        canShowAd = true;
    }

    /**
     * A successful call uses up the ad slot by clearing canShowAd. enableAds must be called before
     * isDefaultReadLayout can return true again.
     */
    public boolean tryShowAd(String bookId, int layoutEndIndex) {
        boolean chargeAllowedFor = isChargeAllowedFor(bookId, layoutEndIndex);
        if (chargeAllowedFor) {
            canShowAd = false;
        }
        return chargeAllowedFor;
    }


}
