/*
 * Draws a dark translucent mask over everything outside a crop rectangle, plus short light-grey
 * tick lines at the rectangle's four corners. The rectangle is either one assigned to cropRect
 * from outside or a default square. That square is 86% of the screen width, centred horizontally
 * and raised 52dp above the vertical centre. It is computed from the display once and cached in
 * defaultRect. Setting showMask to false suppresses all drawing.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public final class AlbumBorderView extends View {

    // 矩形四个角延伸出去的那一小段线条的长度
    public int cornerLength;

    // 起始点偏移量
    public static final float TICK_OFFSET = 3.0f;

    // 线条宽度
    public static final float STROKE_WIDTH = 8.0f;
    public Rect cropRect; // 截取的矩形
    public Rect defaultRect;
    public Context context;
    public Paint paint;
    /**
     * Static, so every instance shares it, and each constructor call overwrites it with the
     * current display density.
     */
    public static float density;
    public boolean showMask = true;

    /**
     * Worked example on a 1080x1920 display at density 3: width 928, left 76, top (1920-928)/2 =
     * 496 minus dpToPx(52) = 157 gives 339, so the rect is (76, 339, 1004, 1267). Returns an
     * empty, uncached Rect when no display is available.
     */
    public Rect computeCropRect() {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display == null) {
            return new Rect();
        }

        Point screenResolution = new Point(display.getWidth(),
                display.getHeight());

        if (defaultRect == null) {
            float width = (int) (screenResolution.x * 0.86);
            float left = (screenResolution.x - width) / 2;

            float height = width;

            float top = (screenResolution.y - height) / 2;
            top = top - dpToPx(context, 52);

            defaultRect = new Rect((int) (left), (int) (top),
                    (int) (left + width), (int) (top + height));
        }

        return defaultRect;
    }

    /**
     * Adds 1 before truncating, so the result rounds up and an exact conversion gains one pixel:
     * 52dp at density 3 is 156.0, giving 157.
     */
    public static final int dpToPx(Context context, final int dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics()) + 1.0f);
    }

    /**
     * An explicitly set cropRect wins; otherwise the default square is computed or reused.
     */
    public Rect getCropRect() { // 获取裁剪矩形
        if (cropRect == null) {
            return computeCropRect();
        } else
            return cropRect;
    }

    public AlbumBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        Resources resources = getResources();
        paint = new Paint();
        density = resources.getDisplayMetrics().density;
        // Each corner tick runs this far along the side, 30dp in pixels, e.g. 90 at density 3.
        cornerLength = (int) (density * 30);
        // Black at alpha 200 of 255, so the image stays faintly visible under the mask.
        maskColor = Color.argb(200, 0, 0, 0);
        frameColor = Color.rgb(193, 193, 193);
    }

    // 掩模layer颜色
    public final int maskColor;
    // 方框四个角线条的颜色
    public final int frameColor;

    @Override
    public void onDraw(Canvas canvas) {
        if (!showMask) {
            return;
        }
        // Caches the computed rect in cropRect, so later draws skip the display lookup.
        if (cropRect == null) {
            cropRect = computeCropRect();
        }
        if (cropRect == null) {
            return;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Four filled bands cover the area around the crop: a full-width band above it, left and
        // right strips level with it, and a full-width band below it. The crop itself stays
        // unmasked.
        paint.setColor(maskColor);
        canvas.drawRect(0, 0, width, cropRect.top, paint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, paint);
        canvas.drawRect(cropRect.right, cropRect.top, width, cropRect.bottom,
                paint);
        canvas.drawRect(0, cropRect.bottom, width, height, paint);

        // 绘制框四个角
        paint.setColor(frameColor);
        // The 8px stroke is centred on each line. The vertical ticks below start or end
        // TICK_OFFSET beyond the horizontal edge, so they reach into the corner where the
        // horizontal ticks meet them.
        paint.setStrokeWidth(STROKE_WIDTH);

        // 先画个横线
        canvas.drawLine(cropRect.left, cropRect.top, cropRect.left
                + cornerLength, cropRect.top, paint);

        // 竖线（同方向）
        canvas.drawLine(cropRect.left, cropRect.top - TICK_OFFSET,
                cropRect.left, cropRect.top + cornerLength, paint);

        // 横线（反方向）
        canvas.drawLine(cropRect.right - cornerLength, cropRect.top,
                cropRect.right, cropRect.top, paint);

        // 竖线（反方向）
        canvas.drawLine(cropRect.right, cropRect.top - TICK_OFFSET,
                cropRect.right, cropRect.top + cornerLength, paint);

        // 竖线（同方向）
        canvas.drawLine(cropRect.left, cropRect.bottom - cornerLength,
                cropRect.left, cropRect.bottom + TICK_OFFSET, paint);

        // 横线（同方向）
        canvas.drawLine(cropRect.left, cropRect.bottom, cropRect.left
                + cornerLength, cropRect.bottom, paint);

        // 横线（反方向）
        canvas.drawLine(cropRect.right - cornerLength, cropRect.bottom,
                cropRect.right, cropRect.bottom, paint);

        // 竖线（反方向）
        canvas.drawLine(cropRect.right, cropRect.bottom - cornerLength,
                cropRect.right, cropRect.bottom + TICK_OFFSET, paint);
    }
}
