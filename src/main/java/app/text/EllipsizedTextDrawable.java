/*
 * Draws a string as wrapped lines inside the drawable's bounds minus padding, limited to maxLines,
 * and can append "..." to the last line when text is cut; an optional icon is drawn underneath
 * over the full bounds. Layout is lazy: setters that affect geometry only clear layoutValid.
 * setBounds then calls layout, which needs a View callback and non-empty text before relayout
 * measures font metrics and runs computeLines. computeLines fills a TextLayout of LineIndex
 * ranges, and draw replays those ranges with drawText, adding the ellipsis at
 * textLayout.ellipsisX. Text colour follows the host View's drawable state through
 * updateTextColor.
 */
package app.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 带省略号的文本Drawable类
 */
public class EllipsizedTextDrawable extends TextDrawableBase {
    public static final String ELLIPSIS = "...";
    public static final String PLACEHOLDER = "\u9605";
    public static final String PROBE_TEXT = "i";

    public static final int MODE_SINGLE = 1;
    public static final int MODE_MULTI = 2;

    public String text = "";

    public Paint textPaint;
    public Drawable icon;

    public int styleMode = MODE_MULTI;
    public ColorStateList textColor;
    public float lineSpacingMultiplier = 1.0F;
    /**
     * Extra pixels between lines; computeLines multiplies it by lineSpacingMultiplier and
     * truncates, so the multiplier scales only this gap and never lineHeight itself.
     */
    public int lineSpacingAdd = 1;
    public int maxLines = Integer.MAX_VALUE;
    public int maxHeight = Integer.MAX_VALUE;
    public boolean ellipsizeEnabled = true;
    public int paddingTop;
    public int paddingBottom;
    public int paddingLeft;
    public int paddingRight;
    public TextLayout textLayout;
    /**
     * Width of ELLIPSIS in the current paint, measured lazily inside computeLines and reset to 0
     * by relayout so that a changed paint is measured again.
     */
    public float ellipsisWidth;
    public Rect textBounds;
    public Paint.FontMetricsInt fontMetrics;
    public int lineHeight;
    /**
     * Width of the text kept on an ellipsized last line, which getEllipsisStartX uses to place the
     * ellipsis; relayout does not reset it, so it only means something while textLayout.ellipsized
     * is true.
     */
    public int ellipsisOffset = 0;
    public int ascent;
    public int visibleCharCount = 0;
    public int layoutVersion = 0;
    public int currentColor;
    /**
     * Cleared by any change to text, padding, paint, size, alignment, spacing or bounds; setBounds
     * and layout run relayout only while it is false.
     */
    public boolean layoutValid = false;
    public int firstLineY; // 第一行基线（相对绘制区域）
    public int totalWidth; // 实际使用的最大文本宽度（不含内边距）
    public int totalHeight; // 文本总高度（含底部内边距）

    public static int instanceCount;
    // 测量缓存：仅缓存逐字符宽度，避免重复分配
    public static float[] charWidths = new float[500];

    public EllipsizedTextDrawable(View view) {
        super(view);
        init();
    }

    /**
     * The paint's alignment decides which side of the text the drawText x anchors, so centred text
     * starts from the centre of textBounds, right-aligned text from its right edge, and anything
     * else from its left edge.
     */
    private int getLineStartX() {
        Paint.Align align = textPaint.getTextAlign();
        switch (align) {
            case CENTER:
                return textBounds.centerX();
            case RIGHT:
                return textBounds.right;
            default:
                return textBounds.left;
        }
    }

    /**
     * For left alignment the ellipsis follows the kept text at left + ellipsisOffset; for centred
     * text, e.g. centerX 100 and offset 60, it returns 130; right-aligned text uses the right edge
     * because computeLines already moved that line left by ellipsisWidth.
     */
    private int getEllipsisStartX() {
        Paint.Align align = textPaint.getTextAlign();
        switch (align) {
            case CENTER:
                return textBounds.centerX() + ellipsisOffset / 2;
            case RIGHT:
                return textBounds.right;
            default:
                return textBounds.left + ellipsisOffset;
        }
    }

