/*
 * Draws a circular avatar with a decorative frame bitmap around it, and cross-fades between frame
 * images. Layout grows the inherited bounds outward into frameRect. onDraw paints the outgoing
 * frame (currentBitmap) fading out and the incoming one (nextBitmap) fading in, both scaled to
 * frameRect, using the progress value driven by fadeAnimator. loadImage feeds frame bitmaps from
 * ZyImageLoader, while the setAvatar methods pass the avatar itself to the inherited setImage.
 * initPaints must run before layout or loading, because it creates frameRect and fadeAnimator.
 */
package com.torbedor.iReader.mine.widiget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.mine.view.CircleImageView;

public class AvatartFrameView extends CircleImageView {
    /**
     * Only the ratio FRAME_RADIUS / FRAME_SIZE is used, to scale how far the frame extends beyond
     * the avatar in proportion to the view width.
     */
    public static final float FRAME_SIZE = 106f;
    public static final float FRAME_RADIUS = 12.5f;
    public Bitmap currentBitmap;
    public Bitmap nextBitmap;
    public Bitmap defaultBitmap;
    public RectF frameRect;
    public float borderInset;
    public float progress;
    public ValueAnimator fadeAnimator;

    public AvatartFrameView(Context context) {
        this(context, null);
    }

    public AvatartFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatartFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AvatartFrameView, 0, 0);
        a.recycle();
    }

    @Override
    public void initPaints() {
        super.initPaints();
        defaultBitmap = null;
        frameRect = new RectF();
        // Animates progress from 0 to 1 over 400 ms, easing in and out; each update stores the
        // value and invalidates so onDraw repaints with the new alphas.
        fadeAnimator = ValueAnimator.ofFloat(0f, 1f);
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeAnimator.setDuration(400);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateFrameRect();
    }

    private void updateFrameRect() {
        // 外框相对头像区域向外扩展的宽度
        float frameSizeInside = getWidth() / 2f * (FRAME_RADIUS / FRAME_SIZE);
        borderInset = frameSizeInside;
        // Example: a 212 px wide view gives 212 / 2 × 12.5 / 106 = 12.5 px, so frameRect is the
        // avatar bounds grown by 12.5 px on every side.
        frameRect.set(
                bounds.left - borderInset,
                bounds.top - borderInset,
                bounds.right + borderInset,
                bounds.bottom + borderInset
        );

        // Re-derives the inherited centre and radius from bounds after each layout.
        centerX = bounds.left + bounds.width() / 2;
        centerY = bounds.top + bounds.height() / 2;
        radius = bounds.width() / 2;
    }

    public void refresh() {
        // 清理资源
        clearBitmaps();
        // Order matters: clearBitmaps drops every bitmap first, then resetTransition puts
        // defaultBitmap back as the frame and stops any running fade.
        resetTransition();
    }

    public void resetTransition() {
        // 取消可能存在的动画
        currentBitmap = defaultBitmap;
        nextBitmap = null;
        fadeAnimator.cancel();
        // cancel leaves progress mid-way, so it is forced to 0 to make onDraw show only
        // currentBitmap.
        progress = 0f;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制旧Bitmap（淡出效果）
        if (progress < 1f && currentBitmap != null) {
            // Example: at progress 0.25 the old frame is drawn with alpha (1 − 0.25) × 255 = 191
            // and the new one with 63; at progress 1 the old frame is skipped entirely.
            backgroundPaint.setAlpha((int) ((1f - progress) * 255));
            canvas.drawBitmap(currentBitmap, null, frameRect, backgroundPaint);
        }


        // 绘制新Bitmap（淡入效果）
        if (progress > 0f && nextBitmap != null && !nextBitmap.isRecycled()) {
            placeholderPaint.setAlpha((int) (progress * 255));
            canvas.drawBitmap(nextBitmap, null, frameRect, placeholderPaint);
        }

    }

    public void clearBitmaps() {
        image = null;
        currentBitmap = null;
        nextBitmap = null;
    }

    /**
     * 加载头像框图片
     */
    public void loadImage(String url) {
        ZyImageLoader.getInstance().get(url, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String url, boolean fromCache) {
                if (fromCache) {
                    // Cache hit: no fade. Setting progress to 1 hides any old frame and draws the
                    // new one fully opaque; postInvalidate can be called from any thread.
                    currentBitmap = null;
                    progress = 1f;
                    nextBitmap = bitmap;
                    postInvalidate();
                } else {
                    // Network result: a repeat of the bitmap already shown is ignored. Otherwise
                    // the shown frame becomes the outgoing one, or the existing currentBitmap is
                    // kept when nothing was shown, and the fade restarts from 0.
                    if (nextBitmap == bitmap) return;
                    if (nextBitmap != null) currentBitmap = nextBitmap;
                    nextBitmap = bitmap;
                    fadeAnimator.start();
                }
            }

            @Override
            public void onError(Exception e, String url, Drawable errorDrawable) {

            }
        }, 0, 0);
    }
    /**
     * 显示头像位图；animate 为 true 时从默认头像渐显
     */
    public void setAvatarBitmap(Bitmap bitmap, boolean animate) {
        setImage(bitmap, animate);
    }

    /**
     * 按地址加载头像，缓存命中时直接显示，网络加载的渐显；空地址回到默认头像
     */
    public void setAvatarUrl(String url) {
        if (url == null || url.length() == 0) {
            resetAvatar();
            return;
        }
        ZyImageLoader.getInstance().get(url, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String url, boolean fromCache) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    // Null or recycled bitmaps are ignored; cached results appear at once and
                    // network results fade in.
                    setImage(bitmap, !fromCache);
                }
            }

            @Override
            public void onError(Exception e, String url, Drawable errorDrawable) {
            }
        }, 0, 0);
    }

    /**
     * 回到默认头像，头像框保留
     */
    public void resetAvatar() {
        setImage(null, false);
    }

    /**
     * 头像和头像框都清掉，回到默认状态
     */
    public void refreshAvatar() {
        refresh();
    }
}
