/*
 * Shows a bitmap page that can be pinched, dragged, flung and double-tapped to zoom, and draws a
 * danmu layer from a DanmuManager on top of it. The zoom and pan state lives in the inner
 * Scroller2 as a scale plus an offset (currX, currY) from the centred position. updatePageRect
 * turns that state into pageRect, the page's bounds on screen. onDraw maps pageRect back to a
 * source rectangle in the bitmap, while onTouchEvent, fling and zoomTo use it for edge checks.
 * Dragging and pinching change the scroller at once, while release and double tap start timed
 * animations that computeScroll advances frame by frame, and onLayout must supply the view and
 * parent sizes before anything is painted.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.read.Config.ConfigMgr;

import app.util.TimeUtils;

import app.cartoon3.ChapterTapDetector;

import danmu.DanmuManager;

import app.view.SizeListener;

public class ZoomImageView extends ImageView implements SizeListener {
    /**
     * Touch modes: MODE_DOWN lasts until the finger leaves the touch-slop square, then becomes
     * MODE_DRAG. A second pointer switches to MODE_ZOOM, and lifting or cancelling returns to
     * MODE_NONE.
     */
    public static final int MODE_DOWN = 1;
    public static final int MODE_DRAG = 3;
    public static final int MODE_NONE = 0;
    public static final int MODE_UP = 2;
    public static final int MODE_ZOOM = 4;
    /**
     * Multiplier on the fit-width scale for a double-tap zoom; zoomTo also receives this value to
     * select that target.
     */
    public static final float DOUBLE_TAP_SCALE = 1.5F;

    /**
     * Width of the grandparent view, read in onLayout; the danmu layer is laid out to this width.
     */
    public int parentWidth;
    /**
     * Page height at parent width, parentWidth * viewHeight / viewWidth; e.g. a 540x960 view in a
     * 1080-wide parent gives 1920.
     */
    public int pageHeight;
    public int viewWidth;
    public int viewHeight;
    public int bitmapWidth;
    public int bitmapHeight;

    /**
     * Upper zoom limit as a multiple of the fit-width scale; fling animates back to it when a
     * pinch went further.
     */
    public float maxScale = 3.0f;
    /**
     * Pinch midpoint or double-tap point; zoom steps move the page so this point stays put on
     * screen.
     */
    public int focusX;
    public int focusY;

    public float startScale;

    /**
     * Set once the danmu layer has been laid out to the drawn page band outside a CartoonListView;
     * while set, a bottom-limit mismatch no longer forces another layout.
     */
    public boolean pageDirty;

    public int touchSlop;
    /**
     * Height of the redraw band returned by getPageDisplayHeight when the view is as wide as its
     * grandparent.
     */
    public int defaultPageHeight = TimeUtils.baseHeight + (TimeUtils.itemHeight + TimeUtils.itemGap) * 6;

    public int touchMode = MODE_NONE;

    public int lastTouchX;
    public int lastTouchY;
    public float startSpread;

    /**
     * When true, drags move the page without clamping it to the view edges.
     */
    public boolean skipBounds;

    public Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused every frame: dstRect is the on-screen target and srcRect the matching bitmap region.
     */
    public Rect dstRect = new Rect();
    public Rect srcRect = new Rect();
    /**
     * pageRect is the page's scaled and offset bounds in view pixels; pageRectF is the same
     * without rounding.
     */
    public RectF pageRectF = new RectF();
    public Rect pageRect = new Rect();
    public boolean danmuShown;

    /**
     * flingRatio * flingDamping = 0.16 converts release velocity in px/s into scroll distance.
     */
    public float flingRatio = 0.2F;
    public float flingDamping = 0.8F;
    public Interpolator decelerateInterpolator = new DecelerateInterpolator();
    public Interpolator overshootInterpolator = new OvershootInterpolator();
    public Bitmap bitmap;
    /**
     * Built with the decelerate interpolator; fling and zoomTo reset it before each animation
     * because fling may switch to overshoot.
     */
    public Scroller2 scroller = new Scroller2(decelerateInterpolator);
    public VelocityTracker velocityTracker;
    public ChapterTapDetector gestureDetector;
    public boolean zoomEnabled = true;
    public boolean danmuEnabled = true;
    public DanmuManager callback;
    public int pageIndex = 0;

    public ZoomImageView(Context context) {
        super(context);
        initView();
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();

    }

    /**
     * Registers this view as the tap detector's listener; onTouchEvent feeds the detector every
     * event.
     */
    private void initView() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        gestureDetector = new ChapterTapDetector(touchSlop, ViewConfiguration
                .getDoubleTapTimeout(), ViewConfiguration.get(getContext())
                .getScaledDoubleTapSlop());
        gestureDetector.setListener(this);
    }

    /**
     * Danmu counts as shown when either flag is true; the band is redrawn only when that result
     * changes.
     */
    public void updateDanmuShown(boolean autoUpdate, boolean force) {
        if (danmuShown == (autoUpdate || force)) return;
        danmuShown = autoUpdate || force;
        invalidateDanmuArea();
    }

    public void setDanmuEnabled(boolean enabled) {
        if (danmuEnabled == enabled) {
        } else {
            danmuEnabled = enabled;
        }
        // The band is redrawn only while danmu is not shown, whether or not the flag changed.
        if (danmuShown) return;
        invalidateDanmuArea();
    }

    /**
     * Called by the framework while drawing; it keeps invalidating while an animation runs.
     * computeOffset also returns true on its final step, so the end position gets drawn too.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeOffset()) {
            invalidate();
        }
    }

    /**
     * Redraws only the horizontal band from dstRect.top down by getPageDisplayHeight. On API 16
     * and later this is posted for the next animation frame.
     */
    public void invalidateDanmuArea() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            postInvalidateOnAnimation(0, dstRect.top, getWidth(), dstRect.top + getPageDisplayHeight());
        } else {
            invalidate(0, dstRect.top, getWidth(), dstRect.top + getPageDisplayHeight());
        }
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public boolean isDanmuEnabled() {
        return danmuEnabled;
    }

    /**
     * Clears the layout flag and danmu visibility so the next draw lays out the danmu layer again.
     */
    public void reset() {
        pageDirty = false;
        danmuShown = false;
        requestLayout();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        pageDirty = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Zeroing the scroller makes the next onDraw recompute the fit-width scale for the new
        // size.
        scroller.reset();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        pageDirty = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Without zoom or a bitmap, ImageView draws normally and only the danmu overlay is added.
        if (!zoomEnabled || bitmap == null) {
            super.onDraw(canvas);
            drawDanmu(canvas);
            return;
        }
        if (bitmap != null) {
            // Sizes stay zero until onLayout has run; nothing is drawn before then, not even
            // danmu.
            if ((0 == viewWidth) || (0 == viewHeight)) {
                return;
            }
            // A scale of 0 marks a reset, so the page is fitted to the view width; e.g. a 1080
            // view and a 720 bitmap give 1.5.
            if (0 == scroller.getCurrScale()) {
                scroller.setCurrScale((float) viewWidth / bitmapWidth);
            }
            updatePageRect();

            // Clips the page to the view horizontally in view pixels. E.g. pageRect left -200 and
            // right 1420 in a 1080 view give src 200..1280 and dst 0..1080.
            if (pageRect.left > 0) {
                srcRect.right = Math.min(viewWidth - pageRect.left, pageRect.width());
                srcRect.left = 0;
                dstRect.left = pageRect.left;
                dstRect.right = Math.min(viewWidth, pageRect.right);
            } else {
                srcRect.right = Math.min(viewWidth, pageRect.right) - pageRect.left;
                srcRect.left = -pageRect.left;
                dstRect.left = 0;
                dstRect.right = Math.min(viewWidth, pageRect.right);
            }
            // Same clipping vertically; src is measured from the page's top edge.
            if (pageRect.top > 0) {
                srcRect.top = 0;
                srcRect.bottom = Math.min(viewHeight - pageRect.top, pageRect.height());
                dstRect.top = pageRect.top;
                dstRect.bottom = Math.min(viewHeight, pageRect.bottom);
            } else {
                srcRect.top = -pageRect.top;
                srcRect.bottom = Math.min(viewHeight, pageRect.bottom) - pageRect.top;
                dstRect.top = 0;
                dstRect.bottom = Math.min(viewHeight, pageRect.bottom);
            }

            // Converts src from view pixels to bitmap pixels; at scale 1.5 the range 200..1280
            // becomes 133..853.
            scaleRect(srcRect, 1F / scroller.getCurrScale());
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        }

        drawDanmu(canvas);
    }

    /**
     * Scales in place, adding 0.5 before truncation so non-negative coordinates round to nearest;
     * a scale of 1 leaves the rect untouched.
     */
    public void scaleRect(Rect r, float scale) {
        if (scale != 1) {
            r.left = (int) (r.left * scale + 0.5f);
            r.top = (int) (r.top * scale + 0.5f);
            r.right = (int) (r.right * scale + 0.5f);
            r.bottom = (int) (r.bottom * scale + 0.5f);
        }
    }

    /**
     * Float version of scaleRect with no rounding.
     */
    public void scaleRectF(RectF r, float scale) {
        if (scale != 1) {
            r.left = (r.left * scale);
            r.top = (r.top * scale);
            r.right = (r.right * scale);
            r.bottom = (r.bottom * scale);
        }
    }

    /**
     * Records view size and derives parentWidth and pageHeight, which drawing and the danmu layout
     * depend on.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getWidth() == 0) {
            return;
        }
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Needs both parent and grandparent; pageHeight keeps the view's aspect ratio at the
        // grandparent's width.
        if (getParent() != null && getParent().getParent() != null
                && viewWidth != 0) {
            parentWidth = ((View) getParent().getParent())
                    .getWidth();
            pageHeight = parentWidth * viewHeight / viewWidth;
        }

        // Inside a CartoonListView, the danmu layer covers the whole page at parent size rather
        // than the drawn band.
        if (getParent() != null && getParent().getParent() instanceof CartoonListView) {
            if (callback != null && (callback.getViewWidth() != parentWidth
                    || callback.getBottomLimit() != 0)) {
                callback.layout(0, 0, parentWidth, pageHeight);
            }
            pageDirty = false;
        }

    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Gives the tap detector the new bounds, which it may use to place taps.
        gestureDetector.setViewSize(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves the event unconsumed, so plain image pages do not take touch
        // input.
        if (!zoomEnabled) {
            return false;
        }
        // The detector sees every event first, even with no bitmap; its result decides on
        // ACTION_DOWN whether a running animation is stopped.
        boolean handle = gestureDetector.onTouchEvent(ev);
        // With no bitmap the gesture is consumed but there is nothing to move.
        if (bitmap == null) {
            return true;
        }
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchMode = MODE_DOWN;
                lastTouchX = (int) ev.getX();
                lastTouchY = (int) ev.getY();
                if (!handle) {
                    scroller.abortAnimation();
                }
                // A fresh tracker per gesture, recycled on up or cancel.
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(ev);

                // If the page reaches past any view edge, the parent is asked not to intercept so
                // the drag can pan the page.
                if (pageRect.left < 0 || pageRect.right > getWidth() || pageRect.top < 0 || pageRect.bottom > getHeight()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = MODE_ZOOM;
                getParent().requestDisallowInterceptTouchEvent(true);
                lastTouchX = (int) ev.getX();
                lastTouchY = (int) ev.getY();
                // Pointer index 1 is the second finger. E.g. (100,100) and (400,500) give focus
                // (250,300) and a start spread of 500.
                int x2 = (int) ev.getX(1);
                int y2 = (int) ev.getY(1);
                focusX = (lastTouchX + x2) / 2;
                focusY = (lastTouchY + y2) / 2;
                int dx = x2 - lastTouchX;
                int dy = y2 - lastTouchY;
                startSpread = (float) Math.sqrt(dx * dx + dy * dy);
                startScale = scroller.getCurrScale();
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                switch (touchMode) {
                    case MODE_DOWN:
                        // Movement inside the slop square keeps MODE_DOWN so taps are not turned
                        // into drags.
                        if (lastTouchX - touchSlop <= x && x <= lastTouchX + touchSlop && lastTouchY - touchSlop <= y && y <= lastTouchY + touchSlop) {

                        } else {
                            touchMode = MODE_DRAG;
                        }
                        break;
                    case MODE_DRAG:
                        int deltaX = x - lastTouchX;
                        int deltaY = y - lastTouchY;
                        // Drags apply only when no animation is running, so a fling in progress is
                        // not disturbed.
                        if (scroller.isFinished()) {
                            // If the page is already at the edge the drag heads for, control goes
                            // back to the parent, which can scroll instead.
                            if (!shouldInterceptMove(deltaX, deltaY)) {
                                getParent().requestDisallowInterceptTouchEvent(false);
                                return false;
                            }
                            if (!skipBounds) {
                                // Clamping: a page shorter than the view is centred; otherwise an
                                // edge may not move inward. E.g. top -50 with deltaY 80 becomes
                                // deltaY 50, so top lands at 0.
                                if (pageRect.height() < viewHeight) {
                                    deltaY = viewHeight / 2 - pageRect.centerY();
                                } else {
                                    if (pageRect.top + deltaY > 0) {
                                        deltaY = -pageRect.top;
                                    }

                                    if (pageRect.bottom + deltaY < viewHeight) {
                                        deltaY = viewHeight - pageRect.bottom;
                                    }
                                }

                                if (pageRect.width() < viewWidth) {
                                    deltaX = viewWidth / 2 - pageRect.centerX();
                                } else {
                                    if (pageRect.left + deltaX > 0) {
                                        deltaX = -pageRect.left;
                                    }

                                    if (pageRect.right + deltaX < viewWidth) {
                                        deltaX = viewWidth - pageRect.right;
                                    }
                                }
                            }
                            // Zero duration adds the delta to the scroller offset at once.
                            scroller.startScroll(deltaX, deltaY, 0, 0);
                            // The anchor moves only when a delta was applied, so movement during
                            // an animation is folded into the next step.
                            lastTouchX = x;
                            lastTouchY = y;

                            if (velocityTracker != null) {
                                velocityTracker.addMovement(ev);
                            }

                            invalidate();
                        }
                        break;
                    case MODE_ZOOM:
                        if (ev.getPointerCount() > 1) {
                            x2 = (int) ev.getX(1);
                            y2 = (int) ev.getY(1);
                            dx = x2 - x;
                            dy = y2 - y;
                            // Target scale follows the finger spread: start scale 1.5 with spread
                            // 500 growing to 750 gives 2.25.
                            float spread = (float) Math.sqrt(dx * dx + dy * dy);
                            float currentScale = scroller.getCurrScale();
                            float newScale = startScale * spread / startSpread;
                            // Scaling the focus-to-centre vector by new/current - 1 keeps the
                            // focus still. E.g. 1.5 to 2.25 gives 0.5, so a centre 200 px right of
                            // focus moves 100 px further right.
                            float scaleFactor = newScale / currentScale - 1;
                            float scaleDx = scaleFactor * (pageRect.centerX() - focusX);
                            float scaleDy = scaleFactor * (pageRect.centerY() - focusY);
                            scroller.startScroll((int) scaleDx, (int) scaleDy, newScale - currentScale, 0);
                            invalidate();
                        }
                        break;

                    default:
                        break;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger becomes the drag anchor so the page does not jump; only
                // indices 0 and 1 are handled.
                int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                switch (pointerIndex) {
                    case 0:
                        lastTouchX = (int) ev.getX(1);
                        lastTouchY = (int) ev.getY(1);
                        break;
                    case 1:
                        lastTouchX = (int) ev.getX();
                        lastTouchY = (int) ev.getY();
                        break;

                    default:
                        break;
                }
                // Zero velocity makes fling only restore the scale and bounds limits, with no
                // momentum.
                fling(0, 0);
                touchMode = MODE_DRAG;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touchMode = MODE_NONE;
                getParent().requestDisallowInterceptTouchEvent(false);
                // Velocity is in px/s because of the 1000 ms unit.
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                    velocityTracker.computeCurrentVelocity(1000);
                    fling(velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }
        return true;
    }

    @Override
    public void scrollBy(int x, int y) {
        super.scrollBy(x, y);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        if (bm != null) {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }
        if (!zoomEnabled) {
            super.setImageBitmap(bm);
        } else {
            setBackgroundResource(R.color.cartoon_page_bg);
            scroller.reset();
            invalidate();
        }
    }

    /**
     * Acts only when a danmu manager is set and the index changes.
     */
    public void setPageIndex(int pageIndex) {
        if (callback != null && this.pageIndex != pageIndex) {
            this.pageIndex = pageIndex;
            callback.setAlpha(pageIndex);
            invalidateDanmuArea();
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }


    /**
     * Sets the scale immediately with no animation and no bounds correction.
     */
    public void setScale(float scale) {
        scroller.setCurrScale(scale);
        invalidate();
    }

    /**
     * Takes one of two targets, compared by exact float equality. The fit-width scale returns the
     * page to fit and centred, and DOUBLE_TAP_SCALE zooms to 1.5 times fit around the focus. Any
     * other value does nothing, and nothing happens while an animation runs.
     */
    private void zoomTo(float scale) {
        if (scroller.isFinished() && bitmap != null) {
            updatePageRect();
            scroller.setInterpolator(decelerateInterpolator);

            int scrollX = 0;
            int scrollY = 0;
            float scaleStep = 0;
            float doubleScale = (float) viewWidth / bitmapWidth * DOUBLE_TAP_SCALE;
            float currScale = scroller.getCurrScale();
            if (scale == (float) viewWidth / bitmapWidth) {
                scaleStep = (float) viewWidth / bitmapWidth - currScale;
                scrollX = viewWidth / 2 - pageRect.centerX();
                scrollY = viewHeight / 2 - pageRect.centerY();
            } else if (scale == DOUBLE_TAP_SCALE) {
                scaleStep = doubleScale - currScale;
                // Zooming from 1.0 to 1.5 gives factor -0.5, pushing the centre away from the
                // focus by half their distance so the focus stays fixed.
                float factor = (1 - doubleScale / currScale);
                scrollX = (int) (factor * (focusX - pageRect.centerX()));
                scrollY = (int) (factor * (focusY - pageRect.centerY()));
            }

            if (scrollX != 0 || scrollY != 0 || scaleStep != 0) {
                scroller.startScroll(scrollX, scrollY, scaleStep, 400);
                invalidate();
            }
        }
    }

    /**
     * Settles the page after release in one of three ways. Below the fit-width scale it animates
     * back to fit and centred, and above maxScale times fit it shrinks to that limit around the
     * focus. Otherwise it applies momentum, limited by the page edges.
     */
    private void fling(float velocityX, float velocityY) {
        if (scroller.isFinished() && bitmap != null) {
            updatePageRect();
            scroller.setInterpolator(decelerateInterpolator);
            int duration = 400;

            int scrollX = 0;
            int scrollY = 0;
            float scaleStep = 0;
            float doubleScale = (float) viewWidth / bitmapWidth;
            float maxScaleValue = maxScale * doubleScale;
            float currScale = scroller.getCurrScale();
            if (currScale < doubleScale) {
                scaleStep = doubleScale - currScale;
                scrollX = viewWidth / 2 - pageRect.centerX();
                scrollY = viewHeight / 2 - pageRect.centerY();
            } else if (currScale > maxScaleValue) {
                scaleStep = maxScaleValue - currScale;
                float factor = (1 - maxScaleValue / currScale);
                scrollX = (int) (factor * (focusX - pageRect.centerX()));
                scrollY = (int) (factor * (focusY - pageRect.centerY()));
            } else {
                // E.g. 5000 px/s gives 800 px. The duration atan(0.8) * 1400 / pi is about 300 ms;
                // it never drops below 200 ms and stays under 700 ms.
                scrollX = (int) ((int) velocityX * flingRatio * flingDamping);
                scrollY = (int) ((int) velocityY * flingRatio * flingDamping);
                int flingDuration = (int) ((float) Math.atan(Math.abs(scrollX * 0.001)) * 1400.0F / 3.1415925F);
                if (flingDuration >= 200) {
                    duration = flingDuration;
                } else {
                    duration = 200;
                }
                // Horizontal edges: a page already inside the left or right edge snaps back over
                // 400 ms. A fling that would cross an edge stops exactly at it with the overshoot
                // interpolator, giving a small bounce.
                if (pageRect.left > 0) {
                    scrollX = -pageRect.left;
                    duration = 400;
                } else if (pageRect.left <= 0 && pageRect.left + scrollX > 0) {
                    scrollX = -pageRect.left;
                    scroller.setInterpolator(overshootInterpolator);
                    duration = 400;
                } else if (pageRect.right >= viewWidth && pageRect.right + scrollX < viewWidth) {
                    scroller.setInterpolator(overshootInterpolator);
                    scrollX = viewWidth - pageRect.right;
                    duration = 400;
                } else if (pageRect.right < viewWidth) {
                    scrollX = viewWidth - pageRect.right;
                    duration = 400;
                }

                // Vertically, a page shorter than the view is centred and no scale change is
                // applied. The other branches treat top and bottom the same way as left and right
                // above.
                if (pageRect.height() < viewHeight) {
                    duration = 400;
                    scrollY = viewHeight / 2 - pageRect.height() / 2 - pageRect.top;
                    scaleStep = 0;
                } else if (pageRect.top > 0) {
                    scrollY = -pageRect.top;
                    duration = 400;
                } else if (pageRect.top <= 0 && pageRect.top + scrollY > 0) {
                    scrollY = -pageRect.top;
                    scroller.setInterpolator(overshootInterpolator);
                    duration = 400;
                } else if (pageRect.bottom >= viewHeight && pageRect.bottom + scrollY < viewHeight) {
                    scrollY = viewHeight - pageRect.bottom;
                    scroller.setInterpolator(overshootInterpolator);
                    duration = 400;
                } else if (pageRect.bottom < viewHeight) {
                    scrollY = viewHeight - pageRect.bottom;
                    duration = 400;
                }

            }

            // An animation starts only if there is something to change.
            if (scrollX != 0 || scrollY != 0 || scaleStep != 0) {
                scroller.startScroll(scrollX, scrollY, scaleStep, duration);
                invalidate();
            }
        }
    }

    /**
     * Shifts the page immediately by the given offset, without edge checks.
     */
    public void moveBy(int scrollX, int scrollY) {
        scroller.startScroll(scrollX, scrollY, 0, 0);
        invalidate();
    }

    /**
     * Decides whether a drag pans the page (true) or goes to the parent (false). A page that fits
     * entirely always gives false. A mostly horizontal move (|dx| * 2 >= |dy|) gives false once
     * the page edge in that direction is reached. A vertical move gives false only when both the
     * vertical edge and the horizontal edge for the sign of dx are reached. E.g. dx 10 and dy 30
     * counts as vertical, since 20 < 30.
     */
    private boolean shouldInterceptMove(int dx, int dy) {
        if (pageRect.left < 0 || pageRect.right > getWidth() || pageRect.top < 0 || pageRect.bottom > getHeight()) {

        } else {
            return false;
        }

        if (Math.abs(dx) * 2 >= Math.abs(dy)) {
            if (dx > 0 && pageRect.left >= 0) {
                return false;
            }
            if (dx < 0 && pageRect.right <= viewWidth) {
                return false;
            }
        } else if (dy > 0) {
            if (pageRect.top >= 0 && ((dx > 0 && pageRect.left >= 0) || (dx < 0 && pageRect.right <= viewWidth))) {
                return false;
            }
        } else if (pageRect.bottom <= getHeight() && ((dx > 0 && pageRect.left >= 0) || (dx < 0 && pageRect.right <= viewWidth))) {
            return false;
        }

        return true;
    }

    /**
     * Scales the bitmap bounds, centres them in the view, then adds the scroller offset. E.g.
     * 720x1000 at 1.5 in a 1080x1920 view gives 1080x1500 with top 210, and currY -100 moves top
     * to 110.
     */
    private void updatePageRect() {
        pageRect.set(0, 0, bitmapWidth, bitmapHeight);
        scaleRect(pageRect, scroller.getCurrScale());
        pageRect.offset(viewWidth / 2 - pageRect.centerX(), viewHeight / 2 - pageRect.centerY());
        pageRect.offset(scroller.getCurrX(), scroller.getCurrY());

        // Float counterpart computed the same way without rounding.
        pageRectF.set(0, 0, bitmapWidth, bitmapHeight);
        scaleRectF(pageRectF, scroller.getCurrScale());
        pageRectF.offset(viewWidth / 2 - pageRectF.centerX(), viewHeight / 2 - pageRectF.centerY());
        pageRectF.offset(scroller.getCurrX(), scroller.getCurrY());
    }

    /**
     * Height of the danmu redraw band: the fixed default when the view is as wide as the
     * grandparent, else its measured height.
     */
    public int getPageDisplayHeight() {
        int pageDisplayHeight;
        if (getMeasuredWidth() == parentWidth) {
            pageDisplayHeight = defaultPageHeight;
        } else {
            pageDisplayHeight = getMeasuredHeight();
        }
        return pageDisplayHeight;
    }

    /**
     * Lays out the danmu manager for the current page, then draws, stops, releases or pauses it
     * according to the reading config.
     */
    private void drawDanmu(Canvas canvas) {
        if (callback != null && bitmap != null) {
            callback.setView(this);
            // Layout is skipped until onLayout has set parentWidth and pageHeight.
            if (callback == null || parentWidth == 0 || pageHeight == 0) {
            } else {
                if (getParent() != null && getParent().getParent() instanceof CartoonListView) {
                    if (callback.getViewWidth() != parentWidth
                            || callback.getBottomLimit() != 0) {
                        callback.layout(0, 0, parentWidth, pageHeight);
                    }
                    pageDirty = false;
                } else {
                    // Outside a list the layer follows the drawn page band. A width change always
                    // relays it, but a bottom-limit mismatch does so only while pageDirty is
                    // clear. An empty dstRect falls back to the full view height.
                    if (callback.getViewWidth() != parentWidth
                            || (callback.getBottomLimit() != dstRect.top && !pageDirty)) {
                        if (dstRect.height() != 0) {
                            callback.layout(0, dstRect.top, parentWidth, dstRect.bottom);
                            pageDirty = true;
                        } else {
                            callback.layout(0, 0, parentWidth, viewHeight);
                        }
                    }
                }
            }
            // When the config has danmu on, it is stopped if not shown but enabled and released
            // otherwise, and it is still drawn in both cases. When danmu is off in the config it
            // is paused.
            if (ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened()) {
                if (!danmuShown && danmuEnabled) {
                    callback.stopAll();
                } else {
                    callback.releaseAll();
                }
                canvas.save();
                // With zoom off, page coordinates of parentWidth x pageHeight are scaled to the
                // view size; e.g. a 540 view at parent width 1080 gives 0.5.
                if (bitmapWidth > 0 && !zoomEnabled && parentWidth != 0 && pageHeight != 0) {
                    float widthScale = viewWidth * 1.0F / parentWidth;
                    float heightScale = viewHeight * 1.0F / pageHeight;
                    canvas.scale(widthScale, heightScale, 0, 0);
                }
                callback.draw(canvas);
                canvas.restore();
            } else {
                callback.pauseAll();
            }
        }
    }

    /**
     * Only a different manager is attached; it is linked to this view and a redraw is requested.
     */
    public void setCallback(DanmuManager callback) {
        if (this.callback != callback) {
            this.callback = callback;
            this.callback.setView(this);
            invalidate();
        }
    }

    // Layout requests are ignored
    @Override
    public void requestLayout() {
    }

    /**
     * No redraw here, so the change shows on the next draw or touch.
     */
    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    /**
     * Switches between fit width and 1.5 times fit around the tap point, and needs the app-wide
     * double-tap setting.
     */
    @Override
    public void onDoubleTap(int x, int y) {
        if (!isZoomEnabled() || bitmap == null || !CartoonHelper.isDoubleTapZoomEnabled()) {
            return;
        }
        focusX = x;
        focusY = y;
        float doubleScale = (float) viewWidth / bitmapWidth;
        if (scroller.getCurrScale() != doubleScale) {
            zoomTo(doubleScale);
        } else {
            zoomTo(DOUBLE_TAP_SCALE);
        }
    }

    /**
     * Takes effect at the next fling, which enforces the limit.
     */
    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * Pauses danmu and clears pageDirty so the layer is laid out again on the next draw.
     */
    public void clearDanmu() {
        if (callback != null) {
            callback.pauseAll();
        }
        pageDirty = false;
    }

    /**
     * Holds the page offset and scale. Timed moves interpolate from the current values to current
     * plus delta.
     */
    public class Scroller2 {
        public int currX;
        public int currY;
        public float currScale;
        public int startX;
        public int startY;
        public float startScale;
        public float deltaX;
        public float deltaY;
        public float deltaScale;
        public int duration;
        public float durationInverse;
        public Interpolator interpolator;
        public long startTime;
        public boolean finished = true;

        public Scroller2(Interpolator interpolator) {
            this.interpolator = interpolator;
        }

        /**
         * The three numeric arguments are deltas added to the current values, not absolute
         * positions.
         */
        public void startScroll(int startX, int startY, float startScale, int duration) {
            // Zero duration applies the deltas at once and marks the scroller finished, which also
            // ends any running animation.
            if (duration == 0) {
                finished = true;
                currX += startX;
                currY += startY;
                currScale += startScale;
            } else {
                finished = false;
                this.duration = duration;
                startTime = AnimationUtils.currentAnimationTimeMillis();
                this.startX = currX;
                this.startY = currY;
                this.startScale = currScale;
                this.deltaX = startX;
                this.deltaY = startY;
                this.deltaScale = startScale;
                durationInverse = 1.0f / this.duration;
            }
        }

        public boolean computeOffset() {
            if (finished) {
                return false;
            }
            // E.g. with a 400 ms duration, 100 ms in gives interpolation input 0.25; overshoot can
            // push the output past 1 before the end.
            int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
            if (timePassed < duration) {
                float percent = interpolator.getInterpolation(timePassed * durationInverse);
                currX = startX + Math.round(deltaX * percent);
                currY = startY + Math.round(deltaY * percent);
                currScale = startScale + deltaScale * percent;
            } else {
                // The last step lands exactly on the target, avoiding rounding drift from the
                // interpolated steps.
                currX = (int) (startX + deltaX);
                currY = (int) (startY + deltaY);
                currScale = startScale + deltaScale;
                finished = true;
            }
            return true;
        }

        /**
         * Stops at the last computed values rather than jumping to the target.
         */
        public final void abortAnimation() {
            finished = true;
        }

        public int getCurrX() {
            return currX;
        }

        public int getCurrY() {
            return currY;
        }

        public float getCurrScale() {
            return currScale;
        }

        public final boolean isFinished() {
            return finished;
        }

        /**
         * A scale of 0 tells onDraw to refit the width; the finished flag is left as it is.
         */
        public void reset() {
            currX = currY = 0;
            currScale = 0;
        }

        /**
         * Jumps straight to the target of the last timed move.
         */
        public void finishAnimation() {
            currX = (int) (startX + deltaX);
            currY = (int) (startY + deltaY);
            currScale = startScale + deltaScale;
            finished = true;
        }

        public void setCurrY(int currY) {
            this.currY = currY;
        }

        public void setCurrX(int currX) {
            this.currX = currX;
        }

        public void setCurrScale(float currScale) {
            this.currScale = currScale;
        }

        public void setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
        }
    }
}
