/*
 * Draws four rounded vertical bars that share a bottom edge and are centred in the view, as an
 * audio playing indicator. onMeasure sizes the view and calls layoutLines, which creates the four
 * PlayingLine entries when needed and sets their rectangles and animation heights from mBarLength.
 * startAnim runs an endlessly reversing TrendsAnimation that moves each bar's top between its
 * start and end heights. endAnim clears the animation and resets the tops to the static heights.
 * isAniming, set from the animation listener, decides whether each animation step changes the
 * bars. setVisible tells the event listener once, the first time it is called while a listener is
 * set.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.titlebar.ITitlebarMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * 听书中的播放趋势的进度条
 */

public class PlayTrendsView extends View implements ITitlebarMenu {

    /**
     * Null until the first measure, so nothing is drawn before then.
     */
    public List<PlayingLine> lines;
    /**
     * One direction of the cycle; with REVERSE, each bar goes from its start height to its end
     * height in 300ms and then back.
     */
    public static final int ANIM_DURATION_MS = 300;

    /**
     * 正在播放的进度条高度变化，从起始高度到终止高度
     */
    public static final float INIT_TALL_RATIO = 0.78570f;// 自动播放时初始高度的高线条的比例
    
    public static final float END_TALL_RATIO = 0.85710f;// 自动播放时结束状态的高线条的比例

    public static final float INIT_HALF_RATIO = 0.50000f;// 自动播放时结束高度的最短线条的比例
    
    public static final float INIT_MEDIUM_RATIO = 0.42860f;// 自动播放时起始高度的中线条的比例

    public static final float INIT_FULL_RATIO = 1.00000f;// 自动播放时初始高度的最高线条的比例
    
    public static final float INIT_SHORT_RATIO = 0.28570f;// 自动播放时初始高度的短线条的比例
    
    public static final float END_SHORT_RATIO = 0.64290f;// 自动播放时结束高度的短的比例
    
    public static final float END_MEDIUM_RATIO = 0.6429f;// 自动播放时结束高度的中的比例
    
    /**
     * Bars 0 and 2 use this share of mBarLength at rest; bars 1 and 3 use the full length.
     */
    public static final float BAR_TOP_RATIO = 0.5385f;// 静止时第一、三根竖线的高度比例
    
    /**
     * 设置进度条的颜色
     */
    public void setAnimColor(int color) {
        mPaint.setColor(color);
        // postInvalidate lets the colour be changed from a thread other than the UI thread.
        postInvalidate();
    }

    /**
     * 获取每条竖线的固定高度
     */
    private int getRectHeight(int index) {
        switch (index) {
            case 0:// 第一根
            case 2:// 第三根
                // A bar length of 26 gives (int) (26 * 0.5385) = 14.
                return (int) (mBarLength * BAR_TOP_RATIO);
            case 1:// 第二根
            case 3:// 第四根
                return mBarLength;
            default:
                return mBarLength;
        }
    }

    /**
     * 获取每条竖线动画的开始高度
     */
    private int getInitHeight(int index) {
        switch (index) {
            case 0:// 第一根
                return (int) (mBarLength * INIT_TALL_RATIO);
            case 1:// 第二根
                return (int) (mBarLength * INIT_MEDIUM_RATIO);
            case 2:// 第三根
                return (int) (mBarLength * INIT_FULL_RATIO);
            case 3:// 第四根
                return (int) (mBarLength * INIT_SHORT_RATIO);
            default:
                return (int) (mBarLength * INIT_TALL_RATIO);
        }
    }

    /**
     * 获取每条竖线动画的结束高度
     */
    private int getEndHeight(int index) {
        switch (index) {
            case 0:// 第一根
                return (int) (mBarLength * INIT_HALF_RATIO); // 0.5 第一根最短
            case 1:// 第二根
                return (int) (mBarLength * END_TALL_RATIO); // 0.857 第二根最长
            case 2:// 第三根
                return (int) (mBarLength * END_MEDIUM_RATIO); // 0.643 第三根比最长的矮一些
            case 3:// 第四根
                return (int) (mBarLength * END_SHORT_RATIO); // 0.643 第四根和第三根一样高
            default:
                return (int) (mBarLength * INIT_HALF_RATIO);
        }
    }

