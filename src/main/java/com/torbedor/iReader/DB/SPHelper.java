/*
 * Keeps app settings in one named SharedPreferences file behind a shared instance that opens the
 * file lazily on first use. CachePref reads through mValueCache, fills it on a miss, and after
 * each setter writes it commits and then updates the cache and tells every PrefChangeListener in
 * mDataPreObs. The synchronized getters and setters on the outer class go straight to the
 * preferences file and never touch the cache or listeners. Both paths share one mSP and one
 * mEditor, which open() creates together.
 */
package com.torbedor.iReader.DB;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SPHelper {
    /**
     * Reads and writes preferences through an in-memory value cache and notifies observers on change.
     */
    public class CachePref {

        /**
         * On a miss, the stored value or defValue is cached, so the first default wins:
         * getBoolean2("k", true) on an absent key caches true, and a later getBoolean2("k", false)
         * still returns true.
         */
        public boolean getBoolean2(String key, boolean defValue) {
            if (SPHelper.this.mValueCache.containsKey(key)) {
                return ((Boolean) SPHelper.this.mValueCache.get(key)).booleanValue();
            }
            SPHelper.this.open();
            boolean ret = SPHelper.this.mSP.getBoolean(key, defValue);
            SPHelper.this.mValueCache.put(key, Boolean.valueOf(ret));
            return ret;
        }

        public int getInt2(String key, int defValue) {
            if (SPHelper.this.mValueCache.containsKey(key)) {
                return ((Integer) SPHelper.this.mValueCache.get(key)).intValue();
            }
            SPHelper.this.open();
            int ret = SPHelper.this.mSP.getInt(key, defValue);
            SPHelper.this.mValueCache.put(key, Integer.valueOf(ret));
            return ret;
        }

        public long getLong2(String key, long defValue) {
            if (SPHelper.this.mValueCache.containsKey(key)) {
                return ((Long) SPHelper.this.mValueCache.get(key)).longValue();
            }
            SPHelper.this.open();
            long ret = SPHelper.this.mSP.getLong(key, defValue);
            SPHelper.this.mValueCache.put(key, Long.valueOf(ret));
            return ret;
        }

        public String getString2(String key, String defValue) {
            if (SPHelper.this.mValueCache.containsKey(key)) {
                return (String) SPHelper.this.mValueCache.get(key);
            }
            SPHelper.this.open();
            String ret = SPHelper.this.mSP.getString(key, defValue);
            SPHelper.this.mValueCache.put(key, ret);
            return ret;
        }

        public float getFloat2(String key, float defValue) {
            if (SPHelper.this.mValueCache.containsKey(key)) {
                return ((Float) SPHelper.this.mValueCache.get(key)).floatValue();
            }
            SPHelper.this.open();
            float ret = SPHelper.this.mSP.getFloat(key, defValue);
            SPHelper.this.mValueCache.put(key, Float.valueOf(ret));
            return ret;
        }

        /**
         * valuePre is supplied by the caller and is only passed to listeners as the old value. The
         * cache is updated and listeners are told only when commit() returns true.
         */
        public boolean setFloat(String key, float value, float valuePre) {
            SPHelper.this.open();
            SPHelper.this.mEditor.putFloat(key, value);
            boolean ret = SPHelper.this.mEditor.commit();
            if (ret) {
                SPHelper.this.mValueCache.put(key, Float.valueOf(value));
                SPHelper.this.notifyDataPrefChange(key, Float.valueOf(valuePre), Float.valueOf(value));
            }
            return ret;
        }

        public boolean setBoolean2(String key, boolean value, boolean valuePre) {
            SPHelper.this.open();
            SPHelper.this.mEditor.putBoolean(key, value);
            boolean ret = SPHelper.this.mEditor.commit();
            if (ret) {
                SPHelper.this.mValueCache.put(key, Boolean.valueOf(value));
                SPHelper.this.notifyDataPrefChange(key, Boolean.valueOf(valuePre), Boolean.valueOf(value));
            }
            return ret;
        }

        public boolean setInt2(String key, int value, int valuePre) {
            SPHelper.this.open();
            SPHelper.this.mEditor.putInt(key, value);
            boolean ret = SPHelper.this.mEditor.commit();
            if (ret) {
                SPHelper.this.mValueCache.put(key, Integer.valueOf(value));
                SPHelper.this.notifyDataPrefChange(key, Integer.valueOf(valuePre), Integer.valueOf(value));
            }
            return ret;
        }

        public boolean setLong2(String key, long value, long valuePre) {
            SPHelper.this.open();
            SPHelper.this.mEditor.putLong(key, value);
            boolean ret = SPHelper.this.mEditor.commit();
            if (ret) {
                SPHelper.this.mValueCache.put(key, Long.valueOf(value));
                SPHelper.this.notifyDataPrefChange(key, Long.valueOf(valuePre), Long.valueOf(value));
            }
            return ret;
        }

        /**
         * Notifies observers by delegating with notifyObservers set to true.
         */
        public boolean setString2(String key, String value, String valuePre) {
            return setStringAndNotify(key, value, valuePre, true);
        }

        /**
         * Passing notifyObservers as false stores and caches the value without calling any
         * listener. This is for writes that observers should not react to.
         */
        public boolean setStringAndNotify(String key, String value, String valuePre, boolean notifyObservers) {
            SPHelper.this.open();
            SPHelper.this.mEditor.putString(key, value);
            // Unlike the typed setters above, the cache update below does not depend on this
            // commit result.
            boolean ret = SPHelper.this.mEditor.commit();
            SPHelper.this.mValueCache.put(key, value);
            if (notifyObservers) {
                SPHelper.this.notifyDataPrefChange(key, valuePre, value);
            }
            return ret;
        }
    }

    public interface PrefChangeListener {
        void onPrefChanged(String key, Object oldValue, Object newValue);
    }

    public static final String SHAREPREFERENCES_NAME = "com.torbedor.iReader.SharedPreferences";
    /**
     * Created when the class loads, so the constructor's open() runs then and needs one of the two
     * application sources to be available.
     */
    public static final SPHelper mSPHelper = new SPHelper();
    public CachePref mCachePref = new CachePref();
    public SharedPreferences.Editor mEditor;
    public List<PrefChangeListener> mDataPreObs = new ArrayList<>();
    public SharedPreferences mSP;
    /**
     * Synchronized map, so single get and put calls from several threads are atomic. A containsKey
     * followed by get in CachePref is still two separate calls.
     */
    public Map<String, Object> mValueCache = Collections.synchronizedMap(new HashMap<>());

    public static SPHelper getInstance() {
        return mSPHelper;
    }

    public SPHelper() {
        init();
    }

    /**
     * Opens the preferences file if it is not already open. After the first successful open, later
     * calls do nothing.
     */
    public void init() {
        open();
    }

    /**
     * Uses the given context only if the file is not open yet. Because the shared instance opens
     * in its constructor, this context is usually ignored.
     */
    public void init(Context cxt) {
        open(cxt);
    }

    /**
     * With a null context it falls back to the base application from IreaderApi.
     */
    private void open(Context cxt) {
        if (this.mSP == null) {
            if (cxt != null) {
                this.mSP = cxt.getSharedPreferences(SHAREPREFERENCES_NAME, APP.getPreferenceMode());
            } else {
                this.mSP = IreaderApi.getBaseApplication().getSharedPreferences(SHAREPREFERENCES_NAME, APP.getPreferenceMode());
            }
            this.mEditor = this.mSP.edit();
        }
    }

    /**
     * Lazy open that prefers the IreaderApplication instance, then the IreaderApi base
     * application. The editor is created once here and reused by every later write.
     */
    private void open() {
        if (this.mSP == null) {
            if (IreaderApplication.getInstance() != null) {
                this.mSP = IreaderApplication.getInstance().getSharedPreferences(SHAREPREFERENCES_NAME, APP.getPreferenceMode());
            } else {
                this.mSP = IreaderApi.getBaseApplication().getSharedPreferences(SHAREPREFERENCES_NAME, APP.getPreferenceMode());
            }
            this.mEditor = this.mSP.edit();
        }
    }

    /**
     * Empties the cache first, so CachePref getters reload from the file after the clear. This
     * relies on the constructor's open() having already set mEditor.
     */
    public boolean clear() {
        this.mValueCache.clear();
        return this.mEditor.clear().commit();
    }

    /**
     * These synchronized accessors bypass mValueCache. A value written here is not seen by a
     * CachePref getter that has already cached the key.
     */
    public synchronized String getString(String key, String defValue) {
        open();
        return this.mSP.getString(key, defValue);
    }

    /**
     * commit() writes synchronously, and its result is discarded.
     */
    public synchronized void setString(String key, String defValue) {
        open();
        this.mEditor.putString(key, defValue);
        this.mEditor.commit();
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        open();
        return this.mSP.getBoolean(key, defValue);
    }

    public synchronized void setBoolean(String key, boolean defValue) {
        open();
        this.mEditor.putBoolean(key, defValue);
        this.mEditor.commit();
    }

    public synchronized int getInt(String key, int defValue) {
        open();
        return this.mSP.getInt(key, defValue);
    }

    public synchronized void setInt(String key, int defValue) {
        open();
        this.mEditor.putInt(key, defValue);
        this.mEditor.commit();
    }

    public synchronized long getLong(String key, long defValue) {
        open();
        return this.mSP.getLong(key, defValue);
    }

    public synchronized void setLong(String key, long defValue) {
        open();
        this.mEditor.putLong(key, defValue);
        this.mEditor.commit();
    }

    public synchronized float getFloat(String key, float defValue) {
        open();
        return this.mSP.getFloat(key, defValue);
    }

    public synchronized void seFloat(String key, float defValue) {
        open();
        this.mEditor.putFloat(key, defValue);
        this.mEditor.commit();
    }

    /**
     * Removes the key from both the cache and the file, so the next CachePref read falls back to
     * its default value.
     */
    public void removeKey(final String key) {
        open();
        this.mValueCache.remove(key);
        this.mEditor.remove(key);
        this.mEditor.commit();
    }

    public boolean isIdeaSwitchOn() {
        return this.mCachePref.getBoolean2("key_idea_switch", false);
    }

    /**
     * Reads the current value first so listeners get it as the old value. That read may itself
     * fill the cache.
     */
    public boolean setIdeaSwitch(boolean value) {
        return this.mCachePref.setBoolean2("key_idea_switch", value, isIdeaSwitchOn());
    }

    /**
     * Listeners run on the caller's thread while the list is locked. Registration that locks the
     * same list waits until all callbacks return.
     */
    private void notifyDataPrefChange(String key, Object old, Object cur) {
        synchronized (this.mDataPreObs) {
            for (PrefChangeListener l : this.mDataPreObs) {
                l.onPrefChanged(key, old, cur);
            }
        }
    }
}