    /**
     * Runs from the constructor, so textBounds, textLayout and textPaint exist before any setter
     * or setBounds reads them; textPaint has no initializer, so an anti-aliased Paint is created
     * here.
     */
    private void init() {
        this.textBounds = new Rect();
        this.textLayout = new TextLayout();

        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
        }
    }

    /**
     * Caches what computeLines needs: lineHeight is the full top-to-bottom span and ascent the
     * distance from the top down to the baseline, e.g. top -20 and bottom 5 give lineHeight 25 and
     * ascent 20.
     */
    private void measureFontMetrics() {
        fontMetrics = textPaint.getFontMetricsInt();
        lineHeight = fontMetrics.bottom - fontMetrics.top;
        ascent = Math.abs(fontMetrics.top);
    }

    /**
     * Greedy per-character wrap: widths are summed until a line would exceed textBounds.width(), a
     * LineIndex is recorded, and the baseline moves down by lineHeight + lsAdd. On line maxLines
     * with ellipsizing on, trailing characters are dropped until their combined width covers the
     * ellipsis, and layout stops there.
     */
    private void computeLines() {
        // Example: lineSpacingAdd 4 with multiplier 1.5 gives 6 extra pixels between baselines.
        int lsAdd = (int) (lineSpacingAdd * lineSpacingMultiplier);
        // charWidths is a single static array shared by every instance, so text beyond its 500
        // slots is not laid out, and the widths it holds are only meaningful during this call.
        int textLen = Math.min(text.length(), charWidths.length);
        int availWidth = textBounds.width();
        // Every later assignment also uses the available width, so the reported width is the full
        // text area unless all text fits on a single line.
        int maxElWidth = textBounds.width();
        // The first baseline sits one ascent below the top of the text area; lineY then moves down
        // per line and ends on the last line's baseline.
        int lineY = firstLineY = textBounds.top + ascent;
        boolean ellipsized = false;

        Paint tp = textPaint;

        tp.measureText(PROBE_TEXT.toCharArray(), 0, 1);

        float[] widths = charWidths;

        tp.getTextWidths(text, 0, textLen, widths);
        List<LineIndex> tokens = new ArrayList<>();
        int lineNumber = 1;
        int lineStart = 0;
        int lineCount = 0;
        int lineX = getLineStartX();
        int totalWidth = 0;
        // Stopping once lineNumber passes maxLines is how both ellipsizing and plain clipping end
        // the layout.
        for (int ch = 0; ch < textLen && lineNumber <= this.maxLines; ch++) {
            // Compound assignment to an int truncates after each addition, e.g. 10 + 7.6 stores
            // 17, so the running width can fall slightly below the float sum.
            totalWidth += widths[ch];
            // Overflow: character ch does not fit, and lineCount counts only the characters placed
            // on this line before it.
            if (totalWidth > availWidth) {
                totalWidth -= widths[ch];
                // The ellipsis goes only on the last allowed line, where ch and any characters
                // after it are cut.
                if (ellipsizeEnabled && lineNumber == this.maxLines && ch < textLen) {
                    // 最后一行放不下剩余文本，需要加省略号
                    if (ellipsisWidth == 0) {
                        // 计算省略号宽度
                        ellipsisWidth = tp.measureText(ELLIPSIS);
                    }
                    // Right- and centre-aligned lines are shifted so the kept text plus the
                    // ellipsis cover the same span; left-aligned lines keep their start x.
                    if (tp.getTextAlign() == Paint.Align.RIGHT) {
                        // 右对齐要调整dx
                        lineX = (int) (textBounds.right - ellipsisWidth);
                    } else if (tp.getTextAlign() == Paint.Align.CENTER) {
                        lineX = (int) (textBounds.centerX() - ellipsisWidth / 2);
                    }
                    // Back-off example: ten 5-pixel characters filled the line and ellipsisWidth
                    // is 12; removing characters 9, 8 and 7 gives w 15, so j is 3, the line keeps
                    // 7 characters and ellipsisOffset is their width. If the whole line is
                    // narrower than the ellipsis, no LineIndex is added for it.
                    int w = 0;
                    // 向前面再找几位退一下
                    for (int i = ch - 1, j = 0; i >= lineStart; i--) {
                        totalWidth -= widths[i];
                        w += widths[i];
                        j++;
                        // 找到后可以放下省略号
                        if (w >= ellipsisWidth) {
                            tokens.add(new LineIndex(lineStart, lineCount - j, lineX, lineY));
                            ellipsisOffset = totalWidth;
                            visibleCharCount = ch - 1 - j;
                            break;
                        }
                    }
                    // lineNumber now exceeds maxLines, so the loop ends; lineCount is reset to 0
                    // so the tail step after the loop does not add this line a second time.
                    lineNumber++;
                    totalWidth = (int) widths[ch];
                    maxElWidth = availWidth;
                    ellipsized = true;
                    lineCount = 0;
                    continue;
                }
                // 不加省略号，换行
                tokens.add(new LineIndex(lineStart, lineCount, lineX, lineY));
                // 记录当前位置
                visibleCharCount = ch - 1;
                lineNumber++;
                // ch is always below textLen inside the loop, so this depends only on whether
                // another line is allowed; when it is, ch opens the new line and counts as its
                // first character.
                boolean hasNextLine = ch < textLen && lineNumber <= this.maxLines;
                lineCount = hasNextLine ? 1 : 0;
                if (hasNextLine) {
                    // 换新行继续
                    lineY += lineHeight + lsAdd;
                }
                // The new line starts with ch's width already counted, matching lineCount 1.
                totalWidth = (int) widths[ch];
                lineStart = ch;
                maxElWidth = availWidth;
            } else if (totalWidth == availWidth) {
                lineCount++;
                // 一句结束了，换下一行
                if (ellipsizeEnabled && lineNumber == this.maxLines && ch < textLen - 1) {
                    // 最后一行放不下剩余文本，需要加省略号
                    if (ellipsisWidth == 0) {
                        // 计算省略号宽度
                        ellipsisWidth = tp.measureText(ELLIPSIS);
                    }
                    if (tp.getTextAlign() == Paint.Align.RIGHT) {
                        // 右对齐要调整dx
                        lineX = (int) (textBounds.right - ellipsisWidth);
                    } else if (tp.getTextAlign() == Paint.Align.CENTER) {
                        lineX = (int) (textBounds.centerX() - ellipsisWidth / 2);
                    }
                    // Here the back-off starts at ch itself, since ch was already placed on the
                    // line; the ellipsis is only needed when characters after ch remain.
                    int w = 0;
                    // 向前面再找几位退一下
                    for (int i = ch, j = 0; i >= lineStart; i--) {
                        totalWidth -= widths[i];
                        w += widths[i];
                        j++;
                        // 找到后可以放下省略号
                        if (w >= ellipsisWidth) {
                            tokens.add(new LineIndex(lineStart, lineCount - j, lineX, lineY));
                            ellipsisOffset = totalWidth;
                            visibleCharCount = ch - j;
                            break;
                        }
                    }
                    // Passing maxLines ends the loop.
                    lineNumber++;
                    ellipsized = true;
                } else {
                    // Without an ellipsis the line closes after ch; lineY only advances when text
                    // and lines remain, so it still holds the last baseline for the height
                    // computation.
                    tokens.add(new LineIndex(lineStart, lineCount, lineX, lineY));
                    lineNumber++;
                    lineStart = ch + 1;
                    if (lineStart < textLen && lineNumber <= this.maxLines) {
                        // 换新行继续
                        lineY += lineHeight + lsAdd;
                    }
                }
                maxElWidth = availWidth;
                // The next line starts empty, unlike the overflow case, where ch carries over.
                lineCount = 0;
                totalWidth = 0;
            } else {
                lineCount++;
            }
        }

        // A partly filled final line is still open when the loop ends and is added here.
        if (lineCount > 0) {
            if (!tokens.isEmpty()) {
                // Earlier lines wrapped, so the text spans the full available width.
                totalWidth = maxElWidth;
            }
            tokens.add(new LineIndex(lineStart, lineCount, lineX, lineY));
            // Adds the open line's characters to the value recorded when the previous line closed.
            visibleCharCount += lineCount;
        } else {
            // No line is open (the last one ended exactly or was ellipsized), so the full
            // available width is reported.
            totalWidth = maxElWidth;
        }

        // Height runs from the top of the text area to the last line's bottom: with top 10, ascent
        // 20, bottom 5, lineHeight 25 and lsAdd 1, two lines have baselines 30 and 56 and a height
        // of 51.
        int totalHeight = lineY + fontMetrics.bottom - textBounds.top;

        this.totalWidth = totalWidth;
        // 总高度包含底部内边距
        this.totalHeight = getPaddingBottom() + totalHeight;
        // The stored layout height excludes padding; getHeight adds both paddings back, whereas
        // the totalHeight field adds only the bottom one.
        setLayout(tokens, totalWidth, totalHeight, getEllipsisStartX(), ellipsized);
    }

    public void resetLayout() {
        this.layoutVersion = 0;
        this.textLayout.clear();
    }

    /**
     * 标记布局状态
     */
    public void markLayoutDirty() {
        this.layoutValid = false;
    }

    /**
     * 标记布局有效
     */
    public void markLayoutValid() {
        this.layoutValid = true;
    }

    /**
     * Colour is resolved from the host View's drawable state rather than this drawable's own;
     * without a View callback nothing changes. The paint colour is set on every call, but
     * invalidateSelf runs only when the resolved colour differs, with 0 used for states the list
     * does not match.
     */
    public void updateTextColor() {
        final View v = (View) getCallback();
        if (v == null) {
            return;
        }
        boolean needUpdate = false;
        ColorStateList color = this.textColor;
        int curColor = color.getColorForState(v.getDrawableState(), 0);
        if (curColor != currentColor) {
            needUpdate = true;
            currentColor = curColor;
        }
        textPaint.setColor(currentColor);
        if (needUpdate) {
            invalidateSelf();
        }
    }

    @Override
    public int getHeight() {
        // Until a layout has run, textLayout holds zero sizes and this returns just the padding.
        return this.textLayout.height + this.paddingTop + this.paddingBottom;
    }

    @Override
    public int getWidth() {
        return this.textLayout.width + this.paddingLeft + this.paddingRight;
    }

    /**
     * Unlike the setBounds overrides this never lays out; the super call still reaches
     * onBoundsChange when the rectangle changes, leaving the layout dirty for the next setBounds
     * or layout call.
     */
    public void setTextBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        if (icon != null) {
            icon.setBounds(left, top, right, bottom);
        }
        textBounds.set(left + paddingLeft, top + paddingTop, right - paddingRight,
                bottom - paddingBottom);
    }

    /**
     * Padding changes only mark the layout dirty; textBounds keeps the old insets until the next
     * setBounds recomputes it, and the single-side setters below behave the same way.
     */
    public void setPadding(int pl, int pt, int pr, int pb) {
        if (this.paddingLeft != pl || this.paddingTop != pt || this.paddingRight != pr
                || this.paddingBottom != pb) {
            this.paddingLeft = pl;
            this.paddingTop = pt;
            this.paddingRight = pr;
            this.paddingBottom = pb;
            markLayoutDirty();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The icon is drawn first, over the full bounds, so text appears on top of it.
        if (icon != null) {
            icon.draw(canvas);
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // Each LineIndex is a start and count into this array, rebuilt from the current text on
        // every draw.
        char[] ch = text.toCharArray();
        int textCount = textLayout.lines.size();
        for (int i = 0; i < textCount; i++) {
            LineIndex texel = textLayout.lines.get(i);
            // drawText throws when a range falls outside the array, as can happen when lines
            // installed through setLines or setTextLayout do not match the current text; the error
            // is printed and the remaining lines still draw.
            try {
                canvas.drawText(ch, texel.startIndex, texel.count, texel.startX, texel.baseLineY, textPaint);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // The ellipsis uses the baseline of the last stored line.
            if (textLayout.ellipsized && i == textCount - 1) {
                canvas.drawText(ELLIPSIS, textLayout.ellipsisX, texel.baseLineY, textPaint);
            }
        }
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setPaddingAll(int padding) {
        if (paddingLeft != padding || paddingTop != padding || paddingRight != padding
                || paddingBottom != padding) {
            paddingLeft = padding;
            paddingTop = padding;
            paddingRight = padding;
            paddingBottom = padding;
            markLayoutDirty();
        }
    }

    /**
     * 第一行字 baseline 位置
     * 
     * @return 第一行字在绘制区域内的baseline位置
     */
    public int getFirstLineY() {
        return firstLineY;
    }

    public void setPaddingLeft(int paddingLeft) {
        if (this.paddingLeft == paddingLeft) {
            return;
        }
        this.paddingLeft = paddingLeft;
        markLayoutDirty();
    }

    public int getStyleMode() {
        return styleMode;
    }

    @Override
    public void invalidateSelf() {
        super.invalidateSelf();
        if (icon != null) {
            icon.invalidateSelf();
        }
    }

    public void setPaddingTop(int paddingTop) {
        if (this.paddingTop == paddingTop) {
            return;
        }
        this.paddingTop = paddingTop;
        markLayoutDirty();
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public TextLayout getTextLayout() {
        return textLayout;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public String getText() {
        return text;
    }

    public Rect getTextBounds() {
        return textBounds;
    }

    /**
     * Drawable.setBounds calls this only when the rectangle actually changes, so a resize always
     * clears layoutValid before the setBounds overrides check it.
     */
    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        markLayoutDirty();
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
    }

    /**
     * Drawable.setBounds(Rect) delegates to the four-int setBounds, which this class overrides, so
     * that override already updates textBounds and lays out; the repeated steps here then find
     * layoutValid set whenever that layout succeeded.
     */
    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        if (icon != null) {
            icon.setBounds(bounds);
        }
        textBounds.set(bounds.left + paddingLeft, bounds.top + paddingTop, bounds.right - paddingRight,
                bounds.bottom - paddingBottom);
        // textBounds must be updated first, because computeLines measures every line against it.
        if (!layoutValid) {
            layout(bounds);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        textPaint.setColorFilter(colorFilter);
    }

    /**
     * Forwards the new state to the icon and re-resolves the text colour; the returned flag
     * reflects only this drawable's own state change.
     */
    @Override
    public boolean setState(int[] stateSet) {
        boolean changed = super.setState(stateSet);
        if (icon != null) {
            icon.setState(stateSet);
        }
        updateTextColor();
        return changed;
    }

    public int getTextHeight() {
        return textLayout.height;
    }

    public int getTextWidth() {
        return textLayout.width;
    }

    /**
     * Returns the typeface style bits, or 0 (normal) when no typeface is set.
     */
    public int getTextStyle() {
        Typeface tf = textPaint.getTypeface();
        if (tf != null) {
            return tf.getStyle();
        }
        return 0;
    }

    /**
     * Refreshes lineHeight from the current paint without updating ascent, which only
     * measureFontMetrics sets.
     */
    public int updateLineHeight() {
        fontMetrics = textPaint.getFontMetricsInt();
        this.lineHeight = fontMetrics.bottom - fontMetrics.top;
        return lineHeight;
    }

    /**
     * The stored layout and the cached ellipsis width are cleared before measuring, so nothing
     * computed with an older paint or text survives; on empty text the layout simply stays
     * cleared.
     */
    public void relayout() {
        resetLayout();
        ellipsisWidth = 0;
        if (TextUtils.isEmpty(text)) {
            this.totalHeight = 0;
            this.totalWidth = 0;
            return;
        }
        // Metrics must come before computeLines, which reads ascent, lineHeight and
        // fontMetrics.bottom.
        measureFontMetrics();
        computeLines();
        markLayoutValid();
    }

    /**
     * 测量文本宽度
     */
    public int measureTextWidth() {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        // Width of the whole text on one line, truncated to int, independent of wrapping, maxLines
        // and textBounds.
        return (int) textPaint.measureText(text);
    }

    /**
     * 测量字体高度
     */
    public int measureFontHeight() {
        // Same span as lineHeight, computed without touching the cached fields.
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        return fontMetrics.bottom - fontMetrics.top;
    }

    public void setShadow(float radius, float dx, float dy, int color) {
        textPaint.setShadowLayer(radius, dx, dy, color);
        invalidateSelf();
    }

    public void setStyleMode(int v) {
        this.styleMode = v;
    }

    public void setMaxLines(int v) {
        if (this.maxLines == v) {
            return;
        }
        this.maxLines = v;
        markLayoutDirty();
    }

    public void setPaddingBottom(int paddingBottom) {
        if (this.paddingBottom == paddingBottom) {
            return;
        }
        this.paddingBottom = paddingBottom;
        markLayoutDirty();
    }

    public void setPaddingRight(int paddingRight) {
        if (this.paddingRight == paddingRight) {
            return;
        }
        this.paddingRight = paddingRight;
        markLayoutDirty();
    }

    public void setTextColorValue(int value) {
        this.textColor = ColorStateList.valueOf(value);
        updateTextColor();
    }

    /**
     * null counts as the empty string, and the layout is marked dirty only on a real change, so
     * setting the same text again keeps the current layout.
     */
    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        if (this.text == null) {
            this.text = "";
        }
        if (!this.text.equals(text)) {
            this.text = text;
            markLayoutDirty();
        }
    }

    /**
     * Loads the icon through the host View's resources and does nothing without a View; the icon
     * receives bounds only at the next setBounds.
     */
    public void setIconResource(int resId) {
        View v = (View) getCallback();
        if (v == null) {
            return;
        }
        icon = v.getResources().getDrawable(resId);
        invalidateSelf();
    }

    public int getVisibleCharCount() {
        return visibleCharCount;
    }

    public List<LineIndex> getLines() {
        return textLayout.lines;
    }

    public void setLineSpacing(int add, float multiplier) {
        if (this.lineSpacingAdd == add && this.lineSpacingMultiplier == multiplier) {
            return;
        }
        this.lineSpacingAdd = add;
        this.lineSpacingMultiplier = multiplier;
        markLayoutDirty();
    }

    public void setLineSpacingAdd(int spacingAdd) {
        if (this.lineSpacingAdd == spacingAdd) {
            return;
        }
        this.lineSpacingAdd = spacingAdd;
        markLayoutDirty();
    }

    /**
     * null is ignored, so this cannot remove an icon; like setIconResource it leaves the icon's
     * bounds unset until the next setBounds.
     */
    public void setIcon(Drawable dr) {
        if (dr == null) {
            return;
        }
        icon = dr;
        invalidateSelf();
    }

    public void setEllipsizeEnabled(boolean enabled) {
        if (ellipsizeEnabled == enabled) {
            return;
        }

        this.ellipsizeEnabled = enabled;
        markLayoutDirty();
    }

    public void setMaxHeight(int maxHeight) {
        if (this.maxHeight == maxHeight) {
            return;
        }

        this.maxHeight = maxHeight;
        markLayoutDirty();
    }

    public int getLayoutVersion() {
        return layoutVersion;
    }

    /**
     * Changes only the reported size; the lines and layoutValid stay as they are, so the next
     * relayout replaces these values.
     */
    public void setLayoutSize(int width, int height) {

        this.textLayout.width = width;
        this.textLayout.height = height;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

        if (icon != null) {
            icon.setBounds(left, top, right, bottom);
        }
        textBounds.set(left + paddingLeft, top + paddingTop, right - paddingRight,
                bottom - paddingBottom);
        // Layout runs against the new textBounds only when something marked it dirty, and the
        // super call's onBoundsChange is one such trigger.
        if (!layoutValid) {
            layout(getBounds());
        }
    }

    @Override
    public void setTextSizeSp(float spSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize);
    }

    public boolean textContainsPoint(int x, int y) {
        return this.textBounds.contains(x, y);
    }

    /**
     * Copies the attributes of src into the existing textPaint instead of keeping src, so later
     * changes to src are not seen here.
     */
    @Override
    public void setPaint(Paint src) {
        if (this.textPaint == src) {
            return;
        }
        this.textPaint.set(src);
        markLayoutDirty();
    }

    public boolean textContainsRect(int left, int top, int right, int bottom) {
        return this.textBounds.contains(left, top, right, bottom);
    }

    @Override
    public float getTextSize() {
        return this.textPaint.getTextSize();
    }

    public void setTextAlign(Paint.Align align) {
        Paint.Align curAlign = this.textPaint.getTextAlign();
        if (curAlign == align) {
            return;
        }
        this.textPaint.setTextAlign(align);
        markLayoutDirty();
    }

    /**
     * Converts the size with the host View's display metrics, falling back to system resources
     * when the View has no context; without a View the call is ignored. Unlike the base class, a
     * change only marks the layout dirty and leaves relayout to the next setBounds.
     */
    @Override
    public void setTextSize(int dimension, final float size) {
        final View v = (View) getCallback();
        if (v == null) {
            return;
        }
        Context context = v.getContext();
        Resources r = context == null ? Resources.getSystem() : context.getResources();
        float _size = TypedValue.applyDimension(
                dimension, size, r.getDisplayMetrics());
        if (_size != this.textPaint.getTextSize()) {
            this.textPaint.setTextSize(_size);
            markLayoutDirty();
        }
    }

    @Override
    public void setTextSizeDp(float dpSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, dpSize);
    }

    public void setTextColor(ColorStateList textColor) {
        if (textColor == null) {
            throw new NullPointerException();
        }
        this.textColor = textColor;
        updateTextColor();
    }

    /**
     * Typefaces are compared by reference, so an equal but distinct instance still marks the
     * layout dirty.
     */
    public void setTypeface(Typeface typeface) {
        if (this.textPaint.getTypeface() != typeface) {
            this.textPaint.setTypeface(typeface);
            markLayoutDirty();
            invalidateSelf();
        }
    }

    /**
     * Replaces the drawn lines without touching width, height or the ellipsis data; each range has
     * to fit the current text, or draw skips it.
     */
    public void setLines(List<LineIndex> lines) {
        textLayout.lines.clear();
        if (lines != null && lines.size() > 0) {
            textLayout.lines.addAll(lines);
        }
    }

    public void setTextLayout(TextLayout layout) {
        this.textLayout.copyFrom(layout);
    }

    public boolean boundsContainsPoint(int x, int y) {
        return getBounds().contains(x, y);
    }

    public boolean boundsContainsRect(int left, int top, int right, int bottom) {
        return getBounds().contains(left, top, right, bottom);
    }

    /**
     * The bounds argument is not read; computeLines works from textBounds, which the setBounds
     * overrides update before calling this.
     */
    @Override
    public void layout(Rect bounds) {
        View v = (View) getCallback();
        if (v == null) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (!layoutValid) {
            relayout();
        }
    }

    /**
     * 设置TextLayout相关数据
     */
    public void setLayout(List<LineIndex> tokens, int width, int height, int ellipsisX, boolean ellipsized) {
        // Replaces every layout field at once, copying the token references into the layout's own
        // list.
        textLayout.clear();
        if (tokens != null && tokens.size() > 0) {
            textLayout.lines.addAll(tokens);
        }
        textLayout.width = width;
        textLayout.height = height;
        textLayout.ellipsisX = ellipsisX;
        textLayout.ellipsized = ellipsized;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * 布局结构
     */
    public static class TextLayout {
        /**
         * Result of computeLines: the lines to draw, the text size without padding, and whether
         * and where an ellipsis follows the last line.
         */
        public List<LineIndex> lines;
        public int width;
        public int height;
        public boolean ellipsized;
        public int ellipsisX;

        public TextLayout() {
            this.lines = new ArrayList<>();
        }

        public void clear() {
            this.lines.clear();
            this.ellipsized = false;
            this.ellipsisX = 0;
            this.width = 0;
            this.height = 0;
        }

        /**
         * A source with no lines clears everything, including size and ellipsis data; otherwise
         * the LineIndex objects are shared with the source, not duplicated.
         */
        public void copyFrom(TextLayout src) {
            if (src == null || src.lines == null || src.lines.size() == 0) {
                this.clear();
            } else {
                lines.clear();
                lines.addAll(src.lines);
                this.width = src.width;
                this.height = src.height;
                this.ellipsisX = src.ellipsisX;
                this.ellipsized = src.ellipsized;
            }
        }
    }

    /**
     * 文本行
     */
    public static class LineIndex {
        /**
         * One drawn line: count characters of the text from startIndex, drawn at startX (read
         * according to the paint's alignment) on baseline baseLineY.
         */
        public int startIndex;
        public int count;
        public int baseLineY;
        public int startX;

        public LineIndex(int start, int count, int startX, int baseLineY) {
            this.startIndex = start;
            this.count = count;
            this.startX = startX;
            this.baseLineY = baseLineY;
        }

        @Override
        public String toString() {
            return "LineIndex{" +
                    "textIndex=" + startIndex +
                    ", textCount=" + count +
                    ", startX=" + startX +
                    ", baseLineY=" + baseLineY +
                    '}';
        }
    }
}
