/*
 * Keeps a second SharedPreferences file behind one shared instance. The first get or set calls
 * open(), which loads the file and creates a single Editor that every later call reuses. Each
 * setter writes one key through that Editor and commits it at once.
 */
package com.torbedor.iReader.DB;

import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;

/**
 * Second preferences file, for flags and counters kept apart from SPHelper's main file (ad
 * schedules, one-time tips, table-exists caches). Same open-on-first-use rule as SPHelper.
 */
public class SPHelperTemp {
    public static final String SHAREPREFERENCES_NAME = "com.torbedor.iReader.SharedPreferencesTemp";
    /**
     * Built when the class loads, but the file itself is not opened until the first get or set.
     */
    public static final SPHelperTemp mSPHelperTemp = new SPHelperTemp();
    /**
     * Both fields stay null until open() runs, so code that reads them directly before any get or
     * set sees null.
     */
    public SharedPreferences mSP;
    public SharedPreferences.Editor mEditor;

    public static SPHelperTemp getInstance() {
        return mSPHelperTemp;
    }

    /**
     * Runs at the start of every accessor and does the load only when mSP is still null. All
     * callers are synchronized, so two threads cannot both load the file.
     */
    private void open() {
        if (this.mSP == null) {
            this.mSP = APP.getAppContext().getSharedPreferences(SHAREPREFERENCES_NAME, APP.getPreferenceMode());
            this.mEditor = this.mSP.edit();
        }
    }

    public synchronized String getString(String key, String defValue) {
        open();
        return this.mSP.getString(key, defValue);
    }

    public synchronized void setString(String key, String value) {
        open();
        this.mEditor.putString(key, value);
        // commit() writes to disk on the calling thread before returning, so each set blocks until
        // its single key is saved.
        this.mEditor.commit();
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        open();
        return this.mSP.getBoolean(key, defValue);
    }

    public synchronized void setBoolean(String key, boolean value) {
        open();
        this.mEditor.putBoolean(key, value);
        this.mEditor.commit();
    }

    public synchronized int getInt(String key, int defValue) {
        open();
        return this.mSP.getInt(key, defValue);
    }

    public synchronized void setInt(String key, int value) {
        open();
        this.mEditor.putInt(key, value);
        this.mEditor.commit();
    }

    public synchronized long getLong(String key, long defValue) {
        open();
        return this.mSP.getLong(key, defValue);
    }

    public synchronized void setLong(String key, long value) {
        open();
        this.mEditor.putLong(key, value);
        this.mEditor.commit();
    }
}
