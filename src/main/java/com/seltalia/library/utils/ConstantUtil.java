package com.seltalia.library.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用常量信息
 */
public class ConstantUtil {

    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
