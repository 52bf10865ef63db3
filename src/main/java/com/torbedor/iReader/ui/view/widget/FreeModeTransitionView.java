/*
 * Paints a full-view cream background and a bold prompt line centred horizontally above the
 * middle, and, once the wave animation has produced a frame, a row of up to three dots under the
 * middle whose count steps with each completed wave cycle. Each start method builds a
 * ValueAnimator that writes one shared progress field and usually calls invalidate; the draw
 * helpers read those fields on the next frame, so values travel from animator callbacks to drawing
 * only through fields. onMeasure must run before drawing, because it caches the size, centre and
 * background bounds the helpers use. The listener hears onTransitionLoop from wave repeats and
 * onTransitionEnd when the finish fade ends.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

/**
 * 免费模式过渡动画视图
 * Free mode transition animation view with multi-layer animations
 */
public class FreeModeTransitionView extends View {

    // ==================== 常量定义 ====================
    /** 环形动画时长(ms) */
    public static final int RING_DURATION = 1500;
    /** 缩放动画时长(ms) */
    public static final int SCALE_DURATION = 1000;
    public static final int FADE_DURATION = 1000;
    /** 重复次数 */
    public static final int REPEAT_COUNT = 2;
    /**
     * Used in initView as the prompt text size in dp, which is converted to pixels there.
     */
    public static final int SMALL_ICON_SIZE = 20;
    /** 淡入延迟(ms) */
    public static final int FADE_START_DELAY = 2000;
    /** 短动画时长(ms) */
    public static final int SHORT_DURATION = 500;
    /** "即将进入免费畅读之旅" */
    public static final String PROMPT_TEXT = "即将进入免费畅读之旅";
    /** 完成动画时长(ms) */
    public static final int FINISH_DURATION = 500;
    /** 波浪动画时长(ms) */
    public static final int WAVE_DURATION = 500;

