/*
 * Pull-to-refresh layout that stops intercepting a gesture once it turns out to be mostly
 * sideways. On DOWN it records the start point and clears the flag; each MOVE compares the
 * distance travelled along each axis. The first time the horizontal travel passes the touch slop
 * and exceeds the vertical, the flag is set and the rest of the gesture is left to the children.
 * Everything else falls through to the parent's interception logic.
 */
package android.support.extend.swipeRefreshLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * MultiSwipeRefreshLayout that stays "numb" to mostly horizontal drags, so sideways swipes in a
 * web page (banners, pagers) are not taken as a pull to refresh.
 */
public class NumbSwipeRefreshLayout extends MultiSwipeRefreshLayout {

    public int mTouchSlop;
    public float mDownX;
    public float mDownY;
    /**
     * Set once per gesture and cleared only by the next ACTION_DOWN.
     */
    public boolean mHorizontalDrag;

    public NumbSwipeRefreshLayout(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public NumbSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mHorizontalDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once sideways, every later move of this gesture is passed to the children
                // without asking the parent.
                if (mHorizontalDrag) {
                    return false;
                }
                float dx = Math.abs(ev.getX() - mDownX);
                float dy = Math.abs(ev.getY() - mDownY);
                // E.g. with a slop of 16 px, dx 20 and dy 5 is horizontal; dx 20 and dy 25 goes to
                // the parent as a vertical pull.
                if (dx > mTouchSlop && dx > dy) {
                    mHorizontalDrag = true;
                    return false;
                }
                break;
            default:
                break;
        }
        // DOWN must reach the parent too so it can start tracking a vertical pull.
        return super.onInterceptTouchEvent(ev);
    }
}
