/*
 * Shows a floating copy of a book cover that a bookshelf grid moves during a drag. The grid calls
 * prepare before each drag and passes touch events to handleDragEvent, which moves the copy or
 * reports move and release to the touch and motion listeners. It calls animateTo to fly the copy
 * to a place, and release ends the drag. Position and scale live in mX, mY and mScale and take
 * effect only in onDraw, which translates and scales the canvas around the drawable. The public
 * settling and pendingDrop flags decide whether touches move the copy, retarget a running
 * animation or are ignored.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import reader.callback.MotionListener;
import reader.callback.ReaderEventListener;
import reader.callback.TouchListener;
import reader.callback.ValueListener;

/**
 * 拖动中的书籍副本: 画在弹出窗口里, 跟随手指, 由书架网格驱动它的动画.
 * 图片的 bounds 以拖动点为原点 (由调用方设置), 这里只做平移和缩放.
 */
public class BookDragView extends ImageView {

    public interface HideListener {
        void onHide();
    }

    public static final int STATE_DRAGGING = 0;
    public static final int STATE_RELEASED = 1;

    /** 落下 (飞回/合并) 动画进行中, 手势不再移动它 */
    public boolean settling;
    /** 抬起动画未结束 */
    public boolean pendingDrop;
    /** release 时是否先淡出 */
    public boolean fadeEnabled = true;
    /** 已被放回书架 */
    public boolean isDropped;
    /** 已切到悬停缩放, 防止每次移动都重复起动画 */
    public boolean enlarged;

    private Drawable mDrawable;
    private float mX;
    private float mY;
    private float mScale = 1.0f;
    private int mState = STATE_DRAGGING;
    /**
     * Makes onDraw report TYPE_FIRST only once. It is cleared by prepare and by each new drawable.
     */
    private boolean mFirstDrawReported;
    /**
     * The Y and event time of the previous handled touch event, handed to the touch listener along
     * with the next one.
     */
    private float mLastY;
    private long mLastTime;
    /**
     * The end point of the running animation, kept in fields so handleDragEvent can move it while
     * the animation runs.
     */
    private float mTargetX;
    private float mTargetY;

    private ValueAnimator mAnimator;
    private ReaderEventListener mEventListener;
    private TouchListener mTouchListener;
    private MotionListener mMotionListener;
    private ValueListener mValueListener;
    private HideListener mHideListener;

    public BookDragView(Context context) {
        super(context);
    }

    public BookDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 新一次拖动前复位 */
    public void prepare() {
        // Cancelling first keeps a leftover animation from writing position or firing an end event
        // into the new drag.
        cancelAnimation();
        mState = STATE_DRAGGING;
        settling = false;
        pendingDrop = false;
        fadeEnabled = true;
        isDropped = false;
        enlarged = false;
        mFirstDrawReported = false;
        mScale = 1.0f;
        // Also stops a fade started by an earlier release, whose end action would otherwise clear
        // the drawable and reset alpha later.
        animate().cancel();
        setAlpha(1.0f);
        setVisibility(View.VISIBLE);
    }

    public void setState(int state) {
        mState = state;
    }

    public void setReaderEventListener(ReaderEventListener listener) {
        mEventListener = listener;
    }

    public void setTouchListener(TouchListener listener) {
        mTouchListener = listener;
    }

    public void setMotionListener(MotionListener listener) {
        mMotionListener = listener;
    }

    public void setValueListener(ValueListener listener) {
        mValueListener = listener;
    }

    public void setHideListener(HideListener listener) {
        mHideListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // 不交给 ImageView, 否则它会按自己的规则改写 bounds
        mDrawable = drawable;
        mFirstDrawReported = false;
        invalidate();
    }

    @Override
    public Drawable getDrawable() {
        return mDrawable;
    }

