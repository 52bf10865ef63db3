/*
 * Draws a filled rectangle with optional rounded corners and an optional hairline frame on any set
 * of its four sides. The public fields hold the radii, colors and frame bit flags, and the setters
 * change them and call invalidateSelf so the host redraws. draw reads every field on each call, so
 * writing a field directly also takes effect on the next draw. The frame gets rounded corner arcs
 * only when all four sides are on; any partial set of sides is drawn as straight lines along the
 * bounds.
 */
package com.torbedor.iReader.ui.general;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

/**
 * 绘制圆角矩形的背景
 */
public class RoundRectDrawable extends ShapeDrawable
{
    public Paint paint = new Paint();
    /**
     * Overall opacity from 0 to 255, set by setAlpha; draw multiplies it into each color's own
     * alpha instead of replacing that alpha.
     */
    private int mAlpha = 255;
    public float mCornerRadiusX;
    public float mCornerRadiusY;
    /**
     * Bit set of FRAME_* sides. Exactly FRAME_ALL selects the rounded outline in draw; any other
     * nonzero value draws only the chosen straight sides.
     */
    public int frameFlags = FRAME_ALL;
    public static final int FRAME_NONE = 0;
    public static final int FRAME_BOTTOM = 0x0001;
    public static final int FRAME_RIGHT = 0x0002;
    public static final int FRAME_TOP = 0x0004;
    public static final int FRAME_LEFT = 0x0008;
    public static final int FRAME_ALL = FRAME_BOTTOM | FRAME_RIGHT | FRAME_TOP
            | FRAME_LEFT;
    public int frameColor = Color.rgb(223, 223, 223);
    public int backgroundColor = Color.BLACK;

    /**
     * 无圆角的矩形
     * 
     * @param backgroundColor 背景色
     */
    public RoundRectDrawable(int backgroundColor)
    {
        this(0.0f, 0.0f, backgroundColor);
    }

    public RoundRectDrawable(float cornerRadiusX, float cornerRadiusY,
            int backgroundColor)
    {
        // draw is overridden below and never calls super, so this RectShape is never drawn; all
        // painting goes through the paint field.
        super(new RectShape());
        mCornerRadiusX = cornerRadiusX;
        mCornerRadiusY = cornerRadiusY;
        this.backgroundColor = backgroundColor;
        paint.setAntiAlias(true);
        // Stroke width 0 makes the frame a one-pixel hairline whatever the canvas scale.
        paint.setStrokeWidth(0);
    }

