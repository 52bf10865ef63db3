/*
 * Two decode preferences, each holding the Bitmap.Config it maps to: ARGB_8888 for full colour,
 * RGB_565 for less memory.
 */
package com.torbedor.iReader.cache.glide.load;

import android.graphics.Bitmap;

/**
 * 默认解码格式
 */
public enum DecodeFormat {
    PREFER_ARGB_8888(Bitmap.Config.ARGB_8888),
    PREFER_RGB_565(Bitmap.Config.RGB_565);

    public final Bitmap.Config config;

    DecodeFormat(Bitmap.Config config) {
        this.config = config;
    }
}
