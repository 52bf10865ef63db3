/*
 * Builds the scheme links a host app opens to jump into reader pages. Each builder takes BASE plus
 * one of SchemeRouter's paths and adds query parameters through Uri.Builder, which encodes their
 * values. Every link carries a source value except the book detail link, which carries a page id
 * instead.
 */
package app.util2;

import android.net.Uri;

import app.bookshelf.SchemeRouter;

/**
 * 宿主跳转阅读器用的 scheme 地址（由 SchemeRouter 按 path 分发）
 */
public class UrlBuilder {

    /**
     * The scheme is the second entry of SchemeRouter.SCHEMES and the host is the fixed "app", so
     * reordering SCHEMES changes every link built here.
     */
    private static final String BASE = SchemeRouter.SCHEMES[1] + "://app";

    /**
     * 书架主页，tabIndex 选中主 tab（0 书架，1 书城）
     */
    public static Uri bookShelfUri(int chargeChannel, int tabIndex) {
        // Returns the Uri itself, while the other builders return its string form.
        return Uri.parse(BASE + SchemeRouter.PATH_MAIN_TAB).buildUpon()
                .appendQueryParameter(SchemeRouter.PARAM_TAB_INDEX, String.valueOf(tabIndex))
                .appendQueryParameter(SchemeRouter.PARAM_FROM, String.valueOf(chargeChannel))
                .build();
    }

    public static String channelUrl(int chargeChannel, String channelKey) {
        return Uri.parse(BASE + SchemeRouter.PATH_BOOK_TAB).buildUpon()
                .appendQueryParameter(SchemeRouter.PARAM_CHANNEL_KEY, channelKey)
                .appendQueryParameter(SchemeRouter.PARAM_FROM, String.valueOf(chargeChannel))
                .build().toString();
    }

    public static String readBookUrl(String bookId, int chargeChannel) {
        return Uri.parse(BASE + SchemeRouter.PATH_READ_BOOK).buildUpon()
                .appendQueryParameter(SchemeRouter.PARAM_BOOK_ID, bookId)
                .appendQueryParameter(SchemeRouter.PARAM_FROM, String.valueOf(chargeChannel))
                .build().toString();
    }

    public static String bookDetailUrl(String bookId, int pageState) {
        return Uri.parse(BASE + SchemeRouter.PATH_SHOW_DETAIL).buildUpon()
                .appendQueryParameter(SchemeRouter.PARAM_BOOK_ID, bookId)
                .appendQueryParameter(SchemeRouter.PARAM_PAGE_ID, String.valueOf(pageState))
                .build().toString();
    }
}