    // 各种尺寸常量 (dp转px)
    public static final int BUTTON_SIZE = Util.dipToPixel(PluginRely.getAppContext(), 64); // 64dp
    /**
     * Fills the whole view through backgroundDrawable, whose bounds are reset in every onMeasure.
     */
    public static final int BACKGROUND_COLOR = Color.parseColor("#FFFDEB");  // 奶白色背景
    /**
     * Added to the target X in drawRightIcon, so that icon ends nearer the right edge than it
     * starts.
     */
    public static final int SMALL_OFFSET = Util.dipToPixel(APP.getAppContext(), 4.33f);       // 4.33dp
    /**
     * Start X of the drawable in drawDotLeft, which slides from here to NEGATIVE_OFFSET.
     */
    public static final int MIN_OFFSET = Util.dipToPixel2(APP.getAppContext(), 5);        // 5dp
    /**
     * Diameter of each wave dot; drawWaveDots uses half of it, rounded down, as the radius.
     */
    public static final int DOT_SIZE = Util.dipToPixel2(APP.getAppContext(), 9);         // 9dp 波浪点大小
    public static final int CIRCLE_SIZE = Util.dipToPixel2(APP.getAppContext(), 10);      // 10dp
    public static final int MARGIN_SMALL = Util.dipToPixel2(APP.getAppContext(), 17);    // 17dp
    public static final int ICON_MEDIUM = Util.dipToPixel2(APP.getAppContext(), 20);     // 20dp
    /**
     * Clear space between the edges of neighbouring wave dots; drawWaveDots spaces dot centres
     * DOT_SIZE plus this apart.
     */
    public static final int CENTER_GAP = Util.dipToPixel2(APP.getAppContext(), 22);      // 22dp 中心间隙
    public static final int LEFT_OFFSET_B = Util.dipToPixel2(APP.getAppContext(), 23);  // 23dp
    public static final int MARGIN_LARGE = Util.dipToPixel2(APP.getAppContext(), 24);  // 24dp
    public static final int ICON_HEIGHT_G = Util.dipToPixel2(APP.getAppContext(), 27); // 27dp
    public static final int INSET_E = Util.dipToPixel2(APP.getAppContext(), 28);     // 28dp
    public static final int LEFT_START = Util.dipToPixel2(APP.getAppContext(), 33);  // 33dp
    public static final int OFFSET_G = Util.dipToPixel2(APP.getAppContext(), 35);    // 35dp
    /**
     * The prompt baseline is drawn this far above the vertical centre; drawTopRightIcon also uses
     * it as an X target.
     */
    public static final int TEXT_Y_OFFSET = Util.dipToPixel2(APP.getAppContext(), 40); // 40dp 文字Y偏移
    public static final int ICON_OFFSET = Util.dipToPixel2(APP.getAppContext(), 41); // 41dp
    public static final int RIGHT_MARGIN = Util.dipToPixel2(APP.getAppContext(), 51); // 51dp
    public static final int RIGHT_MARGIN_E = Util.dipToPixel2(APP.getAppContext(), 55); // 55dp
    public static final int ICON_BOX_SIZE = Util.dipToPixel2(APP.getAppContext(), 60);  // 60dp
    public static final int ICON_SIZE_LARGE = Util.dipToPixel2(APP.getAppContext(), 69); // 69dp
    public static final int ICON_SIZE_MEDIUM = Util.dipToPixel2(APP.getAppContext(), 63); // 63dp
    public static final int ICON_WIDTH = Util.dipToPixel2(APP.getAppContext(), 67);  // 67dp
    public static final int LARGE_ICON_SIZE = Util.dipToPixel2(APP.getAppContext(), 70); // 70dp
    public static final int BOTTOM_OFFSET = Util.dipToPixel2(APP.getAppContext(), 72); // 72dp
    public static final int MARGIN_X = Util.dipToPixel2(APP.getAppContext(), 75);    // 75dp
    public static final int WAVE_START_X = Util.dipToPixel2(APP.getAppContext(), 76); // 76dp
    public static final int BOTTOM_MARGIN = Util.dipToPixel2(APP.getAppContext(), 93); // 93dp
    public static final int WAVE_END_Y = Util.dipToPixel2(APP.getAppContext(), 102);  // 102dp
    public static final int ICON_MARGIN_X = Util.dipToPixel2(APP.getAppContext(), 104); // 104dp
    public static final int ICON_X_OFFSET = Util.dipToPixel2(APP.getAppContext(), 110); // 110dp
    public static final int TOP_MARGIN = Util.dipToPixel2(APP.getAppContext(), 122);  // 122dp
    public static final int DEFAULT_SIZE = Util.dipToPixel2(APP.getAppContext(), 123); // 123dp
    public static final int SPACING = Util.dipToPixel2(APP.getAppContext(), 133);     // 133dp
    public static final int SPACING_A = Util.dipToPixel2(APP.getAppContext(), 134);  // 134dp
    public static final int WAVE_BOTTOM = Util.dipToPixel2(APP.getAppContext(), 141); // 141dp
    public static final int RIGHT_EDGE = Util.dipToPixel2(APP.getAppContext(), 156); // 156dp
    public static final int BAR_Y = Util.dipToPixel2(APP.getAppContext(), 169);      // 169dp
    public static final int CIRCLE_Y = Util.dipToPixel2(APP.getAppContext(), 171);   // 171dp
    public static final int CIRCLE_END_Y = Util.dipToPixel2(APP.getAppContext(), 181); // 181dp
    public static final int ICON_START_Y = Util.dipToPixel2(APP.getAppContext(), 191); // 191dp
    public static final int WAVE_TOP = Util.dipToPixel2(APP.getAppContext(), 188);   // 188dp
    public static final int SEPARATION = Util.dipToPixel2(APP.getAppContext(), 199); // 199dp
    public static final int START_Y = Util.dipToPixel2(APP.getAppContext(), 211);    // 211dp
    public static final int BOTTOM_Y = Util.dipToPixel2(APP.getAppContext(), 218);   // 218dp
    public static final int BOTTOM_EDGE = Util.dipToPixel2(APP.getAppContext(), 233); // 233dp
    public static final int END_Y = Util.dipToPixel2(APP.getAppContext(), 236);      // 236dp
    public static final int START_Y_B = Util.dipToPixel2(APP.getAppContext(), 240);  // 240dp
    public static final int MAX_WIDTH = Util.dipToPixel2(APP.getAppContext(), 640);  // 640dp
    /**
     * Target X for drawDotLeft, so as linearProgress nears 1 the drawable's left edge moves left
     * of the view's left edge.
     */
    public static final int NEGATIVE_OFFSET = Util.dipToPixel2(APP.getAppContext(), 72) * -1; // -72dp 负偏移

    // ==================== 成员变量 ====================
    /** 上下文 */
    public Context context;
    /** 画笔 */
    public Paint paint;
    /** 文本宽度 */
    public float textWidth;
    /** 遮罩Drawable */
    public Drawable overlayDrawable;
    /** 环形Drawable数组 */
    public Drawable[] ringDrawables;

    // 各种图标Drawable
    public Drawable dotLeftDrawable, bottomIconDrawable, topIconDrawable, rightIconDrawable, bottomRightIconDrawable,
            leftLowerIconDrawable, bottomIcon2Drawable, topRightIconDrawable, backgroundDrawable;

    // 动画Animator对象
    /** 环动画 */
    public ValueAnimator ringAnimator;
    /** 缩放动画 */
    public ValueAnimator scaleAnimator;
    /** 进度动画 */
    public ValueAnimator progressAnimator;
    /** 淡入动画 */
    public ValueAnimator fadeAnimator;
    /** 波浪动画 */
    public ValueAnimator waveAnimator;
    /** 完成动画 */
    public ValueAnimator finishAnimator;

