/*
 * Keeps server-provided strings in a SharedPreferences file named iReaderServer.xml, opened lazily
 * through the application instance by a singleton created under the class lock. The one write
 * method, putStringIfRoom, refuses new values once the file on disk passes 2 KB, and clearPrefs
 * removes both the file and the in-memory entries.
 */
package app.store;

import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

/*******
 * 存储类型：服务器数据
 * 文件名：iReaderServer.xml
 */
public final class ServerPrefs {

    public static final String SERVER_PREFS_FILE = "iReaderServer.xml";
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    public static ServerPrefs instance;

    public static ServerPrefs getInstance() {
        synchronized (ServerPrefs.class) {
            if (instance == null) {
                instance = new ServerPrefs();
            }
        }
        return instance;
    }

    private void initPrefs() {
        if (prefs == null) {
            prefs = IreaderApplication.getInstance().getSharedPreferences(SERVER_PREFS_FILE, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    public void clearPrefs() {
        try {
            FILE.delete(PATH.getSharePrefsDir() + SERVER_PREFS_FILE);
            prefs.edit().clear().commit();
        } catch (Exception e) {
        }
    }

    public void ensureInitialized() {
        initPrefs();
    }

    // 文件超过2KB时不再写入
    public synchronized boolean putStringIfRoom(String key, String value) {
        initPrefs();
        // Size is measured before this write, so a write at 2000 bytes can push the file past 2048
        // and only the next call is refused; at exactly 2048 the write still goes ahead.
        long size = FILE.getSize(PATH.getSharePrefsDir() + SERVER_PREFS_FILE);
        boolean isPut = true;
        if (size > 2 * 1024) {
            isPut = false;
        } else {
            editor.putString(key, value);
            editor.commit();
        }
        return isPut;
    }

    public synchronized String getString(String key, String defValue) {
        initPrefs();
        return prefs.getString(key, defValue);
    }
}