    /**
     * 根据状态计算每条竖线的最初位置和最终位置
     */
    private void layoutLines() {

        // Animation heights are read from mBarLength here, and again on every layout below, so
        // setViewBig or setViewCustom resize both the rectangles and the animation heights.
        if (lines == null || lines.size() != 4) {
            // Rebuilt only when missing or not exactly four, so the existing rectangles are reused
            // on later layouts.
            lines = new ArrayList<PlayingLine>();
            for (int i = 0; i < 4; i++) {
                PlayingLine line = new PlayingLine();

                line.drawRect = new RectF();

                line.rectAnimInitHeight = getInitHeight(i);
                line.rectAnimEndHeight = getEndHeight(i);

                lines.add(line);
            }
        }

        int width = computeWidth();
        int x = 0;
        // 计算横向居中位置
        if (getMeasuredWidth() > width) {
            // Centres the bar group: measured width 60 against a required 40 gives x = 10.
            x = (getMeasuredWidth() - width) / 2;
        }

        int height = computeHeight();
        int y = 0;
        if (getMeasuredHeight() > height) {
            y = (getMeasuredHeight() - height) / 2;
        }

        int size = lines.size();
        for (int i = 0; i < size; i++) {
            PlayingLine line = lines.get(i);
            if (line.drawRect == null) {
                line.drawRect = new RectF();
            }
            // Refreshed on every layout, so a changed mBarLength also changes the animated range.
            line.rectAnimInitHeight = getInitHeight(i);
            line.rectAnimEndHeight = getEndHeight(i);
            line.drawRect.left = getPaddingLeft() + x + mBarWidth * i + mBarSpacing * i;
            line.drawRect.right = line.drawRect.left + mBarWidth;

            line.drawRect.bottom = getPaddingTop() + y + mBarLength;
            // The top is derived from the shared bottom, so bar heights differ only at the top.
            line.drawRect.top = line.drawRect.bottom - getRectHeight(i);
        }
    }

    /**
     * Resets only the tops to the static heights and keeps the horizontal positions, unless the
     * list has to be built first.
     */
    private void refreshLineTops() {
        if (lines == null || lines.size() != 4) {
            layoutLines();
        } else {
            int size = lines.size();
            for (int i = 0; i < size; i++) {
                PlayingLine line = lines.get(i);
                line.drawRect.top = line.drawRect.bottom - getRectHeight(i);
            }
        }
    }

    public void endAnim() {
        clearAnimation();
        // The animation leaves the tops at its last interpolated heights, so they are restored
        // here.
        refreshLineTops();
        invalidate();
    }

    public IEventListener getEventListener() {
        return mEventListener;
    }

    public boolean getIsAniming() {
        return isAniming;
    }

    public Paint mPaint;
    public boolean isAniming;
    public Context mContext;

    public IEventListener mEventListener;

    public int mBarLength; // 竖线的竖向高度
    public int mBarWidth; // 单根竖线的宽度
    public int mBarSpacing; // 竖线之间的间距
    public float radius; // 圆角半径

    public boolean applyTheme;
    public boolean firstVisibleNotified; // 是否已通知首次可见

    public interface IEventListener {
        void onClick();

        void onFirstVisible();
    }

    public PlayTrendsView(Context context) {
        super(context);
        init(context);
    }

