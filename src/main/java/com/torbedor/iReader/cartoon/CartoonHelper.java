package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.Device;

import java.util.ArrayList;
import java.util.List;

import app.cartoon2.CacheEvent;
import app.cartoon2.CartoonCallback;

/**
 * 漫画阅读设置与会话状态.
 * <p>
 * Orientation codes are bits: 1 portrait pager, 2 portrait strip, 4 landscape pager, 8 landscape
 * strip. A chapter's pageMode is the set of codes it supports; 0 means strip only. Read mode 0 is
 * pager (the menu's LEFT_RIGHT), any other value strip (UP_DOWN sets 1).
 */
public class CartoonHelper {
    public static final int ORIENTATION_PORTRAIT_PAGER = 1;
    public static final int ORIENTATION_PORTRAIT_STRIP = 2;
    public static final int ORIENTATION_LANDSCAPE_PAGER = 4;
    public static final int ORIENTATION_LANDSCAPE_STRIP = 8;
    public static final int READ_MODE_PAGER = 0;

    private static final String KEY_NET_ALERT = "cartoon_net_alert";
    private static final String KEY_SENSOR = "cartoon_sensor_landscape";
    private static final String KEY_DOUBLE_TAP = "cartoon_double_tap_zoom";
    private static final String KEY_CHAPTER_REVERSE_DEFAULT = "cartoon_chapter_reverse";
    private static final String KEY_CHAPTER_REVERSE = "cartoon_chapter_reverse_";
    private static final String KEY_PORTRAIT = "cartoon_portrait_";
    private static final String KEY_READ_MODE = "cartoon_read_mode_";

    private static boolean sBookAdded;
    private static boolean sOnlineOpen;
    private static boolean sInShelf;
    private static boolean sMobileNetAllowed;
    private static CartoonCallback sPendingCallback;
    private static final List<CacheEvent> sCacheEvents = new ArrayList<>();

    // ---- 设置 ----

    public static boolean isNetAlertEnabled() {
        return SPHelper.getInstance().getBoolean(KEY_NET_ALERT, true);
    }

    public static void setNetAlertEnabled(boolean enabled) {
        SPHelper.getInstance().setBoolean(KEY_NET_ALERT, enabled);
    }

    public static void setNetAlertRemind(boolean remind) {
        setNetAlertEnabled(remind);
    }

    /**
     * True when pages would come over a mobile network, the alert is on and the user has not
     * allowed mobile data in this session yet; the first answer stands for the session.
     */
    public static boolean needsMobileNetworkPrompt() {
        int netType = Device.getNetType();
        boolean prompt = netType != -1 && netType != 3 && isNetAlertEnabled() && !sMobileNetAllowed;
        if (prompt) {
            sMobileNetAllowed = true;
        }
        return prompt;
    }

    /** 横屏时跟随重力感应 */
    public static boolean isSensorEnable() {
        return SPHelper.getInstance().getBoolean(KEY_SENSOR, true);
    }

    public static void setCartoonDisplay(boolean auto) {
        SPHelper.getInstance().setBoolean(KEY_SENSOR, auto);
    }

    public static boolean isDoubleTapZoomEnabled() {
        return SPHelper.getInstance().getBoolean(KEY_DOUBLE_TAP, true);
    }

    public static void setCartoonFlag(boolean enabled) {
        SPHelper.getInstance().setBoolean(KEY_DOUBLE_TAP, enabled);
    }

    /** Default chapter order for books the user has not sorted: true is newest first. */
    public static void setCartoonOption(boolean reverse) {
        SPHelper.getInstance().setBoolean(KEY_CHAPTER_REVERSE_DEFAULT, reverse);
    }

    public static boolean isChapterReverse(String bookId) {
        boolean def = SPHelper.getInstance().getBoolean(KEY_CHAPTER_REVERSE_DEFAULT, false);
        return SPHelper.getInstance().getBoolean(KEY_CHAPTER_REVERSE + bookId, def);
    }

