/*
 * A custom row view that lays out and draws everything itself. It shows a left icon with separate
 * eye and mouth drawables, a one-line left-aligned title, a right-aligned description, an optional
 * accent dot, an optional "NEW" tag and a right drawable. Setters store values and request layout.
 * onMeasure then computes every drawable's bounds from the measured size, the paddings and which
 * optional parts are shown, and onDraw only paints at those bounds. The dot and tag paints are
 * created lazily the first time they are needed. A repeating shimmer animator tilts the eye and
 * mouth around the X axis; it repeats forever and stops only through stopShimmer or detaching from
 * the window.
 */
package com.torbedor.iReader.mine.widiget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import app.text.EllipsizedTextDrawable;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.mine.model.LineItemData;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;

public class FreeModeItemLineView extends View implements View.OnClickListener {

    public Context context;
    public Drawable leftDrawable;
    public Drawable rightDrawable;
    public Drawable eyeDrawable;
    public Drawable mouseDrawable;
    public Drawable tagDrawable;
    public String tagText;
    public int tagHeight;
    public int rightIconSize;
    public int leftIconSize;
    public int rightIconHeight;
    public int descColor;
    public int descSize;
    public int textColor;
    public int textSize;
    public String content;
    public String desc;
    public int gap; // 左右 图标与文字的间距
    public int dotRadius;

    public EllipsizedTextDrawable descText;
    public EllipsizedTextDrawable contentText;
    public OnItemClickListener2 clickListener;
    public LineItemData itemData;

    // dot 是否显示
    public boolean showDot = false;
    // tag 是否显示
    public boolean showTag = false;
    /**
     * Created lazily by initDot; it stays null until the dot is first shown.
     */
    public Paint dotPaint;
    /**
     * Created lazily by initTag together with tagDrawable and tagHeight.
     */
    public Paint textPaint;
    //圆点中心横坐标
    public int dotCenterX;


    /***
     * icon eye 的绘制区域
     **/
    public int eyeLeft;
    public int eyeTop;
    public int eyeRight;
    public int eyeBottom;


    /**
     * icon mouth 的绘制区域
     ****/
    public int mouseLeft;
    public int mouseTop;
    public int mouseRight;
    public int mouseBottom;
    /**
     * Length in ms of one shimmer cycle, including the still phase at the end.
     */
    public static final int ANIM_DURATION = 3000;

    /**
     * Shared by both icon draw methods on every frame; each method restores the camera after
     * reading its matrix, so rotations don't accumulate.
     */
    public Camera rotCamera;
    public Matrix matrix;

    /**
     * Current eye tilt in degrees, written by the shimmer animator; the mouth lags it by half of
     * rotateSpread, i.e. 30°.
     */
    public float rotateAngle;
    public float rotateSpread = 60F;
    public float shimmerMaxAngle = 85F;
    public ValueAnimator shimmerAnimator;
    /**
     * Anchor of the tag label, computed in onMeasure and read in onDraw.
     */
    public int textBaseline;
    public int textX;


