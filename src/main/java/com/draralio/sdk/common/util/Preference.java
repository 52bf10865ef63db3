/*
 * A lazily created wrapper around one private SharedPreferences file, giving string get and put.
 */
package com.draralio.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 自己的 SharedPreferences 文件
 */
public class Preference {
    private static final String NAME = "yl_sdk_pref";
    private static Preference sInstance;
    private final SharedPreferences mSp;

    private Preference(Context context) {
        mSp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Preference instance() {
        // The first call needs BaseApp.get() to return a Context, because the instance is built
        // from it once and then reused.
        if (sInstance == null) sInstance = new Preference(BaseApp.get());
        return sInstance;
    }

    public String getString(String key) {
        // A missing key returns an empty string, never null. Callers test for emptiness.
        return mSp.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        mSp.edit().putString(key, value).apply();
    }
}
