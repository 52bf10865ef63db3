package app.bookshelf;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;

/**
 * Builds the final chapter/pack download URL of a book: the book id goes into the "bid"
 * parameter and the common parameters are appended and signed again.
 */
public class ChapterUrlBuilder {
    public static final String PARAM_BOOK_ID = "bid";

    private static volatile ChapterUrlBuilder sInstance;

    public static ChapterUrlBuilder getInstance() {
        if (sInstance == null) {
            synchronized (ChapterUrlBuilder.class) {
                if (sInstance == null) {
                    sInstance = new ChapterUrlBuilder();
                }
            }
        }
        return sInstance;
    }

    public String buildUrl(String url, int bookId) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String result = url;
        if (bookId > 0) {
            result = URL.replaceUrlParam(result, PARAM_BOOK_ID, String.valueOf(bookId));
        }
        return URL.appendURLParam(result);
    }
}
