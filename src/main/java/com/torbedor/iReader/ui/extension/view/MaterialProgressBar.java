/*
 * Hosts a MaterialProgressDrawable as its background and registers itself as the drawable's
 * callback, so the drawable's invalidateSelf redraws this view. Spinning begins only through
 * startProgressAnim. Hiding or detaching the view stops the drawable, which also resets its arc.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 转圈加载：用 MaterialProgressDrawable 画，显示时转动，隐藏即停
 */
public class MaterialProgressBar extends View {

    public MaterialProgressDrawable progressDrawable;

    public MaterialProgressBar(Context context) {
        this(context, null);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressDrawable = new MaterialProgressDrawable(context);
        progressDrawable.setCallback(this);
        setBackground(progressDrawable);
    }

    public void startProgressAnim() {
        progressDrawable.start();
    }

    public void stopProgressAnim() {
        progressDrawable.stop();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE) {
            stopProgressAnim();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopProgressAnim();
        super.onDetachedFromWindow();
    }
}
