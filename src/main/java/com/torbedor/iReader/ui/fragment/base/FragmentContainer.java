/*
 * Provides a FrameLayout base for fragment containers that runs queued one-shot pre-draw listeners
 * just before its children draw. Subclasses supply content updates, loading and enabled states, a
 * mode value and a readiness check.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;

public abstract class FragmentContainer extends FrameLayout {
    /**
     * One-shot queue: each listener added here runs at most once, at the next dispatchDraw.
     */
    public ArrayList<ViewTreeObserver.OnPreDrawListener> preDrawListeners = new ArrayList<ViewTreeObserver.OnPreDrawListener>();

    public FragmentContainer(Context context) {
        super(context);
    }

    public FragmentContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FragmentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addPreDrawListener(ViewTreeObserver.OnPreDrawListener listener) {
        preDrawListeners.add(listener);
    }

    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    public void removePreDrawListener(ViewTreeObserver.OnPreDrawListener listener) {
        // ArrayList.remove(Object) removes only the first equal entry, so a listener added twice
        // stays queued once.
        preDrawListeners.remove(listener);
    }


    @Override
    public void dispatchDraw(Canvas canvas) {
        // dispatch pre-draw listener
        while (preDrawListeners.size() > 0) {
            // Listeners are taken from the end, so the last added runs first; adding A then B runs
            // B, then A. The onPreDraw return value is ignored and drawing always proceeds. A
            // listener queued during this loop also runs before this draw.
            ViewTreeObserver.OnPreDrawListener listener = preDrawListeners.remove(preDrawListeners.size() - 1);
            listener.onPreDraw();
        }
        super.dispatchDraw(canvas);
    }

    public abstract void updateContent();

    public abstract void setLoading(boolean isLoading);

    public abstract void setFragmentEnabled(boolean enabled);

    public abstract int getMode();

    public abstract boolean isReady();

}
