/*
 * Shows a list of single-line texts one at a time. Every scrollInterval milliseconds it slides the
 * current line up out of the view while the next line slides in from below, and the two
 * cross-fade. setTexts keeps the full strings in fullTexts and a width-fitted, ellipsized copy in
 * texts, and onMeasure computes the baseline positions and redoes the fitting when the width
 * changes. ScrollHandler posts a repeating message that starts ScrollAnimation: its frames move
 * currentY and nextY and set the paint alphas, and its end listener resets the positions and
 * advances textIndex. Visibility and window focus changes start and stop the loop.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.bookshelf.sign.NoticeList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AutoScrollTextView extends View {

    public static final int MSG_SCROLL = 1;

    public int textSize = Util.spToPixel(APP.getAppContext(), 13); // 默认字体大小
    public int textColor = Color.parseColor("#A6222222"); // 默认字体颜色

    /**
     * This is the time between the starts of two slides; the repeating message reads it each time,
     * so a change applies from the next cycle.
     */
    public int scrollInterval = 3000; // 滚动间隔(毫秒)
    public int animationDuration = 600; // 动画时长(毫秒)

    public int startY; // 第一个字的起始Y坐标
    public int currentY; // 第一个字的现在Y坐标
    public int endY; // 第二个字的起始Y坐标
    public int nextY; // 第二个字的现在Y坐标
    public int viewWidth;// View的宽度
    public int viewHeight;// View的高度
    public boolean animating;// 是否在执行动画中

    public Rect textBounds; // 正在显示的文字边界
    public Paint textPaint; // 第一个文字的画笔
    public Paint nextPaint; // 第二个文字的画笔
    public int textX; // 文字的X坐标
    public int textIndex = 0; // 当前滚动文字的索引
    public ScrollAnimation scrollAnimation;
    public ScrollHandler handler;
    public Paint.FontMetricsInt fontMetrics;
    public int baseAlpha;

    /**
     * Set when the width or the text list changes; wrapTexts clears it after rebuilding
     * wrappedTexts and reuses that list for as long as it stays false.
     */
    public boolean needsRewrap = true; // 是否需要重新包装文字
    public String ellipsis = "..."; // 文字超出宽度时用来替换的省略号
    public int ellipsisWidth; // 省略号宽度
    public List<String> texts;
    public List<String> wrappedTexts;
    public List<String> fullTexts; // setTexts给的原文，宽度变化时从它重新包装

    public int extraSpacing = Util.dipToPixel2(APP.getAppContext(), 20); // 默认纵向额外占据的控件高度

    public List<NoticeList.NoticeItem> items;
    public Paint highlightPaint; // 高亮文字的画笔
    public int highlightIndex = -1; // 需要高亮的索引，-1表示不高亮

    public AutoScrollTextView(Context context) {
        super(context);
        initView(context);
    }

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AutoScrollTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public boolean debugLog = false;

    private void logDebug(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (debugLog) {
            LOG.E("AutoScrollTextView", text);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = getCurrentText();
        if (!TextUtils.isEmpty(text)) {
            // The current line uses the highlight paint when its index matches highlightIndex;
            // otherwise it uses textPaint, whose alpha the animation lowers.
            Paint paintToUse = (textIndex == highlightIndex) ? highlightPaint : textPaint;
            canvas.drawText(text, 0, text.length(), textX, currentY, paintToUse);
            logDebug("onDraw : " + currentY);
        }
        String nextText = getNextText();
        if (!TextUtils.isEmpty(nextText)) {
            // Outside an animation the next line rests one view height below, at endY, so it is
            // only drawn while sliding or when highlighting is on.
            if (animating || highlightIndex >= 0) {
                int size = texts == null ? 0 : texts.size();
                // The next index wraps the same way as in getNextText: with 3 texts and textIndex
                // 2, the next line is index 0.
                boolean nextIsHighlight = (size != 0 && ((textIndex + 1) % size == highlightIndex));
                Paint nextPaintToUse = nextIsHighlight ? highlightPaint : nextPaint;
                canvas.drawText(nextText, 0, nextText.length(), textX, nextY, nextPaintToUse);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the old width so that a change can be detected once the new size has been read.
        int maxWidth = viewWidth;
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        int measuredHeight;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) { // 1.高度需要自适应
            if (texts != null && texts.size() != 0) {
                // 获取首个文字高度
                textPaint.getTextBounds(texts.get(0), 0, texts.get(0).length(), textBounds);
                // For example, a first-line bound height of 17, padding of 4 at top and bottom and
                // an extraSpacing of 40 give a height of 65; EXACTLY mode keeps the height it was
                // given.
                measuredHeight = textBounds.height() + getPaddingTop() + getPaddingBottom() + extraSpacing;
                viewHeight = measuredHeight;
            }
        }
        textX = getPaddingLeft();
        // startY is the baseline that centers the text vertically, and endY is one view height
        // lower. With a height of 60, ascent -12 and descent 3: 30 + 15/2 (7 in integer division)
        // - 3 = 34, so endY = 94.
        endY = (startY = viewHeight / 2 + (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent)
                + viewHeight;
        // Every measure pass also puts both lines back at their rest positions.
        currentY = startY;
        nextY = endY;
        setMeasuredDimension(viewWidth, viewHeight);

        if (viewWidth != 0 && viewWidth != maxWidth) { // 2.宽度有变化时，文字需要重新包装为适合的宽度
            needsRewrap = true;
        }
        // Runs on every measure and calls wrapTexts, which only rebuilds the fitted list when
        // needsRewrap is set.
        updateEllipsisWidth();
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            resetAlpha();
            // Alpha is restored before the loop resumes, in case the view was hidden while a slide
            // had faded the paints.
            scheduleScroll();
        } else {
            cancelScroll();
        }
    }

    /**
     * 当Activity切回时会触发onWindowFocusChanged方法
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            resetAlpha();
            scheduleScroll();
        } else {
            cancelScroll();
        }
    }

    /**
     * 包装文字，使文字宽度适应控件宽度(所以控件的宽度必须固定，不可自适应)
     */
    private void wrapTexts(List<String> srcTexts) {
        // Until the first measure the width is 0, so texts keeps the raw strings and needsRewrap
        // stays set for the measure pass to handle.
        if (viewWidth == 0) {
            // 1.控件的宽度未初始化时，不处理
            return;
        }
        List<String> filterResult = srcTexts;
        // srcTexts are the full texts kept by setTexts, so a wider width brings back what a
        // narrower one cut. Without needsRewrap the previous wrapped list is reused.
        if (filterResult != null && filterResult.size() > 0 && needsRewrap) {
            wrappedTexts.clear();
            for (String src : filterResult) {
                // 2.过滤掉空字符串
                if (TextUtils.isEmpty(src)) {
                    continue;
                }
                wrappedTexts.add(wrapText(src));
            }
        }
        // texts is replaced by wrappedTexts here every time, so when needsRewrap is false the list
        // from the last rebuild is restored.
        texts.clear();
        texts.addAll(wrappedTexts);
        needsRewrap = false;
    }

    /**
     * 检测省略号宽度
     */
    private void updateEllipsisWidth() {
        if (viewWidth == 0) {
            // 1.控件的宽度未初始化时，不处理
            return;
        }
        // The ellipsis is measured with textPaint, so its width follows the current text size.
        textPaint.getTextBounds(ellipsis, 0, ellipsis.length(), textBounds);
        this.ellipsisWidth = textBounds.width();
        wrapTexts(fullTexts);
    }

    /**
     * 是否有多条文字
     *
     * @return
     */
    private boolean hasMultipleTexts() {
        return (texts != null && texts.size() > 1);
    }

    /**
     * 滚动到下一条文字
     */
    private void moveToNextText() {
        if (texts == null) {
            return;
        }
        // Wraps to 0 after the last line; for example, index 2 with 3 texts goes back to 0.
        if (textIndex >= texts.size() - 1) {
            textIndex = 0;
        } else {
            textIndex++;
        }
    }

    /**
     * 复位
     */
    private void resetPositions() {
        currentY = startY;
        nextY = endY;
    }

    private void resetAlpha() {
        textPaint.setAlpha(baseAlpha);
        nextPaint.setAlpha(baseAlpha);
    }

    public class ScrollAnimation extends Animation {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // animating is set in onAnimationStart, so frames that come before it, or after
            // onAnimationEnd has cleared it, change nothing.
            if (!animating) {
                return;
            }
            setDebugText(AutoScrollTextView.this, "" + interpolatedTime);
            // Positions are recomputed from the rest values on every frame, so no frame depends on
            // the ones before it.
            currentY = startY;
            // With the baseline of 34 and height of 60 from onMeasure, at time 0.5 the lines sit
            // at 4 and 64 and both alphas are 127 for a base of 255; at 1.0 the next line reaches
            // 34 and the current one is at -26.
            nextY = endY;
            // interpolatedTime为当前动画运行到的位置(范围为[0.0,1.0])
            // 当前控件中的字第一个字要移出view的坐标(移出控件的动画效果)
            currentY = (int) (currentY - viewHeight * interpolatedTime);
            // 下一个字也要逐步上移
            nextY = (int) (nextY - viewHeight * interpolatedTime);
            // 第一个文字渐变消失,第二个文字渐变显示
            textPaint.setAlpha((int) (baseAlpha * (1 - interpolatedTime)));
            nextPaint.setAlpha((int) (baseAlpha * interpolatedTime));
            invalidate();
        }
    }

    public static class ScrollHandler extends Handler {
        /**
         * The weak reference lets the view be collected while a message is still queued, and the
         * message is then dropped.
         */
        public WeakReference<AutoScrollTextView> viewRef;

        public ScrollHandler(AutoScrollTextView view) {
            viewRef = new WeakReference<AutoScrollTextView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_SCROLL) {
                AutoScrollTextView view = viewRef.get();
                if (view != null) {
                    // Each message that fires queues the next one, so the loop continues until
                    // cancelScroll removes the pending message or the view is gone.
                    view.startAnimation(view.scrollAnimation);
                    sendEmptyMessageDelayed(MSG_SCROLL, view.scrollInterval);
                }
            }
        }
    }

    /**
     * 获取当前显示的文字
     */
    public String getCurrentText() {
        // The index check returns an empty line if the list has shrunk below textIndex, for
        // example after setTexts with fewer strings.
        if (texts == null || texts.size() == 0 || textIndex >= texts.size()) {
            return "";
        }
        return texts.get(textIndex);
    }

    /**
     * 获取要切换的文字
     */
    public String getNextText() {
        if (texts == null || texts.size() == 0) {
            return "";
        }
        // Wraps to the first text after the last one, matching moveToNextText.
        if (textIndex + 1 >= texts.size()) {
            return texts.get(0);
        }
        return texts.get(textIndex + 1);
    }

    /**
     * 调度自动滚动
     */
    public void scheduleScroll() {
        // A single text never scrolls. The hasMessages check stops visibility and focus changes
        // from starting two loops. A slide under way does not stop the loop from being scheduled.
        if (handler == null || !hasMultipleTexts()) {
            return;
        }
        if (!handler.hasMessages(MSG_SCROLL)) {
            handler.sendEmptyMessageDelayed(MSG_SCROLL, scrollInterval);
        }
    }

    /**
     * 取消滚动
     */
    public void cancelScroll() {
        if (handler != null) {
            handler.removeMessages(MSG_SCROLL);
        }
    }

    /**
     * 更新要滚动的文字列表
     */
    public void setTexts(List<String> strings) {
        // Null or empty input is ignored, and the current texts keep showing.
        if (strings == null || strings.size() == 0) {
            return;
        }
        if (texts == null) {
            texts = new ArrayList<String>();
        }
        texts.clear();
        texts.addAll(strings);
        fullTexts.clear();
        fullTexts.addAll(strings);
        needsRewrap = true;

        wrapTexts(strings);

        // The list can be empty here when the width is known and every string was empty, since
        // wrapTexts drops empty strings.
        if (texts == null || texts.size() == 0) {
            return;
        }
        requestLayout();

        // textIndex is only reset for a single text; with several texts, scrolling continues from
        // the current index.
        if (texts.size() == 1) { // 如果只有一条文字，则不滚动
            textIndex = 0;
            cancelScroll();
            invalidate();
        } else {
            scheduleScroll();
        }
    }

    /**
     * 初始化数据
     *
     * @param context
     */
    private void initView(Context context) {
        textPaint = new TextPaint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        // The font metrics are read once here and later used for the baseline in onMeasure.
        fontMetrics = textPaint.getFontMetricsInt();

        nextPaint = new TextPaint();
        nextPaint.setTextSize(textSize);
        nextPaint.setColor(textColor);
        nextPaint.setAntiAlias(true);

        // baseAlpha comes from the alpha of textColor, so the fades scale from the color's own
        // transparency and not from full opacity.
        baseAlpha = textPaint.getAlpha();
        textBounds = new Rect();
        texts = new ArrayList<String>();
        wrappedTexts = new ArrayList<String>();
        fullTexts = new ArrayList<String>();

        scrollAnimation = new ScrollAnimation();
        scrollAnimation.setDuration(animationDuration);
        scrollAnimation.setInterpolator(new LinearInterpolator());
        scrollAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The positions and alpha are reset and the index is advanced before animating is
                // cleared and the view is redrawn, so the next line takes the place of the current
                // one without a jump.
                resetPositions(); // 位置复位
                moveToNextText(); // 切换文字
                resetAlpha(); // alpha全复位
                animating = false;
                invalidate();
            }
        });

        // 使用WeakReference避免Handler内存泄露问题
        handler = new ScrollHandler(this);
    }

    /**
     * 设置文字大小
     *
     * @param size 大小
     */
    public void setTextSize2(int size) {
        if (this.textSize != size) {
            this.textSize = size;
            textPaint.setTextSize(size);
            nextPaint.setTextSize(this.textSize);
            // Only the paints change here; the height and baseline follow in the onMeasure pass
            // that this requests.
            requestLayout(); // 内部调用onMeasure
        }
    }

    /**
     * 设置文字颜色
     *
     * @param color 颜色
     */
    public void setTextColor(int color) {
        if (textColor != color) {
            textColor = color;
            textPaint.setColor(color);
            nextPaint.setColor(textColor);
            invalidate();
        }
    }

    /**
     * 设置滚动间隔
     *
     * @param milliseconds 间隔毫秒数
     */
    public void setScrollInterval(int milliseconds) {
        this.scrollInterval = milliseconds;
    }

    /**
     * 包装单行文字时，文字长度过长时要替换为省略号
     *
     * @param src
     * @return
     */
    private String wrapText(String src) {
        if (TextUtils.isEmpty(src)) {
            return src;
        }
        boolean extraWidth = false;
        // breakText returns how many leading characters fit in the width. With a viewWidth of 100,
        // a 20-character line of which 12 fit is cut to 12, then fitted again into 100 minus the
        // ellipsis width, say 10 characters; all 10 now fit, so the loop ends and the line becomes
        // those 10 characters plus the ellipsis.
        int count = textPaint.breakText(src, true, viewWidth, null);
        while (count < src.length()) {
            extraWidth = true;
            src = src.substring(0, count);
            count = textPaint.breakText(src, true, viewWidth - ellipsisWidth, null);
        }
        if (extraWidth) {
            src += ellipsis;
        }
        return src;
    }

    public int getTextIndex() {
        return textIndex;
    }

    public String getDisplayText() {
        return getCurrentText();
    }

    /**
     * These static helpers give other classes access to the private state, and the setters return
     * the value they assign.
     */
    public static void setDebugText(AutoScrollTextView obj, String text) {
        obj.logDebug(text);
    }

    public static ScrollAnimation getScrollAnimation(AutoScrollTextView obj) {
        return obj.scrollAnimation;
    }

    public static int getScrollInterval(AutoScrollTextView obj) {
        return obj.scrollInterval;
    }

    public static void restoreTextPositions(AutoScrollTextView obj) {
        obj.resetPositions();
    }

    public static void advanceTextIndex(AutoScrollTextView obj) {
        obj.moveToNextText();
    }

    public static void applyAlpha(AutoScrollTextView obj) {
        obj.resetAlpha();
    }

    public static boolean setAnimating(AutoScrollTextView obj, boolean b) {
        return obj.animating = b;
    }

    public static int getViewHeight(AutoScrollTextView obj) {
        return obj.viewHeight;
    }

    public static int setCurrentY(AutoScrollTextView obj, int y) {
        return obj.currentY = y;
    }

    public static int getCurrentY(AutoScrollTextView obj) {
        return obj.currentY;
    }

    public static int setNextY(AutoScrollTextView obj, int y) {
        return obj.nextY = y;
    }

    public static int getNextY(AutoScrollTextView obj) {
        return obj.nextY;
    }

    public static int getStartY(AutoScrollTextView obj) {
        return obj.startY;
    }

    public static int getEndY(AutoScrollTextView obj) {
        return obj.endY;
    }

    public static Paint getTextPaint(AutoScrollTextView obj) {
        return obj.textPaint;
    }

    public static int getBaseAlpha(AutoScrollTextView obj) {
        return obj.baseAlpha;
    }

    public static Paint getNextPaint(AutoScrollTextView obj) {
        return obj.nextPaint;
    }

    public static boolean isAnimating(AutoScrollTextView obj) {
        return obj.animating;
    }

    public void setItems(List<NoticeList.NoticeItem> items) {
        this.items = items;
    }
}
