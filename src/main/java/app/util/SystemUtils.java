package app.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.dalralia.ireadersdk.LOG;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

public class SystemUtils {
    /**
     * Needs an exact name match against the running processes.
     */
    public static boolean isProcessRunning(Context context, String processName) {
        if (TextUtils.isEmpty(processName)) {
            return false;
        }
        ActivityManager AM = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (AM == null) {
            return false;
        }
        List<RunningAppProcessInfo> infoList = AM.getRunningAppProcesses();
        for (Iterator<RunningAppProcessInfo> iterator = infoList.iterator(); iterator.hasNext(); ) {
            RunningAppProcessInfo info = iterator.next();
            if (info.processName.equals(processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts key before the last dot, so ("book.txt", "_1") gives "book_1.txt". With no dot,
     * substring throws and the name is returned unchanged. An empty key also leaves the name
     * unchanged.
     */
    public static String appendBeforeExtension(String file, String key) {
        if (TextUtils.isEmpty(key)) {
            return file;
        }
        try {
            return file.substring(0, file.lastIndexOf(".")) + key + file.substring(file.lastIndexOf("."));
        } catch (Throwable e) {
            LOG.e(e);
        }
        return file;
    }

    /**
     * Returns null when this pid is not in the running list.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * Searches the class and then each superclass, so inherited private fields are found. The
     * first match wins, so a subclass field hides a superclass field of the same name. A missing
     * field is only reported on stderr.
     */
    public static void setFieldValue(Object obj, String fieldName, Object value) {
        if (obj == null)
            return;
        if (TextUtils.isEmpty(fieldName))
            return;
        Field replaceField = null;
        for (Class<?> cls = obj.getClass(); replaceField == null && cls != null;) {
            try {
                replaceField = cls.getDeclaredField(fieldName);
                if (replaceField != null)
                    replaceField.setAccessible(true);
            } catch (Throwable e1) {
            }
            if (replaceField == null) {
                cls = cls.getSuperclass();
            }
        }
        if (replaceField != null) {
            try {
                replaceField.set(obj, value);
            } catch (Throwable e) {
                LOG.e(e);
            }
        } else {
            System.err.print(fieldName + " is not found in " + obj.getClass().getName());
        }
    }

    /**
     * Uses the same lookup. Returns null for a null object, a missing field or a failed read.
     */
    public static Object getFieldValue(Object obj, String name) {
        if (obj == null)
            return null;
        Class<?> cls = obj.getClass();
        Field field = null;
        while (field == null && cls != null) {
            try {
                field = cls.getDeclaredField(name);
                if (field != null)
                    field.setAccessible(true);
            } catch (Exception e) {
            }
            if (field == null) {
                cls = cls.getSuperclass();
            }
        }
        Object value = null;
        if (field != null) {
            try {
                value = field.get(obj);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
        return value;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager conn = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo info = conn.getActiveNetworkInfo();
        // Returns false when there is no active network.
        return (info != null && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

}
