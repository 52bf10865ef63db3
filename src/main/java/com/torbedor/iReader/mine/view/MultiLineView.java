/*
 * One row of a settings-style list: a left icon, a one-line title, two right-aligned description
 * lines and a right icon are painted with EllipsizedTextDrawable objects, while a real TextView
 * child serves as an optional action button. onMeasure places the icons and text drawables from
 * the measured size, onLayout puts the button just left of the right icon, and onDraw paints the
 * drawables, skipping the descriptions while the button is showing. Text and button setters call
 * requestLayout so bounds are recomputed before the next draw. setInfo and setTitleAndDesc fill
 * both description lines and hide the button.
 */
package com.torbedor.iReader.mine.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import app.text.EllipsizedTextDrawable;

public class MultiLineView extends FrameLayout {

    public TextView actionButton;

    /**
     * Text drawn straight on the canvas; only actionButton is a real child view.
     */
    public EllipsizedTextDrawable titleText;
    public EllipsizedTextDrawable descText;
    public EllipsizedTextDrawable subDescText;

    public Drawable leftIcon;
    public Drawable rightIcon;

    /**
     * Pixel sizes fixed in initViews from dp values; pad and gap reuse the right icon's height and
     * width.
     */
    public int leftIconSize;
    public int rightIconHeight;
    public int rightIconWidth;
    public int pad;
    public int gap;
    public int descSize;
    public int buttonPadding;

    /**
     * While true onDraw skips both description lines so they do not sit under the button.
     */
    public boolean showingButton = false;

    public MultiLineView(Context context) {
        super(context);
        initViews(context, null);
    }

    public MultiLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public MultiLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    public MultiLineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {

        titleText = new EllipsizedTextDrawable(this);
        descText = new EllipsizedTextDrawable(this);
        subDescText = new EllipsizedTextDrawable(this);

        // Attributes from the ItemLineView styleable supply icons, colors, sizes and the title and
        // desc texts; a view built in code gets no icons, theme colors and 16 sp and 12 sp sizes.
        if (attrs != null) {

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ItemLineView);
            rightIcon = a.getDrawable(R.styleable.ItemLineView_ireader_v1_drawableRight);
            leftIcon = a.getDrawable(R.styleable.ItemLineView_ireader_v1_drawableLeft);
            int titleColor = a.getColor(R.styleable.ItemLineView_ireader_v1_textColor, getResources().getColor(R.color.color_common_text_primary));
            titleText.setTextColorValue(titleColor);
            int descColor = a.getColor(R.styleable.ItemLineView_ireader_v1_descColor, getResources().getColor(R.color.color_common_text_secondary));
            descText.setTextColorValue(descColor);
            // The sub description shares the desc color but gets no text from attributes.
            subDescText.setTextColorValue(descColor);
            int textSize = (int) a.getDimension(R.styleable.ItemLineView_ireader_v1_textSize, Util.spToPixel(getContext(), 16));
            titleText.setTextSize(0, textSize);

            descSize = (int)a.getDimension(R.styleable.ItemLineView_ireader_v1_descSize, Util.spToPixel(getContext(), 12));
            String title = a.getString(R.styleable.ItemLineView_ireader_v1_content);

            titleText.setText(title);
            String description = a.getString(R.styleable.ItemLineView_ireader_v1_desc);
            descText.setText(description);
            a.recycle();
        } else {
            descSize = Util.spToPixel(getContext(), 12);
            titleText.setTextColorValue(getResources().getColor(R.color.color_common_text_primary));
            titleText.setTextSizeSp(16.0F);
            int color = APP.getResources().getColor(R.color.theme_mefragment_item_text_desc_color);
            descText.setTextColorValue(color);
            subDescText.setTextColorValue(color);
        }

        subDescText.setTextSize(0, descSize);
        descText.setTextSize(0, descSize);
        // Both description lines are aligned right, which onMeasure relies on when it gives them
        // the same right edge or places one left of the other.
        descText.setTextAlign(Paint.Align.RIGHT);
        subDescText.setTextAlign(Paint.Align.RIGHT);

        titleText.setMaxLines(1);
        descText.setMaxLines(1);
        subDescText.setMaxLines(1);

        // Example: where 6 dp is 12 px and 10 dp is 20 px, pad is 20, gap 12 and buttonPadding
        // (int)(12 / 1.5) = 8.
        leftIconSize = Util.dipToPixel(getContext(), 24);
        rightIconHeight = Util.dipToPixel(getContext(), 10);
        rightIconWidth = Util.dipToPixel(getContext(), 6);
        pad = rightIconHeight;
        gap = rightIconWidth;
        buttonPadding = (int) (gap / 1.5);

