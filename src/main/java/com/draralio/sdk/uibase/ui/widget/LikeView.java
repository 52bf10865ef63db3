/*
 * A FrameLayout that turns touches into single-tap and double-tap callbacks through a
 * GestureDetector. A single tap is reported only after the double-tap timeout passes with no
 * second tap, so a double tap never also fires a single click. The listener may be null, in which
 * case gestures are still consumed but nothing is reported.
 */
package com.draralio.sdk.uibase.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 区分单击与双击的容器(双击点赞); 手势经 OnGestureListener 交给使用方
 */
public class LikeView extends FrameLayout {

    public interface OnGestureListener {
        void onSingleClick();

        void onDoubleClick();
    }

    private OnGestureListener mListener;
    private final GestureDetector mDetector;

    public LikeView(Context context) {
        this(context, null);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is required. Without it the detector never receives the
                // rest of the gesture, and no tap is detected.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mListener != null) mListener.onSingleClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mListener != null) mListener.onDoubleClick();
                return true;
            }
        });
    }

    public void setOnGestureListener(OnGestureListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super only runs for events the detector does not handle.
        return mDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
