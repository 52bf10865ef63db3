/*
 * Wraps one named SharedPreferences file behind a lazily created singleton with typed get and put
 * calls plus remove. Each of these first calls initPrefs, which opens the file through the
 * application instance on first use. attachContext opens the same file through a caller-supplied
 * Context instead; both do nothing once prefs is set, so whichever runs first wins. One Editor is
 * created with prefs and reused by every write, and each write commits immediately.
 */
package app.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

public class AdUserBookPrefs {
    public static final String USER_BOOK_PREFS_NAME = "com.torbedor.iReader.SharedPreferences.ad.user_book";
    /**
     * Null until initPrefs or attachContext runs; getPrefs returns it as is, so call
     * ensureInitialized first.
     */
    public SharedPreferences prefs;
    /**
     * Single editor shared by all put and remove calls; the synchronized methods keep each call's
     * change and its commit together.
     */
    public SharedPreferences.Editor editor;
    public static AdUserBookPrefs instance;

    public static AdUserBookPrefs getInstance() {
        if (instance == null) {
            instance = new AdUserBookPrefs();
        }
        return instance;
    }

    private void initPrefs() {
        if (prefs == null) {
            prefs = IreaderApplication.getInstance().getSharedPreferences(USER_BOOK_PREFS_NAME, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public void ensureInitialized() {
        initPrefs();
    }

    private void initPrefsFromContext(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(USER_BOOK_PREFS_NAME, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    public synchronized String getString(String key, String defValue) {
        initPrefs();
        return prefs.getString(key, defValue);
    }

    public void attachContext(Context context) {
        initPrefsFromContext(context);
    }

    public synchronized int getInt(String key, int defValue) {
        initPrefs();
        return prefs.getInt(key, defValue);
    }

    public synchronized void putString(String key, String value) {
        initPrefs();
        editor.putString(key, value);
        // commit writes to disk synchronously before returning, so a read right after sees the
        // value; its boolean result is ignored.
        editor.commit();
    }

    public synchronized long getLong(String key, long defValue) {
        initPrefs();
        return prefs.getLong(key, defValue);
    }

    public synchronized void putInt(String key, int value) {
        initPrefs();
        editor.putInt(key, value);
        editor.commit();
    }

    public synchronized float getFloat(String key, float defValue) {
        initPrefs();
        return prefs.getFloat(key, defValue);
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        initPrefs();
        prefs.getBoolean(key, defValue);
        return prefs.getBoolean(key, defValue);
    }

    public synchronized void putLong(String key, long value) {
        initPrefs();
        editor.putLong(key, value);
        editor.commit();
    }

    public synchronized void remove(String key) {
        initPrefs();
        editor.remove(key);
        editor.commit();
    }

    public synchronized void putFloat(String key, float value) {
        initPrefs();
        editor.putFloat(key, value);
        editor.commit();
    }

    public synchronized void putBoolean(String key, boolean value) {
        initPrefs();
        editor.putBoolean(key, value);
        editor.commit();
    }
}