    // 动画值
    /** 环缩放比例 (1.0-20.0) */
    public float ringScale = 1.0f;
    /** 环旋转角度 */
    public float ringRotation = 0.0f;
    /** 线性进度 (0.0-1.0) */
    public float linearProgress = 0.0f;
    /** 脉冲进度 */
    public float pulseProgress = 0.0f;
    /** 环峰值 */
    public float ringPeak = 0.0f;
    /** 淡入进度 */
    public float fadeProgress = 0.0f;
    /** 波浪进度 */
    public float waveProgress = -1.0f;
    /** 波浪透明度 */
    public float waveAlpha = 1.0f;

    // 坐标和尺寸
    /** 视图宽度 */
    public int viewWidth;
    /** 视图高度 */
    public int viewHeight;
    /** 中心X */
    public int centerX;
    /** 中心Y */
    public int centerY;
    /** 最小尺寸 */
    public int minSize;
    /** 默认尺寸 */
    public int defaultSize;
    /** 按钮大小 */
    public int buttonSize;
    /** 图标底部 */
    public int iconBottom;
    /** 矩形缓存 */
    public Rect tempRect;
    /** 过渡监听器 */
    public TransitionListener transitionListener;
    /** 波浪动画次数 */
    public int waveRepeatCount = 0;

    /**
     * 过渡监听器接口
     */
    public interface TransitionListener {
        /** 过渡结束 */
        void onTransitionEnd();
        /** 过渡循环 */
        void onTransitionLoop();
    }

    /**
     * Code-only constructor; it passes null attributes down the chain so initView runs exactly
     * once, in the three-argument form.
     */
    public FreeModeTransitionView(Context context) {
        this(context, null);
    }

    public FreeModeTransitionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so the paint, text width, background and rect cache exist
     * before any measure or draw.
     */
    public FreeModeTransitionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * 初始化视图
     *
     * @param context 上下文
     */
    private void initView(Context context) {
        this.context = context;

        // One Paint serves both the text and every circle helper; each helper sets its own colour
        // and alpha before drawing because the previous call leaves its values behind.
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(Util.dipToPixel(context, SMALL_ICON_SIZE));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setAntiAlias(true);

        // Measured once, after size and typeface are set, and used by drawText to centre the text;
        // changing the text size later would also need this value measured again.
        textWidth = paint.measureText(PROMPT_TEXT);

        // Draws only inside its bounds, which stay empty until onMeasure sets them to the full
        // view.
        backgroundDrawable = new ColorDrawable(BACKGROUND_COLOR);

        // Reused by drawRings for every ring bound so no Rect is allocated per frame.
        tempRect = new Rect();
    }

    /**
     * 绘制环形动画
     *
     * @param canvas 画布
     * @param alpha  透明度
     */
    private void drawRings(Canvas canvas, int alpha) {
        int i;
        int left;
        int top;
        int right;
        int bottom;

        // 20 is the end value of scaleAnimator; once reached, only the second ring is drawn,
        // rotated by +ringRotation. Callers must have filled ringDrawables with at least two
        // entries.
        if (ringScale >= 20.0f) {
            Drawable drawable = ringDrawables[1];
            float cx = centerX;
            // The ring is a square centred on the view with side minSize × ringScale; for minSize
            // 1080 and scale 1 the bounds run from centre−540 to centre+540, and at scale 20 from
            // centre−10800 to centre+10800.
            float halfSize = (minSize * ringScale) / 2;
            left = (int) (cx - halfSize);
            float cy = centerY;
            top = (int) (cy - halfSize);
            right = (int) (cx + halfSize);
            bottom = (int) (cy + halfSize);
            tempRect.set(left, top, right, bottom);
            drawable.setBounds(tempRect);
            canvas.save();
            canvas.rotate(ringRotation, centerX, centerY);
            drawable.setAlpha(alpha);
            drawable.draw(canvas);
            canvas.restore();
            return;
        }

        for (i = 0; i < 2; i++) {
            Drawable drawable = ringDrawables[i];
            float cx = centerX;
            float halfSize = (minSize * ringScale) / 2;
            left = (int) (cx - halfSize);
            float cy = centerY;
            top = (int) (cy - halfSize);
            right = (int) (cx + halfSize);
            bottom = (int) (cy + halfSize);

            tempRect.set(left, top, right, bottom);
            drawable.setBounds(tempRect);
            canvas.save();
            // The two rings turn in opposite directions: the first by −ringRotation and the second
            // by +ringRotation, each about the view centre.
            canvas.rotate(i == 0 ? -ringRotation : ringRotation, centerX, centerY);
            drawable.setAlpha(alpha);
            drawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * 启动进度动画
     */
    private void startProgressAnimation() {
        // The isAnimating guard makes a repeat call while the animator is running a no-op, so
        // progress does not restart from 0.
        if (isAnimating(progressAnimator))
            return;

        linearProgress = 0.0f;
        progressAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // Two seconds, fixed here rather than taken from a constant.
        progressAnimator.setDuration(2000L);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // For a 0→1 float range the animated value equals the interpolated fraction, so
                // pulseProgress and linearProgress hold the same number on every frame.
                pulseProgress = valueAnimator.getAnimatedFraction();
                linearProgress = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                invalidate();
            }
        });

