package app.chaplist;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;

/**
 * Per-book state of the chapter list window: the tab last shown.
 */
public class ChapListPrefs {
    public static final String PREFS_NAME = "chap_list_prefs";
    private static final String KEY_TAB = "tab_";

    private static SharedPreferences prefs() {
        return APP.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveTabIndex(String bookId, int index) {
        prefs().edit().putInt(KEY_TAB + bookId, index).apply();
    }

    public static int getTabIndex(String bookId, int def) {
        return prefs().getInt(KEY_TAB + bookId, def);
    }

    /** forgets the book's chapter list state (book removed or re-downloaded) */
    public static void clearChapList(String bookId) {
        prefs().edit().remove(KEY_TAB + bookId).apply();
    }
}
