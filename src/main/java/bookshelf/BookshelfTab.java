/*
 * A bottom-navigation tab view that draws an icon above a text label and animates the icon when
 * the tab is selected. setIcons supplies the normal and selected drawables, and setText supplies
 * the label. init reads theme colours, sizes and the animation switch, and loadIcon picks a
 * type-specific overlay drawable. setSelected starts a TabAnimation whose only job is to write the
 * shared progress field (0 to 1) and invalidate. onDraw then redraws each frame from that value:
 * it cross-fades the two icons (or rotates the selected one when animation is off), and drawIcon
 * adds the overlay for the tab's type.
 */
package bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

public class BookshelfTab extends View {
    /**
     * Created on the first setSelected(true) and reused for every later selection.
     */
    public TabAnimation animation;
    public boolean selected, showBadge;

    public int type;
    public int normalRes, selectedRes;
    public String text;
    public Paint textPaint = new Paint();
    public Paint badgePaint = new Paint();
    /**
     * Index 0 is the unselected icon and index 1 the selected one; only setIcons fills them, and
     * onDraw uses both once text is set.
     */
    public Drawable[] icons = new Drawable[2];
    /**
     * icon is the type-specific overlay set by loadIcon; iconBottom is only loaded for type 5,
     * where the overlay is split into two halves.
     */
    public Drawable icon, iconBottom;
    public Rect textBounds = new Rect(), iconBounds = new Rect();
    /**
     * Index 0 is the unselected colour and index 1 the selected colour, used both for the label
     * and for tinting icons in setIcons.
     */
    public int[] colors = new int[2];

    public int iconSize;
    public Rect tempRect1 = new Rect(), tempRect2 = new Rect();
    /**
     * These pixel sizes are converted from dp once, at construction; drawIcon reuses several of
     * them as unrelated offsets, for example offsetLeft also serves as a vertical inset for types
     * 2 and 4.
     */
    public int smallGap = Util.dipToPixel(getContext(), 2), padding = Util.dipToPixel(getContext(), 3), topOffset = Util.dipToPixel(getContext(), 6);
    public int mediumGap = Util.dipToPixel(getContext(), 7), iconSmall = Util.dipToPixel(getContext(), 8), barLength = Util.dipToPixel(getContext(), 11);
    public int iconMedium = Util.dipToPixel(getContext(), 14);
    public int iconLarge = Util.dipToPixel(getContext(), 17);
    public int offsetY = Util.dipToPixel(getContext(), 2.7f), offsetTop = Util.dipToPixel(getContext(), 3.7f), offsetLeft = Util.dipToPixel(getContext(), 4.3f);
    public int iconInsetX = Util.dipToPixel(getContext(), 4.7f), bottomInset = Util.dipToPixel(getContext(), 5.7f);

    /**
     * Selection animation fraction from 0 to 1, written only by TabAnimation and reset to 0 when
     * the tab is deselected.
     */
    public float progress = 0;
    public Paint bgPaint;
    /**
     * True only for type 5, whose overlay replaces the icon cross-fade. During animation the
     * normal icon is then not drawn underneath, and the selected icon's alpha is left alone.
     */
    public boolean fixedIcon;
    /**
     * Overwritten from the theme in init; when false, selection rotates the selected icon over 300
     * ms instead of fading it in and drawing an overlay.
     */
    public boolean animEnabled = true;

    /**
     * Only changes the animation duration for type 3 tabs.
     */
    public boolean longAnim = true;

    /**
     * type selects both the overlay drawable and the overlay animation; values 0 to 5 are handled,
     * and any other value leaves icon null and draws no overlay.
     */
    public BookshelfTab(Context context, int type) {
        super(context);
        this.type = type;
        init();
    }

