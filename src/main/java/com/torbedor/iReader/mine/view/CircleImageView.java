/*
 * Draws a circular avatar that cross-fades from a bundled default bitmap to a loaded bitmap, with
 * an optional overlay circle while pressed. onLayout computes the padded bounds, center and radius
 * that onDraw and drawRoundImage read, so a draw before the first layout works on an empty rect.
 * setImage stores the bitmap and either jumps fraction to 1 or starts a 400 ms animator that moves
 * fraction from 0 to 1 and requests redraws. onDraw turns fraction into opposite alphas for the
 * two bitmaps, and setPressed redraws so the overlay follows the pressed state.
 */
package com.torbedor.iReader.mine.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class CircleImageView extends View {
    public RectF bounds;
    public Paint imagePaint;
    public Paint defaultPaint;
    public Paint placeholderPaint;
    public Paint backgroundPaint;
    public PorterDuffXfermode xfermode;
    public boolean showBorder;
    
    public float radius;
    public float centerX;
    public float centerY;
    
    /**
     * Loaded bitmap; while it is null only the default image is drawn.
     */
    public Bitmap image;
    public Bitmap defaultImage;
    
    public boolean highlightOnPress = false;
    public Paint highlightPaint;
    public Drawable background;
    
    public ValueAnimator animator;
    /**
     * Blend position between 0 and 1: 0 shows only the default image, 1 only the loaded one. It is
     * written by the animator listener, setImage and onDraw.
     */
    public float fraction;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
        a.recycle();
        // SRC_IN keeps bitmap pixels only where the rounded rect was already drawn in the layer,
        // which produces the circular crop in drawRoundImage.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        // Loaded once at construction and drawn whenever no image is set or the fade has not
        // finished.
        defaultImage = VolleyLoader.getInstance().get(getContext(), R.drawable.profile_default_no_login);
		setBackgroundDrawable(background = getResources().getDrawable(
				R.drawable.profile_no_login_bg));
        // Paints and the bounds rect must exist before onLayout or onDraw run, so this call stays
        // in the constructor.
        initPaints();
    }

    public void initPaints() {
        imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imagePaint.setStyle(Paint.Style.FILL);

        defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        defaultPaint.setStyle(Paint.Style.FILL);

        placeholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        placeholderPaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);

        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(0x26222222);

        bounds = new RectF();
    }

    public void setPressHighlight(boolean value) {
        highlightOnPress = value;
    }

    public void setImage(Bitmap bmp, boolean anim) {
        // Passing the current bitmap returns early, so the fade is neither restarted nor the view
        // redrawn.
        if (image == bmp) return;
        image = bmp;
        if (anim) {
            // The animator is created on first use and reused; its listener copies the animated
            // fraction and calls postInvalidate, which may be called from any thread.
            if (animator == null) {
                animator = ValueAnimator.ofFloat(0, 1.0f);
                animator.setDuration(400);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        fraction = animation.getAnimatedFraction();
                        postInvalidate();
                    }
                });
            }

            // A fade already in progress is not restarted; the new bitmap continues from the
            // current fraction.
            if (!animator.isRunning()) {
                animator.start();
            }
        } else {
            // Without animation the loaded image is shown at full alpha at once.
            fraction = 1.0f;
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // With no loaded image fraction is reset to 0, so the default image draws at alpha 255.
        if (image == null) {
            fraction = 0f;
        }
        // The default image is drawn while the fade is unfinished; for example fraction 0.25 gives
        // it alpha (int)(0.75 × 255) = 191 and the loaded image (int)(0.25 × 255) = 63.
        if (fraction != 1.0f || image == null) {
            defaultPaint.setAlpha((int) ((1 - fraction) * 255));
            canvas.save();
            // When the Util device check returns true the default image is shifted up by 4 dp;
            // save and restore keep the shift from reaching the later draws.
            if(Util.isRunningInOppo()) {
            	canvas.translate(0, -Util.dipToPixel(getContext(), 4));
            }
            drawRoundImage(canvas, defaultImage, defaultPaint);
            canvas.restore();
        }
        // A recycled bitmap is skipped, since drawing one throws.
        if (image != null && !image.isRecycled()) {
            imagePaint.setAlpha((int) (fraction * 255));
            drawRoundImage(canvas, image, imagePaint);
        }
        // The overlay fills the inscribed circle from onLayout, only while pressed and only after
        // setPressHighlight(true).
        if (this.isPressed() && highlightOnPress) {
            canvas.drawCircle(centerX, centerY, radius, highlightPaint);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Bounds exclude padding; for example a 100×80 view with 10 px padding on every side gives
        // 80×60 bounds, center (50, 40) and radius min(80, 60) / 2 = 30.
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight()
                - getPaddingBottom());
        centerX = bounds.centerX();
        centerY = bounds.centerY();
        radius = Math.min(bounds.width(), bounds.height()) / 2;
    }

    // Draws the bitmap clipped to a fully rounded rect via an SRC_IN layer.
    private void drawRoundImage(Canvas canvas, Bitmap image, Paint paint) {
        // An offscreen layer limited to bounds keeps the SRC_IN step from touching pixels already
        // on the canvas; restoreToCount composites the layer back.
        int sc = canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, null,
                Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                        | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        paint.setStyle(Paint.Style.FILL);
        // A corner radius of half the height yields a circle for square bounds and a pill shape
        // for wider ones.
        canvas.drawRoundRect(bounds, bounds.height() / 2, bounds.height() / 2, paint);
        paint.setXfermode(xfermode);

        // A null source rect takes the whole bitmap and scales it to fill bounds, so non-square
        // bounds stretch it.
        canvas.drawBitmap(image, null, bounds, paint);

        // The xfermode is cleared because the same paint is reused for the next mask draw.
        paint.setXfermode(null);
        canvas.restoreToCount(sc);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Redraw right away so the pressed overlay appears or disappears with the press.
        super.setPressed(pressed);
        this.invalidate();
    }
}
