// Stand-in for the native libwebp binding (com.google.webp.libwebpJNI, a .so not built here).
// It answers through the platform's own WebP support in BitmapFactory.
package com.google.webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class libwebpJNI {

    public static int webPGetInfo(byte[] data, long length, int[] width, int[] height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // BridgeFactory reads the bounds of any format the platform decodes, not only WebP, so a
        // PNG or JPEG also gives 1 here; libwebp's WebPGetInfo fails on non-WebP data.
        BitmapFactory.decodeByteArray(data, 0, (int) length, opts);
        width[0] = Math.max(opts.outWidth, 0);
        height[0] = Math.max(opts.outHeight, 0);
        return opts.outWidth > 0 ? 1 : 0;
    }

    public static boolean webPDecodeRGB565ToBitmap(byte[] data, long length, int[] width, int[] height, Bitmap bitmap) {
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, (int) length);
        if (decoded == null || bitmap == null || !bitmap.isMutable()) {
            return false;
        }
        new Canvas(bitmap).drawBitmap(decoded, 0, 0, null);
        decoded.recycle();
        return true;
    }

    public static int[] webPDecodeRGBA(byte[] data, long length, int[] width, int[] height) {
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, (int) length);
        if (decoded == null) {
            return null;
        }
        width[0] = decoded.getWidth();
        height[0] = decoded.getHeight();
        int[] pixels = new int[width[0] * height[0]];
        decoded.getPixels(pixels, 0, width[0], 0, 0, width[0], height[0]);
        decoded.recycle();
        return pixels;
    }
}
