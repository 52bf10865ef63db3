/*
 * ImageView that clips its normal drawing to a circle or rounded rectangle fitted inside its
 * padding. The clip path is rebuilt on each draw from the current size and mode. setCornerRadius
 * changes the static radius but redraws nothing; views pick up the new value on their next draw.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形或圆角的 ImageView。模式：MODE_NONE 不裁剪，MODE_CIRCLE 内切圆，MODE_ROUND_CORNER 圆角矩形。
 * 圆角半径为所有实例共用。
 */
public class RoundImageView extends ImageView {
    public static final int MODE_NONE = 0;
    public static final int MODE_CIRCLE = 1;
    public static final int MODE_ROUND_CORNER = 2;

    public static int sCornerRadius;

    public int roundMode = MODE_NONE;
    public final Path clipPath = new Path();
    public final RectF rect = new RectF();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static void setCornerRadius(int radius) {
        sCornerRadius = radius;
    }

    public void setRoundMode(int mode) {
        if (roundMode != mode) {
            roundMode = mode;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A zero-size view has nothing to clip, so it draws normally.
        if (roundMode == MODE_NONE || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        clipPath.reset();
        if (roundMode == MODE_CIRCLE) {
            // Content of 100 by 60 gives a radius of 30, centred in that area.
            float radius = Math.min(rect.width(), rect.height()) / 2;
            clipPath.addCircle(rect.centerX(), rect.centerY(), radius, Path.Direction.CW);
        } else {
            clipPath.addRoundRect(rect, sCornerRadius, sCornerRadius, Path.Direction.CW);
        }
        // Restoring to the saved count removes the clip so it cannot affect later drawing on this
        // canvas.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
