/*
 * An ImageView that derives its height from its width at 3:4 and fills itself from a cached bitmap
 * when there is one, otherwise through VolleyLoader. mUrl holds the latest requested url, and both
 * callbacks compare against it, so a result for an older url arriving after the view was reused is
 * ignored.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;

/**
 * 下载列表里的书籍封面，宽高比 3:4，按 url 异步加载。
 */
public class BookCoverView extends ImageView {
    private String mUrl;

    public BookCoverView(Context context) {
        this(context, null);
    }

    public BookCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        setBackgroundColor(0xFFF0F0F0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored. The height is width × 4 / 3 with integer division, e.g. 300
        // gives 400 and 301 gives 401.
        setMeasuredDimension(width, width * 4 / 3);
    }

    /** 加载封面；cachePath 为本地缓存文件路径 */
    public void setCover(final String url, final String cachePath) {
        mUrl = url;
        // Clears the previous image first, so a reused view shows only the background color while
        // the new cover loads.
        setImageBitmap(null);
        if (url == null || url.length() == 0) {
            return;
        }
        // A cached bitmap is shown immediately and no request is made.
        Bitmap cached = VolleyLoader.getInstance().getCachedBitmap(cachePath);
        if (cached != null) {
            setImageBitmap(cached);
            return;
        }
        VolleyLoader.getInstance().get(url, cachePath, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // Applies the bitmap only if this view has not been asked for another url in the
                // meantime.
                if (response != null && response.mBitmap != null && url.equals(mUrl)) {
                    setImageBitmap(response.mBitmap);
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
                // 加载失败时保留占位底色
                if (url.equals(mUrl)) {
                    setImageBitmap(null);
                }
            }
        });
    }
}