    /**
     * 从 (fromX, fromY, fromScale) 动到 (toX, toY, toScale). 开始时报告 (1, code, extra),
     * 结束时报告 (2, code, extra).
     */
    public void animateTo(final float fromX, float toX, final float fromY, float toY,
                          final float fromScale, final float toScale, long duration,
                          final int code, final int extra) {
        // Because the previous animator is cancelled first, its end event is not reported, since
        // mCanceled suppresses it.
        cancelAnimation();
        mTargetX = toX;
        mTargetY = toY;
        mX = fromX;
        mY = fromY;
        mScale = fromScale;
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Start values are captured, but the targets are read from mTargetX/mTargetY on
                // every frame, and scale uses the fixed toScale. Example: from (0, 0) to (100,
                // 200) at t = 0.5 gives (50, 100). If the target moves to (120, 200) at that
                // point, the same t gives (60, 100).
                float t = (Float) animation.getAnimatedValue();
                mX = fromX + (mTargetX - fromX) * t;
                mY = fromY + (mTargetY - fromY) * t;
                mScale = fromScale + (toScale - fromScale) * t;
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean mCanceled;

            @Override
            public void onAnimationStart(Animator animation) {
                if (mEventListener != null) {
                    mEventListener.onReaderEvent(ReaderEventListener.EVENT_ANIMATION_START, code, extra);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // ValueAnimator.cancel also calls onAnimationEnd, so this flag keeps a cancelled
                // run from reporting EVENT_ANIMATION_END.
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // cancelAnimation clears mAnimator before cancelling, so this check keeps an old
                // animator that is finishing from clearing a newer one's reference.
                if (mAnimator == animator) {
                    mAnimator = null;
                }
                if (!mCanceled && mEventListener != null) {
                    mEventListener.onReaderEvent(ReaderEventListener.EVENT_ANIMATION_END, code, extra);
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    /**
     * 书架网格转来的触摸事件 (窗口坐标). 移动时跟随手指并报告 1, 抬起报告 2;
     * 手势被系统取消时隐藏自己并报告 onHide.
     */
    public void handleDragEvent(MotionEvent ev) {
        // While settling, no event is handled and mLastY/mLastTime are not updated.
        if (settling) {
            return;
        }
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (mState == STATE_RELEASED) {
                    break;
                }
                // If pendingDrop is set but no animator is running, the copy follows the finger
                // directly like a normal move.
                if (pendingDrop && mAnimator != null) {
                    // 抬起动画还在走: 让它落在手指下
                    mTargetX = x;
                    mTargetY = y;
                } else {
                    mX = x;
                    mY = y;
                    invalidate();
                }
                // While a drop is pending, the finger still steers the copy but the listeners hear
                // nothing.
                if (!pendingDrop) {
                    if (mMotionListener != null) {
                        mMotionListener.onMotion(MotionListener.ACTION_DRAG_MOVE, ev);
                    }
                    if (mTouchListener != null) {
                        mTouchListener.onTouch(TouchListener.ACTION_DRAG_MOVE, ev, mLastY, mLastTime);
                    }
                }
                break;
            // The hide path runs even in STATE_RELEASED, because the state check only guards the
            // up branch.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (mHideListener != null) {
                    cancelAnimation();
                    setVisibility(View.INVISIBLE);
                    mHideListener.onHide();
                    break;
                }
                // 没有人接手隐藏时按抬起处理
            case MotionEvent.ACTION_UP:
                // Once released, a later up, or a cancel that fell through, reports nothing.
                if (mState == STATE_RELEASED) {
                    break;
                }
                if (mMotionListener != null) {
                    mMotionListener.onMotion(MotionListener.ACTION_DRAG_RELEASE, ev);
                }
                if (mTouchListener != null) {
                    mTouchListener.onTouch(TouchListener.ACTION_DRAG_RELEASE, ev, mLastY, mLastTime);
                }
                break;
            default:
                break;
        }
        // Recorded for every event that reaches the switch, including ignored ones, so listeners
        // get the previous event's values.
        mLastY = y;
        mLastTime = ev.getEventTime();
    }

    /** 拖动结束: 停掉动画, 断开监听, 放掉图片 */
    public void release() {
        // Listeners are dropped before the fade, so neither the cancelled animation nor later
        // touches reach them.
        cancelAnimation();
        mEventListener = null;
        mTouchListener = null;
        mMotionListener = null;
        mValueListener = null;
        mHideListener = null;
        settling = false;
        pendingDrop = false;
        // The fade runs only when the view is shown, and the drawable stays drawn during it before
        // being cleared, with alpha restored for reuse. Otherwise the drawable is cleared at once.
        if (fadeEnabled && isShown()) {
            animate().alpha(0f).setDuration(AbsViewGridBookShelf.animDurationShort).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mDrawable = null;
                    setAlpha(1.0f);
                }
            }).start();
        } else {
            mDrawable = null;
            invalidate();
        }
    }

    private void cancelAnimation() {
        // mAnimator is cleared before cancel so the animator's end callback sees that it no longer
        // owns the field.
        ValueAnimator animator = mAnimator;
        mAnimator = null;
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // ImageView's own drawing is not used. Only mDrawable is painted, with its own bounds
        // placed relative to the translated origin.
        Drawable drawable = mDrawable;
        if (drawable == null) {
            return;
        }
        canvas.save();
        canvas.translate(mX, mY);
        canvas.scale(mScale, mScale);
        drawable.draw(canvas);
        canvas.restore();
        if (!mFirstDrawReported) {
            mFirstDrawReported = true;
            // 副本已经画出来了, 原图标可以藏起来
            if (mValueListener != null) {
                mValueListener.onValueChanged(ValueListener.TYPE_FIRST);
            }
        }
    }
}