    public static void setChapterReverse(String bookId, boolean reverse) {
        SPHelper.getInstance().setBoolean(KEY_CHAPTER_REVERSE + bookId, reverse);
    }

    // ---- 阅读模式 ----

    public static boolean isModeSupported(int pageMode, int orientation) {
        return (pageMode & orientation) != 0;
    }

    /**
     * The orientation code for the wanted read mode on the given screen; when the chapter does not
     * support it the other mode of that screen is used, and strip is the last resort.
     */
    public static int getOrientation(int pageMode, int readMode, boolean isPortrait) {
        int pager = isPortrait ? ORIENTATION_PORTRAIT_PAGER : ORIENTATION_LANDSCAPE_PAGER;
        int strip = isPortrait ? ORIENTATION_PORTRAIT_STRIP : ORIENTATION_LANDSCAPE_STRIP;
        if (readMode == -1) {
            readMode = SPHelper.getInstance().getInt(KEY_READ_MODE + (isPortrait ? 1 : 0), READ_MODE_PAGER);
        }
        int wanted = readMode == READ_MODE_PAGER ? pager : strip;
        if (isModeSupported(pageMode, wanted)) {
            return wanted;
        }
        int other = wanted == pager ? strip : pager;
        return isModeSupported(pageMode, other) ? other : strip;
    }

    public static boolean isPagerMode(int readMode, int pageMode, boolean isPortrait) {
        int orientation = getOrientation(pageMode, readMode, isPortrait);
        return orientation == ORIENTATION_PORTRAIT_PAGER || orientation == ORIENTATION_LANDSCAPE_PAGER;
    }

    /**
     * Remembers the read mode chosen on this screen orientation for books opened later.
     */
    public static void saveReadMode(boolean isPortrait, int readMode, int orientation) {
        boolean pager = orientation == ORIENTATION_PORTRAIT_PAGER || orientation == ORIENTATION_LANDSCAPE_PAGER;
        SPHelper.getInstance().setInt(KEY_READ_MODE + (isPortrait ? 1 : 0), pager ? READ_MODE_PAGER : 2);
    }

    public static void savePortrait(int pageMode, boolean portrait) {
        SPHelper.getInstance().setBoolean(KEY_PORTRAIT + pageMode, portrait);
    }

    /**
     * The orientation last chosen for this page mode; without one, portrait unless the chapter
     * supports landscape only.
     */
    public static boolean isPortraitMode(int pageMode) {
        boolean portraitSupported = pageMode == 0
                || isModeSupported(pageMode, ORIENTATION_PORTRAIT_PAGER | ORIENTATION_PORTRAIT_STRIP);
        return SPHelper.getInstance().getBoolean(KEY_PORTRAIT + pageMode, portraitSupported);
    }

    // ---- 会话状态 ----

    /** true when opening the book created its shelf record. */
    public static void setBookAdded(boolean added) {
        sBookAdded = added;
    }

    public static boolean isNotInShelf() {
        return sBookAdded;
    }

    public static boolean isOnlineOpen() {
        return sOnlineOpen;
    }

    public static void setOnlineOpen(boolean online) {
        sOnlineOpen = online;
    }

    public static boolean isInShelf() {
        return sInShelf;
    }

    public static void setInShelf(boolean inShelf) {
        sInShelf = inShelf;
    }

    /**
     * A purchase result that arrives while the reader is not in front; the reader applies it on
     * resume.
     */
    public static void onPayCallback(CartoonCallback callback) {
        setPendingCallback(callback);
    }

    public static CartoonCallback getPendingCallback() {
        return sPendingCallback;
    }

    public static void setPendingCallback(CartoonCallback callback) {
        sPendingCallback = callback;
    }

    public static List<CacheEvent> getCacheEvents() {
        synchronized (sCacheEvents) {
            return new ArrayList<>(sCacheEvents);
        }
    }

    public static void clearCacheEvents() {
        synchronized (sCacheEvents) {
            sCacheEvents.clear();
        }
    }
}
