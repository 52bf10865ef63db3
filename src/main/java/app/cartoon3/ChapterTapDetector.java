/*
 * Turns raw touch events into page-turn taps and double taps for the comic reader. setViewSize
 * must run before taps are classified, because it defines the central zone. A first tap released
 * within the long-press timeout, without moving past moveSlop, is posted as a delayed message
 * (what 910021) that names the previous, middle or next zone. A second down within
 * doubleTapInterval cancels that pending message, and if its release lands near the first tap, the
 * listener's onDoubleTap is called.
 */
package app.cartoon3;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.torbedor.iReader.app.APP;

import app.view.SizeListener;

/**
 * 点击区域事件处理器
 */
public class ChapterTapDetector {

    public Rect zoneRect;
    public long longPressTimeout;
    /**
     * Sum of distances from the down point over every move event since the last down, compared
     * with moveSlop.
     */
    public int moveDistance;
    public int moveSlop;
    public int viewWidth;
    public int viewHeight;
    public int downX, downY;
    public boolean pressed;

    public int tapCount;
    public long lastClickTime;
    /**
     * Uptime of the latest down. lastClickTime instead holds the down that opened the current tap
     * pair.
     */
    public long lastTapTime;
    public long doubleTapInterval;
    public int firstTapX, firstTapY;
    public int touchSlop;

    public SizeListener listener;
    /**
     * Delay before a single tap acts, which gives a following down the chance to cancel it.
     */
    public static final long DELAY_MILLIS = 150l;

    public ChapterTapDetector(int moveSlop, long interval, int slop) {
        this.moveSlop = moveSlop;
        this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
        this.zoneRect = new Rect();
        this.doubleTapInterval = interval;
        this.touchSlop = slop;
    }

    public void setListener(SizeListener listener) {
        this.listener = listener;
    }

    public void cancelPending() {
        // Drops the pending single-tap message, if any.
        APP.removeMessage(910021);
    }

    // 按点击位置延迟发送消息：910022 上一页区域，910023 中间区域，910024 下一页区域
    private void scheduleTap(int x, int y) {
        int msgType;
        // Portrait: left of the zone, or above it within its horizontal span, counts as previous.
        // Any other point outside the zone counts as next. Example 1080x1920: (500, 100) is
        // previous and (800, 100) is next.
        if (viewWidth < viewHeight) { // 竖屏
            if (zoneRect.contains(x, y)) {
                msgType = 910023;
            } else if (x < zoneRect.left || x < zoneRect.right && y < zoneRect.top) {
                msgType = 910022;
            } else {
                msgType = 910024;
            }
        } else { // 横屏
            // Landscape: only the band above the zone is previous. The zone reaches the bottom
            // edge, so the side strips below its top count as next.
            if (zoneRect.contains(x, y)) {
                msgType = 910023;
            } else if (y < zoneRect.top) {
                msgType = 910022;
            } else {
                msgType = 910024;
            }
        }

        APP.sendMessageDelay(910021, msgType, DELAY_MILLIS);
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        if (width < height) { // 竖屏：屏幕中间区域是正常点击
            // Example 1080x1920: the zone is x 360 to 720 and y 480 to 1440. For 1920x1080 it is x
            // 480 to 1440 and y 360 to 1080.
            zoneRect.left = width / 3;
            zoneRect.right = width - zoneRect.left;
            zoneRect.top = height / 4;
            zoneRect.bottom = height - zoneRect.top;
        } else {// 横屏：屏幕中间偏下的位置是正常点击
            zoneRect.left = width / 4;
            zoneRect.right = width - zoneRect.left;
            zoneRect.top = height / 3;
            zoneRect.bottom = height;
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean done = false;

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                cancelPending();
                downX = (int) event.getX();
                downY = (int) event.getY();
                pressed = true;
                long now = SystemClock.uptimeMillis();
                // A new sequence starts if the last down was too long ago or the previous gesture
                // moved too far. Otherwise this down continues a multi-tap and is reported as
                // consumed.
                if (now - lastTapTime > doubleTapInterval || moveDistance > moveSlop) {
                    lastClickTime = now;
                    tapCount = 1;
                    firstTapX = downX;
                    firstTapY = downY;
                } else {
                    // An even count means this down opens a new pair. For example, a third quick
                    // tap restarts the pair's timer and anchor position.
                    if ((tapCount % 2) == 0) {
                        lastClickTime = now;
                        firstTapX = downX;
                        firstTapY = downY;
                    }
                    tapCount++;
                    done = true;
                }
                lastTapTime = now;
                moveDistance = 0;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger makes this gesture a non-tap.
                pressed = false;
            }
            break;
            case MotionEvent.ACTION_MOVE:
                // Each move adds the whole distance from the down point, not the step since the
                // last move, so a drag passes moveSlop quickly.
                moveDistance += Math.hypot(event.getX() - downX, event.getY() - downY);
                break;
            case MotionEvent.ACTION_UP: {
                do {
                    if (pressed) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        if (moveDistance > moveSlop) {
                            pressed = false;
                        }
                        long now = SystemClock.uptimeMillis();
                        // Only the first tap of a sequence, released before the long-press timeout
                        // and not moved too far, is scheduled as a single tap.
                        if (pressed && now - lastTapTime < longPressTimeout && tapCount == 1) {
                            scheduleTap(x, y);
                        }
                    }
                    long now = SystemClock.uptimeMillis();
                    // A double tap fires on the up of an even-numbered tap within
                    // doubleTapInterval of the pair's first down, when the up lies within
                    // touchSlop of that down on both axes.
                    if (now - lastClickTime < doubleTapInterval && tapCount % 2 == 0) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        if (Math.abs(firstTapX - x) < touchSlop && Math.abs(firstTapY - y) < touchSlop) {
                            if (listener != null) {
                                listener.onDoubleTap(x, y);
                            }
                        }
                    }
                } while (false);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
            default:
                break;
        }
        return done;
    }

    public void reset() {
        // Clears only the pressed flag; tap counts and times stay as they are.
        pressed = false;
    }
}
