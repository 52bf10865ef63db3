/*
 * Draws a book cover tile. When a bitmap is set and not recycled, it fills the view with that
 * bitmap; otherwise it paints the background colour and writes the book name near the top-left.
 * When the view is selected, a selection icon is then placed in the corner chosen by
 * setSelectedGravity. Each setter only stores its value and calls invalidate, so all drawing is
 * rebuilt in onDraw from the current state.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.chaozh.iReaderFree.R;

/**
 * 带选中角标的书封: 有封面图时铺满绘制, 没有时在底色上写书名; 选中时在 setSelectedGravity 指定的角画选中图标。
 */
public class SelectedView extends View {
    public static final int COVER_BG = 0xFFB8AB96;

    private Bitmap mSrcBitmap;
    private String mName;
    private int mNameTopPadding;
    private int mSelectedGravity = Gravity.TOP | Gravity.RIGHT;
    private boolean mSelected;
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextPaint mNamePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mRect = new Rect();
    private final Rect mIconRect = new Rect();

    public SelectedView(Context context) {
        this(context, null);
    }

    public SelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mNamePaint.setColor(Color.WHITE);
        // The size is 14sp converted with scaledDensity, so it follows the user's font-scale
        // setting.
        mNamePaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * 无封面时显示的书名; style 为 0 用普通字体, 其它值加粗
     */
    public void setFont(String name, int style) {
        mName = name;
        mNamePaint.setFakeBoldText(style != 0);
        invalidate();
    }

    public void setNameTopPadding(int padding) {
        mNameTopPadding = padding;
        invalidate();
    }

    public void setSrcBitmap(Bitmap bitmap) {
        mSrcBitmap = bitmap;
        invalidate();
    }

    public void setSelectedGravity(int gravity) {
        mSelectedGravity = gravity;
        invalidate();
    }

    public void changeSelectedStatus(boolean selected) {
        mSelected = selected;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // mRect serves both as the bitmap destination and as the outer box for Gravity.apply, so
        // it is set before either branch runs.
        mRect.set(0, 0, w, h);
        // Drawing a recycled bitmap throws, so a recycled cover falls back to the name
        // placeholder.
        if (mSrcBitmap != null && !mSrcBitmap.isRecycled()) {
            // A null source rect takes the whole bitmap and stretches it to the view bounds; the
            // aspect ratio is not kept.
            canvas.drawBitmap(mSrcBitmap, null, mRect, mBitmapPaint);
        } else {
            canvas.drawColor(COVER_BG);
            if (!TextUtils.isEmpty(mName)) {
                int pad = mNameTopPadding;
                // The name is cut with a trailing ellipsis to the width left after padding on both
                // sides; for example, w=120 and pad=10 leave 100px, and Math.max keeps the width
                // at 0 when the padding exceeds half the view.
                CharSequence name = TextUtils.ellipsize(mName, mNamePaint, Math.max(0, w - 2 * pad), TextUtils.TruncateAt.END);
                // The baseline is pad minus the ascent, and the ascent is negative, so the top of
                // the glyphs sits about pad pixels below the view's top edge.
                canvas.drawText(name, 0, name.length(), pad, pad - mNamePaint.ascent(), mNamePaint);
            }
        }
        if (mSelected) {
            Drawable icon = getResources().getDrawable(R.drawable.bookshelf_edit_selected);
            // When the drawable reports no intrinsic size, the icon falls back to a quarter of the
            // view width, and it never exceeds the view; the height then falls back to that width,
            // which makes the icon square.
            int iw = Math.min(w, icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : w / 4);
            int ih = Math.min(h, icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : iw);
            // Gravity.apply positions an iw x ih box inside mRect; for example, TOP|RIGHT in a
            // 200x300 view with a 40x40 icon gives (160, 0, 200, 40).
            Gravity.apply(mSelectedGravity, iw, ih, mRect, mIconRect);
            icon.setBounds(mIconRect);
            icon.draw(canvas);
        }
    }
}