    public PlayTrendsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlayTrendsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        mPaint = new Paint();
        mPaint.setTextSize(20);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);

        mBarLength = mContext.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long);
        mBarSpacing = mContext.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad);
        mBarWidth = mContext.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width);
        // Used as both corner radii in drawRoundRect.
        radius = mContext.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_radius);
        applyTheme = true;
        firstVisibleNotified = false;

        isAniming = false;

        onInit(context);

        Util.setContentDesc(this, "GlobalPlayEntry");
    }

    private void onInit(Context context) {

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the flag so startAnim is not blocked after the view is attached again.
        isAniming = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLines(canvas);
    }

    private void drawLines(Canvas canvas) {

        int size = lines == null ? 0 : lines.size();
        for (int i = 0; i < size; i++) {
            RectF r = lines.get(i).drawRect;

            canvas.drawRoundRect(r, radius, radius, mPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Under AT_MOST the bars' own size is used, whatever the limit; EXACTLY and UNSPECIFIED
        // take the spec size.
        if (widthMode == MeasureSpec.AT_MOST) {
            width = computeWidth();
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        if (heightMode == MeasureSpec.AT_MOST) {
            height = computeHeight();
        } else {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }

        setMeasuredDimension(width, height);
        // Rectangles depend on the measured size for centring, so they are laid out right after it
        // is set.
        layoutLines();
    }

    private int computeWidth() {
        return mBarWidth*4 + mBarSpacing*3 + getPaddingLeft() + getPaddingRight();
    }

    private int computeHeight() {
        return mBarLength + getPaddingTop()+ getPaddingBottom();
    }

    public void startAnim() {
        // Prevents stacking a second animation while one is running.
        if (isAniming) {
            return;
        }

        Animation anim = new TrendsAnimation();
        // REVERSE with INFINITE swings between start and end heights until the animation is
        // cleared.
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(ANIM_DURATION_MS);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                isAniming = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // applyTransformation skips its work until this callback has set the flag.
                isAniming = true;
            }

        });
        startAnimation(anim);
    }

    public void updateThemeColor() {
        if (applyTheme) {
            // Skipped when setApplyTheme(false) was called, keeping the current colour.
            mPaint.setColor(getResources().getColor(R.color.audio_play_entry));
        }
    }

    public void setViewBig() {
        // The colour is set whatever applyTheme holds.
        mPaint.setColor(getResources().getColor(R.color.audio_play_entry_read));

        mBarLength = mContext.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_big_long);
        mBarSpacing = mContext.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_big_itempad);
        mBarWidth = mContext.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_big_item_width);

        // The relayout leads to onMeasure and layoutLines, which resize both the rectangles and
        // the animation heights.
        requestLayout();
    }

    /**
     * All three values are in pixels.
     */
    public void setViewCustom(int length, int spacing, int width) {
        mBarLength = length;
        mBarSpacing = spacing;
        mBarWidth = width;

        requestLayout();
    }

    public void setEventListener(IEventListener listener) {
        mEventListener = listener;
    }

    public class TrendsAnimation extends Animation {

        private TrendsAnimation() {
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            // Skipped before the first layout and until the start callback has set isAniming.
            if (lines == null || !isAniming) {
                return;
            }

            int size = lines.size();
            for (int i = 0; i < size; i++) {
                PlayingLine line = lines.get(i);

                // Linear between the two heights: start 20, end 12 and time 0.5 give 16.
                float h = line.rectAnimInitHeight + ((line.rectAnimEndHeight - line.rectAnimInitHeight) * interpolatedTime);
                
                // Only the top moves; the bottom stays fixed.
                line.drawRect.top = line.drawRect.bottom - h;
            }

            invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

    }

    public class PlayingLine {
        public RectF drawRect;
        public int rectAnimInitHeight;
        public int rectAnimEndHeight;

        private PlayingLine() {
        }
    }

    public void setVisible() {
        setVisibility(VISIBLE);

        // If no listener was set, the flag stays false, so a later call with a listener still
        // notifies.
        if (firstVisibleNotified) {
            return;
        }

        if (mEventListener != null) {
            firstVisibleNotified = true;
            mEventListener.onFirstVisible();
        }
    }

    public void setApplyTheme(boolean applyTheme) {
        this.applyTheme = applyTheme;
    }

    public void setDefaultPadding() {
        int paddingUpAndDown = mContext.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_padding);
        // Vertical padding comes from a resource; horizontal padding is 13 passed through
        // Util.dipToPixel.
        int paddingLeftAndRight = Util.dipToPixel(mContext.getResources(), 13);

        setPadding(paddingLeftAndRight, paddingUpAndDown, paddingLeftAndRight, paddingUpAndDown);
    }

    /**
     * 为画笔设置SRC_ATOP颜色滤镜
     */
    @Override
    public void setColorFilter(int color) {
        // SRC_ATOP tints what the paint draws with the given colour.
        mPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        this.postInvalidate();
    }

}
