/*
 * Draws a single tappable row on one canvas: an optional left icon, a one-line title on the left,
 * a right-aligned one-line description, and at the right edge an optional icon, a round dot and a
 * "NEW" label on a rounded background. Every constructor runs initAttributes, which reads XML
 * attributes or falls back to defaults and builds the two text drawables. onMeasure turns the
 * current flags, strings and drawables into bounds and shared coordinates, and onDraw then paints
 * them. Setters store the value, push it into the matching drawable, and call requestLayout or
 * invalidate so the next pass picks it up.
 */
package com.torbedor.iReader.mine.widiget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.mine.model.LineItemData;
import com.torbedor.iReader.tools.Util;

import app.text.EllipsizedTextDrawable;

public class ItemLineView extends View implements View.OnClickListener {
    public Drawable rightDrawable;
    public Drawable leftDrawable;
    public String content;
    public String desc;
    public int textSize;
    public int descSize;
    public int textColor;
    public int descColor;
    public int leftIconSize;
    public int rightIconSize;
    public int rightIconHeight;
    public int margin;
    /**
     * Both flags start false, so the dot, the tag and the space they reserve in onMeasure are
     * absent until setShowDot or setShowTag turns them on.
     */
    public boolean showDot = false;
    public boolean showTag = false;
    public int dotRadius;
    /**
     * Set in onMeasure and read in onDraw as the dot's center x; it also limits the title's right
     * edge.
     */
    public int dotX;
    public Paint dotPaint;
    public String tagText;
    public Paint textPaint;
    public Drawable tagDrawable;
    /**
     * textCenterX and textBaselineY place the tag label; because the tag paint uses CENTER
     * alignment, textCenterX is the midpoint of the tag background.
     */
    public int textCenterX;
    public int textBaselineY;
    public int tagHeight;
    public ItemLineListener listener;
    public LineItemData data;
    /**
     * Both text drawables are built once in initAttributes and reused; setters change their text,
     * size and color rather than replacing them.
     */
    public EllipsizedTextDrawable mainText;
    public EllipsizedTextDrawable descText;


    public ItemLineView(Context context) {
        super(context);
        initAttributes(context, null);
    }