    /**
     * Must run before setIcons, because setIcons tints the drawables with the colours stored here.
     */
    private void init() {
        setClickable(true);
        colors[0] = ThemeManager.getInstance().getColor(R.color.bottom_tab_color);
        // The selected colour depends on the wood theme flag: the tab-select colour on wood, the
        // font colour otherwise.
        colors[1] = ThemeManager.getInstance().getColor(ThemeManager.getInstance().getBoolean(R.bool.is_wood) ? R.color.theme_color_tab_select : R.color.theme_color_font);
        textPaint.setTextSize(Util.dipToPixel2(this.getContext(), 11));
        textPaint.setAntiAlias(true);
        badgePaint.setColor(getResources().getColor(R.color.color_common_text_accent));
        badgePaint.setAntiAlias(true);
        iconSize = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shelf_tab_size);
        bgPaint = new Paint();
        bgPaint.setColor(colors[0]);
        animEnabled = ThemeManager.getInstance().getBoolean(R.bool.shelf_tab_is_anim);
        loadIcon();
    }

    /**
     * Type 5 is the only case that also sets fixedIcon and loads a second drawable for the lower
     * half.
     */
    private void loadIcon() {
        switch (type) {
            case 0:
                icon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_bookshelf_icon);
                break;
            case 1:
                icon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_online_icon);
                break;
            case 2:
                icon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_voice_icon);
                break;
            case 3:
                icon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_cartoon_icon);
                break;
            case 4:
                icon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_mine_icon);
                break;
            case 5:
                fixedIcon = true;
                icon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_classify_t_icon);
                iconBottom = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_classify_b_icon);
                break;
        }
    }

    /**
     * Reports the class's own flag, because setSelected below never passes the state to View.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (icons.length == 0 || text == null)
            return;
        int color = colors[selected ? 1 : 0];
        Drawable drawable = icons[selected ? 1 : 0];
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        int top = -(iconSize + textBounds.height() + padding);
        iconBounds.left = (this.getWidth() - iconSize) / 2;
        iconBounds.top = (this.getHeight() + top) / 2;
        iconBounds.right = (this.getWidth() - iconSize) / 2 + iconSize;
        iconBounds.bottom = iconBounds.top + iconSize;
        // The normal icon is drawn as a base while the selected icon fades in, and whenever
        // progress is 0. It is skipped for fixed-icon tabs, and for non-animated tabs once
        // rotation starts, so only the rotated icon shows then.
        if ((animEnabled && progress < 1 && !fixedIcon) || progress == 0) {
            Drawable normalIcon = icons[0];
            normalIcon.setBounds(iconBounds);
            normalIcon.setAlpha(255);
            normalIcon.draw(canvas);
        }
        // The selected icon reaches full opacity at progress 0.6, or at 0.17 for type 3. For
        // example, progress 0.3 gives alpha 255 * 0.3 / 0.6 = 127.
        float maxProgress = 0.6f;
        if (type == 3) {
            maxProgress = 0.17f;
        }
        int selectAlpha = 255;
        if (progress <= maxProgress) {
            selectAlpha = (int) (255 * progress / maxProgress);
            if (selectAlpha > 255) {
                selectAlpha = 255;
            }
        }
        // Otherwise this method does not change the selected drawable's alpha.
        if (animEnabled && !fixedIcon) {
            drawable.setAlpha(selectAlpha);
        }

        if (progress > 0) {
            if (animEnabled) {
                drawable.setBounds(iconBounds);
                drawable.draw(canvas);
            } else {
                canvas.save();
                // Half a turn about the icon centre over the animation, so at progress 1 the icon
                // has rotated 180 degrees.
                canvas.rotate(progress * 180, getWidth() / 2, iconBounds.top + iconBounds.height() / 2);
                drawable.setBounds(iconBounds);
                drawable.draw(canvas);
                canvas.restore();
            }

        }

        if (animEnabled) {
            drawIcon(canvas);
        }
        textBounds.left = (getWidth() - textBounds.width()) / 2;
        // ascent() is negative, so subtracting it moves the baseline down far enough for the text
        // top to sit padding pixels below the icon.
        textBounds.top = (int) (iconBounds.bottom + padding - textPaint.ascent());
        textPaint.setColor(color);
        canvas.drawText(text, textBounds.left, textBounds.top, textPaint);

        if (showBadge) {
            // The badge is a dot of radius padding centred on the icon's top-right corner.
            canvas.drawCircle(iconBounds.right, iconBounds.top, padding, badgePaint);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        // Skips the redraw when the pressed state is unchanged.
        if (isPressed() == pressed)
            return;
        super.setPressed(pressed);
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            if (animEnabled) {
                if (animation == null) {
                    animation = new TabAnimation();
                }
                clearAnimation();
                // Durations in milliseconds: 700 for type 0, 500 for most types, and for type 3
                // either 500 or 1200 depending on longAnim.
                switch (type) {
                    case 0:
                        animation.setDuration(700);
                        break;
                    case 3:
                        if (longAnim) {
                            animation.setDuration(500);
                        } else {
                            animation.setDuration(1200);
                        }
                        break;
                    default:
                        animation.setDuration(500);
                        break;
                }
                startAnimation(animation);
            } else {
                if (animation == null) {
                    animation = new TabAnimation();
                }
                clearAnimation();
                animation.setDuration(300);
                startAnimation(animation);
            }

        } else {
            clearAnimation();
            this.progress = 0;
        }
        this.selected = selected;

        invalidate();
    }

    /**
     * Unless the wood theme is active, each icon is tinted with SRC_ATOP so its opaque pixels take
     * the matching label colour.
     */
    public void setIcons(int normalResId, int selectedResId) {
        this.normalRes = normalResId;
        this.selectedRes = selectedResId;
        icons[0] = ThemeManager.getInstance().getDrawable(normalRes);
        icons[1] = ThemeManager.getInstance().getDrawable(selectedRes);
        if (!ThemeManager.getInstance().getBoolean(R.bool.is_wood)) {
            icons[0].setColorFilter(colors[0], PorterDuff.Mode.SRC_ATOP);
            icons[1].setColorFilter(colors[1], PorterDuff.Mode.SRC_ATOP);
        }
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public boolean isShowBadge() {
        return showBadge;
    }

    public void setShowBadge(boolean showBadge) {
        this.showBadge = showBadge;
        invalidate();
    }

    /**
     * Draws the type's overlay on top of the icon, positioned inside iconBounds and driven by
     * progress; progress values before an overlay's start give a non-positive fraction, and
     * nothing is drawn.
     */
    private void drawIcon(Canvas canvas) {
        float progress1 = 0f;
        float progress2 = 0f;
        if (type == 0) {
            //表示0.28到0.72的过程,动画时长0.44
            progress1 = 0f;
            if (progress > 0.28f) {
                progress1 = (progress - 0.28f) / 0.44f;
            }
            progress2 = 0f;
            // The second bar starts growing at 0.56 and reaches full width at 1.0. At progress
            // 0.8, progress1 is clamped to 1 and progress2 is (0.8 - 0.56) / 0.44 ≈ 0.55 of
            // iconSmall.
            if (progress > 0.56f) {
                progress2 = (progress - 0.56f) / 0.44f;
            }

            if (progress1 > 1)
                progress1 = 1;
            if (progress2 > 1)
                progress2 = 1;
            Rect rect = new Rect();
            rect.left = iconBounds.left + padding;
            rect.top = iconBounds.top + topOffset;
            rect.right = (int) (rect.left + progress1 * iconSmall);
            rect.bottom = rect.top + padding;

            if (progress1 > 0) {
                icon.setBounds(rect);
                icon.draw(canvas);
            }

            //左下
            rect.top = rect.top + offsetTop;
            // The second bar sits offsetTop below the first, with the same left edge and height.
            rect.right = (int) (rect.left + progress2 * iconSmall);
            rect.bottom = rect.top + padding;

            if (progress2 > 0) {
                icon.setBounds(rect);
                icon.draw(canvas);
            }
        } else if (type == 1) {
            //表示完整的过程,动画时长0.6
            progress1 = (progress - 0.4f) / 0.6f;
            Rect rect = new Rect();
            rect.left = iconBounds.left + offsetLeft;
            rect.top = iconBounds.top + offsetY;
            rect.right = rect.left + iconSmall;
            // The bar grows downward; at progress 0.7, progress1 is 0.5, giving half of barLength.
            rect.bottom = (int) (rect.top + barLength * progress1);
            if (progress1 > 0) {
                icon.setBounds(rect);
                icon.draw(canvas);
            }
        } else if (type == 2) {
            // Scales the overlay from nothing to full size about its own centre as progress goes
            // from 0.4 to 1.
            progress1 = (progress - 0.4f) / 0.6f;
            Rect rect = new Rect();
            rect.left = iconBounds.left + iconInsetX;
            rect.top = iconBounds.top + offsetLeft;
            rect.right = rect.left + iconMedium;
            rect.bottom = rect.top + iconMedium;
            if (progress1 > 0) {
                canvas.save();
                canvas.scale(progress1, progress1, rect.left + rect.width() / 2, rect.top + rect.height() / 2);
                icon.setBounds(rect);
                icon.draw(canvas);
                canvas.restore();
            }
        } else if (type == 3) {
            if (progress > 0) {
                // The bounce begins at 0.17, the same point at which the type 3 fade-in completes.
                progress1 = (progress - 0.17f) / 0.83f;
                Rect rect = new Rect();
                rect.left = iconBounds.left + Util.dipToPixel(getContext(), 3f);
                rect.top = iconBounds.top + Util.dipToPixel(getContext(), 7.2f);
                rect.right = rect.left + iconLarge;
                rect.bottom = rect.top + iconSmall;
                canvas.save();
                // Two bounces of height smallGap: up over progress1 0 to 0.1, down by 0.4, up by
                // 0.7, and down by 1.0, so the overlay ends at rest. For example, progress1 0.25
                // gives -smallGap * 0.5.
                if (progress1 > 0) {
                    if (progress1 <= 0.1f) {
                        canvas.translate(0f, -smallGap * (progress1 * 10));
                    } else if (progress1 > 0.1f && progress1 <= 0.4f) {
                        canvas.translate(0f, -smallGap * (1 - (progress1 - 0.1f) / 0.3f));
                    } else if (progress1 > 0.4f && progress1 <= 0.7f) {
                        canvas.translate(0f, -smallGap * ((progress1 - 0.4f) / 0.3f));
                    } else {
                        canvas.translate(0f, -smallGap * (1 - (progress1 - 0.7f) / 0.3f));
                    }
                }
                icon.setBounds(rect);
                icon.draw(canvas);
                canvas.restore();
            }
        } else if (type == 5) {
            // Both halves shrink and fade to nothing by progress 0.5, then grow and fade back in.
            // At progress 0.25, scale is 0.5 and alpha is 127. The top drawable fills the
            // top-right quadrant and the bottom drawable the bottom-left quadrant.
            if (progress > 0) {
                Rect rect = new Rect();
                rect.left = iconBounds.left + iconBounds.width() / 2;
                rect.top = iconBounds.top;
                rect.right = iconBounds.right;
                rect.bottom = iconBounds.top + iconBounds.height() / 2;
                canvas.save();
                float newProgress = 0;
                if (progress <= 0.5f) {
                    newProgress = 1 - progress * 2;
                    canvas.scale(newProgress, newProgress, iconBounds.left + iconBounds.width() / 2, iconBounds.top + iconBounds.height() / 2);
                    icon.setAlpha((int) (255 * newProgress));
                    iconBottom.setAlpha((int) (255 * newProgress));
                } else {
                    newProgress = (progress - 0.5f) * 2;
                    canvas.scale(newProgress, newProgress, iconBounds.left + iconBounds.width() / 2, iconBounds.top + iconBounds.height() / 2);
                    icon.setAlpha((int) (255 * newProgress));
                    iconBottom.setAlpha((int) (255 * newProgress));
                }
                icon.setBounds(rect);
                icon.draw(canvas);

                Rect rect2 = new Rect();
                rect2.left = iconBounds.left;
                rect2.top = iconBounds.top + iconBounds.height() / 2;
                rect2.right = iconBounds.left + iconBounds.width() / 2;
                rect2.bottom = iconBounds.bottom;
                iconBottom.setBounds(rect2);
                iconBottom.draw(canvas);
                canvas.restore();
            }
        } else if (type == 4) {
            progress1 = (progress - 0.4f) / 0.6f;
            Rect rect = new Rect();
            rect.left = iconBounds.left + iconInsetX;
            // The top edge slides up by iconMedium as progress1 goes from 0 to 1, while the bottom
            // stays fixed, so the overlay rises into place.
            rect.top = (int) (iconBounds.top + offsetLeft + iconMedium * (1 - progress1));
            rect.right = rect.left + iconMedium;
            rect.bottom = iconBounds.bottom - bottomInset;

            if (progress1 > 0) {
                icon.setBounds(rect);
                icon.draw(canvas);
            }
        }
    }

    /**
     * Only read by the next setSelected(true), and only for type 3.
     */
    public void setLongAnim(boolean longAnim) {
        this.longAnim = longAnim;
    }

    /**
     * An inner class, so it writes the enclosing tab's progress directly. It does not transform
     * the view itself; it only feeds interpolated time into progress and requests a redraw.
     */
    public class TabAnimation extends Animation {

        public TabAnimation() {
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            progress = interpolatedTime;
            invalidate();
        }
    }
}
