/*
 * Static helpers that make bitmaps for page rendering. Blank bitmaps are created directly. Image
 * or gradient page backgrounds are delegated to BitmapUtil's builders. The book's left and right
 * edges are drawn onto a canvas from nine-patch drawables.
 */
package com.torbedor.iReader.JNI.reflect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.RectF;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;

import app.util2.BitmapUtil;

public class BitmapMgr {
    public static final String suff = "/res/raw/";

    /**
     * Returns null instead of throwing when the allocation runs out of memory, so callers must
     * check the result.
     */
    public static Bitmap getBitmapWH(int width, int height, Bitmap.Config config) {
        Bitmap bm = null;
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            return bm;
        }
    }

    /**
     * The margin, padding and image-padding rectangles are passed to BitmapUtil unchanged.
     */
    public static Bitmap getBitmapWH_BgGL(int width, int height, String imgPath, int layoutScale, RectF marginRectF, RectF paddingRectF, RectF imgPaddingRectF) {
        return BitmapUtil.createBookBackground(width, height, imgPath, layoutScale, marginRectF, paddingRectF, imgPaddingRectF);
    }

    /**
     * This overload takes a start and end colour instead of an image path, and BitmapUtil builds
     * the background from them.
     */
    public static Bitmap getBitmapWH_BgGL(int width, int height, int colorStart, int colorEnd, RectF marginRectF, RectF paddingRectF, RectF imgPaddingRectF) {
        return BitmapUtil.createColorBackground(width, height, colorStart, colorEnd, marginRectF, paddingRectF, imgPaddingRectF);
    }

    /**
     * Each edge bitmap is loaded through VolleyLoader and wrapped in a NinePatch using its own
     * chunk. The NinePatch stretches that image to fill the given rectangle, so the rectangle's
     * size sets the drawn edge size.
     */
    public static void drawBookSideToBitmap(Canvas cas, RectF leftSide, RectF rightSide) {
        Bitmap leftSideBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.left_side);
        NinePatch left = new NinePatch(leftSideBitmap, leftSideBitmap.getNinePatchChunk(), null);
        left.draw(cas, leftSide);
        Bitmap rightSideBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
        new NinePatch(rightSideBitmap, rightSideBitmap.getNinePatchChunk(), null).draw(cas, rightSide);
    }
}
