/*
 * Gives singleton access to the SharedPreferences file named by TMP_BOOK_PREFS_NAME, with typed
 * getters, setters and remove. Each of them calls initPrefs, which on first use opens the file via
 * the application instance and creates one Editor that every later write reuses. attachContext
 * opens it with a caller's Context instead; since both skip work once prefs exists, the first call
 * decides which Context backs the file. Every write commits at once under the instance lock.
 */
package app.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

public class TmpBookPrefs {
    public static final String TMP_BOOK_PREFS_NAME = "com.torbedor.iReader.SharedPreferences.tmpBook";
    /**
     * Stays null until a get, put, remove, ensureInitialized or attachContext call runs; getPrefs
     * does not initialize it.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    public static TmpBookPrefs instance;

    public static TmpBookPrefs getInstance() {
        if (instance == null) {
            instance = new TmpBookPrefs();
        }
        return instance;
    }

    private void initPrefs() {
        if (prefs == null) {
            prefs = IreaderApplication.getInstance().getSharedPreferences(TMP_BOOK_PREFS_NAME, APP.getPreferenceMode());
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
            prefs = context.getSharedPreferences(TMP_BOOK_PREFS_NAME, APP.getPreferenceMode());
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
        // remove commits at once; after it, getters return the caller's default for that key.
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
