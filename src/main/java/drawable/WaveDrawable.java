/*
 * Draws two filled sine waves along the bottom of its bounds, the back one shifted half a period
 * and drawn at half the front alpha. While running, each draw schedules run() about 16 ms later;
 * run advances the phase and invalidates, which triggers the next draw, so the animation continues
 * only while the drawable keeps being drawn. stop clears the flag and cancels the pending step,
 * and start sets the flag and invalidates to restart the loop.
 */
package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * 头部背景上的水波：底部两层相位错开的正弦波，用给定颜色（后一层半透明）缓慢平移。
 * 创建后即在绘制时运动，stop() 停在当前相位，start() 继续。
 */
public class WaveDrawable extends Drawable implements Animatable, Runnable {
    private static final long FRAME_DELAY = 16;
    /** 每帧相位增量（弧度） */
    private static final float PHASE_STEP = 0.05f;

    public final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public float phase;
    public boolean running = true;

    public WaveDrawable(int color) {
        frontPaint.setColor(color);
        backPaint.setColor(color);
        // Half the colour's alpha, e.g. an opaque colour gives 127.
        backPaint.setAlpha(Math.min(255, frontPaint.getAlpha()) / 2);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        // The amplitude is 1/16 of the height and the midline sits two amplitudes above the
        // bottom, e.g. height 160 gives amplitude 10 and a wave spanning bottom-30 to bottom-10.
        float amplitude = bounds.height() / 16f;
        float baseY = bounds.bottom - amplitude * 2;
        // Back layer first, so the front layer paints over it.
        drawWave(canvas, bounds, baseY, amplitude, phase + (float) Math.PI, backPaint);
        drawWave(canvas, bounds, baseY, amplitude, phase, frontPaint);
        if (running) {
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    }

    private void drawWave(Canvas canvas, Rect bounds, float baseY, float amplitude, float wavePhase, Paint paint) {
        path.reset();
        path.moveTo(bounds.left, bounds.bottom);
        float width = bounds.width();
        // Steps of 4 px across one full period, so x = 0 and x = width land on the same height and
        // the wave meets itself at the edges.
        for (int x = 0; x <= width; x += 4) {
            double angle = 2 * Math.PI * x / width + wavePhase;
            path.lineTo(bounds.left + x, baseY + (float) (amplitude * Math.sin(angle)));
        }
        path.lineTo(bounds.right, bounds.bottom);
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public void run() {
        // 0.05 rad per step is about 126 steps per cycle, roughly 2 s at 16 ms per frame.
        phase += PHASE_STEP;
        // Wrapping keeps the phase within one period so the float stays small.
        if (phase > 2 * Math.PI) {
            phase -= 2 * Math.PI;
        }
        invalidateSelf();
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        frontPaint.setAlpha(alpha);
        // The back layer stays at half the given alpha, e.g. 200 gives 100.
        backPaint.setAlpha(alpha / 2);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        frontPaint.setColorFilter(colorFilter);
        backPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the area above the waves is not painted.
        return PixelFormat.TRANSLUCENT;
    }
}
