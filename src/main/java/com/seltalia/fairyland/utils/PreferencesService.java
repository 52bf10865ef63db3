/*
 * Wraps one private SharedPreferences file behind a lazily created singleton. Every key is passed
 * through Des3 with a fixed key before storage, and string values are encoded the same way.
 * getInstance must run before any other method, because it sets the static preferences object that
 * every read and write uses. Each write opens its own editor and commits synchronously. Ints,
 * longs and booleans are stored as plain values under encoded keys. Missing ints and longs read
 * back as -1, and missing strings fall back to an empty default before decoding.
 */
package com.seltalia.fairyland.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.seltalia.library.utils.ConstantUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 缓存数据
 */
public class PreferencesService {
    private static SharedPreferences mPreferences;
    private static String mShareName = "mints_fairyland";
    private static Context mContext;
    private static PreferencesService mPreferencesService;

    private PreferencesService() {
    }

    /**
     * Only the first call's context is kept; contexts passed later are ignored.
     */
    public static PreferencesService getInstance(Context context) {
        if (null == mPreferencesService) {
            mContext = context;
            mPreferencesService = new PreferencesService();
            mPreferences = mContext.getSharedPreferences(mShareName, Context.MODE_PRIVATE);
        }
        return mPreferencesService;
    }

    /**
     * Encodes both key and value of every entry and writes them all in a single commit.
     */
    public void saveInfo(Map<String, String> info) {
        SharedPreferences.Editor editor = mPreferences.edit();
        Set<String> infos = info.keySet();
        for (Iterator<String> iter = infos.iterator(); iter.hasNext(); ) {
            String key = iter.next();
            editor.putString(secretEncode(key), secretEncode(info.get(key)));
        }
        editor.commit();
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(secretEncode(key), secretEncode(value));
        editor.commit();
    }

    public String getString(String key) {
        // The lookup key is encoded the same way the setters encode it before the read.
        return secretDecode(mPreferences.getString(secretEncode(key), ""));
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(secretEncode(key), value);
        editor.commit();
    }

    public long getLong(String key) {
        return mPreferences.getLong(secretEncode(key), -1);
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(secretEncode(key), value);
        editor.commit();
    }

    public int getInt(String key) {
        return mPreferences.getInt(secretEncode(key), -1);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(secretEncode(key), defValue);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(secretEncode(key), value);
        editor.commit();
    }

    public void removeByKey(String key) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove(secretEncode(key));
        editor.commit();
    }

    /**
     * The first-use flag for the current version name is read before the clear and written back
     * afterwards in a second commit, so it survives a full wipe.
     */
    public void removeAll() {
        SharedPreferences.Editor editor = mPreferences.edit();

        String versionName = ConstantUtil.getVersionName(mContext);
        boolean isFirstOpen = getBoolean("app_first_use" + versionName, false);

        editor.clear();
        editor.commit();

        putBoolean("app_first_use" + versionName, isFirstOpen);
    }

    /**
     * Used for keys and for string values alike.
     */
    private String secretEncode(String key) {
        return Des3.encode(key, "REPLACE_WITH_24CHAR_KEY!");
    }

    private String secretDecode(String key) {
        return Des3.decode(key, "REPLACE_WITH_24CHAR_KEY!");
    }


}
