/*
 * Turns the host app's launcher icon into a Bitmap.
 */
package com.draralio.sdk.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 本机应用相关的小工具
 */
public class PhoneUtil {

    /**
     * 本应用图标的位图(通知栏用), 取不到时为 null
     */
    public static Bitmap getBitmap(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Drawable icon = pm.getApplicationIcon(context.getApplicationInfo());
            // A BitmapDrawable's own bitmap is returned as is. Other drawables are drawn onto a
            // new bitmap.
            if (icon instanceof BitmapDrawable) {
                return ((BitmapDrawable) icon).getBitmap();
            }
            // Drawables without a fixed size report -1 here, and createBitmap rejects zero or
            // negative sizes, so the size is raised to at least 1×1.
            int w = Math.max(1, icon.getIntrinsicWidth());
            int h = Math.max(1, icon.getIntrinsicHeight());
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            icon.setBounds(0, 0, w, h);
            icon.draw(canvas);
            return bmp;
        } catch (Exception e) {
            FSLogcat.e("PhoneUtil", "getBitmap: " + e);
            return null;
        }
    }
}
