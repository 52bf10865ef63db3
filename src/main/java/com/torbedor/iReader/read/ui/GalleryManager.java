/*
 * Shows a chapter's image gallery over the reading activity in one of two modes. Slide mode lays a
 * ViewPager exactly over the thumbnail rectangle. Detail mode fills the content area with
 * pinch-zoomable pages and a bottom caption panel. show() fetches the image list from the engine,
 * inflates the layout, builds the pager adapter and attaches the root to the activity, while
 * close() detaches it and resets the per-show state. Each page bitmap is decoded from the engine's
 * resource stream and cached in VolleyLoader under the uri plus a sample-size suffix. When the
 * pager settles on a page, currentIndex is written back to the engine and the reading page is
 * refreshed.
 */
package com.torbedor.iReader.read.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.PinchImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import app.util2.BitmapUtil;

/**
 * 插图管理器 包含缩略图和预览
 */
public class GalleryManager implements View.OnClickListener {
    /**
     * Host activity; show() attaches rootLayout to it with addContentView and uses it as the
     * context for inflation and page views.
     */
    public Activity_BookBrowser_TXT activity;
    public core engine;
    public GalleryRelativeLayout rootLayout;
    public ViewPager viewPager;
    /**
     * Number of image paths, set in show() and passed with currentIndex + 1 to the slide-mode
     * indicator.
     */
    public int pageCount;
    /**
     * Selected page; set from show()'s index and from onPageSelected, then read for captions, the
     * engine's gallery index and pinch-to-detail switching.
     */
    public int currentIndex;
    /**
     * Loaded only in detail mode, before the adapter is created, so every PinchImageView gets it
     * as its frame background; close() drops it.
     */
    public Bitmap frameBitmap;

    /**********************临时变量*********************/
    public int galleryId;//本章节图库ID
    public boolean isShowing;//图库是否正在展示
    public int mode = MODE_SLIDE;//图库模式 slide MODE_SLIDE 详情 MODE_DETAIL
    /**
     * Thumbnail bounds: used for the slide overlay's size and margins, the detail pages' start
     * rectangle and scale, and the target size for thumbnail decoding.
     */
    public Rect sourceRect;//缩略图矩形
    public JNIGalleryImageInfo galleryInfo;//图库图片对象

    //打开动画相关
    public boolean needAnimationOnShow = true;
    /**
     * Stays true until the first detail page is instantiated, so only that page receives
     * needAnimationOnShow; close() sets it back to true for the next show.
     */
    public boolean hasOpenAnim = true;
    public long lastTime = 0;
    
    //Bottom
    public View bottomLayout;
    public TextView titleView;
    public TextView contentView;
    public TextView indexView;
    public TextView countView;
    public ScrollView bottomScrollView;

    public final static int MODE_SLIDE = 1;
    public final static int MODE_DETAIL = 2;

    
    /**
     * Only stores the host and engine; no views exist until show() inflates them.
     */
    public GalleryManager(Activity_BookBrowser_TXT act, core engine) {
        this.activity = act;
        this.engine = engine;
    }

    @Override
    public void onClick(View v) {
        if (galleryInfo != null && galleryInfo.getGalleryImages() != null) {
            String url = galleryInfo.getGalleryImages().get(currentIndex);
        }
    }

