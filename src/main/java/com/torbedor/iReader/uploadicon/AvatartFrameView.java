/*
 * Circular avatar view that shrinks the avatar image by a fixed share of the view width and draws
 * a decoration frame bitmap over the whole view. The first layout with a width computes the inset
 * once. setup sizes frameRect to the view and, when selfFrameEnabled, loads the user's frame from
 * AvatarFrameManager. setFrame fetches a frame by URL through VolleyLoader and tags the view with
 * the cache path, so an asynchronous response only lands if it matches the latest request.
 * mFrameBitmap is written by those callbacks and read by onDraw.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.ui.extension.view.CircleImageView;

import app.uploadicon.AvatarFrameInfo;
import app.uploadicon.AvatarFrameManager;

import app.util2.BitmapUtil;

/**
 * 头像显示View
 */
public class AvatartFrameView extends CircleImageView {

    public Bitmap mFrameBitmap;

    // 头像区域边缘比例
    public static final float FRAME_SIZE = 106;
    public static final float FRAME_PADDING = 16;

    public Rect frameRect;
    public Paint mPaint;

    /**
     * When true, setup loads the user's own frame; the attribute constructor reads it from
     * ireader_v1_isSelfFrame, defaulting to true.
     */
    public boolean selfFrameEnabled = true;

    /**
     * @param isSelfFrame 是否自动拉取头像装饰
     */
    public AvatartFrameView(Context context, boolean isSelfFrame) {
        super(context);
        selfFrameEnabled = isSelfFrame;
    }

    public AvatartFrameView(Context context) {
        super(context);
    }

    public AvatartFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatartFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AvatartFrameView, 0, 0);
        selfFrameEnabled = typedArray.getBoolean(R.styleable.AvatartFrameView_ireader_v1_isSelfFrame, true); // 默认为true
        typedArray.recycle();
    }

    /**
     * postInvalidate may be called off the UI thread, so the image callbacks can request a redraw
     * from whichever thread delivers them.
     */
    public static void refreshView(AvatartFrameView avatartFrameView) {
        avatartFrameView.invalidateView();
    }

    private boolean hasWidth() {
        return getWidth() != 0;
    }

    private void invalidateView() {
        postInvalidate();
    }

    @Override
    public void init() {
        super.init();
        invalidateView();
        // frameRect and mPaint are created here; updateFrameRect and drawFrame rely on them.
        frameRect = new Rect();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after the avatar, so the frame sits on top of it.
        drawFrame(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Passing false means the inset is computed only on the first layout with a non-zero
        // width; later size changes keep the earlier borderInset.
        initBorder(false);
    }

    @Override
    public void setup(Bitmap bitmap) {
        super.setup(bitmap);
        // After the base setup, frameRect is resized to the view and the self frame is loaded
        // again.
        updateFrameRect();
    }

    @Override
    public boolean shouldDrawBorder() {
        return false;
    }

    /**
     * 获取头像的区域，自带padding
     */
    @Override
    public void generateImageRect() {
        // Worked example for a 212px square view: borderInset is 16, so mRect becomes (16, 16,
        // 196, 196), leaving room around the avatar for the frame.
        if (!hasWidth()) {
            return;
        }
        ensureBorderInit();
        mRect.set(borderInset, borderInset, getWidth() - borderInset, getHeight() - borderInset);
    }

    /**
     * borderRect不包括里面的padding borderInset
     */
    @Override
    public void generateBorderRect() {
        // Same 212px view: mBorderRect and mDrawableRect are 180x180 at the origin, not offset by
        // the inset. With mBorderWidth 4, the border radius is (180-4)/2 = 88 and the drawable
        // radius is 90.
        if (!hasWidth()) {
            return;
        }
        ensureBorderInit();
        mBorderRect.set(0, 0, getWidth() - borderInset * 2, getHeight() - borderInset
                * 2);
        mBorderRadius = Math.min((mBorderRect.height() - mBorderWidth) / 2.0f, (mBorderRect
                .width() - mBorderWidth) / 2.0f);
        mDrawableRect.set(0, 0, getWidth() - borderInset * 2, getHeight() - borderInset
                * 2);
        mDrawableRadius = Math.min(mDrawableRect.height() / 2.0f, mDrawableRect.width() / 2.0f);
    }

    // 头像框边距
    public float borderInset;

    public boolean borderInitialized = false;

    /**
     * borderInset stays 0 until initBorder runs with a width, so a rect request before the first
     * layout forces the computation here.
     */
    private void ensureBorderInit() {
        if (borderInset == 0f) {
            initBorder(true);
        }
    }

    private void initBorder(boolean force) {
        boolean needInit = !borderInitialized && hasWidth();
        if (needInit || force) {
            // Half the width times 16/106: a 212px view gives an inset of 16 and a 4px white
            // border.
            borderInset = getWidth() / 2f * 0.1509434f;// 16/106
            mBorderWidth = borderInset / 4f;
            mBorderColor = Color.WHITE;
            setBorderPaint();
            borderInitialized = true;
        }
    }

    /**
     * 绘制头像框
     */
    public void drawFrame(Canvas canvas) {

        // Draws nothing until a frame bitmap arrives; a null source rect stretches the whole
        // bitmap to frameRect.
        if (mFrameBitmap != null) {
            canvas.drawBitmap(mFrameBitmap, null, frameRect, mPaint);
        }
    }

    public void setFrame(String url) {
        invalidateView();
        // The key is the MD5 of the URL followed by the decimal hash code of the package name,
        // prefixed by the cache directory. setSelfFrame builds the same path to find an earlier
        // download.
        String cachePath = PATH.getCacheDir() + MD5.getMD5(url + APP.getPackageName().hashCode());
        // Tagging the view with the latest path lets the callback tell a current response from one
        // requested by an earlier setFrame call.
        setTag(R.id.bitmap_str_key, cachePath);
        VolleyLoader.getInstance().get(url, cachePath, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
                // On failure the view only redraws; any frame already shown stays.
                AvatartFrameView.refreshView(AvatartFrameView.this);
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if (BitmapUtil.isBitmapInvalid(response.mBitmap)) {
                    return;
                }
                // A response whose cache key differs from the tag belongs to a superseded request
                // and is ignored.
                if (response.mCacheKey.equals(getTag(R.id.bitmap_str_key))) {
                    // 确保回调结果的一致性
                    mFrameBitmap = response.mBitmap;
                    AvatartFrameView.this.postInvalidate();
                }
            }
        });
    }

    public void setSelfFrame() {
        AvatarFrameInfo frameInfo = AvatarFrameManager.getInstance().getFrameInfo();
        // With no usable frame info, the current mFrameBitmap is kept and only a redraw is
        // requested.
        if (frameInfo == null || !frameInfo.isAvailable()) {
            invalidateView();
        } else {
            String cachePath = PATH.getCacheDir() + MD5.getMD5(frameInfo.avatarIcon + APP.getPackageName().hashCode());
            // A cached bitmap, if found, is shown at once; setFrame still requests the URL, so a
            // fresh result can replace it.
            Bitmap bm = VolleyLoader.getInstance().get(getContext(), cachePath);
            if (bm != null) {
                mFrameBitmap = bm;
            }
            setFrame(frameInfo.avatarIcon);
        }
    }

    private void updateFrameRect() {
        // Needs a laid-out width; before that, both the frame rect update and the self-frame load
        // are skipped.
        if (!hasWidth()) {
            return;
        }
        frameRect.set(0, 0, getWidth(), getHeight());
        if (selfFrameEnabled) {
            setSelfFrame();
        }
    }

}