    @Override
    public void draw(Canvas canvas)
    {
        paint.setColor(backgroundColor);
        // Combines the color's alpha with mAlpha: a background alpha of 128 and mAlpha of 128 give
        // 128*128/255 = 64. setColor has to come first because it also overwrites the paint's
        // alpha.
        paint.setAlpha(Color.alpha(backgroundColor) * mAlpha / 255);
        paint.setStyle(Paint.Style.FILL);
        RectF rectf = new RectF();
        rectf.set(getBounds());
        canvas.drawRoundRect(rectf, mCornerRadiusX, mCornerRadiusY, paint);

        if (frameFlags != FRAME_NONE)
        {
            paint.setColor(frameColor);
            paint.setAlpha(Color.alpha(frameColor) * mAlpha / 255);
            paint.setStyle(Paint.Style.STROKE);
            Rect rect = new Rect();
            rect.set(getBounds());
            // The rounded outline is used only when all four bits are set; any partial combination
            // falls through to the straight-line branch even if the radii are nonzero.
            if (frameFlags == FRAME_ALL)
            {
                if (mCornerRadiusX == 0 && mCornerRadiusY == 0)
                {
                    // 直接使用line绘制
                    canvas.drawLine(rect.left, rect.top, rect.left,
                            rect.bottom, paint);
                    canvas.drawLine(rect.left, rect.top, rect.right, rect.top,
                            paint);
                    // Right and bottom lines sit one pixel inside the bounds because Rect's right
                    // and bottom are exclusive; a line at the bound itself would fall outside the
                    // drawable.
                    canvas.drawLine(rect.right - 1, rect.top, rect.right - 1,
                            rect.bottom, paint);
                    canvas.drawLine(rect.left, rect.bottom - 1, rect.right,
                            rect.bottom - 1, paint);
                } else
                {
                    // Each corner arc sits in an oval twice the radius across. With radius 10 the
                    // top-left oval spans left to left+20 and top to top+20, and the top edge runs
                    // from left+10 to right-10, so it meets the arcs at their ends.
                    float width = 2 * mCornerRadiusX;
                    float height = 2 * mCornerRadiusY;
                    RectF oval = new RectF();

                    // 使用line+arc
                    canvas.drawLine(rect.left, rect.top + mCornerRadiusY,
                            rect.left, rect.bottom - mCornerRadiusY, paint);

                    oval.set(rect.left, rect.top, rect.left + width, rect.top
                            + height);
                    // Canvas angles start at 3 o'clock and grow clockwise, so a start of 180 with
                    // a sweep of 90 traces the top-left corner; the starts 270, 0 and 90 below
                    // trace the top-right, bottom-right and bottom-left corners.
                    canvas.drawArc(oval, 180, 90, false, paint);

                    canvas.drawLine(rect.left + mCornerRadiusX, rect.top,
                            rect.right - mCornerRadiusX, rect.top, paint);

                    oval.set(rect.right - width, rect.top, rect.right, rect.top
                            + height);
                    canvas.drawArc(oval, 270, 90, false, paint);

                    canvas.drawLine(rect.right - 1, rect.top + mCornerRadiusY,
                            rect.right - 1, rect.bottom - mCornerRadiusY, paint);

                    oval.set(rect.right - width, rect.bottom - height,
                            rect.right, rect.bottom);
                    canvas.drawArc(oval, 0, 90, false, paint);

                    canvas.drawLine(rect.left + mCornerRadiusX, rect.bottom
                            - 1, rect.right - mCornerRadiusX, rect.bottom - 1,
                            paint);

                    oval.set(rect.left, rect.bottom - height, rect.left + width,
                            rect.bottom);
                    canvas.drawArc(oval, 90, 90, false, paint);
                }
            } else
            {
                // Each side bit is tested on its own, so a combination such as FRAME_LEFT |
                // FRAME_BOTTOM draws just those two lines.
                if ((frameFlags & FRAME_LEFT) == FRAME_LEFT)
                {
                    canvas.drawLine(rect.left, rect.top, rect.left,
                            rect.bottom, paint);
                }
                if ((frameFlags & FRAME_TOP) == FRAME_TOP)
                {
                    canvas.drawLine(rect.left, rect.top, rect.right, rect.top,
                            paint);
                }
                if ((frameFlags & FRAME_RIGHT) == FRAME_RIGHT)
                {
                    canvas.drawLine(rect.right - 1, rect.top, rect.right - 1,
                            rect.bottom, paint);
                }
                if ((frameFlags & FRAME_BOTTOM) == FRAME_BOTTOM)
                {
                    canvas.drawLine(rect.left, rect.bottom - 1, rect.right,
                            rect.bottom - 1, paint);
                }
            }
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
    }

    /**
     * Returns a new instance rather than this one, so the copy has its own Paint and fields, and
     * changing it leaves this drawable as it was.
     */
    @Override
    public Drawable mutate()
    {
        // The new instance gets the radii, colors, frame flags, alpha, bounds and callback.
        RoundRectDrawable rect = new RoundRectDrawable(mCornerRadiusX,
                mCornerRadiusY, backgroundColor);
        rect.frameFlags = frameFlags;
        rect.frameColor = frameColor;
        rect.setAlpha(mAlpha);
        rect.setBounds(getBounds());
        rect.setCallback(getCallback());
        return rect;
    }

    @Override
    public int getOpacity()
    {
        // Always TRANSLUCENT, because the fill color, the frame color and mAlpha can all be partly
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha)
    {
        // draw resets the paint alpha from each color and scales it by mAlpha, so the stored
        // mAlpha is the value that shapes the output.
        mAlpha = alpha;
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    public void setBackgroundColor(int color)
    {
        backgroundColor = color;
        invalidateSelf();
    }

    public void setFrameColor(int color)
    {
        frameColor = color;
        invalidateSelf();
    }

    public void setHasFrame(boolean hasFrame)
    {
        // true restores the full rounded outline; false turns every side off.
        frameFlags = hasFrame ? FRAME_ALL : FRAME_NONE;
        invalidateSelf();
    }

    // 左上右下顺序
    public void setHasFrame(boolean left, boolean top, boolean right,
            boolean bottom)
    {
        // Starts from no sides and adds each requested one; passing true for all four yields
        // FRAME_ALL and therefore the rounded outline.
        frameFlags = FRAME_NONE;
        if (left)
            frameFlags = FRAME_LEFT;
        if (top)
            frameFlags |= FRAME_TOP;
        if (right)
            frameFlags |= FRAME_RIGHT;
        if (bottom)
            frameFlags |= FRAME_BOTTOM;
        invalidateSelf();
    }
}
