/*
 * Static checks that run before reporting: external storage availability, network reach through a
 * ping subprocess, file existence and the write-storage permission.
 */
package app.report;

import android.content.Context;
import android.content.pm.PackageManager;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.IOException;

import app.util2.StorageUtils;

/**
 * 权限校验
 */

public class ReportPermissions {

    public static final String WRITE_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Any attempt to instantiate throws, so the class is used only through its static methods.
     */
    public ReportPermissions() {
        throw new AssertionError();
    }

    public static boolean isStorageReady() {
        return StorageUtils.isExternalStorageAvailable();
    }

    public static boolean isNetworkReachable() {
        Process process = null;
        try {
            String url = "www.baidu.com";
            // Runs ping with two packets and blocks the calling thread in waitFor until the
            // process exits; only exit status 0 counts as reachable.
            process = Runtime.getRuntime().exec("ping -c 2 -w 100 " + url);
            int status = process.waitFor();
            if (0 == status) {
                return true;
            }
        } catch (IOException e) {
            LOG.E("log", e.getMessage());
        } catch (InterruptedException e) {
            LOG.E("log", e.getMessage());
        } finally {
            // The process is destroyed on every path, and any caught failure falls through to
            // false.
            if (process != null) {
                process.destroy();
            }
        }
        return false;
    }

    public static boolean fileExists(String path) {
        return FILE.isExist(path);
    }

    public static boolean hasStoragePermission(Context context) {
        // checkCallingOrSelfPermission grants when either the current IPC caller or this app holds
        // the permission.
        if (context.checkCallingOrSelfPermission(WRITE_STORAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
}
