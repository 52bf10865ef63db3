/*
 * Shows an image clipped to a circle, with an optional stroked ring around it. Every image setter
 * reduces its input to a Bitmap and passes it to setup. setup stores the bitmap and, once the view
 * has a width, rebuilds three things: the image rectangle, the border and inner circles, and a
 * clamped BitmapShader whose matrix centre-crops the bitmap into the inner circle. onSizeChanged
 * runs setup again with the stored bitmap, so an image set before layout is laid out at that
 * point. onDraw fills the inner circle through the shader and strokes the ring. When no shader
 * exists, drawing falls back to plain ImageView drawing. Changing mBorderWidth or mBorderColor
 * reaches the paint only through setBorderPaint, and reaches the geometry only through setup.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片：位图以 BitmapShader 画成圆，外圈可带描边。子类可改写图片区域与描边区域的计算。
 * mRect 是图片区域（绘制时平移到它的左上角），mBorderRect / mDrawableRect 相对 mRect。
 */
public class CircleImageView extends ImageView {
    public final RectF mRect = new RectF();
    public final RectF mBorderRect = new RectF();
    public final RectF mDrawableRect = new RectF();
    public float mBorderRadius;
    public float mDrawableRadius;
    public float mBorderWidth;
    public int mBorderColor = Color.WHITE;

    public Paint mBitmapPaint;
    public Paint mBorderPaint;
    public Bitmap mBitmap;
    public BitmapShader mBitmapShader;
    public final Matrix mShaderMatrix = new Matrix();

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setBorderPaint();
    }

    public void setBorderPaint() {
        // The stroke paint is created in init, so this call does nothing if it runs before init.
        if (mBorderPaint == null) {
            return;
        }
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStrokeWidth(mBorderWidth);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        setup(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setup(toBitmap(drawable));
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // The resource is resolved by the superclass, so the resulting drawable is read back with
        // getDrawable.
        setup(toBitmap(getDrawable()));
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable with a positive intrinsic
     * size is rendered once into a new ARGB_8888 bitmap of that size. A null drawable, or one
     * without an intrinsic size such as a ColorDrawable, gives null, which makes onDraw fall back
     * to ImageView.
     */
    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** 换图或尺寸变化后重新计算区域与着色器 */
    public void setup(Bitmap bitmap) {
        mBitmap = bitmap;
        // setup can run from the ImageView constructor before init has made the paints, or before
        // layout. In that case it only records the bitmap, and onSizeChanged completes the work
        // later.
        if (mBitmapPaint == null || getWidth() == 0) {
            return;
        }
        generateImageRect();
        generateBorderRect();
        if (mBitmap != null) {
            mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mBitmapPaint.setShader(mBitmapShader);
            updateShaderMatrix();
        } else {
            mBitmapShader = null;
            mBitmapPaint.setShader(null);
        }
        invalidate();
    }

    public boolean shouldDrawBorder() {
        return mBorderWidth > 0;
    }

    public void generateImageRect() {
        mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
    }

    public void generateBorderRect() {
        mBorderRect.set(0, 0, mRect.width(), mRect.height());
        // The stroke is centred on the circle's path, so subtracting the full width keeps the
        // ring's outer half inside the rectangle. For example, a 100x80 rect with width 4 gives
        // min(38, 48) = 38, so the ring spans 36 to 40.
        mBorderRadius = Math.min((mBorderRect.height() - mBorderWidth) / 2.0f, (mBorderRect.width() - mBorderWidth) / 2.0f);
        // The inner rect is inset by the border width. Continuing the example, it becomes 92x72 at
        // (4,4) with radius 36, which meets the ring's inner edge.
        mDrawableRect.set(mBorderWidth, mBorderWidth, mBorderRect.width() - mBorderWidth, mBorderRect.height() - mBorderWidth);
        mDrawableRadius = Math.min(mDrawableRect.height() / 2.0f, mDrawableRect.width() / 2.0f);
    }

    private void updateShaderMatrix() {
        float scale;
        float dx = 0;
        float dy = 0;
        int bw = mBitmap.getWidth();
        int bh = mBitmap.getHeight();
        mShaderMatrix.set(null);
        // 居中裁剪铺满 mDrawableRect
        if (bw * mDrawableRect.height() > mDrawableRect.width() * bh) {
            scale = mDrawableRect.height() / (float) bh;
            dx = (mDrawableRect.width() - bw * scale) * 0.5f;
        } else {
            scale = mDrawableRect.width() / (float) bw;
            dy = (mDrawableRect.height() - bh * scale) * 0.5f;
        }
        mShaderMatrix.setScale(scale, scale);
        // The offsets are relative to mRect, because onDraw translates the canvas to mRect's
        // corner before drawing.
        mShaderMatrix.postTranslate(Math.round(dx) + mDrawableRect.left, Math.round(dy) + mDrawableRect.top);
        mBitmapShader.setLocalMatrix(mShaderMatrix);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setup(mBitmap);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmapShader == null) {
            super.onDraw(canvas);
            return;
        }
        canvas.save();
        canvas.translate(mRect.left, mRect.top);
        canvas.drawCircle(mDrawableRect.centerX(), mDrawableRect.centerY(), mDrawableRadius, mBitmapPaint);
        if (shouldDrawBorder()) {
            canvas.drawCircle(mBorderRect.centerX(), mBorderRect.centerY(), mBorderRadius, mBorderPaint);
        }
        canvas.restore();
    }
}
