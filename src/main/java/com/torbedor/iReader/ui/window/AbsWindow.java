/*
 * Base for overlay windows built on RelativeLayout: every constructor calls the overridable init,
 * which installs a touch listener feeding a GestureDetector whose onDown closes the window for
 * touches outside the subclass's contains area. Opening and closing are reported to a
 * ListenerWindow, either at once or, when animation is enabled, through the subclass's
 * onEnterAnimation and onCloseAnimation; mAnimationListener sends the close notice when a view
 * animation ends. adjustPadding reserves room for the navigation bar in immersive mode and applies
 * it as padding shortly after.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public abstract class AbsWindow extends RelativeLayout {

    /**
     * When false, close() notifies the listener without animating and onOpen skips
     * onEnterAnimation.
     */
    public boolean animationEnabled;
    public BaseGestureDetector gestureDetector;
    /**
     * Gates the touch listener: while true it consumes every touch.
     */
    public boolean focusEnabled;
    public LayoutInflater mInflater;
    public ListenerWindow listenerWindow;
    public ListenerWindowStatus listenerWindowStatus;
    /**
     * These padding values are read when adjustPadding's delayed task runs, not when it is posted.
     */
    public int paddingTop;
    public int paddingRight;

    public int paddingBottom;
    /**
     * 是否是沉浸模式，默认是false
     */
    public boolean isImmersive = false;
    public boolean noPaddingTop = false;
    /**
     * Makes adjustPadding skip the navigation-bar branch, which then zeroes all three paddings.
     */
    public boolean noPaddingBottom = false;

    public boolean mIsScreenPortrait = true;


    /**
     * Each constructor calls init, which subclasses override; the override runs before the
     * subclass's own field initializers.
     */
    public AbsWindow(Context context) {
        super(context);
        init(context);
    }

    public AbsWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AbsWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void addRoot(View root) {
        addView(root);
    }

    public void addRoot(View root, LinearLayout.LayoutParams layoutParams) {
        addView(root, layoutParams);
    }

    public long lastAdjustTime = 0;

    public void adjustPadding() {
        //500ms内的重复调用直接忽略
        long curTime = System.currentTimeMillis();
        // A call within 500 ms is dropped whole, including the effect of any isImmersive change
        // resetByMultiWindow made just before.
        if (curTime - lastAdjustTime < 500) {
            return;
        }
        lastAdjustTime = curTime;

        //仅在沉浸模式且有导航栏时为导航栏留出间距
        if (isImmersive && DeviceInfor.hasNavigationBar(getContext())&& APP.getCurrActivity() != null && !noPaddingBottom) {
            // Any requested orientation other than portrait, sensor portrait or unspecified sends
            // the bar height to the right padding and clears the bottom one.
            if (APP.getCurrActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && APP.getCurrActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT && APP.getCurrActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                paddingRight = DeviceInfor.getNavigationBarHeight(APP.getCurrActivity());
                paddingBottom = 0;
            } else {
                paddingRight = 0;
                View decorView = APP.getCurrActivity().getWindow().getDecorView();
                View bottomView = decorView.findViewById(android.R.id.navigationBarBackground);
                Rect objectRect = null;
                try {
                    // A failure to read mFrameOffsets is logged and leaves objectRect null.
                    objectRect = (Rect) Util.getField(decorView, "mFrameOffsets");
                } catch (Exception e) {
                    LOG.e(e);
                }

                // A positive bottom offset is used directly; failing that, the bar height is used
                // only with no navigationBarBackground view and an offset that is missing or
                // negative; in every other case paddingBottom keeps its previous value.
                if (objectRect != null && objectRect.bottom > 0 ) {
                    paddingBottom = objectRect.bottom;
                }  else if (bottomView == null && (objectRect == null || objectRect.bottom != 0) ){
                    paddingBottom = DeviceInfor.getNavigationBarHeight(APP.getCurrActivity());
                }
            }
        } else {
            paddingTop = 0;
            paddingRight = 0;
            paddingBottom =  0;
        }
        // Padding is applied 100 ms later using the fields' values at that time.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setPadding(0, paddingTop, paddingRight, paddingBottom);
            }
        },100);
    }

    public void build(int id) {
        setId(id);
        adjustPadding();
    }

    /**
     * With animation on, the listener is told only when the subclass's close animation finishes;
     * otherwise it is told now.
     */
    public void close() {


        if (animationEnabled) {
            onCloseAnimation();
        } else {
            if (listenerWindow != null) {
                listenerWindow.onClose(getId(), this);
            }
        }
    }

    public void closeWithoutAnimation() {
        if (listenerWindow != null) {
            listenerWindow.onClose(getId(), this);
        }
    }

    public void disableAnimation() {
        animationEnabled = false;
    }

    public void disableFocus() {
        focusEnabled = false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        return super.dispatchKeyEvent(e);
    }

    public void enableAnimation() {
        animationEnabled = true;
    }

    public void enableFocus() {
        focusEnabled = true;
    }

    public abstract boolean contains(float x, float y);

    public View getBottomView() {
        return null;
    }

    public ListenerWindowStatus getListenerWindowStatus() {
        return listenerWindowStatus;
    }

    public void init(Context context) {
        focusEnabled = true;
        mInflater = LayoutInflater.from(context);
        // The inflater is cloned for this context before use.
        mInflater = mInflater.cloneInContext(context);
        animationEnabled = true;
        gestureDetector = new BaseGestureDetector(new BaseSimpleOnGestureListener());
        // Returning true consumes the event before this view's own onTouchEvent runs; returning
        // false while focus is disabled lets it through.
        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (focusEnabled) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {

    }

    public void resetByMultiWindow(boolean isImmersive) {
        this.isImmersive = isImmersive;
        adjustPadding();
    }


    public boolean isEnableAnimation() {
        return animationEnabled;
    }

    public abstract void onCloseAnimation();

    /**
     * Attaches mAnimationListener so the listener learns of the close only when the animation
     * ends; a null view returns without notifying anyone.
     */
    public void onCloseAnimation(View v, Animation a) {
        if (v == null) {
            return;
        }
        a.setAnimationListener(mAnimationListener);
        v.startAnimation(a);
    }

    public abstract void onEnterAnimation();

    public Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (listenerWindow != null) {
                listenerWindow.onClose(getId(), AbsWindow.this);
            }
        }
    };


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back closes the window through close(), so the animation flag applies.
            case KeyEvent.KEYCODE_BACK:
                close();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The listener is told of the open before any enter animation starts.
     */
    public void onOpen() {
        if (listenerWindow != null) {
            listenerWindow.onOpen(getId(), this);
        }
        if (animationEnabled) {
            onEnterAnimation();
        }
    }

    /**
     * Unlike onCloseAnimation(View, Animation), attaches no listener, so nothing is notified when
     * it ends.
     */
    public void onOpenAnimation(View v, Animation a) {
        if (v == null) {
            return;
        }
        v.startAnimation(a);
    }

    public void openWithoutAnimation() {
        if (listenerWindow != null) {
            listenerWindow.onOpen(getId(), this);
        }
    }

    public void setBackground(int resid) {
        setBackgroundResource(resid);
    }

    public void setListenerWindow(ListenerWindow listenerWindow) {
        this.listenerWindow = listenerWindow;
    }

    public void setListenerWindowStatus(ListenerWindowStatus listenerWindowStatus) {
        this.listenerWindowStatus = listenerWindowStatus;
    }

    public class BaseSimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        private BaseSimpleOnGestureListener() {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch outside contains, or a null event, closes the window; returning true keeps
            // the detector following the gesture.
            if (e != null) {
                if (!contains(e.getX(), e.getY())) {
                    close();
                }
            } else {
                close();
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    public class BaseGestureDetector extends GestureDetector {

        public BaseGestureDetector(OnGestureListener listener) {
            super(listener);

        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return super.onTouchEvent(ev);
        }
    }

}
