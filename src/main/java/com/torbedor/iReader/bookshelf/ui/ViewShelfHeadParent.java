/*
 * Pull-down container that reveals a header above a bookshelf grid by scrolling itself to negative
 * Y, from 0 (closed) to -headHeight (open). Every change goes through the clamped scrollTo, which
 * pushes a 0..1 fraction to the header and to an optional ScrollListener. onInterceptTouchEvent
 * decides when a mostly vertical downward move, over a grid already at its top, becomes a drag.
 * onTouchEvent then moves the content through dragBy, and on release snaps open or closed with a
 * ScrollRunnable posted on the handler. The fields state, mode, dragging and scrollOffset are
 * shared by all of these. init, setGridView and setHeadLayout must run before touches arrive,
 * since those paths use their results without null checks.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

public class ViewShelfHeadParent extends  FrameLayout {
    /**
     * Static, so the last init call sets the value for every instance.
     */
    public static int headHeight;

    /**
     * Finger travel is divided by this: an 80px finger move scrolls the content 50px.
     */
    public static final float DRAG_RATIO = 1.6f;
    public static final int STATE_IDLE = 0;// 已松手、就绪
    public static final int STATE_ARMED = 1;// 已下滑超出Progress,没有松手
    public static final int MODE_DEFAULT = 1;
    public static final int STATE_SHELF_OPEN = STATE_ARMED << 2;

    /**
     * Equal to 4 (1 << 2). It is stored in both state and mode to mark the header as fully open.
     */
    public static final int STATE_BOOK_OPEN = STATE_ARMED << 2;
    public ViewHeadLayout headLayout;

    public VelocityTracker mVelocityTracker;
    public float lastX;
    public float lastY;
    public float downX;
    public float downY;
    public int touchSlop;
    public int flingThreshold;
    public ScrollRunnable scrollAnimator;
    public boolean dragging = false;
    public int state = STATE_IDLE;
    public ActivityBase activity;
    public boolean scrollingUp = true;// 滚动方向决定是否 open和拖动
    public final Handler handler = new Handler();
    /**
     * Refreshed from getScrollY at the start of each intercept and touch event; animateScrollTo
     * starts from this value.
     */
    public int scrollOffset; // 滑动过程Viewgroup的offset位置
    public ViewGridBookShelf bookshelf;
    public ScrollListener scrollListener;
    public float velocityY = 0;
    public int mode;
    /**
     * Lets the first scrollTo run even when y already equals the current scroll, so the header
     * gets its first translation; it is cleared afterwards.
     */
    public boolean forceScroll = true;
    /**
     * Set in scrollTo; reaching 1 lets a slow release open the header.
     */
    public float progress = 0;
    public boolean enabled = true;

    public void setScrollEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setShelfEnabled(boolean enabled) {
        bookshelf.setLayoutLocked(enabled);
    }

    /**
     * 是否滑到了ContentView的最顶端了
     * 
     * @return
     */
    public boolean isAtTop() {
        return getScrollY() == 0;
    }

    /**
     * 是否已向下拉
     * 
     * @return
     */
    public boolean isPulled() {
        return scrollOffset < 0;
    }

    /**
     * 当前item是否已经到了第一行页顶
     * 
     * @return
     */
    public boolean isGridAtTop() {
        // With no grid, only the container's own closed position counts as top.
        if (bookshelf == null)
            return scrollOffset != 0 ? false : true;
        else if (bookshelf instanceof GridView) {
            GridView grid = bookshelf;
            int firstPosition = grid.getFirstVisiblePosition();
            if (firstPosition != 0)
                return false;
            // firstPosition is 0 here, so this is the first child.
            View firstTopChild = grid.getChildAt(firstPosition);
            if (firstTopChild == null)
                return false;
            // The grid is at the top only if its first child sits exactly at the top padding; any
            // partial scroll makes this nonzero.
            int avai = firstTopChild.getTop() - grid.getPaddingTop();
            if (avai != 0)
                return false;
            return true;
        }

        return bookshelf.getScrollY() == 0 ? true : false;
    }

    /**
     * 触发图书展开
     */
    public void openShelf() {
        // Jumps straight to the open position with no animation. dragging and mode are set so that
        // later moves are handled as dragging in open mode.
        if (!PluginRely.getActionDispatchSwitch() || !enabled) {
            return;
        }
        ViewShelfHeadParent.this.headLayout.setBookStatus();
        dragging = true; //在步拖动的时候认为是拖动中
        scrollingUp = false;
        state = STATE_BOOK_OPEN;
        mode = STATE_BOOK_OPEN;
        scrollTo(0, -headHeight);
        scrollOffset = -headHeight;
    }

    /**
     * 添加减速效果
     */
    public final class ScrollRunnable implements Runnable {
        public static final int ANIM_DURATION = 190;
        public final int fromY;
        public final int toY;
        public boolean running = true;
        public long startTime = -1;
        public int currentY = -1;
        public final Interpolator interpolator;
        public final Handler handler;

        /**
         * Animates scrollY from fromY to toY over ANIM_DURATION ms. It reposts itself until
         * currentY equals toY or cancel clears running.
         */
        public ScrollRunnable(Handler handler, int fromY, int toY) {
            this.handler = handler;
            this.fromY = fromY;
            this.toY = toY;
            interpolator = AnimationUtils.loadInterpolator(getContext(), R.anim.interpolator_decelerate);
        }

        public void cancel() {
            running = false;
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            long now;
            if (startTime == -1)
                startTime = System.currentTimeMillis();
            else {
                // Elapsed time as thousandths of ANIM_DURATION, clamped to 0..1000: after 95ms
                // this is 500.
                now = Math.max(Math.min((System.currentTimeMillis() - startTime) * 1000 / ANIM_DURATION, 1000), 0);
                int deltaY = Math.round((fromY - toY) * interpolator.getInterpolation(now / (float) 1000));
                // Example: from -300 to 0 with an interpolation of 0.75, deltaY = round(-300*0.75)
                // = -225, so currentY = -75.
                currentY = fromY - deltaY;
                ViewShelfHeadParent.this.scrollTo(0, currentY);
            }
            if (running && toY != currentY)
                handler.post(this);
            else {
                // The first run only records the start time, so currentY is still -1 and it always
                // reposts once.
                if (toY == 0) {
                    setShelfEnabled(false);
                }
                if (ViewShelfHeadParent.this.getScrollY() == 0) {
                    ViewShelfHeadParent.this.finishDrag(true);
                }
            }
        }
    }

    public void onPageReady() {
    }

    public ViewShelfHeadParent(Context context) {
        super(context);
    }

    /**
     * 初始化触摸参数与头部偏移
     * 
     * @param context
     */
    public void init(final Context context) {
        // Compared with a velocity measured per 1000ms, so this is 600dp per second.
        flingThreshold = Util.dipToPixel2(context, 600);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mode = MODE_DEFAULT;
        headHeight = BookSHUtil.getHeadLayoutHeight();
        // The layout params must already be attached and be FrameLayout params. The negative top
        // margin shifts this view up by the header height plus the default top padding.
        LayoutParams layoutParam = (LayoutParams) getLayoutParams();
        layoutParam.topMargin = -headHeight - getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!PluginRely.getActionDispatchSwitch() || !enabled) {
            return super.onInterceptTouchEvent(ev);
        }
        // The gesture checks that follow all read this freshly taken offset.
        scrollOffset = getScrollY();
        // 排除
        if (bookshelf.getBookShelfFragment() != null && bookshelf.getBookShelfFragment().isTouchBlocked()) {
            return false;
        }
        if (bookshelf.enterSelectMode) {
            return false; // 不允许
        }

        final int action = ev.getAction();
        // A new gesture clears any old drag, unless the header is open.
        if (action == MotionEvent.ACTION_DOWN && state != STATE_BOOK_OPEN)
            dragging = false;

        if ((action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) && state != STATE_BOOK_OPEN) {
            return this.dragging = false;
        } else {
            if (action == MotionEvent.ACTION_UP && state == STATE_BOOK_OPEN) {
                return false;
            }
            if (action != MotionEvent.ACTION_DOWN && dragging && state != STATE_BOOK_OPEN)// 拖动了
                return true;
            if (action == MotionEvent.ACTION_DOWN) {
                // A press while the content rests between closed and open (for example
                // mid-animation) stops the animation and takes the gesture, so the user can catch
                // it.
                if (scrollOffset != -headHeight && scrollOffset != 0) {
                    if (scrollAnimator != null)
                        scrollAnimator.cancel();
                    dragging = true;
                    return true;
                }
            }

            if (action != MotionEvent.ACTION_DOWN) {
                switch (action) {
                case MotionEvent.ACTION_MOVE: {
                    final float eY = ev.getY();
                    final float eX = ev.getX();
                    final float absY = Math.abs(eY - downY);
                    final float absX = Math.abs(eX - downX);

                    final float diff = eY - lastY;
                    final float sx = eX - lastX;// 沿x轴走向
                    final float absSD = Math.abs(diff);
                    final float absSX = Math.abs(sx);

                    if (state == STATE_BOOK_OPEN) {
                        // While open, any vertical move of 0.6 of the touch slop is taken, and
                        // mode marks the drag as starting from the open position.
                        if (absY >= touchSlop * 0.6f) {// 为了处理scroll滑动（很生硬）；低于某阈值不处理
                            lastY = eY;
                            lastX = eX;
                            mode = STATE_BOOK_OPEN; // 标识打开模式滑动
                            return true;
                        }
                        return false;
                    }
                    // 首先判断是滑竖直方向；排除已经处于状态中
                    if (diff < 0.0001f || absY <= touchSlop || absSD <= absSX * 0.8 || state == STATE_BOOK_OPEN) {
                        lastY = eY;
                        lastX = eX;
                        return false;
                    }
                    // If the grid can still scroll up, the move goes to the grid.
                    if (!isGridAtTop()) {
                        lastY = eY;
                        lastX = eX;
                        return false;
                    }

                    lastY = eY;
                    lastX = eX;
                    this.dragging = true;
                    this.headLayout.setBookStatus();
                    break;
                }
                } // switch
            } else { // down行为
                downY = lastY = ev.getY();
                downX = lastX = ev.getX();
                if (state == STATE_BOOK_OPEN) {
                    return false;// 不拖动；后续刷到根目录了
                }
                // A press with the grid at its top resets the header and the drag state, then
                // records the press point again.
                if (isGridAtTop()) {//刷新到根目录了 再次设置dowm
                    finishDrag(false);
                    downY = lastY = ev.getY();
                    downX = lastX = ev.getX();
                    this.dragging = false;
                }
            } // down行为
            return dragging;

        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // A press that begins on a screen edge is refused.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
            return false;
        }
        // Created lazily and recycled in finishDrag, so each gesture after a finished drag gets a
        // new tracker.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }

        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(ev);
        }

        boolean handled = false;
        scrollOffset = getScrollY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (isGridAtTop()) {
                final float y = ev.getY();
                final float x = ev.getX();
                lastY = downY = y;
                lastX = downX = x;
                handled = true;
            } // 根项就绪
            break;
        case MotionEvent.ACTION_MOVE: {
            final float eY = ev.getY();
            final float eX = ev.getX();
            // True when the finger is below its press point.
            scrollingUp = (int) (eY - downY) > 0; // 滑动方向
            if (scrollOffset >= 0 && !scrollingUp) {
                dragging = false;
            }
            if ((dragging || isPulled()) && isInPullRange()) {
                dragBy(ev);
                // lastY only moves once the scaled step is at least one pixel, so small moves add
                // up instead of being lost: a 1px move gives 0 and keeps lastY, while 2px gives 1
                // and advances it.
                if ((int) ((int) (eY - lastY) / DRAG_RATIO) != 0) {
                    lastY = eY;
                }
                lastX = eX;
                handled = true;
            } else {
                if ((dragging || isPulled()) && !isInPullRange()) {
                    // Past the pull range, the header stays at full translation.
                    headLayout.setTranslation(1.0f);
                }
                lastY = eY;
                lastX = eX;
                handled = false;
            }
        }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_OUTSIDE:
            if (mVelocityTracker != null) {
                mVelocityTracker.computeCurrentVelocity(1000);
                velocityY = (int) mVelocityTracker.getYVelocity();
            }
            // The finger ended above its press point while the content is pulled but still short
            // of 4/5 of the header, so it snaps closed.
            if (!scrollingUp && dragging && isPulled() && isOpeningRange()) {// 在打开范围之giveup
                scrollingUp = false;
                animateScrollTo(0);
                return true;

            } else if ((headLayout.getStatus() == ViewHeadLayout.HeadStatus.STATUS_DEFAULT)) { // 打开后下滑不足giveup
                scrollingUp = false;
                animateScrollTo(0);
                return true;
            }

            // A downward fling faster than flingThreshold, or a slow release after progress
            // reached 1, opens the header.
            if ((velocityY > flingThreshold || (scrollingUp && dragging && isPulled() && isProgressComplete())) && enabled) {
                scrollingUp = false;
                state = STATE_BOOK_OPEN;
                mode = STATE_BOOK_OPEN;
                animateScrollTo(-headHeight);
                return true;
            } else if (dragging || isPulled()) {
                dragging = false;
                scrollingUp = false;
                // Already open: it stays where it is and only the drag ends.
                if (state != STATE_BOOK_OPEN) {
                    animateScrollTo(0); // 不被打开，回到0
                }
                return true;
            }
            scrollingUp = false;
            break;
        }
        return handled;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Clamps y to -headHeight..0, so no caller can scroll below the open position or above the
        // closed one.
        if (y > 0)
            y = 0;
        else if (y < -headHeight)
            y = -headHeight;

        if (y != getScrollY() || forceScroll) {
            forceScroll = false;
            super.scrollTo(x, y);

            headLayout.onProgress(Math.abs(y * 1.0f / headHeight));
            float heightOffset = Math.abs(getScrollY());
            // The first fifth of the pull gives no progress. With headHeight 300 the threshold is
            // 60, so progress = (h - 60) / 120: it reaches 1 at h = 180 and 2 when fully open.
            if (heightOffset > headHeight * 4 / 20) {
                progress = (heightOffset - headHeight * 4 / 20) / ((headHeight - headHeight * 4 / 20) / 2);
            } else {
                progress = 0;
            }
            headLayout.setTranslation(Math.abs(y * 1.0f / headHeight));
            if (scrollListener != null)
                scrollListener.onScrolled(Math.abs(y * 1.0f / headHeight));
        }
    }

    private boolean dragBy(MotionEvent ev) {
        final int dyTotal;
        // This is the offset before this step; the state checks below use it.
        int scrollY = scrollOffset;
        if (mode != STATE_BOOK_OPEN) {
            // dyTotal is the scaled distance from the press point to the previous position. In
            // open mode it is counted from -headHeight without scaling.
            dyTotal = Math.round((downY - lastY) / DRAG_RATIO);
        } else {
            dyTotal = Math.round(-headHeight + (downY - lastY));
        }

        final int dy = (int) (ev.getY() - lastY);// 每次nowY-lastY

        // Predicts the next offset so it can be clamped: going past open pins it there, and going
        // past closed ends the drag and resets the header.
        int test = (int) (scrollY - (dy / DRAG_RATIO));
        if (test < -headHeight) {
            scrollTo(0, -headHeight);
        } else if (test > 0) {
            scrollTo(0, 0);
            finishDrag(true);
            setShelfEnabled(false);
            return false;
        } else {
            scrollBy(0, (int) (-dy / DRAG_RATIO));
        }

        if (scrollY == -headHeight && enabled) {
            state = STATE_BOOK_OPEN;

        } else if (scrollY > -headHeight) {
            state = STATE_IDLE;
        }

        if (dyTotal != 0) {
            // Example: headHeight 300 and a 500px pull give dyTotal = round(-500/1.6) = -313, and
            // 313 > 300 sets STATE_ARMED.
            if (state == STATE_IDLE && headHeight < Math.abs(dyTotal)) {
                state = STATE_ARMED;
                return true;
            } else if (state == STATE_ARMED && headHeight >= Math.abs(dyTotal)) {
                state = STATE_IDLE;
                return true;
            }
        }
        return scrollY == dyTotal ? false : true;
    }

    /**
     * The header goes back to zero translation and state goes to idle. The tracker is cleared to
     * null so onTouchEvent obtains a new one.
     */
    private void finishDrag(boolean animated) {
        headLayout.setTranslation(0);
        headLayout.onComplete();
        state = STATE_IDLE;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
    }

    /**
     * 仍在可拉取、打开的坐标范围内
     * 
     * @return
     */
    private boolean isInPullRange() {
        // Accepts offsets from -1.5 times headHeight up to 0: with headHeight 300, that is
        // -450..0.
        if (scrollOffset < -headHeight * 1.5f || scrollOffset > 0)
            return false;
        return true;
    }

    private boolean isProgressComplete() {
        if (progress < 1) {
            return false;
        }
        return true;
    }

    /**
     * 切换到打开图书状态的边界
     */
    private boolean isOpeningRange() {
        // True only strictly between -4/5 of headHeight and 0: with headHeight 300, that is -240 <
        // offset < 0.
        if (scrollOffset <= -headHeight * 4 / 5 || scrollOffset >= 0)
            return false;
        return true;
    }

    public void setGridView(ViewGridBookShelf bookshelf) {
        this.bookshelf = bookshelf;
    }

    public ViewShelfHeadParent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewHeadLayout getHeadLayout() {
        return headLayout;
    }

    public void setHeadLayout(ViewHeadLayout headLayout) {
        this.headLayout = headLayout;
    }

    public final int getHeadHeight() {
        return headHeight;
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public final void animateScrollTo(int toY) {
        if (scrollAnimator != null)
            scrollAnimator.cancel();

        // Starts from scrollOffset as last captured by touch handling; if that already equals toY,
        // nothing is posted.
        final int fromY = scrollOffset;
        if (fromY == toY)
            return;

        scrollAnimator = new ScrollRunnable(handler, fromY, toY);
        handler.post(scrollAnimator);
    }

    public void setHeadDimmed(boolean isdimmed) {
        if (headLayout != null) {
            // true makes the header opaque and touchable; false sets 45% alpha and makes the
            // header swallow every touch.
            if (isdimmed) {
                headLayout.setAlpha(1f);
                headLayout.setInterceptTouch(false);
            } else {
                headLayout.setAlpha(0.45f);
                headLayout.setInterceptTouch(true);
            }
        }
    }

    /**
     * Static entry point to the private finishDrag for callers outside this class.
     */
    public static void finishDragFor(ViewShelfHeadParent viewShelfHeadParent,
            boolean dummy) {
        viewShelfHeadParent.finishDrag(dummy);
    }

    public interface ScrollListener {
        /**
         * Receives the absolute scroll divided by headHeight, which lies in 0..1 after clamping.
         */
        public abstract void onScrolled(float scrollRate);
    }

}