    public ItemLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * Called from every constructor after super, so mainText and descText exist before any setter
     * runs. content and desc are only read from XML, so a view built in code has no text until
     * setContent or setDesc is called.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ItemLineView);
            rightDrawable = typedArray.getDrawable(R.styleable.ItemLineView_ireader_v1_drawableRight);
            leftDrawable = typedArray.getDrawable(R.styleable.ItemLineView_ireader_v1_drawableLeft);
            textColor = typedArray.getColor(R.styleable.ItemLineView_ireader_v1_textColor,
                    getResources().getColor(R.color.color_common_text_primary));
            descColor = typedArray.getColor(R.styleable.ItemLineView_ireader_v1_descColor,
                    getResources().getColor(R.color.color_common_text_secondary));
            // getDimension returns pixels, which the int cast truncates; the fallbacks are 16 sp
            // and 12 sp converted by Util.
            textSize = (int) typedArray.getDimension(R.styleable.ItemLineView_ireader_v1_textSize,
                    Util.spToPixel(getContext(), 16));
            descSize = (int) typedArray.getDimension(R.styleable.ItemLineView_ireader_v1_descSize,
                    Util.spToPixel(getContext(), 12));
            content = typedArray.getString(R.styleable.ItemLineView_ireader_v1_content);
            desc = typedArray.getString(R.styleable.ItemLineView_ireader_v1_desc);
            typedArray.recycle();
        } else {//在java 代码创建 ItemLineView 时获取默认的 颜色值
            textColor = getResources().getColor(R.color.color_common_text_primary);
            descColor = getResources().getColor(R.color.theme_mefragment_item_text_desc_color);
            textSize = Util.spToPixel(getContext(), 16);
            descSize = Util.spToPixel(getContext(), 12);
        }

        // These are fixed dp values converted once here; rightIconSize is the width and
        // rightIconHeight the height of the right icon box.
        leftIconSize = Util.dipToPixel(getContext(), 24);
        rightIconHeight = Util.dipToPixel(getContext(), 10);
        rightIconSize = Util.dipToPixel(getContext(), 6);
        margin = Util.dipToPixel(getContext(), 10);

        if (
                listener != null) {
            setOnClickListener(this);
        }

        mainText = new EllipsizedTextDrawable(this);
        mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mainText.setTextColorValue(textColor);
        mainText.setTextAlign(Align.LEFT);
        // The title is left-aligned and the description right-aligned, and each is limited to one
        // line.
        mainText.setMaxLines(1);
        if (!TextUtils.isEmpty(content))
            mainText.setText(content);
        descText = new EllipsizedTextDrawable(this);
        descText.setTextSize(TypedValue.COMPLEX_UNIT_PX, descSize);
        descText.setTextColorValue(descColor);
        descText.setTextAlign(Align.RIGHT);
        descText.setMaxLines(1);
        if (!TextUtils.isEmpty(desc))
            descText.setText(desc);
        // tagText is fixed here and measured in onMeasure to size the tag background.
        tagText = "NEW";

    }

    public ItemLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    public ItemLineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }


    /**
     * 设置点击事件
     *
     * @param listener
     */
    public void setListener(ItemLineListener listener) {
        // The view becomes its own OnClickListener only when a non-null listener arrives; passing
        // null keeps any earlier registration, and onClick then finds no listener and does
        // nothing.
        this.listener = listener;
        if (listener != null) {
            setOnClickListener(this);
        }
    }

    public void setLeftDrawable(Drawable leftDrawable) {
        this.leftDrawable = leftDrawable;
        // Bounds use the current measured height and no layout is requested. Before the first
        // measure that height is 0, so a 72 px icon gets top -36 and bottom 36 until onMeasure
        // recomputes them.
        leftDrawable.setBounds(getPaddingLeft(), (getMeasuredHeight() - leftIconSize) / 2, getPaddingLeft() + leftIconSize,
                (getMeasuredHeight() + leftIconSize) / 2);
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        mainText.setTextColorValue(textColor);
        // A color change does not change size, so a redraw is enough; setTextSize needs
        // requestLayout because the line height used in onMeasure changes.
        invalidate();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        requestLayout();
    }

    @Override
    public void onClick(View v) {
        // The listener receives this row.
        if (listener != null) listener.onClick(this);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Paint order sets overlap: icons first, then title and description, then the dot, then
        // the tag background with its label on top.
        super.onDraw(canvas);

        if (
                leftDrawable != null) leftDrawable.draw(canvas);
        if (
                rightDrawable != null) rightDrawable.draw(canvas);
        if (
                mainText != null) mainText.draw(canvas);
        if (
                descText != null) descText.draw(canvas);
        if (
                showDot && dotPaint != null) {
            // The dot is centered vertically at half the measured height and horizontally at dotX
            // from onMeasure.
            canvas.drawCircle(dotX, getMeasuredHeight() / 2, dotRadius, dotPaint);
        }

        if (
                showTag && textPaint != null) {
            // tagDrawable is created together with textPaint in initTagPaint, so the textPaint
            // check covers both.
            tagDrawable.draw(canvas);

            canvas.drawText(tagText, textCenterX, textBaselineY, textPaint);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * All bounds are computed here. A missing leftDrawable or rightDrawable is skipped.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure must run first because every bound below reads getMeasuredWidth and
        // getMeasuredHeight.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (leftDrawable != null) {
            // Each icon is centered vertically: with a height of 150 px and a 72 px icon, top is
            // (150-72)/2 = 39 and bottom is (150+72)/2 = 111.
            leftDrawable.setBounds(getPaddingLeft(), (getMeasuredHeight() - leftIconSize) / 2, getPaddingLeft() + leftIconSize,
                    (getMeasuredHeight() + leftIconSize) / 2);
        }
        if (rightDrawable != null) {
            rightDrawable.setBounds(getMeasuredWidth() - getPaddingRight() - rightIconSize,
                    (getMeasuredHeight() - rightIconHeight) / 2,
                    getMeasuredWidth() - getPaddingRight(), (getMeasuredHeight() + rightIconHeight) / 2);
        }

        // The title starts after the left icon slot plus the margin; leftIconSize is added whether
        // or not leftDrawable is set.
        int left = getPaddingLeft() + leftIconSize + margin;
        // updateLineHeight runs before the title bounds are set, so the vertical centering uses
        // the current text size.
        int mainHeight = mainText.updateLineHeight();

        // Example: width 1080, paddingRight 30, right icon width 18 and icon space 30 give dotX =
        // 1080 - 30 - 30 - 18 = 1002; without a right drawable both icon terms are 0 and dotX is
        // 1050.
        dotX = getMeasuredWidth() - getPaddingRight() - getRightIconSpace() - getRightIconWidth();


        if (!TextUtils.isEmpty(content)) {
            // The title bounds end at dotX minus the tag space, which is 0 when the tag is off;
            // with empty content the bounds keep their previous values.
            mainText.setBounds(left, (getMeasuredHeight() - mainHeight) / 2, dotX - getTagSpace(), (getMeasuredHeight() + mainHeight) / 2);


        }
        // Paints are also created lazily here, so a flag set directly on the public field still
        // draws after the next measure.
        if (showDot) {
            initDotPaint();
        }

        if (showTag) {
            // initTagPaint must come before measureText because textPaint is null until the tag is
            // first shown.
            initTagPaint();

            // The tag's right edge uses the same expression as dotX, and its width is the measured
            // width of tagText, so the background spans the label exactly.
            int tagRight = getMeasuredWidth() - getPaddingRight() - getRightIconWidth() - getRightIconSpace();
            int tagLeft = (int) (tagRight - textPaint.measureText(tagText));
            tagDrawable.setBounds(tagLeft, (getMeasuredHeight() - tagHeight) / 2, tagRight, (getMeasuredHeight() + tagHeight) / 2);

            // The baseline comes from Util for this view and paint; textCenterX pairs with the
            // CENTER text alignment.
            textBaselineY = Util.getVerticalBaseLineY(this, textPaint);
            textCenterX = (tagLeft + tagRight) / 2;
        }

        if (!TextUtils.isEmpty(desc)) {
            // The description starts one margin after the title's measured text width, not after
            // the title bounds.
            int descLeft = left + mainText.getTextWidth() + margin;
            // The right edge subtracts every element that may sit to its right, and each helper
            // returns 0 when its element is off. Example with the tag hidden: 1080 - 30 padding -
            // 18 icon - 30 space - 0 - 0 - 20 dot - 15 dot space = 967.
            int right = getMeasuredWidth() - getPaddingRight() - getRightIconWidth() - getRightIconSpace() - getTagTextWidth() - getTagSpace() - getDotDiameter() - getDotSpace();
            int desHeight = descText.updateLineHeight();
            descText.setBounds(descLeft, (getMeasuredHeight() - desHeight) / 2, right, (getMeasuredHeight() + desHeight) / 2);
        }

    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }


    public void setRightDrawable(Drawable rightDrawable) {
        // Requests layout so onMeasure gives the new icon bounds and moves dotX, the tag and the
        // description to make room.
        this.rightDrawable = rightDrawable;
        requestLayout();
        invalidate();
    }

    /**
     * 是否绘制小红点
     */
    public boolean isShowDot() {
        return showDot;
    }

    public void setDescColor(int descColor) {
        this.descColor = descColor;
        descText.setTextColorValue(descColor);
        invalidate();
    }

    public void setDesc(String desc) {
        this.desc = desc;
        descText.setText(desc);
        // A new description can change its width, so layout is requested; onMeasure only sets the
        // description bounds when desc is non-empty.
        requestLayout();
    }

    public void setDescSize(int descSize) {
        this.descSize = descSize;
        descText.setTextSize(TypedValue.COMPLEX_UNIT_PX, descSize);
        requestLayout();
    }

    public void setData(LineItemData data) {
        // data is only stored and returned here; the view itself does not read it.
        this.data = data;
    }

    public LineItemData getData() {
        return data;
    }

    /**
     * 设置是否显示文字标签 false 不显示
     *
     * @param show
     */
    public void setShowTag(boolean show) {
        this.showTag = show;
        if (
                showTag) {
            // Showing the tag creates its paint right away, so getTagTextWidth can measure in the
            // next onMeasure.
            initTagPaint();
        }
        requestLayout();
    }

    private void initTagPaint() {
        if (
                textPaint == null) {
            // The tag paint, background drawable and tagHeight are created together on the first
            // call only; later calls do nothing.
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(getResources().getColor(R.color.white));
            textPaint.setTextSize(Util.spToPixel(getContext(), 6));
            textPaint.setTextAlign(Align.CENTER);
            tagDrawable = getResources().getDrawable(R.drawable.shape_red_round_corner);
            tagHeight = Util.dipToPixel(getContext(), 10);
        }
    }

    /***
     * 控制是否绘制小红点
     *
     * @param showDot
     */
    public void setShowDot(boolean showDot) {
        // Relayouts and redraws, because the desc bounds in onMeasure reserve space for the dot.
        this.showDot = showDot;
        if (
                showDot) {
            initDotPaint();
        }
        requestLayout();
        invalidate();
    }

    /**
     * 初始化小红点画笔
     */
    private void initDotPaint() {
        if (
                dotPaint == null) {
            // Created once; both branches read the same color resource, through the view's context
            // or through APP.
            dotPaint = new Paint();
            dotPaint.setAntiAlias(true); // 设置是否抗锯齿
            if (
                    Util.isRunningInOppo()) {
                dotPaint.setColor(getContext().getResources().getColor(R.color.color_common_text_accent));
            } else {
                dotPaint.setColor(APP.getResources().getColor(R.color.color_common_text_accent)); // 设置画笔颜色
            }
            // getDotDiameter doubles this radius when it reserves space for the description.
            dotRadius = Util.dipToPixel(getContext(), 3.5f);
        }
    }

    private int getDotSpace() {
        // These helpers return 0 for hidden elements, so the sums in onMeasure shrink when the
        // dot, tag or right icon is absent.
        return showDot ? Util.dipToPixel(getContext(), 5) : 0;
    }

    private int getTagTextWidth() {
        return showTag ? (int) textPaint.measureText(tagText) : 0;
    }

    private int getDotDiameter() {
        return showDot ? dotRadius * 2 : 0;
    }

    private int getTagSpace() {
        return showTag ? Util.dipToPixel(getContext(), 10) : 0;
    }

    private int getLeftIconWidth() {
        // The left-side counterparts return 0 without a left drawable.
        return leftDrawable == null ? 0 : leftIconSize;
    }

    private int getLeftIconSpace() {
        return leftDrawable == null ? 0 : Util.dipToPixel(getContext(), 10);
    }

    private int getLeftSpaceWidth() {
        return getLeftIconSpace();
    }

    private int getRightIconWidth() {
        return rightDrawable == null ? 0 : rightIconSize;
    }


    private int getRightIconSpace() {
        return rightDrawable == null ? 0 : Util.dipToPixel(getContext(), 10);
    }


    public void reset() {
        // Clears both flags but keeps the lazily built paints, so showing the dot or tag again
        // reuses them.
        this.showTag = false;
        this.showDot = false;
        requestLayout();
    }



    public void setContent(String content) {
        this.content = content;
        mainText.setText(content);
        // Layout is requested because the title's text width positions the description.
        requestLayout();
    }


    /**
     * onClick receives the row itself, forwarded from ItemLineView.onClick.
     */
    public interface ItemLineListener {
        /**
         * 点击事件
         *
         * @param view
         */
        void onClick(View view);

        void onItemStateChanged(View view, boolean show);
    }
    /**
     * These aliases forward to setContent, setDesc, setShowDot and isShowDot.
     */
    public void setTitle(String title) {
        setContent(title);
    }

    public void setSubTitle(String subTitle) {
        setDesc(subTitle);
    }

    public void setShowRedPoint(boolean show) {
        setShowDot(show);
    }

    public boolean isShowRedPoint() {
        return isShowDot();
    }

    /**
     * 替换左侧图标（如运营菜单从网络加载的图标）
     */
    public void setIcon(Drawable icon) {
        // Unlike setLeftDrawable, no bounds are set here; requestLayout lets onMeasure compute
        // them, and a null icon is accepted.
        leftDrawable = icon;
        requestLayout();
        invalidate();
    }
}