    /**
     * Acts only when the current page is a PinchImageView, which happens only in detail mode, and
     * is on screen.
     */
    private void dismissPreview() {
        PinchImageView imageView = getCurrentImageView();
        if (imageView != null && imageView.isShown()) {
            imageView.dismiss();
        }
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Does nothing outside detail mode because the panel views are bound only there. The panel is
     * visible only while the page image sits at its starting scale, so zooming hides it.
     */
    private void updateBottomInfo(int position) {
        if (mode == MODE_DETAIL) {
            if (bottomLayout != null && galleryInfo != null) {
                PinchImageView imageView = getImageViewAt(position);
                if (imageView != null) {
                    if (imageView.mScaleAdjust == imageView.mStartingScale) {
                        bottomLayout.setVisibility(View.VISIBLE);
                    } else {
                        bottomLayout.setVisibility(View.GONE);
                    }
                }
                // Index and count are shown 1-based; for example, position 2 of 5 images shows "3"
                // and " / 5".
                indexView.setText(String.valueOf(position + 1));
                countView.setText(" / " + galleryInfo.getGalleryImages().size());
                String mainTitle = galleryInfo.getGalleryMainTitles().get(currentIndex);
                String subTitle = galleryInfo.getGallerySubTitles().get(currentIndex);
                // When the read config's mLanguage flag is set, both titles go through
                // core.convertStrFanJian with argument 1 before display.
                if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                    mainTitle = core.convertStrFanJian(mainTitle, 1);
                    subTitle = core.convertStrFanJian(subTitle, 1);
                }
                // The title row appears only when both titles are non-empty; otherwise the main
                // title, if any, is shown in the scrolling content area instead.
                if (!TextUtils.isEmpty(mainTitle) && !TextUtils.isEmpty(subTitle)) {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(mainTitle);
                } else {
                    titleView.setVisibility(View.GONE);
                }
                // With an empty subtitle and an empty main title, the scroll view stays hidden;
                // with only a main title, that title becomes the content text.
                if (TextUtils.isEmpty(subTitle)) {//正文为空
                    bottomScrollView.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(mainTitle)) {
                        bottomScrollView.setVisibility(View.VISIBLE);
                        contentView.setText(mainTitle);
                    }
                } else {
                    bottomScrollView.setVisibility(View.VISIBLE);
                    contentView.setText(subTitle);
                }
            }
        }
    }

    /**
     * A request for a different gallery id closes the current one first. A repeat request for the
     * same id while it is showing is ignored, which is why callers switching modes call close()
     * first. Nothing is shown when the engine has no info for the id.
     */
    public void show(Rect rect, int mode, final int index, final int id, boolean needAnimationOnShow) {
        if (galleryId != id) {
            close();
        }
        if (isShowing) {
            return;
        }
        galleryInfo = engine.getCurGalleryInfo(id);
        if (null == galleryInfo) {
            return;
        }
        // State is stored before bindBottomViews because that method reads mode and currentIndex.
        this.needAnimationOnShow = needAnimationOnShow;
        this.currentIndex = index;
        this.mode = mode;
        this.galleryId = id;
        this.sourceRect = rect;
        // isShowing is set before the layout is built, so a reentrant show() for the same id
        // returns early.
        isShowing = true; rootLayout = (GalleryRelativeLayout) View.inflate(activity, R.layout.gallery_viewpager, null);
        viewPager = rootLayout.findViewById(R.id.gallery_viewpager);
        List<String> paths = galleryInfo.getGalleryImages();
        pageCount = paths.size();
        bindBottomViews(rootLayout);
        //viewPager 处理
        if (this.mode == MODE_SLIDE) {
            // Keeps two pages on each side of the current one instantiated.
            viewPager.setOffscreenPageLimit(2);
            rootLayout.setShowIndicator(true);
            rootLayout.setPageInfo(index + 1, pageCount);
            rootLayout.setBackgroundColor(Color.BLACK);
        } else {
            frameBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.image_frame_bg);
        }
        GalleryPagerAdaper adapter = new GalleryPagerAdaper(paths);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Only slide-mode swipes report the readingSlide event.
                if (GalleryManager.this.mode == MODE_SLIDE) {
                    BEvent.event("readingSlide");
                }
                currentIndex = position;
                rootLayout.setPageInfo(position + 1, pageCount);
                rootLayout.postInvalidate();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The caption refresh and engine sync wait for the idle state, so mid-swipe page
                // changes do not update the engine.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    updateBottomInfo(currentIndex);
                    engine.setGalleryIndex(galleryId, currentIndex);
                    engine.onRefreshPage(false);
                }

            }
        });

        // Runs after setAdapter so the pager opens at the requested image.
        viewPager.setCurrentItem(index);
        FrameLayout.LayoutParams pm = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Slide mode sizes and positions the overlay to the thumbnail rectangle; for example, rect
        // (40,100)-(680,580) gives a 640×480 view at left 40 and top 100. Detail mode fills the
        // parent.
        if (mode == MODE_SLIDE) {
            pm = new FrameLayout.LayoutParams(rect.width(), rect.height());
            pm.leftMargin = rect.left;
            pm.topMargin = rect.top;
            pm.gravity = Gravity.TOP | Gravity.LEFT;
        }
        activity.addContentView(rootLayout, pm);
    }

    /**
     * Gallery 内viewpager触摸事件处理
     * 交由viewpager自身消费
     */
    public boolean dispatchPagerTouch(MotionEvent event) {
        // Returns false once close() has cleared viewPager.
        return viewPager != null && viewPager.onTouchEvent(event);
    }

    /**
     * 获取当前正在显示的 ImageView
     */
    public PinchImageView getCurrentImageView() {
        // Returns null in slide mode, where pages are plain ImageViews.
        return getImageViewAt(currentIndex);
    }

    /**
     * Decodes a detail-mode page, bounded by the screen size. A bounds-only pass reads the size
     * first, and an unreadable size closes the stream and returns null. If no bitmap is cached
     * under the uri_1 key, decoding retries with inSampleSize 1, 2, … up to the computed sample
     * size until a valid bitmap comes out. For example, a sample size of 3 tries 1, 2 and 3. Each
     * retry resets the stream, and exceptions and OutOfMemoryError from a try are swallowed.
     */
    private Bitmap decodeResourceBitmap(final String uri) {
        Bitmap bitmap;
        InputStream stream;
        try {
            stream = engine.createResStream(uri);
        } catch (IOException e) {
            LOG.e(e);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        final int originalWidth = options.outWidth;
        final int originalHeight = options.outHeight;
        if (originalWidth < 1 || originalHeight < 1) {
            FILE.close(stream);
            return null;
        }
        DisplayMetrics metrics = APP.getAppContext().getResources().getDisplayMetrics();
        int sampleSize = calculateInSampleSize(options, metrics.widthPixels, metrics.heightPixels);
        int i = 1;
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        String keyImage = appendSample(uri, i);
        bitmap = VolleyLoader.getInstance().get(keyImage, 0, 0);
        while (BitmapUtil.isBitmapInvalid(bitmap) && i <= sampleSize) {
            int mark = i;
            i++;
            options.inSampleSize = mark;
            try {
                stream.reset();
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            } catch (Exception ignore) {
            } catch (OutOfMemoryError ignore) {

            }
        }
        FILE.close(stream);
        // Only a valid bitmap is cached, and always under the uri_1 key whatever sample size
        // produced it.
        if (!BitmapUtil.isBitmapInvalid(bitmap)) {
            VolleyLoader.getInstance().addCache(keyImage, bitmap);
        }
        // A recycled bitmap is reported as null.
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * Builds one page per path; the mode field decides whether a page is a PinchImageView preview
     * or a plain thumbnail ImageView.
     */
    public class GalleryPagerAdaper extends PagerAdapter {
        public List<String> paths;
        public LinkedList<View> recycledViews = new LinkedList<>();

        public GalleryPagerAdaper(List<String> paths) {
            this.paths = paths;
            recycledViews.clear();
        }

        public int getItemPosition(int position, Object object) {
            return (position >= 0 && position < getCount()) ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            // Removed pages are pushed onto recycledViews.
            recycledViews.push(view);
        }

        @Override
        public int getCount() {
            // A null path list means zero pages.
            return paths == null ? 0 : paths.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            Bitmap bitmap;
            ImageView imageView;
            if (mode == MODE_DETAIL) {//预览图
                bitmap = decodeResourceBitmap(paths.get(position));
                PinchImageView pinchView = new PinchImageView(activity);
                imageView = pinchView;
                pinchView.setisHasOpenAnim(hasOpenAnim);
                if (hasOpenAnim) {
                    hasOpenAnim = false;
                    pinchView.setisNeedAnimationOnShow(needAnimationOnShow);
                }
                pinchView.setImageViewRect(sourceRect);
                pinchView.setImageViewBgNinePath(frameBitmap);
                // The preview starts at the thumbnail's centre, scaled to the thumbnail width; for
                // example, a 320 px wide rect over a 1280 px bitmap gives an initial scale of
                // 0.25. No scale is set when decoding failed.
                pinchView.setStartingPosition(sourceRect.centerX(), sourceRect.centerY());
                if (bitmap != null) {
                    pinchView.setInitalScale((float) sourceRect.width() / bitmap.getWidth());
                }
                pinchView.setonImageViewStateChangeListener(new PinchImageView.onImageViewStateChangeListener() {

                    @Override
                    public void onImageViewDismiss() {
                        // A dismissed preview tears down the whole gallery.
                        close();
                    }

                    @Override
                    public void onShareHide() {
                        if (bottomLayout != null && bottomLayout.getVisibility() != View.GONE) {

                            // Only the current page may toggle the panel, so callbacks from
                            // offscreen neighbours leave it alone.
                            if (position == currentIndex) {
                                bottomLayout.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onShareShow() {
                        if (bottomLayout != null && bottomLayout.getVisibility() != View.VISIBLE) {
                            if (position == currentIndex) {
                                bottomLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onImageViewShow() {
                    }

                });
            } else {//缩略图
                // Thumbnails are decoded at roughly the thumbnail rectangle's size.
                bitmap = decodeBitmap(paths.get(position));
                imageView = new ImageView(activity);
                imageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();
                        action = action & MotionEvent.ACTION_MASK;
                        int pointerCount = event.getPointerCount();
                        // A second finger landing on a thumbnail reopens the gallery in detail
                        // mode at the current index. Returning false lets the pager still receive
                        // the event.
                        if (pointerCount > 1) {
                            switch (action) {
                                case MotionEvent.ACTION_POINTER_DOWN: {
                                    if (pointerCount == 2) {
                                        close();
                                        show(sourceRect, MODE_DETAIL, currentIndex, galleryId, true);
                                    }
                                }
                                break;
                            }
                        }
                        return false;
                    }
                });
            }
            imageView.setId(position);
            imageView.setImageBitmap(bitmap);
            // Click-to-open is attached only in slide mode.
            bindOpenClick(imageView, position);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key.
            return view == object;
        }

    }

    /**
     * Decodes a thumbnail with a sample size computed against sourceRect; a null rect gives
     * requested size 0, which yields sample size 1. The cache key includes that sample size, so
     * thumbnail and detail entries for one uri share a key only when both sample sizes are 1.
     */
    private Bitmap decodeBitmap(final String uri) {
        Bitmap bitmap;
        InputStream stream;
        try {
            stream = engine.createResStream(uri);
        } catch (IOException e) {
            LOG.e(e);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        final int originalWidth = options.outWidth;
        final int originalHeight = options.outHeight;
        if (originalWidth < 1 || originalHeight < 1) {
            FILE.close(stream);
            return null;
        }
        int sampleSize = calculateInSampleSize(options, sourceRect == null ? 0 : sourceRect.width(), sourceRect == null ? 0 : sourceRect.height());
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        if (stream != null) {
            try {
                // The bounds pass consumed the stream, so it is rewound before the real decode.
                stream.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String keyImage = appendSample(uri, sampleSize);
        bitmap = VolleyLoader.getInstance().get(keyImage, 0, 0);
        if (BitmapUtil.isBitmapInvalid(bitmap)) {
            bitmap = BitmapUtil.decodeStreamSafely(stream, options);
        }
        FILE.close(stream);
        VolleyLoader.getInstance().addCache(keyImage, bitmap);
        if (bitmap == null) {
            return null;
        }
        return bitmap;
    }

    /**
     * Binds and fills the caption panel only in detail mode, for the starting index.
     */
    private void bindBottomViews(View view) {
        if (mode == MODE_DETAIL) {
            bottomLayout = view.findViewById(R.id.gallery_bottom_ll);
            titleView = view.findViewById(R.id.gallery_bottom_title);
            contentView = view.findViewById(R.id.gallery_bottom_content);
            indexView = view.findViewById(R.id.gallery_bottom_index);
            countView = view.findViewById(R.id.gallery_bottom_count);
            bottomScrollView = view.findViewById(R.id.gallery_bottom_scrollview);
            updateBottomInfo(currentIndex);
        }
    }

    // 按键事件
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Slide mode never consumes keys. In detail mode, search and volume keys are swallowed
        // while the gallery shows, and back or menu starts the preview's dismissal.
        if (mode != MODE_DETAIL) return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP: {
                if (isShowing) {
                    return true;
                }
                break;
            }
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK: {
                if (isShowing)
                {
                    if (viewPager != null) {
                        dismissPreview();
                        return true;
                    }
                }
                break;
            }

        }
        return false;
    }

    /**
     * 缩略图模式下 触摸点是否落在缩略图矩形内
     */
    public boolean isInsideImageRect(MotionEvent event) {
        // Only slide mode reports hits. Points exactly on the rectangle's edges count as outside,
        // and any point is outside once viewPager is cleared.
        if (mode != MODE_SLIDE) return false;
        float x = event.getX();
        float y = event.getY();
        if (viewPager == null || x <= sourceRect.left || x >= sourceRect.right || y <= sourceRect.top || y >= sourceRect.bottom) {
            return false;
        }
        return true;
    }

    /**
     * Finds a page by the id set in instantiateItem; returns null when the page is not
     * instantiated or is a thumbnail ImageView.
     */
    public PinchImageView getImageViewAt(int position) {
        PinchImageView imageView = null;
        if (viewPager != null && viewPager.findViewById(position) != null && (viewPager.findViewById(position) instanceof PinchImageView)) {
            imageView = viewPager.findViewById(position);
        }
        return imageView;
    }

    /**
     * 关闭 图集预览view
     */
    public void close() {
        // View references are cleared only after the root is detached from its parent.
        hasOpenAnim = true;
        frameBitmap = null;
        isShowing = false;
        if (rootLayout != null) {
            ViewParent parent = rootLayout.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(rootLayout);
                rootLayout = null;
                viewPager = null;
            }
        }
    }

    /**
     * In slide mode a tap reopens the same gallery in detail mode at the tapped index; close()
     * comes first because show() ignores requests while already showing the same id.
     */
    private void bindOpenClick(View view, final int index) {
        if (mode != MODE_SLIDE) return;
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
                show(sourceRect, MODE_DETAIL, index, galleryId, true);
            }
        });
    }

    /**
     * @param reqWidth  宽度
     * @param reqHeight 高度
     */
    private int calculateInSampleSize(BitmapFactory.Options options,
                                      int reqWidth, int reqHeight) {
        // 原始图片宽高
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (reqHeight == 0 || reqWidth == 0) {
            return inSampleSize;
        }
        if (height > reqHeight || width > reqWidth) {
            // 根据宽或长
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight;
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * Builds the cache key, for example "img/a.png" with 2 gives "img/a.png_2"; an empty or null
     * uri returns an empty string instead.
     */
    private String appendSample(String uri, int inSampleSize) {
        if (!TextUtils.isEmpty(uri)) {
            StringBuilder builder = new StringBuilder();
            builder.append(uri).append("_").append(inSampleSize);
            return builder.toString();
        }
        return "";
    }

}
