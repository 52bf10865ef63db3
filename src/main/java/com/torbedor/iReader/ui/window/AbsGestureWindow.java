/*
 * Implements a window whose first child slides horizontally in and out, with a gradient shadow on
 * its trailing edge and a dimming overlay over the rest of the window. Touches go through
 * onInterceptTouchEvent, which decides from travel and gradient whether a drag starts, then
 * onTouchEvent, which moves the content within its allowed range and on release hands the velocity
 * to settleScroll. Every slide, whether entering, closing or settling back, goes through
 * startScroll into the shared Scroller. dispatchDraw applies the Scroller's position to the
 * content each frame and closes the window when a slide ends off-screen. Hardware layers on the
 * children are switched on for the length of a slide and off when it ends.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.Scroller;

import androidx.core.view.ViewCompat;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public abstract class AbsGestureWindow extends AbsWindow {

    /**
     * Minimum magnitude of Util.calculateGradient between the down and move points for
     * onInterceptTouchEvent to start a drag.
     */
    public static final int GRADIENT = 2;
    /**
     * Upper bound in milliseconds on every slide started by startScroll, and its duration when no
     * positive velocity is given.
     */
    public static final int MAX_SCROLL_DURATION = 400;
    public static final int TOUCH_STATE_REST = 0;
    public static final int TOUCH_STATE_SCROLLING = 1;

    public Scroller mScroller;
    /**
     * X of the previous touch event; onTouchEvent moves the content by the difference from it, so
     * it is refreshed on every move.
     */
    public float mLastMotionX;
    /**
     * TOUCH_STATE_SCROLLING while a drag is recognised or a slide was still running at
     * ACTION_DOWN; only then does onInterceptTouchEvent take events from the children.
     */
    public int mTouchState;
    /**
     * Obtained on the first down or move of a gesture and recycled by cleanState after each
     * release, so each release measures only its own gesture.
     */
    public VelocityTracker velocityTracker;
    /**
     * Doubled in settleScroll to give the threshold for treating a release as a fling.
     */
    public int minFlingVelocity;

    /**
     * 可滑动的内容视图
     */
    public View contentView;
    /**
     * Distance in pixels from downPoint that a gesture must reach before it can start a drag or
     * move the content.
     */
    public int touchSlop; // 允许的手势区域
    /**
     * 绘制菜单阴影
     */
    public float maxShadowAlpha = 0.7f;
    /**
     * Gradient strip, shadowWidth wide, drawn just past the content's right edge; closing slides
     * go shadowWidth beyond the content width so this strip leaves the screen too.
     */
    public Drawable shadowDrawable;
    public int shadowWidth;
    public Paint shadowPaint;
    /**
     * Position of the last ACTION_DOWN, written only in onInterceptTouchEvent and read by both
     * touch methods to measure total travel.
     */
    public Point downPoint;
    public Point movePoint;

    /**
     * Set when a move past touchSlop has a gradient below 0.8 in magnitude; it then keeps
     * onInterceptTouchEvent returning false until the next ACTION_DOWN clears it.
     */
    public boolean isGestureDecided = false;

    /**
     * When false, both touch methods skip all sliding logic.
     */
    public boolean enableScroll = true;

    /**
     * Added to the content's current left on each onLayout pass.
     */
    public int contentLeftOffset = 0;

    /**
     * Mirrors whether setChildrenLayerType last enabled hardware layers.
     */
    public boolean isHardwareLayer = false;

    /**
     * Set by onEnterAnimation and consumed by the next onLayout, where the content's width is
     * known, to start the slide in.
     */
    public boolean pendingEnterAnimation = false;

    public AbsGestureWindow(Context context) {
        super(context);
    }

    public AbsGestureWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsGestureWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Applies one layer type to every child and records the choice in isHardwareLayer, which
     * startScroll, onTouchEvent and dispatchDraw check before switching again.
     */
    private void setChildrenLayerType(boolean isEnable) {
        isHardwareLayer = isEnable;
        int layerType = isEnable ? ViewCompat.LAYER_TYPE_HARDWARE : ViewCompat.LAYER_TYPE_NONE;
        int childCount = getChildCount();
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            View v = getChildAt(childIndex);
            ViewCompat.setLayerType(v, layerType, null);
        }
    }

    /**
     * Returns the touch state to rest and releases the velocity tracker; a later down or move
     * obtains a new one.
     */
    public void cleanState() {
        mTouchState = TOUCH_STATE_REST;
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
    }

    /**
     * 手势是否被屏蔽
     */
    public boolean isGestureBlocked = false;

    /**
     * Advances any running slide before the children are drawn, so they appear at the Scroller's
     * current x; an exception, such as contentView still being null before the first layout, is
     * logged instead of thrown.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        try {
            // 手势自动回弹
            if (mScroller.computeScrollOffset()) {
                // offsetLeftAndRight takes a delta, so the target x minus the current left puts
                // the content exactly at getCurrX.
                contentView.offsetLeftAndRight(mScroller.getCurrX() - contentView.getLeft());
                // 回弹结束
                if (mScroller.isFinished()) {
                    // A finished slide ending at left 0 leaves the window open; enter and
                    // settle-back slides end there, while close slides end at minus or plus width
                    // plus shadowWidth and reach the close below.
                    if (isHardwareLayer) {
                        setChildrenLayerType(false);
                    }
                    if (contentView.getLeft() != 0) {// 已滑出，退出
                        closeWithoutAnimation();
                    }
                }
                // Requests another frame while the Scroller still reports movement, which keeps
                // dispatchDraw running until the slide ends.
                ViewCompat.postInvalidateOnAnimation(this);
            }

            super.dispatchDraw(canvas);

            //BackView的阴影
            shadowDrawable.setBounds(contentView.getRight(), 0, contentView.getRight() + shadowWidth,
                    getMeasuredHeight());
            shadowDrawable.draw(canvas);

            //菜单栏外阴影的透明度
            if (contentView.getRight() < getMeasuredWidth() && contentView.getRight() > 0) {
                // Dimming grows with how much content is visible: with content 600 px wide and its
                // right edge at 300, alpha is 0.5 × 0.7 × 255 = 89.
                float widthPercent = (float) contentView.getRight() / (float) contentView.getMeasuredWidth();
                shadowPaint.setAlpha((int) (widthPercent * maxShadowAlpha * 255));
                canvas.drawRect(contentView.getRight(), 0, getMeasuredWidth(), getMeasuredHeight(), shadowPaint);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }


    /**
     * 初始化参数
     */
    @Override
    public void init(Context context) {
        // Runs from AbsWindow's constructors, before this class's field initializers, so the
        // fields assigned here deliberately have no initializers that would overwrite them
        // afterwards.
        super.init(context);

        // All slides use only the x axis of this Scroller, with a decelerating interpolator.
        mScroller = new Scroller(context, AnimationUtils.loadInterpolator(context, R.anim.interpolator_decelerate));
        mTouchState = TOUCH_STATE_REST;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();


        minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();

        downPoint = new Point();
        movePoint = new Point();
        // RIGHT_LEFT places the first colour at the right, so the strip is darkest against the
        // content edge and transparent at its outer edge.
        shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0x00000000,
                0x55333333});
        shadowWidth = Util.dipToPixel(context, 5);
        shadowPaint = new Paint();
        shadowPaint.setColor(Color.BLACK);

        // Clears AbsWindow's animation flag, so close() notifies the listener at once and onOpen
        // skips onEnterAnimation; the slide-out here is reached by calling onCloseAnimation
        // directly.
        disableAnimation();
        // A click on the window itself starts the slide-out.
        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCloseAnimation();
            }
        });
    }


    /**
     * Slides the content off-screen from wherever it is now; the change is measured from curX, so
     * with width 600, shadowWidth 10 and left -100 the left-in case moves by -510 to end at -610,
     * where dispatchDraw closes the window.
     */
    @Override
    public void onCloseAnimation() {
        if (contentView == null) {
            return;
        }

        int curX = contentView.getLeft();

        if (isAnimationLeftIn()) {
            startScroll(curX, -contentView.getWidth() - shadowWidth - curX, 0);
        } else {
            startScroll(curX, contentView.getWidth() + shadowWidth - curX, 0);
        }
    }

    /**
     * Defers the slide-in to onLayout, because the content's width is not known until then.
     */
    @Override
    public void onEnterAnimation() {
        pendingEnterAnimation = true;
    }


    /**
     * Takes the gesture from the children only while dragging and not decided against: a drag
     * starts after the finger is touchSlop from downPoint with a gradient above GRADIENT, or when
     * a slide is still running at ACTION_DOWN.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!enableScroll) {
            return super.onInterceptTouchEvent(event);
        }
        final float x = event.getX();
        final float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mLastMotionX = x;
            downPoint.x = (int) x;
            downPoint.y = (int) y;
            isGestureDecided = false;
        }
        // While the APP flag is off, moves get the default handling and the first non-move event
        // turns the flag back on, which also lets that event go through the checks below.
        if (!APP.getEnableScrollToLeft()) {
            if (event.getAction() != MotionEvent.ACTION_MOVE) {
                APP.setEnableScrollToLeft(true);
            } else {
                return super.onInterceptTouchEvent(event);
            }
        }


        /*
         * Shortcut the most recurring case: the user is in the dragging state
         * and he is moving his finger. We want to intercept this motion.
         */
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
            // Once dragging, moves over the content are taken; moves to the right of its edge fall
            // back to the default.
            return x < contentView.getRight() || super.onInterceptTouchEvent(event);
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                movePoint.x = (int) x;
                movePoint.y = (int) event.getY();
                final int distance = Util.calculateA2B(downPoint, movePoint);
                // 区域判断
                final float gradient = Util.calculateGradient(downPoint, movePoint);
                // The test repeats on each move until one side is chosen: above GRADIENT starts a
                // drag, below 0.8 settles against it, and values in between wait for more
                // movement.
                if (!isGestureDecided && distance >= touchSlop) {
                    if (Math.abs(gradient) > GRADIENT) {
                        mLastMotionX = x;
                        mTouchState = TOUCH_STATE_SCROLLING;
                        isGestureBlocked = false;

                    } else if (mTouchState != TOUCH_STATE_SCROLLING) {
                        if (Math.abs(gradient) < 0.8f)
                            isGestureDecided = true;
                    }

                }

                break;
            case MotionEvent.ACTION_DOWN:
                // A touch that lands while a slide runs is taken at once, letting onTouchEvent
                // stop the slide and continue from the content's current place.
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release the drag.
                mTouchState = TOUCH_STATE_REST;
                break;
        }

        /*
         * The only time we want to intercept motion events is if we are in the
         * drag mode.
         */
        return mTouchState != TOUCH_STATE_REST && !isGestureDecided;
    }


    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child 0 is taken as the sliding content and laid out at its current left, so an offset
        // from a drag or slide survives relayout; no other child is positioned here.
        contentView = getChildAt(0);
        int left = contentView.getLeft() + contentLeftOffset;
        int top = 0;
        int right = left + contentView.getMeasuredWidth();
        int bottom = contentView.getMeasuredHeight();
        contentView.layout(left, top, right, bottom);

        if (pendingEnterAnimation) {
            if (isAnimationLeftIn()) {
                // Starts fully off-screen, shadow included, and slides by the same amount to left
                // 0: with width 600 and shadowWidth 10, from -610 by +610.
                startScroll(-contentView.getWidth() - shadowWidth, contentView.getWidth() + shadowWidth, 0);
            } else {
                startScroll(contentView.getWidth() + shadowWidth, -(contentView.getWidth() + shadowWidth), 0);
            }
            pendingEnterAnimation = false;
        }
    }


    /**
     * Default direction: content enters from the left, opens at left 0 and closes toward negative
     * x; returning false mirrors every slide.
     */
    public boolean isAnimationLeftIn() {
        return true;
    }

    /**
     * Drives the drag itself and always returns true, so the rest of the gesture keeps arriving
     * here; downPoint comes from onInterceptTouchEvent's ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableScroll) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isGestureDecided = false;
        }
        if (!APP.getEnableScrollToLeft()) {
            if (event.getAction() != MotionEvent.ACTION_MOVE) {
                APP.setEnableScrollToLeft(true);
            } else {
                return super.onTouchEvent(event);
            }
        }


        final float x = event.getX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                /*
				 * If being flinged, catch it to keep absorb the touch event.
				 */
                if (!mScroller.isFinished() && x < contentView.getRight()) {
                    isGestureBlocked = false;
                    stopAnimation();
                }

                // A touch at rest to the right of the content edge is marked blocked, and unless
                // it later travels touchSlop its release closes the window; after stopAnimation
                // the Scroller counts as finished, so a caught slide is never blocked.
                isGestureBlocked = mScroller.isFinished()
                        && x > contentView.getRight();

                mLastMotionX = x;

                // The down event is added only when the tracker is new; a leftover tracker keeps
                // its earlier samples.
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final float deltaX = x - mLastMotionX;

                movePoint.x = (int) x;
                movePoint.y = (int) event.getY();
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.addMovement(event);

                float oldScrollX = contentView.getLeft();
                float scrollX = oldScrollX + deltaX;
                // Travel is measured from downPoint, so once past touchSlop every later move
                // qualifies; the content then moves only while its new left stays within [-width,
                // 0] for left-in or [0, width] otherwise, and a move that would leave that range
                // is dropped whole rather than clamped.
                if (Util.calculateA2B(downPoint, movePoint) >= touchSlop) {
                    /*
					 * try to scroll. If already at the side then ignore.
					 */
                    if ((isAnimationLeftIn() && scrollX <= 0 && scrollX >= -contentView.getWidth())
                            || (!isAnimationLeftIn() && scrollX >= 0 && scrollX <= contentView.getWidth())) {
                        // 先开启硬件层，之后再移动内容
                        if (!isHardwareLayer) {
                            // mLastMotionX still advances below, so the delta of the move that
                            // turns the layers on is never applied.
                            setChildrenLayerType(true);
                        } else {
                            contentView.offsetLeftAndRight((int) deltaX);
                            ViewCompat.postInvalidateOnAnimation(this);
                        }
                    }

                    isGestureBlocked = false;
                }
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // computeCurrentVelocity(1000) gives pixels per second, negative for leftward;
                // without a tracker the velocity stays 0.
                int initialVelocity = 0;
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    initialVelocity = (int) velocityTracker.getXVelocity();
                }

                // A blocked tap outside the content closes with a default-length slide, ignoring
                // its velocity.
                if (isGestureBlocked) {
                    isGestureBlocked = false;
                    cleanState();
                    if (isAnimationLeftIn()) {
                        startScroll(contentView.getLeft(), -contentView.getWidth() - shadowWidth
                                - contentView.getLeft(), 0);
                    } else {
                        startScroll(contentView.getLeft(), contentView.getWidth() + shadowWidth
                                - contentView.getLeft(), 0);
                    }

                    break;
                }

                // Anything else settles open or closed from the release velocity and the content's
                // position.
                settleScroll(x, initialVelocity);
                break;
        }
        return true;
    }

    public void setEnableScroll(boolean enable) {
        enableScroll = enable;
    }

    /**
     * Slides the content from curX by change pixels. The duration is 4 × round(1000 × distance /
     * velocity) ms, capped at MAX_SCROLL_DURATION, where distance starts at half the window width
     * and grows with the share of the width covered; a distance of 600 px at 12000 px/s gives 4 ×
     * 50 = 200 ms, at 3000 px/s 800 ms, capped to 400.
     */
    public void startScroll(int curX, int change, int initialVelocity) {
        if (change != 0) {//不能startScroll(x,x,x); 
            if (!isHardwareLayer) {
                setChildrenLayerType(true);
            }
            final int width = getMeasuredWidth();
            final int halfWidth = width / 2;
            final float distanceRatio = Math.min(1f, 1.0f * Math.abs(change) / width);
            final float distance = halfWidth + halfWidth * Util.distanceInfluenceForSnapDuration(distanceRatio);
            int duration = MAX_SCROLL_DURATION;
            if (initialVelocity > 0) {
                duration = 4 * Math.round(1000 * Math.abs(distance / initialVelocity));
            }
            duration = Math.min(duration, MAX_SCROLL_DURATION);

            mScroller.startScroll(curX, 0, change, 0, duration);
            ViewCompat.postInvalidateOnAnimation(this);
        } else if (isHardwareLayer) {
            setChildrenLayerType(false);
        }
    }

    /**
     * abortAnimation marks the Scroller finished, so dispatchDraw stops moving the content and it
     * stays at its current left.
     */
    public void stopAnimation() {
        if (mScroller != null && !mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
    }


    /**
     * Picks the end of a released drag from velocity first, then position. Velocities beyond twice
     * minFlingVelocity are flings: with minFlingVelocity 50 the bound is 100 px/s. Otherwise, for
     * left-in content 600 px wide, a left of -350 is past -300 and closes, while -200 returns to
     * 0.
     */
    private void settleScroll(final float x, int initialVelocity) {
        cleanState();
        int curX = contentView.getLeft();

        if (isAnimationLeftIn()) {
            if (initialVelocity < -(minFlingVelocity << 1)) {
                // 滑出并关闭
                startScroll(curX, -contentView.getWidth() - shadowWidth - curX, Math.abs(initialVelocity));

            } else if (initialVelocity > minFlingVelocity << 1) {
                // 回到打开位置
                startScroll(curX, 0 - curX, Math.abs(initialVelocity));

            } else {
                // 按位置决定关闭或回到打开位置
                if (curX < -contentView.getMeasuredWidth() * 0.5) {
                    startScroll(curX, -contentView.getWidth() - shadowWidth - curX, Math.abs(initialVelocity));
                } else {
                    startScroll(curX, -curX, Math.abs(initialVelocity));
                }
            }
        } else {
            // Mirror of the left-in branch: rightward flings and lefts beyond half the width
            // close.
            if (initialVelocity < -(minFlingVelocity << 1)) {
                // 回到打开位置
                startScroll(curX, -curX, Math.abs(initialVelocity));
            } else if (initialVelocity > minFlingVelocity << 1) {
                // 滑出并关闭
                startScroll(curX, contentView.getWidth() + shadowWidth - curX, Math.abs(initialVelocity));
            } else {
                // 按位置决定关闭或回到打开位置
                if (curX > contentView.getMeasuredWidth() * 0.5) {
                    startScroll(curX, contentView.getWidth() + shadowWidth - curX, Math.abs(initialVelocity));
                } else {
                    startScroll(curX, -curX, Math.abs(initialVelocity));
                }
            }
        }
    }

}