        actionButton = new TextView(getContext());
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, descSize);
        actionButton.setTextColor(getResources().getColor(R.color.theme_mefragment_item_text_desc_color));
        actionButton.setMaxLines(1);
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setBackgroundResource(R.drawable.selector_bg_mine_recharge);
        actionButton.setPadding(pad, buttonPadding, pad, buttonPadding);

        // The button is the only child view; FrameLayout measures it, and onLayout below sets its
        // position.
        addView(actionButton, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    }

    public void setTitle(String title) {
        titleText.setText(title);
        // The drawable is relaid out before requestLayout, as in the other text setters, so
        // onMeasure works from the new title.
        titleText.relayout();
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (leftIcon != null) {
            leftIcon.draw(canvas);
        }
        titleText.draw(canvas);
        if (rightIcon != null) {
            rightIcon.draw(canvas);
        }

        // Descriptions and the button share the same right-side space, so only one of them is
        // drawn.
        if (!showingButton) {
            descText.draw(canvas);
            subDescText.draw(canvas);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // super.onLayout is not called, so only the button is positioned; it relies on rightIcon
        // bounds set in onMeasure.
        int height = getMeasuredHeight();
        int buttonWidth = actionButton.getMeasuredWidth();
        int buttonHeight = actionButton.getMeasuredHeight();
        // The button's right edge sits pad left of the right icon, or of its slot when there is
        // none; for example width 400, right padding 16, icon width 12 and pad 20 give 352, and a
        // 100 px button spans 252 to 352.
        int buttonRight = (rightIcon != null ? rightIcon.getBounds().left
                : getMeasuredWidth() - getPaddingRight() - rightIconWidth) - pad;
        int buttonLeft = buttonRight - buttonWidth;
        int buttonTop = (height - buttonHeight) / 2;
        int buttonBottom = (height + buttonHeight) / 2;
        actionButton.layout(buttonLeft, buttonTop, buttonRight, buttonBottom);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // super measures the button child first; everything below derives from the measured width
        // and height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (leftIcon != null) {
            leftIcon.setBounds(getPaddingLeft(), (getMeasuredHeight() - leftIconSize) / 2, getPaddingLeft() + leftIconSize, (getMeasuredHeight() + leftIconSize) / 2);
        }

        if (rightIcon != null) {
            rightIcon.setBounds(getMeasuredWidth() - getPaddingRight() - rightIconWidth, (getMeasuredHeight() - rightIconHeight) / 2, getMeasuredWidth() - getPaddingRight(), (getMeasuredHeight() + rightIconHeight) / 2);
        }

        // The title starts after the left padding, the 24 dp icon slot (reserved even without a
        // left icon) and pad, and its bounds run to the full width.
        int titleBoundsLeft = getPaddingLeft() + leftIconSize + pad;
        int titleHeight = titleText.getTextHeight();
        int titleBoundsTop = (getMeasuredHeight() - titleHeight) / 2;
        titleText.setBounds(titleBoundsLeft, titleBoundsTop, getMeasuredWidth(), getMeasuredHeight());

        // The description area runs from pad past the title's text width to pad left of the right
        // icon slot.
        int descBoundsLeft = titleBoundsLeft + titleText.getTextWidth() + pad;
        int descBoundsRight = getMeasuredWidth() - getPaddingRight() - rightIconWidth - pad;
        int contentWidth = descBoundsRight - descBoundsLeft;
        float singleLineTotal = descText.getTextWidth() + subDescText.getTextWidth() + gap;

        int descHeight = descText.getTextHeight();
        // When both descriptions don't fit on one line, stack them in two lines.
        if (singleLineTotal > contentWidth) {

            // Two lines centered as a block: subDesc on top and desc one line height below it.
            int descBoundsTop = (getMeasuredHeight() - descHeight * 2) / 2;

            // Any "|" and the spaces around it are removed, and the stripped text is stored back,
            // so it stays stripped in later passes until new text is set.
            subDescText.setText(subDescText.getText().replace("|", "").trim());
            subDescText.setBounds(descBoundsLeft, descBoundsTop, descBoundsRight, getMeasuredHeight());

            descText.setBounds(descBoundsLeft, descBoundsTop + descHeight, descBoundsRight, getMeasuredHeight());

        } else {

            int descBoundsTopSingle = (getMeasuredHeight() - descHeight) / 2;
            descText.setBounds(descBoundsLeft,
                    descBoundsTopSingle, descBoundsRight, getMeasuredHeight());
            // On one line desc takes the right end and subDesc ends gap pixels left of desc's
            // text; for example right edge 350, desc width 60 and gap 12 give subDesc a right edge
            // at 278.
            int descSubWidth = descBoundsRight - descText.getTextWidth() - gap;
            subDescText.setBounds(descBoundsLeft, descBoundsTopSingle, descSubWidth, getMeasuredHeight());

        }
    }

    /**
     * Despite the parameter names, title goes to subDescText and desc to descText, both drawn on
     * the right; the left titleText is left unchanged.
     */
    public void setTitleAndDesc(String title, String desc) {
        actionButton.setVisibility(View.GONE);
        showingButton = false;
        subDescText.setText(title);
        descText.setText(desc);
        descText.relayout();
        subDescText.relayout();
        requestLayout();
    }

    public void setButton(String tip, OnClickListener listener) {
        // An empty or null tip hides the button and brings the descriptions back; the click
        // listener is set only for a non-empty tip.
        if (!TextUtils.isEmpty(tip)) {
            showingButton = true;
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(tip);
            actionButton.setOnClickListener(listener);
        } else {
            showingButton = false;
            actionButton.setVisibility(View.GONE);
        }
        requestLayout();
    }
    /**
     * 账户行的余额信息：left 在左（或上），right 在右（或下），同时收起按钮
     */
    public void setInfo(String left, String right) {
        setTitleAndDesc(left, right);
    }
}