        progressAnimator.start();
    }

    /**
     * 取消淡入动画
     */
    private void cancelFadeAnimation() {
        cancelAnimator(fadeAnimator);
    }

    /**
     * 取消环动画
     */
    private void cancelRingAnimation() {
        cancelAnimator(ringAnimator);
    }

    /**
     * 取消缩放动画
     */
    private void cancelScaleAnimation() {
        cancelAnimator(scaleAnimator);
    }

    /**
     * 取消完成动画
     */
    private void cancelFinishAnimation() {
        cancelAnimator(finishAnimator);
    }

    /**
     * 取消波浪动画
     */
    private void cancelWaveAnimation() {
        cancelAnimator(waveAnimator);
    }

    /**
     * 取消进度动画
     */
    private void cancelProgressAnimation() {
        cancelAnimator(progressAnimator);
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancels all six animators so none of their update listeners keeps invalidating the view
        // after detach; cancelling a running finishAnimator also fires its onAnimationEnd, and
        // with it onTransitionEnd.
        super.onDetachedFromWindow();
        cancelRingAnimation();
        cancelScaleAnimation();
        cancelWaveAnimation();
        cancelFadeAnimation();
        cancelProgressAnimation();
        cancelFinishAnimation();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Drawn in order: background, then text at full opacity, then the dots over both.
        backgroundDrawable.draw(canvas);
        drawText(canvas, 255);

        // waveProgress starts at −1 and only becomes non-negative on the wave animator's first
        // update, so no dots are drawn before the wave starts.
        if (waveProgress >= 0.0f) {
            drawWaveDots(canvas, waveProgress);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is cached here for the draw helpers; centerX, centerY and minSize stay
        // 0 until the first measure.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
        // Used for ring size and drawDotLeft's base Y; for 1080×1920 this gives centerX 540,
        // centerY 960 and minSize 1080.
        minSize = Math.min(viewWidth, viewHeight);
        defaultSize = DEFAULT_SIZE;
        buttonSize = ICON_BOX_SIZE;
        // Rebuilt on each measure so the background keeps covering the view after a size change.
        backgroundDrawable.setBounds(0, 0, viewWidth, viewHeight);
    }

    /**
     * 取消Animator
     *
     * @param animator Animator对象
     */
    private void cancelAnimator(ValueAnimator animator) {
        // isRunning is false while an animator waits out its start delay and after it ends, so
        // only animators past their delay and still going are cancelled here.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    /**
     * 启动波浪动画
     */
    private void startWaveAnimation() {
        if (isAnimating(waveAnimator))
            return;

        // Set to −1 so the dots stay hidden until the new animator sends its first value.
        waveProgress = -1.0f;
        waveAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        waveAnimator.setDuration(WAVE_DURATION);
        waveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                waveProgress = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                invalidate();
            }
        });

        waveAnimator.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animator) {
            }

            public void onAnimationEnd(Animator animator) {
            }

            // Fires after each 500 ms cycle; onTransitionLoop is first sent on the 10th repeat,
            // about 5 s after start, and on every repeat after that. The counter is not cleared
            // when the wave restarts, so it carries on counting.
            public void onAnimationRepeat(Animator animator) {
                waveRepeatCount++;
                if (transitionListener != null && waveRepeatCount >= 10) {
                    transitionListener.onTransitionLoop();
                }
            }

            public void onAnimationStart(Animator animator) {
            }
        });

        waveAnimator.setStartDelay(0L);
        // With infinite repeat, this animator stops only when cancelled, for example in
        // onDetachedFromWindow.
        waveAnimator.setRepeatCount(ValueAnimator.INFINITE);
        waveAnimator.start();
    }

    /**
     * 启动环形动画
     */
    private void startRingAnimation() {
        if (isAnimating(ringAnimator))
            return;

        // ringPeak only ever rises inside the update listener, so it has to be reset here to start
        // each run from zero.
        ringPeak = 0.0f;
        ringRotation = 0.0f;

        // Five keyframes spread evenly over the cycle, so the value climbs from 0.5 to 1 in the
        // first quarter and then holds at 1; ringPeak records the highest value seen.
        ringAnimator = ValueAnimator.ofFloat(0.5f, 1.0f, 1.0f, 1.0f, 1.0f);
        ringAnimator.setDuration(RING_DURATION);
        ringAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                if (ringPeak < value) {
                    ringPeak = value;
                }
                // One full turn per cycle. REPEAT_COUNT 2 gives three cycles, 4.5 s in all; the
                // fraction resets on each repeat, so the angle jumps from 360 to 0, which draws
                // the same.
                ringRotation = valueAnimator.getAnimatedFraction() * 360.0f;
                invalidate();
            }
        });

        ringAnimator.setRepeatCount(REPEAT_COUNT);
        ringAnimator.start();
    }

    /**
     * 启动缩放动画
     */
    private void startScaleAnimation() {
        if (isAnimating(scaleAnimator))
            return;

        ringScale = 1.0f;

        // 1 → 20; drawOverlay stops at scale 5 and drawRings switches to one ring at 20.
        scaleAnimator = ValueAnimator.ofFloat(1.0f, 20.0f);
        scaleAnimator.setDuration(SCALE_DURATION);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ringScale = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                invalidate();
            }
        });

        scaleAnimator.setStartDelay(1000L);
        // The default AccelerateInterpolator squares the time fraction, so scale is 1 + 19t²; it
        // reaches 5 at t ≈ 0.459, about 459 ms after the 1000 ms delay.
        scaleAnimator.setInterpolator(new AccelerateInterpolator());
        scaleAnimator.start();
    }

    /**
     * 启动完成动画
     */
    private void startFinishAnimation() {
        if (isAnimating(finishAnimator))
            return;

        // Starts fully opaque so the dots fade from their current look down to invisible.
        waveAlpha = 1.0f;

        finishAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        finishAnimator.setDuration(FINISH_DURATION);
        finishAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // This listener does not call invalidate, so each new alpha appears on the next
                // frame requested elsewhere, such as by the running wave animator.
                waveAlpha = ((Float) valueAnimator.getAnimatedValue()).floatValue();
            }
        });

        finishAnimator.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animator) {
            }

            // Android also calls onAnimationEnd after cancel, so the listener hears
            // onTransitionEnd whether the fade finished or was cancelled.
            public void onAnimationEnd(Animator animator) {
                if (transitionListener != null) {
                    transitionListener.onTransitionEnd();
                }
            }

            public void onAnimationRepeat(Animator animator) {
            }

            public void onAnimationStart(Animator animator) {
            }
        });

        finishAnimator.start();
    }

    /**
     * 启动淡入动画
     */
    private void startFadeAnimation() {
        if (isAnimating(fadeAnimator))
            return;

        fadeProgress = 0.0f;

        fadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // 500 ms, fixed here; it runs after the 2 s delay set below.
        fadeAnimator.setDuration(500L);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                fadeProgress = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                invalidate();
            }
        });

        fadeAnimator.setStartDelay(FADE_START_DELAY);
        fadeAnimator.start();
    }

    /**
     * 判断动画是否正在运行
     *
     * @param animator Animator对象
     * @return 是否在运行
     */
    private boolean isAnimating(ValueAnimator animator) {
        // An animator that exists but is not running, because it ended or is still in its start
        // delay, is cancelled, and the method returns false so the caller builds a fresh one.
        if (animator != null && !animator.isRunning()) {
            animator.cancel();
            // This clears only the local parameter; the field still refers to the old animator
            // until the caller replaces it.
            animator = null;
        }
        return animator != null && animator.isRunning();
    }

    /**
     * 绘制遮罩
     *
     * @param canvas 画布
     * @param alpha  透明度
     */
    private void drawOverlay(Canvas canvas, int alpha) {
        // The overlay is drawn only while the rings are small; once ringScale reaches 5 it is
        // skipped. overlayDrawable must be set before this is called.
        if (ringScale >= 5.0f) {
            return;
        }

        overlayDrawable.setBounds(0, 0, viewWidth, viewHeight);
        overlayDrawable.setAlpha(alpha);
        overlayDrawable.draw(canvas);
    }

    /**
     * 绘制文本
     *
     * @param canvas 画布
     * @param alpha  透明度
     */
    private void drawText(Canvas canvas, int alpha) {
        // Colour and alpha are set again on every call because the circle helpers leave their own
        // values on the shared paint.
        paint.setColor(-1551027);
        paint.setAlpha(alpha);
        // X is half the width minus half the measured text width, which centres the text: with
        // width 1080 and textWidth 400, x = 340. Y is the baseline, TEXT_Y_OFFSET above the
        // middle.
        canvas.drawText(PROMPT_TEXT, getMeasuredWidth() / 2 - textWidth / 2.0f, getMeasuredHeight() / 2 - TEXT_Y_OFFSET, paint);
    }

    /**
     * 启动完成动画
     */
    public void playFinish() {
        // Fades the wave dots out over FINISH_DURATION and then sends onTransitionEnd; a second
        // call while the fade is running is ignored by the isAnimating guard.
        startFinishAnimation();
    }

    /**
     * 启动波浪动画
     */
    public void playWave() {
        // Starts the endlessly repeating dot cycle; a call while it is running is ignored.
        startWaveAnimation();
    }

    /**
     * 是否波浪动画激活
     *
     * @return 是否激活
     */
    public boolean isWaveActive() {
        // True from the wave animator's first frame onward; waveProgress goes back to −1 only when
        // startWaveAnimation builds a new animator.
        return waveProgress >= 0.0f;
    }

    /**
     * 设置过渡监听器
     *
     * @param listener 监听器
     */
    public void setListener(TransitionListener listener) {
        // May be null; the callbacks check for null before calling it.
        transitionListener = listener;
    }

    /**
     * 绘制底部图标
     *
     * @param canvas 画布
     * @param alpha  透明度
     */
    private void drawBottomIcon(Canvas canvas, int alpha) {
        int w = ICON_SIZE_LARGE;
        int originX = (getMeasuredWidth() - w - MARGIN_SMALL);
        int originY = (getMeasuredHeight() - w - SEPARATION);
        // Parenthesised, so this equals width − w + OFFSET_G, a target to the right of originX.
        int targetX = (getMeasuredWidth() - (w - OFFSET_G));
        int targetY = (getMeasuredHeight() - w - TOP_MARGIN);

        // Straight-line movement by linearProgress: origin 100, target 300 and progress 0.25 give
        // 100 + 200 × 0.25 = 150. Every position-based helper below works this way.
        int x = (int) (originX + (targetX - originX) * linearProgress);
        int y = (int) (originY + (targetY - originY) * linearProgress);

        bottomIconDrawable.setAlpha(alpha);
        bottomIconDrawable.setBounds(x, y, x + w, y + w);
        bottomIconDrawable.draw(canvas);
    }

    /**
     * 绘制中右图标
     *
     * @param canvas 画布
     * @param alpha  透明度
     */
    private void drawMidRightIcon(Canvas canvas, int alpha) {
        int size = CIRCLE_SIZE;
        int radius = size / 2;
        int originX = (getMeasuredWidth() - size - ICON_MARGIN_X);
        int originY = SPACING_A;
        int targetX = (getMeasuredWidth() - size - MARGIN_X);
        int targetY = WAVE_END_Y;

        int posX = (int) (originX + (targetX - originX) * linearProgress);
        int posY = (int) (originY + (targetY - originY) * linearProgress);

        // The midpoint of posX and posX + size, so the circle is centred in a size-wide box at
        // posX; for posX 200 and size 30, cx = 215.
        int cx = (posX + (posX + size)) / 2;
        int cy = (posY + (posY + size)) / 2;
        paint.setColor(-12813643);
        paint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    /**
     * 绘制底部图标2
     *
     * @param canvas 画布
     * @param alpha  透明度
     */
    private void drawBottomIcon2(Canvas canvas, int alpha) {
        int size = ICON_WIDTH;
        int originX = (getMeasuredWidth() - size - RIGHT_MARGIN_E);
        int originY = ICON_OFFSET;
        int targetX = (getMeasuredWidth() - size - RIGHT_EDGE);
        int targetY = END_Y;

        int x = (int) (originX + (targetX - originX) * linearProgress);
        int y = (int) (originY + (targetY - originY) * linearProgress);

        bottomIcon2Drawable.setAlpha(alpha);
        bottomIcon2Drawable.setBounds(x, y, x + size, y + size);
        bottomIcon2Drawable.draw(canvas);
    }

    /**
     * 绘制点底部
     *
     * @param canvas 画布
     * @param alpha  透明度
     */
    private void drawDotBottom(Canvas canvas, int alpha) {
        int size = CIRCLE_SIZE;
        int radius = size / 2;
        int originX = INSET_E;
        int originY = (getMeasuredHeight() - size - CIRCLE_Y);
        // CIRCLE_SIZE serves here as an X coordinate, so the circle ends that far from the left
        // edge.
        int targetX = CIRCLE_SIZE;
        int targetY = (getMeasuredHeight() - size - SPACING);

        int posX = (int) (originX + (targetX - originX) * linearProgress);
        int posY = (int) (originY + (targetY - originY) * linearProgress);

        int cx = (posX + (posX + size)) / 2;
        int cy = (posY + (posY + size)) / 2;
        paint.setColor(-13171905);
        paint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    /**
     * 绘制右上角图标
     *
     * @param canvas 画布
     * @param alpha  透明度
     */
    private void drawTopRightIcon(Canvas canvas, int alpha) {
        int s = LARGE_ICON_SIZE;
        int originX = (getMeasuredWidth() - s - ICON_X_OFFSET);
        int originY = (getMeasuredHeight() - s - SEPARATION);
        // TEXT_Y_OFFSET is used as a target X, so this icon crosses from near the right side
        // toward the left.
        int targetX = TEXT_Y_OFFSET;
        int targetY = (getMeasuredHeight() - s - MARGIN_LARGE);

        int x = (int) (originX + (targetX - originX) * linearProgress);
        int y = (int) (originY + (targetY - originY) * linearProgress);

        topRightIconDrawable.setAlpha(alpha);
        topRightIconDrawable.setBounds(x, y, x + s, y + s);
        topRightIconDrawable.draw(canvas);
    }

    /**
     * 绘制左下角图标
     *
     * @param canvas 画布
     * @param alpha  透明度
     */
    private void drawLeftLowerIcon(Canvas canvas, int alpha) {
        int size = ICON_WIDTH;
        int originX = ICON_BOX_SIZE;
        int originY = (getMeasuredHeight() - BOTTOM_Y);
        int targetX = LEFT_START;
        int targetY = (getMeasuredHeight() - WAVE_BOTTOM);

        int x = (int) (originX + (targetX - originX) * linearProgress);
        int y = (int) (originY + (targetY - originY) * linearProgress);

        leftLowerIconDrawable.setAlpha(alpha);
        // Width is ICON_WIDTH but height is ICON_BOX_SIZE, so the bounds are not square.
        leftLowerIconDrawable.setBounds(x, y, x + size, y + ICON_BOX_SIZE);
        leftLowerIconDrawable.draw(canvas);
    }

    /**
     * 绘制左点
     *
     * @param canvas 画布
     * @param alpha  透明度
     */
    private void drawDotLeft(Canvas canvas, int alpha) {
        // pulse runs 0 → 1.2, so scale grows from 1 to 2.2 while the top edge rises by pulse ×
        // height. At a fraction of 0.5, pulse is 0.6 and scale 1.6; with height 180 px, y = baseY
        // − 108 and the bottom is y + 288.
        float pulse = pulseProgress * 1.2f;
        int originX = MIN_OFFSET;
        int targetX = NEGATIVE_OFFSET;

        int x = (int) (linearProgress * (targetX - originX) + originX);
        float size = defaultSize;
        float scale = 1.0f + pulse;
        // minSize / 3 is integer division, so the base sits a third of the shorter side above the
        // centre, rounded down.
        float baseY = centerY - minSize / 3;
        float height = buttonSize;
        int y = (int) (baseY - pulse * height);
        // Stored in the shared field for drawTopIcon, so this must run before drawTopIcon in the
        // same frame or the top icon uses the previous frame's bottom.
        int bottom = iconBottom = (int) (y + height * scale);

        dotLeftDrawable.setAlpha(alpha);
        dotLeftDrawable.setBounds(x, y, (int) (x + size * scale), bottom);
        dotLeftDrawable.draw(canvas);
    }

    /**
     * 绘制左点圆形
     *
     * @param canvas 画布
     * @param alpha  透明度
     */
    private void drawDotLeftCircle(Canvas canvas, int alpha) {
        int size = ICON_MEDIUM;
        int radius = size / 2;
        int originX = WAVE_START_X;
        int originY = (getMeasuredHeight() - size - BOTTOM_EDGE);
        // Target X 0 slides the circle to the left edge of the view.
        int targetX = 0;
        int targetY = (getMeasuredHeight() - size - WAVE_TOP);

        int posX = (int) (originX + (targetX - originX) * linearProgress);
        int posY = (int) (originY + (targetY - originY) * linearProgress);

        int cx = (posX + (posX + size)) / 2;
        int cy = (posY + (posY + size)) / 2;
        paint.setColor(-5952963);
        paint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    /**
     * 绘制右侧图标
     *
     * @param canvas 画布
     * @param alpha  透明度
     */
    private void drawRightIcon(Canvas canvas, int alpha) {
        int size = ICON_SIZE_MEDIUM;
        // The height comes from ICON_WIDTH and the width from ICON_SIZE_MEDIUM, so the bounds are
        // taller than they are wide.
        int h = ICON_WIDTH;
        int originX = (getMeasuredWidth() - size - RIGHT_MARGIN);
        int originY = START_Y;
        int targetX = (getMeasuredWidth() - (size - SMALL_OFFSET));
        int targetY = BAR_Y;

        int x = (int) (originX + (targetX - originX) * linearProgress);
        int y = (int) (originY + (targetY - originY) * linearProgress);

        rightIconDrawable.setAlpha(alpha);
        rightIconDrawable.setBounds(x, y, x + size, y + h);
        rightIconDrawable.draw(canvas);
    }

    /**
     * 绘制右点
     *
     * @param canvas 画布
     * @param alpha  透明度
     */
    private void drawDotRight(Canvas canvas, int alpha) {
        int size = CIRCLE_SIZE;
        int radius = size / 2;
        // Moves left and up: origin Y is START_Y_B and target Y is the smaller CIRCLE_END_Y.
        int originX = (getMeasuredWidth() - size - TOP_MARGIN);
        int originY = START_Y_B;
        int targetX = (getMeasuredWidth() - size - ICON_SIZE_LARGE);
        int targetY = CIRCLE_END_Y;

        int posX = (int) (originX + (targetX - originX) * linearProgress);
        int posY = (int) (originY + (targetY - originY) * linearProgress);

        int cx = (posX + (posX + size)) / 2;
        int cy = (posY + (posY + size)) / 2;
        paint.setColor(-12813643);
        paint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    /**
     * 绘制右下角图标
     *
     * @param canvas 画布
     * @param alpha  透明度
     */
    private void drawBottomRightIcon(Canvas canvas, int alpha) {
        // A square of ICON_MEDIUM that moves up from ICON_START_Y to WAVE_END_Y while shifting
        // toward the right edge.
        int size = ICON_MEDIUM;
        int originX = (getMeasuredWidth() - size - MARGIN_LARGE);
        int originY = ICON_START_Y;
        int targetX = (getMeasuredWidth() - size - MARGIN_SMALL);
        int targetY = WAVE_END_Y;

        int x = (int) (originX + (targetX - originX) * linearProgress);
        int y = (int) (originY + (targetY - originY) * linearProgress);

        bottomRightIconDrawable.setAlpha(alpha);
        bottomRightIconDrawable.setBounds(x, y, x + size, y + size);
        bottomRightIconDrawable.draw(canvas);
    }

    /**
     * 绘制波浪点
     *
     * @param canvas   画布
     * @param progress 波浪进度
     */
    private void drawWaveDots(Canvas canvas, float progress) {
        int size = DOT_SIZE;
        int radius = size / 2;

        // 三个圆点以屏幕中心为基准水平排列
        int x1 = (getMeasuredWidth() / 2) - CENTER_GAP - radius - size;
        // For example, with size 27 and CENTER_GAP 66 on a 1080 px width, x1 = 434, x2 = 527 and
        // x3 = 619, giving centres 447, 540 and 632 and a 66 px gap between edges.
        int x2 = (getMeasuredWidth() / 2) - radius;
        int x3 = (getMeasuredWidth() / 2) + CENTER_GAP + radius;
        // This local shadows the centerY field but holds the same value once measured.
        int centerY = getMeasuredHeight() / 2;

        int[] xPositions = new int[3];
        xPositions[0] = (x1 + (x1 + size)) / 2;
        xPositions[1] = (x2 + (x2 + size)) / 2;
        xPositions[2] = (x3 + (x3 + size)) / 2;
        // cy is the middle Y plus half a dot, so the dots sit just below the vertical centre.
        int cy = (centerY + (centerY + size)) / 2;

        paint.setColor(-13032591);

        // Steps through 1 to 5 as repeats accumulate; only 1 to 3 draw anything, so the row shows
        // one, two and three dots and then two empty cycles before starting over. Seven repeats
        // give 7 % 5 + 1 = 3 dots.
        int activeDots = (waveRepeatCount % 5) + 1;
        if (activeDots < 4) {
            for (int i = 0; i < activeDots; i++) {
                // The newest dot fades in over each cycle with alpha waveAlpha × progress × 255;
                // at waveAlpha 0.5 and progress 0.4 that is 51.
                if (activeDots <= 1 || i >= activeDots - 1) {
                    paint.setAlpha((int) (waveAlpha * progress * 255.0f));
                } else {
                    // Earlier dots stay solid, scaled only by the finish fade; at waveAlpha 0.5
                    // they get alpha 127.
                    paint.setAlpha(waveAlpha < 1.0f ? (int) (waveAlpha * 255.0f) : 255);
                }
                canvas.drawCircle(xPositions[i], cy, radius, paint);
            }
        }
    }

    /**
     * 绘制顶部图标
     *
     * @param canvas 画布
     * @param alpha  透明度
     */
    private void drawTopIcon(Canvas canvas, int alpha) {
        int originX = BUTTON_SIZE;
        // Positioned relative to iconBottom, the lower edge drawDotLeft wrote in this frame, so it
        // follows that drawable's pulse.
        int originY = (iconBottom + BOTTOM_OFFSET);
        int targetX = CIRCLE_SIZE;
        int targetY = (iconBottom + BOTTOM_MARGIN);

        int x = (int) (originX + (targetX - originX) * linearProgress);
        int y = (int) (originY + (targetY - originY) * linearProgress);

        // The bounds are LEFT_OFFSET_B wide and ICON_HEIGHT_G tall, taken from the interpolated
        // top-left corner.
        int right = x + LEFT_OFFSET_B;
        int bottom = y + ICON_HEIGHT_G;

        topIconDrawable.setAlpha(alpha);
        topIconDrawable.setBounds(x, y, right, bottom);
        topIconDrawable.draw(canvas);
    }
}