    public FreeModeItemLineView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public FreeModeItemLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);

    }

    public FreeModeItemLineView(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    public FreeModeItemLineView(Context context, AttributeSet attrs,
                                int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    /**
     * Reads colours, sizes and texts from XML when attrs are given. Without attrs, the description
     * colour comes from a different resource than the XML default, and no content or desc text is
     * set.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        this.context = context;
        rotCamera = new Camera();
        matrix = new Matrix();
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ItemLineView);
            rightDrawable = a.getDrawable(R.styleable.ItemLineView_ireader_v1_drawableRight);
            leftDrawable = a.getDrawable(R.styleable.ItemLineView_ireader_v1_drawableLeft);
            textColor = a.getColor(R.styleable.ItemLineView_ireader_v1_textColor,
                    getResources().getColor(R.color.color_common_text_primary));
            descColor = a.getColor(R.styleable.ItemLineView_ireader_v1_descColor,
                    getResources().getColor(R.color.color_common_text_secondary));
            textSize = (int) a.getDimension(R.styleable.ItemLineView_ireader_v1_textSize, Util.spToPixel(getContext(), 16));
            descSize = (int) a.getDimension(R.styleable.ItemLineView_ireader_v1_descSize, Util.spToPixel(getContext(), 12));
            content = a.getString(R.styleable.ItemLineView_ireader_v1_content);
            desc = a.getString(R.styleable.ItemLineView_ireader_v1_desc);
            a.recycle();
        } else {
            textColor = getResources().getColor(R.color.color_common_text_primary);
            descColor = getResources().getColor(R.color.theme_mefragment_item_text_desc_color);
            textSize = Util.spToPixel(getContext(), 16);
            descSize = Util.spToPixel(getContext(), 12);
        }
        // The eye and mouth drawables are always loaded here, so onMeasure sets their bounds
        // without null checks.
        eyeDrawable = getContext().getResources().getDrawable(R.drawable.icon_eye);
        mouseDrawable = getContext().getResources().getDrawable(R.drawable.icon_mouse);
        leftIconSize = Util.dipToPixel(getContext(), 24);
        rightIconHeight = Util.dipToPixel(getContext(), 10);
        rightIconSize = Util.dipToPixel(getContext(), 6);
        gap = Util.dipToPixel(getContext(), 10);

        if (clickListener != null) {
            setOnClickListener(this);
        }

        // The title is single-line and left-aligned; the description is right-aligned, so it ends
        // at the right edge of its bounds.
        contentText = new EllipsizedTextDrawable(this);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        contentText.setTextColorValue(textColor);
        contentText.setTextAlign(Paint.Align.LEFT);
        contentText.setMaxLines(1);
        if (!TextUtils.isEmpty(content)) {
            contentText.setText(content);
        }

        descText = new EllipsizedTextDrawable(this);
        descText.setTextSize(TypedValue.COMPLEX_UNIT_PX, descSize);
        descText.setTextColorValue(descColor);
        descText.setTextAlign(Paint.Align.RIGHT);
        descText.setMaxLines(1);
        if (!TextUtils.isEmpty(desc)) {
            descText.setText(desc);
        }
        tagText = "NEW";
    }

    private void initTag() {
        // The null check makes this run once; because tagDrawable is created together with
        // textPaint, onDraw's textPaint check also guards tagDrawable.
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(getResources().getColor(R.color.white));
            textPaint.setTextSize(Util.spToPixel(getContext(), 6));
            textPaint.setTextAlign(Paint.Align.CENTER);
            tagDrawable = getResources().getDrawable(R.drawable.shape_red_round_corner);
            tagHeight = Util.dipToPixel(getContext(), 10);
        }
    }

    public void setLeftDrawable(Drawable d) {
        leftDrawable = d;
        // d must be non-null. Before the first measure the measured height is 0, so the icon is
        // off-centre until onMeasure runs again and recomputes the same bounds.
        leftDrawable.setBounds(getPaddingLeft(), (getMeasuredHeight() - leftIconSize) / 2,
                getPaddingLeft() + leftIconSize, (getMeasuredHeight() + leftIconSize) / 2);
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        contentText.setTextColorValue(textColor);
        invalidate();
    }

    public void setTextSize(int size) {
        textSize = size;
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // A relayout is needed because onMeasure derives the title's line height and bounds from
        // the text size.
        requestLayout();
    }

    private void initDot() {
        if (dotPaint == null) {
            dotPaint = new Paint();
            dotPaint.setAntiAlias(true);
            // On Oppo devices the accent colour is read straight from resources; otherwise the
            // current theme supplies it.
            if (Util.isRunningInOppo()) {
                dotPaint.setColor(getContext().getResources().getColor(R.color.color_common_text_accent));
            } else {
                dotPaint.setColor(ThemeManager.getInstance().getColor(R.color.color_common_text_accent));
            }
            dotRadius = Util.dipToPixel(getContext(), 3.5F);
        }
    }

    private void runShimmerAnimator() {
        if (isAnimatorRunning(shimmerAnimator)) return;
        // Ten evenly spaced keyframes over 3000 ms (9 intervals of about 333 ms): tilt to 85°,
        // back to 0, to 85° again, back to 0 by about 1333 ms, then hold flat for the remaining
        // ~1667 ms. The animator's default interpolator warps this timing.
        shimmerAnimator = ValueAnimator.ofFloat(
                0F, shimmerMaxAngle,
                0F, shimmerMaxAngle,
                0F, 0F, 0F, 0F, 0F, 0F
        );
        shimmerAnimator.setDuration(ANIM_DURATION);
        shimmerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotateAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        shimmerAnimator.setStartDelay(500);
        // Repeats forever; the 500 ms start delay applies only before the first run, not between
        // repeats.
        shimmerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        shimmerAnimator.start();
    }

    private boolean isAnimatorRunning(ValueAnimator animator) {
        // An animator that exists but is idle gets cancelled. The method returns true only for a
        // running animator, which makes runShimmerAnimator build a fresh one in every other case.
        if (animator != null && !animator.isRunning()) {
            animator.cancel();
            animator = null;
        }
        return animator != null && animator.isRunning();
    }

    private void cancelShimmer() {
        if (shimmerAnimator != null) {
            shimmerAnimator.cancel();
            // Nulling the field forces the next start to build a new animator.
            shimmerAnimator = null;
        }
    }

    public void startShimmer() {
        runShimmerAnimator();
    }

    public void stopShimmer() {
        cancelShimmer();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The shimmer repeats infinitely, so it is stopped once the view leaves the window.
        cancelShimmer();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paint order: left icon, then the eye and mouth on top of it, the right drawable, both
        // texts, the dot and finally the tag. All of them use the bounds set in onMeasure.
        if (leftDrawable != null) {
            leftDrawable.draw(canvas);
        }
        drawEyeIcon(canvas);
        drawMouseIcon(canvas);
        if (rightDrawable != null) {
            rightDrawable.draw(canvas);
        }
        if (contentText != null) {
            contentText.draw(canvas);
        }

        if (descText != null) {
            descText.draw(canvas);
        }
        if (showDot) {
            if (dotPaint != null) {
                // The dot is vertically centred at dotCenterX, the right edge of the text area.
                canvas.drawCircle(dotCenterX, getMeasuredHeight() / 2, dotRadius, dotPaint);
            }
        }
        if (showTag) {
            if (textPaint != null) {
                // Tag background first, then its label centred horizontally at textX.
                tagDrawable.draw(canvas);
                canvas.drawText(tagText, textX, textBaseline, textPaint);
            }
        }
    }

    private void drawEyeIcon(Canvas canvas) {
        /*** icon eye 旋转动画 **/
        canvas.save();
        rotCamera.save();
        // getMatrix overwrites the shared matrix with only this rotation; restore then returns the
        // camera to flat for the mouth pass.
        rotCamera.rotateX(rotateAngle);
        rotCamera.getMatrix(matrix);
        rotCamera.restore();
        //设置旋转中心
        float center = getPaddingLeft() + (leftIconSize / 2);
        // Without these translations the rotation would pivot on the canvas origin. Shifting by
        // the icon centre and eyeTop makes the eye flip about a horizontal line along its own top
        // edge.
        matrix.preTranslate(-center, -eyeTop);
        matrix.postTranslate(center, eyeTop);
        canvas.concat(matrix);
        if (eyeDrawable != null) {
            eyeDrawable.draw(canvas);
        }
        canvas.restore();
    }

    private void drawMouseIcon(Canvas canvas) {
        /*** icon mouth旋转角度要和eye不一样 **/
        canvas.save();
        rotCamera.save();
        // Example: with the eye at 85° the mouth is at 85 − 30 = 55°; while the eye is below 30°
        // the mouth stays flat, so the mouth starts moving later.
        float angle = rotateAngle - rotateSpread / 2;
        if (angle < 0) angle = 0;
        rotCamera.rotateX(angle);
        rotCamera.getMatrix(matrix);
        rotCamera.restore();
        //设置旋转中心
        float center = getPaddingLeft() + (leftIconSize / 2);
        // Pivots the mouth about its own top edge, on the same vertical axis as the eye.
        matrix.preTranslate(-center, -mouseTop);
        matrix.postTranslate(center, mouseTop);
        canvas.concat(matrix);
        if (mouseDrawable != null) {
            mouseDrawable.draw(canvas);
        }
        canvas.restore();
    }


    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }


    /**
     * 获取左边图标和文字左边的间距
     */
    private int getLeftIconMargin() {
        // These size helpers return 0 when their part is absent, so the position sums in onMeasure
        // collapse to just the parts that are present.
        return leftDrawable == null ? 0 : Util.dipToPixel(getContext(), 10);
    }

    /**
     * 获取左边图标的宽度
     */
    private int getLeftIconWidth() {
        return leftDrawable == null ? 0 : leftIconSize;
    }

    /**
     * 与getLeftIconMargin相同
     */
    private int getLeftPadding() {
        return getLeftIconMargin();
    }

    private int getTagMargin() {
        return showTag ? Util.dipToPixel(getContext(), 10) : 0;
    }

    private int getTagTextWidth() {
        if (!showTag) return 0;
        // textPaint must already exist whenever showTag is true; setShowTag and onMeasure call
        // initTag to ensure this.
        return (int) textPaint.measureText(tagText);
    }

    private int getDotMargin() {
        return showDot ? Util.dipToPixel(getContext(), 5) : 0;
    }

    private int getDotWidth() {
        if (showDot) {
            return dotRadius * 2;
        }
        return 0;
    }

    /**
     * 获取右边图标和文字间的间距
     */
    private int getRightDrawableMargin() {
        return rightDrawable == null ? 0 : Util.dipToPixel(getContext(), 10);
    }

    /**
     * 获取右边图标的宽度
     */
    private int getRightIconWidth() {
        return rightDrawable == null ? 0 : rightIconSize;
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes from the superclass; this override only positions the parts inside the
        // measured box.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // leftDrawable and rightDrawable may be null; their bounds are set only when they are
        // present.
        if (leftDrawable != null) {
            leftDrawable.setBounds(getPaddingLeft(), (getMeasuredHeight() - leftIconSize) / 2, getPaddingLeft() + leftIconSize, (getMeasuredHeight() + leftIconSize) / 2);
        }

        /**** 线框默认职位 eye **/
        eyeLeft = getPaddingLeft() + Util.dipToPixel(context, 8);
        eyeTop = (getMeasuredHeight() - leftIconSize) / 2 + Util.dipToPixel(context, 7);
        eyeRight = eyeLeft + Util.dipToPixel(context, 8);
        eyeBottom = eyeTop + Util.dipToPixel(context, 2);
        eyeDrawable.setBounds(eyeLeft, eyeTop, eyeRight, eyeBottom);

        /**** 线框默认 mouth **/
        mouseLeft = getPaddingLeft() + Util.dipToPixel(context, 8);
        mouseTop = (getMeasuredHeight() - leftIconSize) / 2 + Util.dipToPixel(context, 11);
        mouseRight = mouseLeft + Util.dipToPixel(context, 8);
        mouseBottom = mouseTop + Util.dipToPixel(context, 5);
        mouseDrawable.setBounds(mouseLeft, mouseTop, mouseRight, mouseBottom);


        if (rightDrawable != null) {
            rightDrawable.setBounds(getMeasuredWidth() - getPaddingRight() - rightIconSize, (getMeasuredHeight() - rightIconHeight) / 2,
                    getMeasuredWidth() - getPaddingRight(), (getMeasuredHeight() + rightIconHeight) / 2);
        }
        // The title starts past the full icon box plus the gap, even when there is no left
        // drawable.
        int left = getPaddingLeft() + leftIconSize + gap;
        int contentHeight = contentText.updateLineHeight();
        // Example: width 1080, right padding 48, density 3 with a right drawable: 1080 − 48 − 30 −
        // 18 = 984. This is also where the dot centre and the tag's right edge sit.
        dotCenterX = getMeasuredWidth() - getPaddingRight() - getRightDrawableMargin() - getRightIconWidth();
        if (!TextUtils.isEmpty(content)) {
            // The title's right edge stops a tag margin short of that edge; with empty content its
            // bounds are left unchanged.
            contentText.setBounds(left, (getMeasuredHeight() - contentHeight) / 2, dotCenterX - getTagMargin(), (getMeasuredHeight() + contentHeight) / 2);
        }
        if (showDot) {
            // Lazy init also runs here, so the dot or tag gets its paint even when the flag was
            // set without the setter.
            initDot();
        }
        if (showTag) {
            initTag();
            // The tag shares the text-area right edge. Its width is the label's measured width, it
            // is 10 dp tall and vertically centred.
            int right = getMeasuredWidth() - getPaddingRight() - getRightIconWidth() - getRightDrawableMargin();
            int tagLeft = (int) (right - textPaint.measureText(tagText));
            tagDrawable.setBounds(tagLeft, (getMeasuredHeight() - tagHeight) / 2, right, (getMeasuredHeight() + tagHeight) / 2);
            textBaseline = UiUtil.getVerticalBaseLineY(this, textPaint);
            textX = (tagLeft + right) / 2;
        }
        if (!TextUtils.isEmpty(desc)) {
            // The description starts after the title's laid-out text width plus the gap, so a
            // short title leaves more room for it.
            left = left + contentText.getTextLayout().width + gap;
            // Despite its name, descWidth is the right coordinate of the description. Example:
            // 984, minus a 20 px tag and 30 px tag margin, minus a 20 px dot and 15 px dot margin
            // (density 3) gives 899.
            int descWidth = getMeasuredWidth() - getPaddingRight() - getRightIconWidth() - getRightDrawableMargin() -
                    getTagTextWidth() - getTagMargin() - getDotWidth() - getDotMargin();
            int descHeight = this.descText.updateLineHeight();
            this.descText.setBounds(left, (getMeasuredHeight() - descHeight) / 2,
                    descWidth, (getMeasuredHeight() + descHeight) / 2);
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    public void setOnItemClickListener(OnItemClickListener2 l) {
        clickListener = l;
        // The view is registered as its own click listener only for a non-null listener; clearing
        // it later leaves clicks going to onClick, which then does nothing.
        if (clickListener != null) {
            setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(this);
        }

    }

    /**
     * Of these two callbacks, this view itself only calls onClick.
     */
    public interface OnItemClickListener2 {
        void onClick(View v);

        void onSelectionChanged(View buttonView, boolean isChecked);
    }

    public void setContent(String c) {
        content = c;
        contentText.setText(c);
        requestLayout();
    }

    public void setRightDrawable(Drawable d) {
        rightDrawable = d;
        // A new right drawable has no bounds until the next onMeasure, which the layout request
        // triggers.
        requestLayout();
        invalidate();
    }

    public void setDescColor(int c) {
        descColor = c;
        descText.setTextColorValue(descColor);
        invalidate();
    }

    public boolean isShowDot() {
        return showDot;
    }

    public void setDesc(String desc1) {
        // Same effect as setDescText; the layout request recomputes the description bounds.
        desc = desc1;
        descText.setText(desc);
        requestLayout();
    }

    public void setDescSize(int size) {
        descSize = size;
        descText.setTextSize(TypedValue.COMPLEX_UNIT_PX, descSize);
        requestLayout();
    }

    public void setItemData(LineItemData itemData) {
        this.itemData = itemData;
    }

    public LineItemData getItemData() {
        return itemData;
    }

    public void setDescText(String text) {
        desc = text;
        descText.setText(desc);
        requestLayout();
    }

    public void setShowTag(boolean showTag) {
        this.showTag = showTag;
        if (showTag) {
            // initTag runs before the layout request so the next measure pass can measure the
            // label with textPaint.
            initTag();
        }
        requestLayout();
    }

    /**
     * Relayouts and redraws, because the desc bounds in onMeasure depend on whether the dot is
     * shown.
     */
    public void setShowDot(boolean show) {
        showDot = show;
        if (show) {
            initDot();
        }
        requestLayout();
        invalidate();
    }

    public void reset() {
        // Only hides the dot and tag; their paints and drawables stay allocated for reuse.
        showTag = false;
        showDot = false;
        requestLayout();
    }
    public void setModeTitle(String title) {
        setContent(title);
    }

    public void setSubTitle(String subTitle) {
        setDesc(subTitle);
    }
}
