/*
 * Shows one comic page as a frame of stacked layers: the zoomable image, a centred status text for
 * loading or failure, and a sale view created on first use. bindPage and setLoadingChapter put the
 * page back into loading, and setBitmap, refresh or showSaleView end it. The loading flag gates
 * taps on the status text, so only a page that has finished loading can be retried. reload then
 * picks page or chapter reloading from the tag the adapter set. As an Observer it pauses or
 * resumes the image's DanmuManager on Boolean broadcasts.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;

import java.util.Observable;
import java.util.Observer;

import app.cartoon.BookCache;
import app.cartoon.BookChargeInfo;
import app.cartoon.CartoonUtils;
import danmu.DanmuManager;

/**
 * 漫画的一页：图片（ZoomImageView）、加载中/失败提示、付费页。既是列表/翻页的子项，也是阅读页的加载视图。
 * 观察阅读页的 ChapterObservable：true 恢复弹幕，false 暂停。
 */
public class CartoonPageView extends FrameLayout implements Observer {

    /** 点击失败页重新加载该页 */
    public interface OnPageClickListener {
        void onReload(BookCache.PageEntry pageEntry);
    }

    /** 另能重新加载整章（章节头失败时） */
    public interface PageCallback extends OnPageClickListener {
        void onLoadChapter(int chapterId);
    }

    public ZoomImageView imageView;
    public TextView statusView;
    public CartoonSaleView saleView;
    public OnPageClickListener pageClickListener;
    public PageCallback pageCallback;
    /**
     * Owner chapterCount, 0 for a page without an owner, or the chapter a placeholder is loading;
     * reload uses it only when it is above 0.
     */
    public int chapterId;
    /**
     * True from showLoading until setBitmap, refresh or showSaleView; while true, taps on the
     * status text are ignored.
     */
    public boolean loading;
    public boolean isNext;
    public boolean portrait = true;

    public CartoonPageView(Context context) {
        super(context);
        init(context);
    }

    public CartoonPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundResource(R.color.cartoon_page_bg);
        imageView = new ZoomImageView(context);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        statusView = new TextView(context);
        statusView.setGravity(Gravity.CENTER);
        statusView.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
        statusView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 只有失败状态可点
                if (!loading) {
                    reload();
                }
            }
        });
        // Added after the image so the status text draws on top of it; a sale view added later
        // covers both.
        addView(statusView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showLoading();
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setOnPageClickListener(OnPageClickListener listener) {
        pageClickListener = listener;
    }

    public void setPageCallback(PageCallback callback) {
        pageCallback = callback;
    }

    public void setZoomEnabled(boolean enabled) {
        imageView.setZoomEnabled(enabled);
    }

    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
        // A sale view not created yet gets the flag when showSaleView builds it.
        if (saleView != null) {
            saleView.setPortrait(portrait);
        }
    }

    /** 绑定一页；isNext 表示它是后一章的首页 */
    public void bindPage(BookCache.PageEntry page, boolean isNext) {
        this.isNext = isNext;
        chapterId = page.owner == null ? 0 : page.owner.chapterCount;
        hideSaleView();
        // Clears the previous bitmap and sale overlay so a reused view never shows another page
        // while it loads.
        imageView.setImageBitmap(null);
        imageView.setPageIndex(page.index);
        showLoading();
    }

    /** 章节首尾的占位页：正在加载 chapterId 章 */
    public void setLoadingChapter(int chapterId) {
        this.chapterId = chapterId;
        hideSaleView();
        imageView.setImageBitmap(null);
        showLoading();
    }

    public Bitmap getBitmap() {
        return imageView.getBitmap();
    }

    /** 图片到达；null 表示加载失败 */
    public void setBitmap(Bitmap bitmap) {
        // A null bitmap shows the failure text with loading off, which makes the status text
        // tappable for a retry.
        loading = false;
        imageView.setImageBitmap(bitmap);
        if (bitmap == null) {
            showFailure();
        } else {
            statusView.setVisibility(GONE);
        }
    }

    /** 弹幕数或付费信息变化后重画；没有图的页显示失败提示 */
    public void refresh() {
        loading = false;
        // A page that already has a bitmap keeps its current status visibility; only a missing
        // image switches to the failure text.
        if (getBitmap() == null) {
            showFailure();
        }
        imageView.invalidate();
    }

    /** 重新加载：有页就加载该页，否则加载整章 */
    public void reload() {
        hideSaleView();
        showLoading();
        // The entry comes from R.id.tag_key, which the adapter sets in instantiateItem.
        BookCache.PageEntry page = (BookCache.PageEntry) getTag(R.id.tag_key);
        if (!CartoonUtils.isPageInvalid(page)) {
            // pageCallback wins over pageClickListener when both are set.
            OnPageClickListener listener = pageCallback != null ? pageCallback : pageClickListener;
            if (listener != null) {
                listener.onReload(page);
            }
        } else if (chapterId > 0) {
            // A chapter reload needs a PageCallback, taken from pageCallback or from a listener
            // that also implements it. Without one the view stays in loading and nothing is
            // requested. Example: with no valid entry and chapterId 8, this calls
            // onLoadChapter(8).
            PageCallback callback = pageCallback != null ? pageCallback
                    : (pageClickListener instanceof PageCallback ? (PageCallback) pageClickListener : null);
            if (callback != null) {
                callback.onLoadChapter(chapterId);
            }
        }
    }

    public void showSaleView(BookChargeInfo info, CartoonSaleView.SaleListener listener) {
        // A null info changes nothing, not even the loading state.
        if (info == null) {
            return;
        }
        if (saleView == null) {
            // Created once and then reused; added last, so it lies above the image and the status
            // text.
            saleView = new CartoonSaleView(getContext());
            addView(saleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Showing the sale view ends loading and hides the status text.
        loading = false;
        statusView.setVisibility(GONE);
        saleView.setPortrait(portrait);
        saleView.bind(info, listener);
        saleView.setVisibility(VISIBLE);
    }

    private void hideSaleView() {
        if (saleView != null) {
            saleView.setVisibility(GONE);
        }
    }

    private void showLoading() {
        loading = true;
        statusView.setText(R.string.cartoon_page_loading);
        statusView.setVisibility(VISIBLE);
    }

    private void showFailure() {
        statusView.setText(R.string.cartoon_page_load_fail);
        statusView.setVisibility(VISIBLE);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only Boolean payloads act: true resumes all danmu, false pauses them, and anything else
        // is ignored.
        if (!(data instanceof Boolean)) {
            return;
        }
        // A page whose image has no danmu manager ignores broadcasts.
        DanmuManager danmu = imageView.callback;
        if (danmu == null) {
            return;
        }
        if ((Boolean) data) {
            danmu.resumeAll();
        } else {
            danmu.pauseAll();
        }
        // Redraws so the paused or resumed danmu state shows at once.
        imageView.invalidate();
    }
}
