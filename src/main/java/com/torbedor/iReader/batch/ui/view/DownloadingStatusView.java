/*
 * Draws one download-state indicator: for most states a static icon centered in the view, and for
 * the downloading state an arrow that keeps sliding down into a bottom bar. setStatus picks the
 * icon and sets the downloading flag. onDraw reads that flag, starts the animator when needed and
 * swaps in the pause icon. Each animator frame goes through updateListener, which sets arrowY and
 * invalidates, so frames run animator, arrowY, onDraw. The animator is cancelled by setStatus for
 * any other state, by stopAnimation and on detach.
 */
package com.torbedor.iReader.batch.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;

public class DownloadingStatusView extends View {

    /**
     * These are the values setStatus accepts; STOPPED and any value outside this list fall back to
     * the waiting icon.
     */
    public static final int STATE_WAITING = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_STOPPED = 3;
    public static final int STATE_ERROR = 4;
    public static final int STATE_DOWNLOADED = 5;

    public Bitmap bottomBitmap;
    public Bitmap arrowBitmap;
    public Bitmap statusIcon;
    public Bitmap backgroundIcon;
    public Bitmap placeholderIcon;
    public ValueAnimator animator;
    public static final int ANIMATION_DURATION = 1200;
    public boolean reversed;
    /**
     * Top edge of the arrow in pixels, written only by updateListener and read by drawContent.
     */
    public int arrowY;
    public int status;
    public boolean downloading;
    public boolean pressed;

    public DownloadingStatusView(Context context) {
        super(context);
        init();
    }

    public DownloadingStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DownloadingStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * updateListener is declared below, but field initializers run before this constructor body,
     * so it is already set here. The closing setStatus call loads statusIcon before the first draw
     * needs it.
     */
    private void init() {
        arrowBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.icon_downloading_arrow);
        bottomBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.icon_downloading_bottom);
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(ANIMATION_DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(updateListener);
        setStatus(STATE_WAITING);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // drawContent starts the animator again on the next downloading draw after reattaching.
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    public void setBottomBitmap(Bitmap bottomBitmap) {
        this.bottomBitmap = bottomBitmap;
    }

    public void setArrowBitmap(Bitmap arrowBitmap) {
        this.arrowBitmap = arrowBitmap;
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            downloading = false;
        }
    }

    /**
     * Only true rebuilds the animator to run from 1 to 0, which moves the arrow upward; false just
     * records the flag and keeps the current animator. The new animator is not started here;
     * drawContent starts it on the next downloading draw.
     */
    public void setReversed(boolean reversed) {
        this.reversed = reversed;
        if (reversed) {
            if (animator != null) {
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(1, 0);
            animator.setDuration(ANIMATION_DURATION);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(updateListener);
        }
    }

    public void setStatusIcon(Bitmap statusIcon) {
        this.statusIcon = statusIcon;
    }

    public void startAnimation() {
        if (animator != null) {
            animator.start();
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        this.pressed = pressed;
        // postInvalidate rather than invalidate, so this redraw request may also come from a
        // non-UI thread.
        postInvalidate();
    }

    public void setStatus(int status) {
        this.status = status;
        int drawableId = R.drawable.icon_wait;
        downloading = false;
        switch (status) {
            case STATE_WAITING:
                break;
            case STATE_DOWNLOADING:
                downloading = true;
                break;
            case STATE_PAUSED:
                drawableId = R.drawable.icon_pause_light;
                break;
            case STATE_STOPPED:
                break;
            case STATE_ERROR:
                drawableId = R.drawable.icon_download_error;
                break;
            case STATE_DOWNLOADED:
                drawableId = R.drawable.icon_downloaded;
                break;
        }
        // Leaving the downloading state stops frame updates; arrowY keeps its last value until the
        // animator runs again.
        if (!downloading && animator != null) {
            animator.cancel();
        }
        statusIcon = VolleyLoader.getInstance().get(PluginRely.getAppContext(), drawableId);
        invalidate();
    }

    private void drawContent(Canvas canvas) {
        if (downloading) {
            if (!animator.isRunning()) {
                animator.start();
            }
            // statusIcon keeps this pause bitmap until setStatus loads another. Its height places
            // both the clip and the bar: a view height of 100 and an icon height of 40 give a clip
            // bottom of 50 + 20 - 5 = 65 and put the bar's bottom edge at 70.
            statusIcon = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.icon_pause);
            canvas.save();
            // clip so the falling arrow disappears behind the bottom bar
            canvas.clipRect(0, 15, getWidth(), (getHeight() / 2 + statusIcon.getHeight() / 2 - (statusIcon.getHeight() / 8)));
            canvas.drawBitmap(arrowBitmap, (getWidth() / 2 - arrowBitmap.getWidth() / 2), arrowY, null);
            canvas.restore();
            canvas.drawBitmap(bottomBitmap, (getWidth() / 2 - bottomBitmap.getWidth() / 2), (getHeight() / 2 + statusIcon.getHeight() / 2 - bottomBitmap.getHeight()), null);
        } else {
            canvas.drawBitmap(statusIcon, getWidth() / 2 - statusIcon.getWidth() / 2, getHeight() / 2 - statusIcon.getHeight() / 2, null);
        }
    }

    public ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (arrowBitmap == null || statusIcon == null) {
                return;
            }
            float percent = (Float) animation.getAnimatedValue();
            // With arrow height 20, view height 100 and icon height 40, arrowY runs from -20
            // (above the view) at 0 to -20 + 90 = 70 at 1, which is below the clip at 65, so the
            // arrow slides into the bar.
            arrowY = (int) (-arrowBitmap.getHeight() + (getHeight() / 2 + arrowBitmap.getHeight() + statusIcon.getHeight() / 2) * percent);
            invalidate();
        }
    };


}
