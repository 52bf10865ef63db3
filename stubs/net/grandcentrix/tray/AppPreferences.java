// Stand-in for Tray's AppPreferences (net.grandcentrix.tray), which no Maven registry serves.
// Same calls, backed by one SharedPreferences file instead of Tray's ContentProvider.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores each value through SharedPreferences commits, so a write made in one process is not
 * reliably seen by another, unlike Tray, which shares values across processes.
 */
public class AppPreferences {

    private final SharedPreferences mPreferences;

    public AppPreferences(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences("tray_app_preferences", Context.MODE_PRIVATE);
    }

    public boolean put(String key, String value) {
        return mPreferences.edit().putString(key, value).commit();
    }

    public boolean put(String key, int value) {
        return mPreferences.edit().putInt(key, value).commit();
    }

    public boolean put(String key, long value) {
        return mPreferences.edit().putLong(key, value).commit();
    }

    public boolean put(String key, boolean value) {
        return mPreferences.edit().putBoolean(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public boolean remove(String key) {
        return mPreferences.edit().remove(key).commit();
    }
}
