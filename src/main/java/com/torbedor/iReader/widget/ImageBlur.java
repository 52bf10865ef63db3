/*
 * Blurs bitmaps with a repeated separable box blur on an ARGB_8888 copy, returning a new bitmap.
 * The three blur overloads differ in scale: full size, a fixed small size, or a quarter size
 * scaled back up. All of them end in boxBlur, which runs one horizontal and one vertical blurPass
 * per round, passing pixels back and forth between two int arrays.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 位图模糊: 盒式模糊 (先横后纵), 多遍叠加近似高斯模糊. 原图不变, 返回新位图; 原图无效时返回 null.
 */
public class ImageBlur {

    /**
     * @param step  模糊半径(像素)
     * @param times 模糊遍数
     */
    public static Bitmap blur(Bitmap src, int step, int times) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        // The source is copied so it stays untouched. A step or times below 1 is raised to 1, so
        // blur(src, 0, 0) still does one radius-1 round.
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        boxBlur(out, Math.max(1, step), Math.max(1, times));
        return out;
    }

    /**
     * 先缩成 width x height 的小图再模糊, 适合拉伸铺满的背景 (如封面的 30x40)
     */
    public static Bitmap blur(Bitmap src, int width, int height, int radius) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        Bitmap small = Bitmap.createScaledBitmap(src, Math.max(1, width), Math.max(1, height), true);
        Bitmap out = small.copy(Bitmap.Config.ARGB_8888, true);
        // createScaledBitmap can return src itself when the size already matches, so the scaled
        // bitmap is recycled only when it is a separate object. The mutable copy is what gets
        // blurred.
        if (small != src) {
            small.recycle();
        }
        boxBlur(out, Math.max(1, radius), 3);
        return out;
    }

    /**
     * 在四分之一尺寸上模糊后放回原尺寸
     */
    public static Bitmap blur(Context context, Bitmap src, int radius) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        // A 400x600 image with radius 20 is blurred at 100x150 with radius 5, then scaled back to
        // 400x600. A side of 3 gives 3 / 4 = 0, which is raised to 1.
        Bitmap small = blur(src, Math.max(1, w / 4), Math.max(1, h / 4), Math.max(1, radius / 4));
        Bitmap out = Bitmap.createScaledBitmap(small, w, h, true);
        // The quarter-size result is recycled only when scaling produced a new bitmap.
        if (out != small) {
            small.recycle();
        }
        return out;
    }

    private static void boxBlur(Bitmap bmp, int radius, int times) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // The horizontal pass writes pixels into temp, and the vertical pass writes temp back into
        // pixels, so each round leaves its result in pixels.
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < times; i++) {
            blurPass(pixels, temp, w, h, radius, true);
            blurPass(temp, pixels, w, h, radius, false);
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * 沿一行(horizontal)或一列求 2*radius+1 个像素的滑动平均, 边缘像素重复
     */
    private static void blurPass(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, r = 0, g = 0, b = 0;
            // The running sums start with the window centred on position 0. Since k < 0 clamps to
            // 0, the edge pixel repeats: with radius 2, in[0] is added three times, then in[1] and
            // in[2].
            for (int k = -radius; k <= radius; k++) {
                int p = in[index(line, clamp(k, len), w, horizontal)];
                // Alpha uses the unsigned shift because opaque pixels are negative ints; a signed
                // shift would give -1 instead of 255.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int pos = 0; pos < len; pos++) {
                // Each channel is averaged by integer division, which truncates. The window then
                // slides one step by dropping position pos - radius and adding pos + radius + 1,
                // both clamped so the far edge repeats the last pixel.
                out[index(line, pos, w, horizontal)] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int pOut = in[index(line, clamp(pos - radius, len), w, horizontal)];
                int pIn = in[index(line, clamp(pos + radius + 1, len), w, horizontal)];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int v, int len) {
        return v < 0 ? 0 : (v >= len ? len - 1 : v);
    }

    private static int index(int line, int pos, int w, boolean horizontal) {
        // Horizontal lines are rows (line * w + pos). Vertical lines are columns (pos * w + line),
        // using the same row stride w.
        return horizontal ? line * w + pos : pos * w + line;
    }
}
