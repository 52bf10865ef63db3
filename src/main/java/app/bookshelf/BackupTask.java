/*
 * Draws the three reward-price background images for the chapter-end screen, creating only the
 * ones whose file is missing. Each is a rounded rectangle with a horizontal two-color gradient,
 * sized from dp to pixels by the current screen density and written as PNG to the path GalvoNoUtil
 * gives for its price level. A running flag keeps overlapping calls from drawing at the same time.
 */
package app.bookshelf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.FileOutputStream;

import galvono.GalvoNoUtil;

/**
 * 生成章末打赏三档价位的礼物背景图（按当前屏幕密度取 1x/2x/3x 文件名），已存在的不再生成。
 * 同一时间只跑一次。
 */
public class BackupTask {
    private static final BackupTask sInstance = new BackupTask();

    /** 每档的渐变起止色：低、中、高价位 */
    private static final int[][] COLORS = {
            {0xFFFFF3E6, 0xFFFFE1C2},
            {0xFFFFE9E0, 0xFFFFC9B3},
            {0xFFFFE3E8, 0xFFFFB3C1},
    };
    private static final int WIDTH_DP = 320;
    private static final int HEIGHT_DP = 64;

    public boolean running;

    public static BackupTask getInstance() {
        return sInstance;
    }

    /**
     * Runs on the caller's thread. A call made while another run is still active returns at once
     * instead of waiting.
     */
    public void execute() {
        synchronized (this) {
            if (running) {
                return;
            }
            running = true;
        }
        try {
            int[] levels = {GalvoNoUtil.PRICE_LOW, GalvoNoUtil.PRICE_MIDDLE, GalvoNoUtil.PRICE_HIGH};
            for (int i = 0; i < levels.length; i++) {
                String path = GalvoNoUtil.getBgImagePath(levels[i]);
                if (!FILE.isExist(path)) {
                    writeBackground(path, COLORS[i][0], COLORS[i][1]);
                }
            }
        } finally {
            // The flag is cleared in finally, so a failure while drawing still lets later calls
            // run.
            synchronized (this) {
                running = false;
            }
        }
    }

    private void writeBackground(String path, int startColor, int endColor) {
        float density = APP.getResources().getDisplayMetrics().density;
        // Example: density 2 gives a 640 by 128 pixel bitmap with a corner radius of 16 pixels.
        // Pixel sizes are truncated by the int casts.
        int width = (int) (WIDTH_DP * density);
        int height = (int) (HEIGHT_DP * density);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, width, 0, startColor, endColor, Shader.TileMode.CLAMP));
        float radius = 8 * density;
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        FileOutputStream out = null;
        try {
            // The parent directory is created before opening the stream. Failures are only logged,
            // and the bitmap is recycled in every case.
            FILE.createDirWithFile(path);
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            FILE.close(out);
            bitmap.recycle();
        }
    }
}
