/*
 * Draws one setting swatch. For the font-colour type it is a colour-filled circle. Otherwise it is
 * a rounded rectangle filled with the colour, or with a bitmap drawn through a shader. When the
 * swatch is selected, an outline is stroked one stroke width outside the shape. Setters only store
 * state and invalidate, and onDraw rebuilds all geometry and any shader from the current size each
 * time. The shape is inset by twice the stroke width on every side, which leaves room for the
 * outline.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;

/**
 * 阅读设置里的一个颜色/背景/样式小块.
 * type 1: 字色圆点; 2: 背景色(或背景图)圆角块; 3: 阅读样式预览圆角块. 选中时外面画一圈描边.
 */
public class ImageStyleView extends View {
    public static final int TYPE_FONT_COLOR = 1;
    public static final int TYPE_BACKGROUND = 2;
    public static final int TYPE_STYLE = 3;

    /**
     * Only TYPE_FONT_COLOR changes the drawing: it gives a circle and ignores the bitmap. The
     * other two types both draw the rounded rectangle.
     */
    public int mType = TYPE_BACKGROUND;
    public int mColor;
    public Bitmap mBitmap;
    public boolean mCenterCrop;
    public boolean mIsSelect;
    public final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF mRect = new RectF();
    public final Matrix mMatrix = new Matrix();
    public int mStrokeWidth = Util.dipToPixel2(2);
    public int mCorner = Util.dipToPixel2(4);

    public ImageStyleView(Context context) {
        super(context);
        init();
    }

    public ImageStyleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(mStrokeWidth);
        mStrokePaint.setColor(0xFFE8554D);
    }

    public void setType(int type) {
        mType = type;
        invalidate();
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    /** centerCrop: 图按块的大小裁剪铺满, 否则拉伸 */
    public void setBitmap(Bitmap bitmap, boolean centerCrop) {
        mBitmap = bitmap;
        mCenterCrop = centerCrop;
        invalidate();
    }

    public void setIsSelect(boolean select) {
        mIsSelect = select;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mStrokeWidth * 2;
        mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // A view no larger than four stroke widths in either direction has no room for the shape,
        // so nothing is drawn.
        if (mRect.width() <= 0 || mRect.height() <= 0) {
            return;
        }
        boolean circle = mType == TYPE_FONT_COLOR;
        Paint paint = mFillPaint;
        // The fill colour is always set, so if the bitmap is null or recycled the block still
        // shows the plain colour.
        mFillPaint.setColor(mColor);
        if (mBitmap != null && !mBitmap.isRecycled() && !circle) {
            BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            float sx = mRect.width() / mBitmap.getWidth();
            float sy = mRect.height() / mBitmap.getHeight();
            mMatrix.reset();
            if (mCenterCrop) {
                // Centre crop takes the larger of the two ratios so the bitmap covers both sides,
                // and the overflow is split evenly. For example, a 100x50 rect with a 200x200
                // bitmap gives sx 0.5, sy 0.25 and s 0.5, so the bitmap becomes 100x100 shifted up
                // 25, and the rounded rectangle cuts off the rest.
                float s = Math.max(sx, sy);
                mMatrix.setScale(s, s);
                mMatrix.postTranslate(mRect.left + (mRect.width() - mBitmap.getWidth() * s) / 2,
                        mRect.top + (mRect.height() - mBitmap.getHeight() * s) / 2);
            } else {
                // Independent x and y scales map the whole bitmap exactly onto the rect, even if
                // that changes its aspect ratio.
                mMatrix.setScale(sx, sy);
                mMatrix.postTranslate(mRect.left, mRect.top);
            }
            shader.setLocalMatrix(mMatrix);
            mBitmapPaint.setShader(shader);
            paint = mBitmapPaint;
        }
        if (circle) {
            float r = Math.min(mRect.width(), mRect.height()) / 2;
            canvas.drawCircle(mRect.centerX(), mRect.centerY(), r, paint);
            if (mIsSelect) {
                // The stroke is centred on radius r plus the stroke width, so it spans r+w/2 to
                // r+3w/2, which stays inside the 2w inset.
                canvas.drawCircle(mRect.centerX(), mRect.centerY(), r + mStrokeWidth, mStrokePaint);
            }
        } else {
            canvas.drawRoundRect(mRect, mCorner, mCorner, paint);
            if (mIsSelect) {
                RectF outer = new RectF(mRect);
                outer.inset(-mStrokeWidth, -mStrokeWidth);
                // The corner radius grows by the same amount as the outset, so the outline runs
                // parallel to the inner rounded corners.
                canvas.drawRoundRect(outer, mCorner + mStrokeWidth, mCorner + mStrokeWidth, mStrokePaint);
            }
        }
    }
}
