/*
 * Draws one bookshelf grid cell: either a single book cover or a folder of up to four small covers
 * in a 2×2 grid, with shadow strips, a background panel, labels and badges. The layout sizes are
 * computed in onMeasure from the first positive width and kept in static fields, which every
 * instance measured later reuses. Covers are created per slot by createCoverSlot through
 * loadBookCover, filled from the image cache or an async load, and faded in by CoverAnimation
 * through the coverOffsets and animProgress pair. Three more Animation subclasses interpolate
 * start and end fields prepared by layoutNormal, layoutInverted, layoutFolder and computeAnchors.
 * onDraw reads the interpolated values on every frame.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.bookshelf.AudioSyncManager;
import app.bookshelf.CloudSyncManager;
import app.bookshelf.FreeLimitManager;
import app.bookshelf2.BadgeDrawable;
import app.bookshelf2.BookCoverDrawable;
import app.bookshelf2.SelectIconDrawable;
import app.bookshelf2.WrappedTextDrawable;
import app.util2.BitmapUtil;
import app.util2.StringUtil;
import book.BookInfo;
import book.BookProgress;
import reader.callback.CountListener;
import reader.callback.IndexListener;
import reader.callback.SecondIntListener;
import reader.callback.StringListener;

import java.util.ArrayList;

/**
 * An ImageView subclass that paints everything itself in onDraw; the overridden onDraw does not
 * call super.onDraw, so any drawable set through the ImageView API is not drawn by it.
 */
public class BookImageView extends ImageView {
    /**
     * Slot numbers select a cover field: 0 to 3 are the folder grid positions in reading order,
     * and SLOT_SINGLE picks singleCover. loadBookCover, refreshCover and loadCoverAsync use the
     * literal 10 for SLOT_SINGLE, so a change to its value must be made there as well.
     */
    public static final int DEFAULT_SLOT = 0;
    public static final int SLOT_FIRST = 0;
    public static final int SLOT_SECOND = 1;
    public static final int SLOT_THIRD = 2;
    public static final int SLOT_FOURTH = 3;
    public static final int SLOT_SINGLE = 10;
    /**
     * These sizes are dip values converted once, at class load, through the application context.
     * topPadding stays non-final, and onMeasure copies it into topMargin.
     */
    public static int topPadding = Util.dipToPixel2(APP.getAppContext(), 20);
    public static final int shaderWidth = Util.dipToPixel2(APP.getAppContext(), 5);
    public static final int shaderTopHeight = Util.dipToPixel2(APP.getAppContext(), 5);
    public static final int shaderBottomHeight = Util.dipToPixel2(APP.getAppContext(), 10);
    public static final int leftPadding = Util.dipToPixel2(APP.getAppContext(), 10);
    public static final int rightPadding = leftPadding;
    public static final int topOffset = Util.dipToPixel2(APP.getAppContext(), 10);
    public static final int bottomPadding = topOffset;
    public static final int animOffset = Util.dipToPixel2(APP.getAppContext(), 5);
    public static final int innerPadding = Util.dipToPixel2(APP.getAppContext(), 6);
    public static final int innerGap = innerPadding;
    public static final int gapX = Util.dipToPixel2(APP.getAppContext(), 5);
    public static final int gapY = gapX;
    public static final int smallGap = Util.dipToPixel2(APP.getAppContext(), 2);
    /**
     * -1 is the not-yet-measured sentinel. onMeasure fills these fields from the first positive
     * width, and because they are static, every BookImageView shares one set of cell dimensions.
     */
    public static int coverWidth = -1;
    public static int coverHeight = -1;
    public static int innerWidth = -1;
    public static int innerHeight = -1;
    public static int viewWidthPx = -1;
    public static int folderOffset = innerGap;
    public static int stackOffset = innerGap;
    public static int viewHeightPx = -1;
    public static int halfWidth = -1;
    public static int coverCenterX = -1;
    /**
     * onMeasure overwrites this with coverWidth / innerWidth, the factor that shrinks a full-size
     * cover to one grid cell; 0.4022 applies only before the first measurement.
     */
    public static float coverScaleRatio = 0.4022f;
    /**
     * Caps bookList in addBook and addBookIfRoom, and matches the four grid slots.
     */
    public static int MAX_BOOKS = 4;
    /**
     * Set once by the first full measurement. While it differs from -1, onMeasure skips
     * recomputing the shared static geometry.
     */
    public static int cachedHeight = -1;
    public static int centerYStatic = -1;
    public static int lastAnchor = -1;
    public static int badgeYStatic = -1;
    public static int topMargin = -1;
    public static final int labelHeight = Util.dipToPixel2(APP.getAppContext(), 28);
    public static final int labelExtraHeight = Util.dipToPixel2(APP.getAppContext(), 0);
    public static final int labelBottomPad = Util.dipToPixel2(APP.getAppContext(), 0);
    public static final int labelTotalHeight = labelHeight + labelExtraHeight + labelBottomPad;
    /**
     * contentHeight is every vertical size of the cell except the cover itself, so computeHeight
     * only adds innerHeight. Example: topPadding 40, topOffset 20, bottomPadding 20 and
     * labelHeight 56 px give contentHeight 136.
     */
    public static final int contentHeight = topPadding + topOffset + bottomPadding + labelTotalHeight;
    public Bitmap shaderLeft;
    public Bitmap shaderRight;
    public Bitmap shaderTop;
    public Bitmap shaderBottom;
    public Bitmap folderBackground;
    public Rect shaderRect;
    public int bgColorLight;
    public int bgColorDark;
    public boolean isHighlighted;
    public boolean showStack;
    public boolean showEmptyBackground;
    public boolean showNoCover;
    public int coverMode;
    public String clickPath;
    public RectF fillRect;
    public Paint fillPaint;
    /**
     * onDraw sets this again at the start of every frame as an area in the top-right corner of the
     * view; hitTest checks touch points against it.
     */
    public Rect hitRect;
    /**
     * Built lazily by ensureGrayFilter and put on singleCover while the view is pressed.
     */
    public ColorMatrixColorFilter grayFilter;
    /**
     * Start and end pairs for each animated element. computeAnchors and layoutFolder fill them,
     * and SlideAnimation and MoveAnimation interpolate between them into the CoverX and CoverY
     * fields below.
     */
    public float mainStartX = 0.0f;
    public float firstStartX = 0.0f;
    public float secondStartX = 0.0f;
    public float thirdStartX = 0.0f;
    public float fourthStartX = 0.0f;
    public float mainStartY = 0.0f;
    public float firstStartY = 0.0f;
    public float secondStartY = 0.0f;
    public float thirdStartY = 0.0f;
    public float fourthStartY = 0.0f;
    public float mainEndX = 0.0f;
    public float firstEndX = 0.0f;
    public float secondEndX = 0.0f;
    public float thirdEndX = 0.0f;
    public float fourthEndX = 0.0f;
    public float mainEndY = 0.0f;
    public float firstEndY = 0.0f;
    public float secondEndY = 0.0f;
    public float thirdEndY = 0.0f;
    public float fourthEndY = 0.0f;
    /**
     * Current draw positions. The animations write them, and drawSingleCover and the stacked draw
     * methods read them; they stay 0 until an animation has run.
     */
    public float singleCoverX = 0.0f;
    public float firstCoverX = 0.0f;
    public float secondCoverX = 0.0f;
    public float thirdCoverX = 0.0f;
    public float fourthCoverX = 0.0f;
    public float singleCoverY = 0.0f;
    public float firstCoverY = 0.0f;
    public float secondCoverY = 0.0f;
    public float thirdCoverY = 0.0f;
    public float fourthCoverY = 0.0f;
    public int labelWidth;
    public int folderCount = 0;
    public BadgeDrawable badgeDrawable = null;
    /**
     * Instance initializers run after the ImageView constructor returns, so getContext() already
     * works here.
     */
    public final int badgeWidth = Util.dipToPixel2(getContext(), 32);
    public final int badgeHeight = Util.dipToPixel2(getContext(), 32);
    public CountListener drawCallback;
    public Rect contentRect = null;
    /**
     * The scale drawSingleCover applies to singleCover; MoveAnimation moves it from mainScaleFrom
     * to mainScaleTo.
     */
    public float singleCoverScale = 1.0f;
    public float mainScaleFrom = 1f;
    public float mainScaleTo = 1f;
    /**
     * These initializers read the static sizes as they stand at construction, which may still be
     * -1. layoutNormal, layoutInverted or layoutFolder must set the base and target values before
     * an animation uses them.
     */
    public float baseLeft = leftPadding;
    public float baseRight = baseLeft + innerWidth;
    public float baseTop = topOffset;
    public float baseBottom = baseTop + innerHeight;
    public float targetLeft = 0.0f;
    public float targetRight = baseRight + rightPadding;
    public float targetTop = 0.0f;
    public float targetBottom = baseBottom + bottomPadding;
    /**
     * The rectangle drawBackground fills. The three animations produce it from the base and target
     * values; resetState zeroes it.
     */
    public float curLeft = 0.0f;
    public float curRight = 0.0f;
    public float curTop = 0.0f;
    public float curBottom = 0.0f;
    /**
     * Field initializers run before initView assigns bgColorLight and bgColorDark. These three
     * therefore start at 0 until resetState or one of the layout methods sets them.
     */
    public int colorFrom = bgColorLight;
    public int colorTo = bgColorDark;
    public int currentColor = colorFrom;
    /**
     * A scratch Transformation shared by drawFolderAnimation and drawDownloadIndicator to read
     * scaleAnimation on each frame without allocating.
     */
    public Transformation transformation = new Transformation();
    public SlideAnimation slideAnimation = new SlideAnimation();
    public MoveAnimation moveAnimation = new MoveAnimation();
    public FrameAnimation frameAnimation = new FrameAnimation();
    public TextPaint textPaint;
    /**
     * Chooses between the folder path and the single-book path in onDraw. It also gates hitTest,
     * drawBadge and drawFolderAnimation.
     */
    public boolean folderMode = false;
    /**
     * Per-instance copies of values that are also kept in static fields; every onMeasure
     * recomputes them.
     */
    public int centerY = -1;
    public int gapHeight = -1;
    public int badgeY = -1;
    public Drawable placeholderDrawable = null;
    /**
     * The count drawBadge shows. decrementBadge keeps it at 0 or above.
     */
    public int badgeCount = 0;
    public int badgeLimit = 64;
    /**
     * Set by animateScaleIn and not passed to startAnimation. Instead, the draw methods give it a
     * start time on the first frame that sees it and pull its transformation by hand.
     */
    public ScaleAnimation scaleAnimation = null;
    /**
     * Index i of this list feeds slot i, and index 0 also feeds SLOT_SINGLE.
     */
    public ArrayList<BookInfo> bookList = new ArrayList<>();
    public BookCoverDrawable singleCover;
    public BookCoverDrawable stackCoverFirst;
    public BookCoverDrawable stackCoverSecond;
    public BookCoverDrawable stackCoverThird;
    public BookCoverDrawable stackCoverFourth;
    /**
     * expandCallback receives 1 and 2 at the start and end of FrameAnimation. animationCallback
     * receives the same values for MoveAnimation and SlideAnimation.
     */
    public IndexListener expandCallback;
    public SecondIntListener animationCallback;
    public ViewState viewState = ViewState.Normal;
    /**
     * Created on first use by drawDownloadIndicator and then reused.
     */
    public SelectIconDrawable downloadIndicator;
    public WrappedTextDrawable topLabel = new WrappedTextDrawable();
    public WrappedTextDrawable bottomLabel = new WrappedTextDrawable();
    /**
     * Holds the hitTest result from the last ACTION_DOWN, and onTouchEvent returns it. A false
     * return on the down event means the view gets no further events of that gesture.
     */
    public boolean pressedState = false;
    public StringListener clickListener;

    /**
     * Normal turns hitTest off. Edit and Selected turn it on and change the cover style and the
     * corner indicator.
     */
    public static enum ViewState {
        Normal,
        Edit,
        Selected;

        private ViewState() {
        }
    }

    /**
     * Each constructor runs initView after super, so the paints, rectangles and shader bitmaps
     * exist before the first measure or draw.
     */
    public BookImageView(Context context) {
        super(context);
        initView(context);
    }

    public BookImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    public BookImageView(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
        this.initView(context);
    }

    /**
     * Both branches have the same effect: the plugin grid width wins whenever it is not -1, and
     * innerWidth is returned otherwise. Example: innerWidth 260 with GRID_VIEW_BOOK_WIDHT -1 gives
     * 260, and GRID_VIEW_BOOK_WIDHT 240 gives 240. When both are -1 the result is -1, and it
     * becomes the label's width.
     */
    private int resolveBookWidth() {
        int width = innerWidth;
        if (width == -1) {
            int gw = PluginRely.GRID_VIEW_BOOK_WIDHT;
            if (gw != -1) {
                return gw;
            }
        } else {
            int gw = PluginRely.GRID_VIEW_BOOK_WIDHT;
            if (gw != -1 && gw != width) {
                return gw;
            }
        }

        return width;
    }

    /**
     * Reloads only the shader bitmaps that are still null, so drawShaders can call it on every
     * frame at little cost.
     */
    private void loadShaderBitmaps() {
        if (this.shaderLeft == null) {
            this.shaderLeft = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_shader_left);
        }
        if (this.shaderRight == null) {
            this.shaderRight = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_shader_right);
        }
        if (this.shaderTop == null) {
            this.shaderTop = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_shader_top);
        }
        if (this.shaderBottom == null) {
            this.shaderBottom = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.bookshelf_shader_bottom);
        }
    }

    /**
     * Returns false in this class, so drawShaders skips the bottom strip unless a subclass
     * overrides this.
     */
    public boolean hasBottomShader() {
        return false;
    }

    /**
     * Calls startEffect on each non-null cover. CoverAnimation reaches it through recycleCoversOf
     * when a fade finishes.
     */
    private void recycleCovers() {
        if (this.singleCover != null) {
            this.singleCover.startEffect();
        }
        if (this.stackCoverThird != null) {
            this.stackCoverThird.startEffect();
        }
        if (this.stackCoverFourth != null) {
            this.stackCoverFourth.startEffect();
        }
        if (this.stackCoverFirst != null) {
            this.stackCoverFirst.startEffect();
        }
        if (this.stackCoverSecond != null) {
            this.stackCoverSecond.startEffect();
        }

    }

    /**
     * Static entry point that CoverAnimation's end listener uses.
     */
    public static void recycleCoversOf(BookImageView view) {
        view.recycleCovers();
    }

    /**
     * topLabel sits labelHeight + labelBottomPad below the y position drawBottomLabel uses, so it
     * is drawn beneath bottomLabel. Example: topOffset 20, bottomPadding 20, innerHeight 346 and
     * labelHeight 56 put it at y 442, while bottomLabel starts at 386.
     */
    private void drawTopLabel(Canvas canvas) {
        if (this.topLabel != null) {
            canvas.save();
            canvas.translate((float) leftPadding, (float) (topOffset + bottomPadding + innerHeight + labelHeight + labelBottomPad));
            this.topLabel.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * The distance from centerY to the bottom of the view. With the worked numbers, 482 − 261 =
     * 221.
     */
    private int gapFromBottom() {
        return viewHeightPx - centerY;
    }

    /**
     * Shift binds more loosely than addition, so the whole sum is halved before topPadding is
     * added. Example: (20 + 20 + 346 + 56) >> 1 = 221, and adding topPadding 40 gives 261.
     */
    private int computeCenterY() {
        return topPadding + (topOffset + bottomPadding + innerHeight + labelTotalHeight >> 1);
    }

    /**
     * Example: topOffset 20, twice folderOffset 18, topPadding 40 and half of coverHeight 150 give
     * 20 + 36 + 40 + 75 = 171.
     */
    private int computeBadgeY() {
        return topOffset + folderOffset + folderOffset + topPadding + (coverHeight >> 1);
    }

    /**
     * drawFirstCover, drawStackCovers, drawThirdCover and drawFourthCover each call the previous
     * one first. So coverMode n draws the first n covers at their animated positions, each later
     * cover on top of the earlier ones.
     */
    public void drawFirstCover(Canvas canvas) {
        if (this.stackCoverFirst != null) {
            canvas.save();
            canvas.translate(this.firstCoverX, this.firstCoverY);
            this.stackCoverFirst.draw(canvas);
            canvas.restore();
        }
    }

    public void drawStackCovers(Canvas canvas) {
        this.drawFirstCover(canvas);
        if (this.stackCoverSecond != null) {
            canvas.save();
            canvas.translate(this.secondCoverX, this.secondCoverY);
            this.stackCoverSecond.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Loads the drawable through the application's resources rather than this view's context.
     */
    public void setPlaceholderRes(int resId) {
        this.placeholderDrawable = IreaderApplication.getInstance().getResources().getDrawable(resId);
    }

    public void drawFourthCover(Canvas canvas) {
        this.drawThirdCover(canvas);
        if (this.stackCoverFourth != null) {
            canvas.save();
            // The clip starts exactly at the fourth cover's start anchor and ends innerGap short
            // of the right padding. As SlideAnimation moves the cover toward viewWidthPx, it
            // vanishes at that edge.
            canvas.clipRect(leftPadding + innerPadding + coverWidth + gapX, topOffset + folderOffset + coverHeight + gapY, viewWidthPx - rightPadding - innerGap, viewHeightPx);
            canvas.translate(this.fourthCoverX, this.fourthCoverY);
            this.stackCoverFourth.draw(canvas);
            canvas.restore();
        }
    }

    public void drawBackground(Canvas canvas) {
        // The edges are truncated to whole pixels before the fill, so the animated rectangle snaps
        // to integer positions.
        this.fillRect.set((float) ((int) this.curLeft), (float) ((int) this.curTop), (float) ((int) this.curRight), (float) ((int) this.curBottom));
        this.fillPaint.setColor(this.currentColor);
        canvas.drawRect(this.fillRect, this.fillPaint);
    }

    /**
     * Values outside 1 to 4, including the default 0, draw no covers here.
     */
    public void drawCoverMode(Canvas canvas) {
        switch (this.coverMode) {
            case 1:
                this.drawFirstCover(canvas);
                break;
            case 2:
                this.drawStackCovers(canvas);
                break;
            case 3:
                this.drawThirdCover(canvas);
                break;
            case 4:
                this.drawFourthCover(canvas);
        }

    }

    /**
     * The folder bitmap is stretched to exactly innerWidth × innerHeight at the cover origin.
     */
    public void drawFolderBackground(Canvas canvas) {
        canvas.save();
        canvas.translate((float) leftPadding, (float) topOffset);
        this.fillRect.set(0.0f, 0.0f, (float) innerWidth, (float) innerHeight);
        canvas.drawBitmap(this.folderBackground, (Rect) null, this.fillRect, (Paint) null);
        canvas.restore();
    }

    /**
     * Draws the full-size single cover at the fixed cover origin, styled for the current
     * viewState. The corner indicator follows in the Edit and Selected states; Normal draws no
     * indicator.
     */
    public void drawEditOverlay(Canvas canvas) {
        if (this.singleCover != null) {
            canvas.save();
            canvas.translate((float) leftPadding, (float) topOffset);
            this.singleCover.setStyle(this.viewState);
            this.singleCover.draw(canvas);
            canvas.restore();
        }

        if (this.viewState == ViewState.Edit) {
            this.drawDownloadIndicator(canvas, SelectIconDrawable.SELECTED_RES);
        } else if (this.viewState == ViewState.Selected) {
            this.drawDownloadIndicator(canvas, SelectIconDrawable.UNSELECTED_RES);
        }

    }

    /**
     * Acts only in folder mode. A positive badgeCount draws a count badge, whose text reads "99+"
     * from 100 upward; with a zero count, the Edit state draws the indicator instead. A new
     * BadgeDrawable is built on every draw.
     */
    public void drawBadge(Canvas canvas) {
        if (this.folderMode) {
            if (this.badgeCount > 0) {
                int badgeSize = SelectIconDrawable.ICON_WIDTH;
                BadgeDrawable badge = new BadgeDrawable(this.getContext(), false);
                badge.setBounds(0, 0, badgeSize, badgeSize);
                badge.setText("" + (this.badgeCount < 100 ? this.badgeCount : "99+"));
                canvas.save();
                // Four fifths of the badge lie over the cover and one fifth overhangs the
                // top-right corner. Example: badgeSize 50, innerWidth 260 and leftPadding 20 give
                // x 240, so the badge reaches 290, 10 past the cover's right edge at 280.
                canvas.translate((float) (innerWidth - badgeSize * 4 / 5 + leftPadding), (float) (topOffset - badgeSize / 5));
                badge.draw(canvas);
                canvas.restore();
            } else if (this.viewState == ViewState.Edit) {
                this.drawDownloadIndicator(canvas, SelectIconDrawable.SELECTED_RES);
            }
        }

    }

    /**
     * The fixed 2×2 grid used when showStack is false. Example: leftPadding 20, innerPadding 12,
     * coverWidth 113 and gapX 10 put the columns at x 32 and 155. topOffset 20, folderOffset 18,
     * coverHeight 150 and gapY 10 put the rows at y 38 and at 198 plus smallGap.
     */
    public void drawCoverGrid(Canvas canvas) {
        canvas.save();
        if (this.stackCoverFirst != null) {
            canvas.save();
            canvas.translate((float) (leftPadding + innerPadding), (float) (topOffset + folderOffset + 0));
            this.stackCoverFirst.setStyle(this.viewState);
            this.stackCoverFirst.draw(canvas);
            canvas.restore();
        }

        if (this.stackCoverSecond != null) {
            canvas.save();
            canvas.translate((float) (leftPadding + innerPadding + coverWidth + gapX), (float) (topOffset + folderOffset + 0));
            this.stackCoverSecond.setStyle(this.viewState);
            this.stackCoverSecond.draw(canvas);
            canvas.restore();
        }

        if (this.stackCoverThird != null) {
            canvas.save();
            canvas.translate((float) (leftPadding + innerPadding), (float) (topOffset + folderOffset + coverHeight + gapY + 0 + smallGap));
            this.stackCoverThird.setStyle(this.viewState);
            this.stackCoverThird.draw(canvas);
            canvas.restore();
        }

        if (this.stackCoverFourth != null) {
            canvas.save();
            canvas.translate((float) (leftPadding + innerPadding + coverWidth + gapX), (float) (topOffset + folderOffset + coverHeight + gapY + 0 + smallGap));
            this.stackCoverFourth.setStyle(this.viewState);
            this.stackCoverFourth.draw(canvas);
            canvas.restore();
        }

        canvas.restore();
    }

    public void drawBottomLabel(Canvas canvas) {
        if (this.bottomLabel != null) {
            canvas.save();
            canvas.translate((float) leftPadding, (float) (topOffset + bottomPadding + innerHeight));
            this.bottomLabel.draw(canvas);
            canvas.restore();
        }

    }

    /**
     * Draws the short-lived count badge from showFolderBadge at the cover centre while folderCount
     * > 0. badgeDrawable is non-null in that window, because showFolderBadge sets both fields and
     * its last step clears both.
     */
    public void drawFolderAnimation(Canvas canvas) {
        if (this.folderMode && this.folderCount > 0) {
            canvas.save();
            Rect bounds = new Rect(this.badgeDrawable.getBounds());
            canvas.translate((float) (leftPadding + (innerWidth >> 1)), (float) (topOffset + (innerHeight >> 1)));
            long now = AnimationUtils.currentAnimationTimeMillis();
            // Runs while the scale animation is active, or after its end when fillAfter holds the
            // last frame. The first frame that finds the animation unstarted gives it the current
            // time as its start.
            if (this.scaleAnimation != null && (!this.scaleAnimation.hasEnded() || this.scaleAnimation.getFillAfter())) {
                if (!this.scaleAnimation.hasStarted()) {
                    this.scaleAnimation.setStartTime(now);
                }

                // Mapping the point (1, 1) through the ScaleAnimation matrix gives the current x
                // and y scale factors, because the default pivot is the origin. Example: at factor
                // 1.3 a 64 px badgeWidth becomes round(83.2) = 83, so halfW is 41.
                float[] scale = new float[]{1.0F, 1.0F};
                this.scaleAnimation.getTransformation(now, this.transformation);
                this.transformation.getMatrix().mapPoints(scale);
                int newWidth = Math.round((float) this.badgeWidth * scale[0]);
                int newHeight = Math.round((float) this.badgeHeight * scale[1]);
                LOG.E("BookImageView", "new With : " + newWidth + "newHeight :\u3000" + newHeight);
                int centerX = bounds.centerX();
                int halfW = newWidth / 2;
                int halfH = newHeight / 2;
                // The badge bounds are centred on the origin, so the horizontal centre serves for both axes.
                bounds.set(centerX - halfW, centerX - halfH, halfW + centerX, centerX + halfH);
                // Invalidating from inside draw keeps frames coming until the animation ends.
                // getTransformation also fires the listener's end callback, which chains the next
                // step.
                this.invalidate();
            }

            this.badgeDrawable.setBounds(bounds);
            this.badgeDrawable.draw(canvas);
            canvas.restore();
        }

    }

    /**
     * Draws shadow strips around the cover rectangle: strips shaderWidth wide on the left and
     * right at cover height, and a top strip that spans both side strips so the corners are
     * covered.
     */
    public void drawShaders(Canvas canvas) {
        this.loadShaderBitmaps();
        canvas.save();
        canvas.translate((float) leftPadding, (float) topOffset);
        this.shaderRect.set(-shaderWidth, 0, 0, innerHeight);
        canvas.drawBitmap(this.shaderLeft, (Rect) null, this.shaderRect, (Paint) null);
        this.shaderRect.set(innerWidth, 0, shaderWidth + innerWidth, innerHeight);
        canvas.drawBitmap(this.shaderRight, (Rect) null, this.shaderRect, (Paint) null);
        this.shaderRect.set(-shaderWidth, -shaderTopHeight, innerWidth + shaderWidth, 0);
        canvas.drawBitmap(this.shaderTop, (Rect) null, this.shaderRect, (Paint) null);
        if (this.hasBottomShader()) {
            this.shaderRect.set(-shaderWidth, innerHeight, innerWidth + shaderWidth, innerHeight + shaderBottomHeight);
            canvas.drawBitmap(this.shaderBottom, (Rect) null, this.shaderRect, (Paint) null);
        }

        canvas.restore();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The area starts labelWidth left of the right padding and runs to the full width, from
        // the top down to topPadding + topOffset + labelWidth. Example: width 300, rightPadding 20
        // and labelWidth 80 give left 200 and bottom 140. It is set in untranslated view
        // coordinates, which touch events also use.
        if (this.hitRect != null) {
            this.hitRect.set(this.getMeasuredWidth() - rightPadding - this.labelWidth, 0, this.getMeasuredWidth(), topPadding + topOffset + this.labelWidth);
        }

        // getCoverScale returns topMargin, so everything below is shifted down by topPadding once
        // the view is measured. Before that, topMargin is -1.
        canvas.translate(0.0F, this.getCoverScale());
        this.drawShaders(canvas);
        // The drawing order sets the stacking: shadows first, then the background or folder panel,
        // then the covers, the badge and the short-lived badge, with both labels last.
        if (this.folderMode) {
            if (this.showEmptyBackground) {
                this.drawBackground(canvas);
            } else {
                this.drawFolderBackground(canvas);
            }

            if (this.showStack) {
                this.drawCoverMode(canvas);
            } else {
                this.drawCoverGrid(canvas);
            }

            this.drawBadge(canvas);
            this.drawFolderAnimation(canvas);
        } else {
            if (this.showEmptyBackground) {
                this.drawBackground(canvas);
            }

            // showNoCover selects the animated single-cover path that MoveAnimation drives.
            // Otherwise the cover is drawn at its fixed origin together with the edit indicator.
            if (this.showNoCover) {
                this.drawSingleCover(canvas);
            } else {
                this.drawEditOverlay(canvas);
            }
        }

        this.drawBottomLabel(canvas);
        this.drawTopLabel(canvas);
        // drawCallback hears 1 after each completed draw.
        if (this.drawCallback != null) {
            this.drawCallback.onCount(1);
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // Only the first measurement that has a positive width while cachedHeight is still -1
        // computes the shared static geometry. Later views take the else branch, reuse that
        // geometry and recompute only per-instance values. A view first measured with width 0 also
        // takes the else branch; there the -1 sentinels make its height contentHeight − 1.
        if (measuredWidth > 0 && cachedHeight == -1) {
            // Example: width 300 with padding constants of 20, 12, 12 and 10 px gives innerWidth
            // 260 and innerHeight 346. coverWidth is (260 − 12 − 12 − 10) >> 1 = 113 and
            // coverHeight is 150. folderOffset is (346 − 300 − 10) >> 1 = 18, the margin that
            // centres the two rows vertically.
            innerWidth = measuredWidth - leftPadding - rightPadding;
            innerHeight = innerWidth * 4 / 3;
            coverWidth = innerWidth - innerPadding - innerGap - gapX >> 1;
            coverHeight = coverWidth * 4 / 3;
            folderOffset = innerHeight - (coverHeight << 1) - gapY >> 1;
            stackOffset = folderOffset;
            topMargin = topPadding;
            centerYStatic = this.centerY = this.computeCenterY();
            halfWidth = measuredWidth >> 1;
            // The grid cell to full cover ratio, 113 / 260 ≈ 0.435 in the example. layoutFolder
            // uses it as the final scale.
            coverScaleRatio = (float) coverWidth / (float) innerWidth;
            cachedHeight = viewHeightPx = this.computeHeight();
            viewWidthPx = measuredWidth;
            this.gapHeight = this.gapFromBottom();
            coverCenterX = leftPadding + innerPadding + (coverWidth >> 1);
            badgeYStatic = this.badgeY = this.computeBadgeY();
            this.contentRect = new Rect(leftPadding, topPadding + topOffset, viewWidthPx - rightPadding, viewHeightPx - bottomPadding);
        } else {
            this.centerY = this.computeCenterY();
            viewHeightPx = this.computeHeight();
            this.gapHeight = this.gapFromBottom();
            this.badgeY = this.computeBadgeY();
            this.contentRect = new Rect(leftPadding, topPadding + topOffset, viewWidthPx - rightPadding, viewHeightPx - bottomPadding);
        }

        // Covers created before the first measurement were laid out with the -1 sizes. Re-laying
        // them out on every measure gives them their real size.
        this.updateCoverBounds();
        this.setMeasuredDimension(measuredWidth, viewHeightPx);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Action 0 is ACTION_DOWN and 1 is ACTION_UP. Any other action just returns the remembered
        // pressedState.
        int action = event.getAction();
        switch (action) {
            case 0:
                boolean hit = this.hitTest((int) event.getX(), (int) event.getY());
                this.pressedState = hit;
                break;
            case 1:
                boolean released = this.hitTest((int) event.getX(), (int) event.getY());
                // A click fires only when the finger lifts inside hitRect, a listener is set and
                // clickPath is non-empty. The listener receives clickPath unchanged.
                if (released && this.clickListener != null && !TextUtils.isEmpty(this.clickPath)) {
                    this.clickListener.onString(this.clickPath);
                }
        }

        return this.pressedState;
    }

    /**
     * Schedules the invalidate for the next animation frame instead of redrawing at once.
     */
    public void postRedraw() {
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Calls clearEffect on each non-null cover, in the same order recycleCovers calls startEffect.
     */
    public void stopCovers() {
        if (this.singleCover != null) {
            this.singleCover.clearEffect();
        }

        if (this.stackCoverThird != null) {
            this.stackCoverThird.clearEffect();
        }

        if (this.stackCoverFourth != null) {
            this.stackCoverFourth.clearEffect();
        }

        if (this.stackCoverFirst != null) {
            this.stackCoverFirst.clearEffect();
        }

        if (this.stackCoverSecond != null) {
            this.stackCoverSecond.clearEffect();
        }

    }

    /**
     * Marks every slot as not fading and rewinds the shared progress. After this,
     * applyCoverOffsets leaves all alphas as they are.
     */
    public void resetCoverOffsets() {
        for (int i = 0; i < this.coverOffsets.length; ++i) {
            this.coverOffsets[i] = -1.0F;
        }

        this.animProgress = 0.0F;
    }

    /**
     * Sets SlideAnimation endpoints that move each grid cover one cell forward in reading order.
     * The first goes to the top-right cell, the second to bottom-left and the third to
     * bottom-right, while the fourth slides right to viewWidthPx, where drawFourthCover's clip
     * hides it. It needs the measured statics, so call it after onMeasure.
     */
    public void computeAnchors() {
        float leftX = (float) (leftPadding + innerPadding);
        float rightX = (float) (leftPadding + innerPadding + coverWidth + gapX);
        this.firstStartX = leftX;
        this.secondStartX = rightX;
        this.thirdStartX = leftX;
        this.fourthStartX = rightX;
        float topY = (float) (topOffset + folderOffset);
        float bottomY = (float) (topOffset + folderOffset + coverHeight + gapY);
        this.firstStartY = topY;
        this.secondStartY = topY;
        this.thirdStartY = bottomY;
        this.fourthStartY = bottomY;
        this.firstEndX = rightX;
        this.secondEndX = leftX;
        this.thirdEndX = rightX;
        this.fourthEndX = (float) viewWidthPx;
        this.firstEndY = topY;
        this.secondEndY = bottomY;
        this.thirdEndY = bottomY;
        this.fourthEndY = bottomY;
    }

    @Override
    public void setPressed(boolean pressed) {
        if (this.getParent() != null && this.getParent() instanceof AbsViewGridBookShelf) {
            AbsViewGridBookShelf parent = (AbsViewGridBookShelf) this.getParent();
            BookCoverDrawable cover = this.singleCover;
            if (cover == null) {
                return;
            }

            if (parent.inEditMode) {
                cover.setColorFilter(null);
                return;
            }

            if (parent.touchedPosition != parent.indexOfChild(this) + parent.getFirstVisiblePosition()) {
                return;
            }

            if (this.isPressed() == pressed) {
                return;
            }

            // A press darkens the cover with the shared gray filter; a release removes the filter.
            if (pressed) {
                this.ensureGrayFilter();
                this.singleCover.setColorFilter(this.grayFilter);
            } else {
                this.singleCover.setColorFilter(null);
            }

            // super.setPressed is reached only after all the checks pass, so rejected calls leave
            // the View's own pressed state as it was.
            this.singleCover.setLoading(pressed);
            super.setPressed(pressed);
            ViewCompat.postInvalidateOnAnimation(this);
        }

    }

    @Override
    public void setVisibility(int visibility) {
        if (this.getVisibility() != visibility) {
            this.clearAnimation();
        }

        if (this.singleCover != null) {
            this.singleCover.setColorFilter(null);
            if (4 == visibility) {
                this.singleCover.stopEffect();
            } else if (visibility == 0) {
                this.singleCover.startEffect();
            }
        }

        super.setVisibility(visibility);
    }

    /**
     * Each fading cover's alpha is the shared progress plus its own offset, capped at 1. Index 0
     * is singleCover and indices 1 to 4 are the grid covers. Example: offsets[1] = 0.4 at progress
     * 0.7 gives 1.1, which is capped to 1.0. An offset of -1 leaves that cover's alpha alone.
     */
    public void applyCoverOffsets() {
        if (this.coverOffsets[0] != -1.0F && this.singleCover != null) {
            this.singleCover.alpha = this.animProgress + this.coverOffsets[0];
            if (this.singleCover.alpha > 1.0F) {
                this.singleCover.alpha = 1.0F;
            }
        }

        if (this.coverOffsets[1] != -1.0F && this.stackCoverFirst != null) {
            this.stackCoverFirst.alpha = this.animProgress + this.coverOffsets[1];
            if (this.stackCoverFirst.alpha > 1.0F) {
                this.stackCoverFirst.alpha = 1.0F;
            }
        }

        if (this.coverOffsets[2] != -1.0F && this.stackCoverSecond != null) {
            this.stackCoverSecond.alpha = this.animProgress + this.coverOffsets[2];
            if (this.stackCoverSecond.alpha > 1.0F) {
                this.stackCoverSecond.alpha = 1.0F;
            }
        }

        if (this.coverOffsets[3] != -1.0F && this.stackCoverThird != null) {
            this.stackCoverThird.alpha = this.animProgress + this.coverOffsets[3];
            if (this.stackCoverThird.alpha > 1.0F) {
                this.stackCoverThird.alpha = 1.0F;
            }
        }

        if (this.coverOffsets[4] != -1.0F && this.stackCoverFourth != null) {
            this.stackCoverFourth.alpha = this.animProgress + this.coverOffsets[4];
            if (this.stackCoverFourth.alpha > 1.0F) {
                this.stackCoverFourth.alpha = 1.0F;
            }
        }

    }

    /**
     * Prepares the background to grow by animOffset on every side while its colour moves from
     * light to dark; layoutInverted is the exact reverse. Example: leftPadding 20 and animOffset
     * 10 move the left edge from 20 to 10.
     */
    public void layoutNormal() {
        this.baseLeft = (float) leftPadding;
        this.baseRight = (float) (leftPadding + innerWidth);
        this.baseTop = (float) topOffset;
        this.baseBottom = (float) (topOffset + innerHeight);
        this.targetLeft = (float) (leftPadding - animOffset);
        this.targetRight = (float) (leftPadding + innerWidth + animOffset);
        this.targetTop = (float) (topOffset - animOffset);
        this.targetBottom = (float) (topOffset + innerHeight + animOffset);
        this.colorFrom = this.bgColorLight;
        this.colorTo = this.bgColorDark;
    }

    public void layoutInverted() {
        this.baseLeft = (float) (leftPadding - animOffset);
        this.baseRight = (float) (leftPadding + innerWidth + animOffset);
        this.baseTop = (float) (topOffset - animOffset);
        this.baseBottom = (float) (topOffset + innerHeight + animOffset);
        this.targetLeft = (float) leftPadding;
        this.targetRight = (float) (leftPadding + innerWidth);
        this.targetTop = (float) topOffset;
        this.targetBottom = (float) (topOffset + innerHeight);
        this.colorFrom = this.bgColorDark;
        this.colorTo = this.bgColorLight;
    }

    /**
     * Prepares MoveAnimation to carry the single cover from its full-size origin to the top-right
     * grid cell, shrinking it from 1 to coverScaleRatio. The background base and target values are
     * left as they were.
     */
    public void layoutFolder() {
        this.mainStartX = (float) leftPadding;
        this.mainStartY = (float) topOffset;
        this.mainEndX = (float) (leftPadding + innerPadding + coverWidth + gapX);
        this.mainEndY = (float) (topOffset + folderOffset);
        this.mainScaleFrom = 1.0F;
        this.mainScaleTo = coverScaleRatio;
        this.colorFrom = this.bgColorLight;
        this.colorTo = this.bgColorDark;
    }

    /**
     * Inserts at the front. When the list is full, a new book evicts the last entry, and a book
     * already present (by equals) is rejected. Below capacity the book is inserted even if already
     * present. Example with capacity 4 and [A, B, C, D]: adding E gives [E, A, B, C] and true;
     * adding B returns false.
     */
    public boolean addBook(BookInfo book) {
        if (this.bookList.size() == MAX_BOOKS && !this.bookList.contains(book)) {
            this.bookList.remove(MAX_BOOKS - 1);
            this.bookList.add(0, book);
            return true;
        } else if (this.bookList.size() < MAX_BOOKS) {
            this.bookList.add(0, book);
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only in folder mode, outside the Normal state, and for a point inside hitRect.
     */
    public boolean hitTest(int x, int y) {
        return this.folderMode && this.hitRect != null && this.viewState != ViewState.Normal && this.hitRect.contains(x, y);
    }

    public void setClickListener(StringListener listener) {
        this.clickListener = listener;
    }

    /**
     * Replaces scaleAnimation with a new 200 ms scale and invalidates. The next draw of the badge
     * or indicator then starts and drives it.
     */
    public void animateScaleIn(float fromX, float toX, float fromY, float toY, float fromAlpha, float toAlpha, final Runnable endAction) {
        this.scaleAnimation = new ScaleAnimation(fromX, toX, fromY, toY);
        this.scaleAnimation.setDuration(200L);
        this.scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                LOG.E("BookShelf", "animation onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LOG.E("BookShelf", "animation onAnimationEnd");
                // onAnimationEnd fires from inside getTransformation during a draw. Posting
                // endAction means a chained animateScaleIn replaces scaleAnimation only after that
                // draw has returned.
                BookImageView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        if (endAction != null) {
                            endAction.run();
                        }

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                LOG.E("BookShelf", "animation Repeat");
            }
        });
        this.invalidate();
    }

    /**
     * Any slot other than these five returns null.
     */
    public BookCoverDrawable getCoverSlot(int slot) {
        switch (slot) {
            case SLOT_FIRST:
                return this.stackCoverFirst;
            case SLOT_SECOND:
                return this.stackCoverSecond;
            case SLOT_THIRD:
                return this.stackCoverThird;
            case SLOT_FOURTH:
                return this.stackCoverFourth;
            case SLOT_SINGLE:
                return this.singleCover;
            default:
                return null;
        }
    }

    /**
     * Built once and reused. The matrix multiplies red, green and blue by 0.8, adds a small
     * constant to each and keeps alpha, which darkens the cover while it is pressed.
     */
    public final void ensureGrayFilter() {
        if (this.grayFilter == null) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.set(new float[]{0.8F, 0.0F, 0.0F, 0.0F, 0.7F, 0.0F, 0.8F, 0.0F, 0.0F, 0.7F, 0.0F, 0.0F, 0.8F, 0.0F, 0.7F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F});
            this.grayFilter = new ColorMatrixColorFilter(matrix);
        }

    }

    public ViewState getViewState() {
        return this.viewState;
    }

    /**
     * Sizes the label to the resolved book width and labelHeight; the negative top padding lifts
     * the text by 3 dip. setBottomLabelWithOffset calls this first and then overrides the colour
     * and padding.
     */
    public void setBottomLabel(WrappedTextDrawable label, String text) {
        int width = this.resolveBookWidth();
        this.bottomLabel = label;
        this.bottomLabel.setBounds(0, 0, width, labelHeight);
        this.bottomLabel.setPadding(0, -Util.dipToPixel2(3), 0, 0);
        this.bottomLabel.setTextColor(R.color.color_A6222222);
        this.bottomLabel.setTextSizeDip(13);
        this.bottomLabel.setText(text);
    }

    /**
     * Creates the indicator on first use, tints it and places it at the same overhanging top-right
     * spot as drawBadge. While scaleAnimation runs, the indicator is resized around its current
     * centre with the same (1, 1) mapping drawFolderAnimation uses.
     */
    public void drawDownloadIndicator(Canvas canvas, int iconRes) {
        if (this.downloadIndicator == null) {
            this.downloadIndicator = new SelectIconDrawable();
        }

        this.downloadIndicator.setColorFilter(APP.getResources().getColor(R.color.bookshelf_download_cicle), PorterDuff.Mode.SRC_ATOP);
        int iconWidth = SelectIconDrawable.ICON_WIDTH;
        int iconHeight = SelectIconDrawable.ICON_HEIGHT;
        canvas.save();
        canvas.translate((float) (innerWidth - iconWidth * 4 / 5 + leftPadding), (float) (topOffset - iconHeight / 5));
        Rect rc = new Rect(this.downloadIndicator.getBounds());
        long now = AnimationUtils.currentAnimationTimeMillis();
        if (this.scaleAnimation != null && (!this.scaleAnimation.hasEnded() || this.scaleAnimation.getFillAfter())) {
            if (!this.scaleAnimation.hasStarted()) {
                this.scaleAnimation.setStartTime(now);
            }

            float[] scale = new float[]{1.0F, 1.0F};
            this.scaleAnimation.getTransformation(now, this.transformation);
            this.transformation.getMatrix().mapPoints(scale);
            int newWidth = Math.round((float) iconWidth * scale[0]);
            int newHeight = Math.round((float) iconHeight * scale[1]);
            LOG.E("BookImageView", "new With : " + newWidth + "newHeight :\u3000" + newHeight);
            int halfW = newWidth / 2;
            int halfH = newHeight / 2;
            rc.set(rc.centerX() - halfW, rc.centerY() - halfH, rc.centerX() + halfW, rc.centerY() + halfH);
            this.invalidate();
        }

        this.downloadIndicator.setBounds(rc);
        this.downloadIndicator.drawState(canvas, iconRes);
        canvas.restore();
    }

    /**
     * Runs three steps: grow the badge from 0 to 1.3, shrink it from 1.3 to 1.0, then wait 300 ms
     * and clear folderCount and badgeDrawable, redraw and run onEnd. Each step starts from the
     * previous step's end callback.
     */
    public void showFolderBadge(int badgeCount, final Runnable onEnd) {
        this.folderCount = badgeCount;
        int half = this.badgeWidth >> 1;
        this.badgeDrawable = new BadgeDrawable(this.getContext(), false, R.drawable.bookshelf__folder_grid_view__num_background, Util.sp2px(this.getContext(), 15.0F));
        // The bounds are centred on the origin because drawFolderAnimation translates to the cover
        // centre before drawing.
        this.badgeDrawable.setBounds(-half, -half, half, half);
        String badgeText = null;
        // Counts below 100 read as a plus sign and the number, so 5 becomes "+5"; 100 and above
        // read "99+".
        if (badgeCount < 100) {
            badgeText = "+" + badgeCount;
        } else {
            badgeText = "99+";
        }

        this.badgeDrawable.setText(badgeText);
        this.animateScaleIn(0.0F, 1.3F, 0.0F, 1.3F, 255.0F, 255.0F, new Runnable() {
            @Override
            public void run() {
                BookImageView.this.animateScaleIn(1.3F, 1.0F, 1.3F, 1.0F, 255.0F, 255.0F, new Runnable() {
                    @Override
                    public void run() {
                        BookImageView.this.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BookImageView.this.folderCount = 0;
                                BookImageView.this.badgeDrawable = null;
                                BookImageView.this.invalidate();
                                if (onEnd != null) {
                                    onEnd.run();
                                }

                            }
                        }, 300L);
                    }
                });
            }
        });
    }

    /**
     * Translating first and then scaling shrinks the cover around its own top-left corner at the
     * animated position.
     */
    public void drawSingleCover(Canvas canvas) {
        if (this.singleCover != null) {
            canvas.save();
            canvas.translate(this.singleCoverX, this.singleCoverY);
            canvas.scale(this.singleCoverScale, this.singleCoverScale);
            this.singleCover.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Sets the duration on the shared FrameAnimation instance, then starts it; layoutNormal or
     * layoutInverted should have prepared its endpoints.
     */
    public void animateFrame(long duration) {
        this.frameAnimation.setDuration(duration);
        this.startAnimation(this.frameAnimation);
    }

    /**
     * SLOT_SINGLE reads book 0 and every other slot reads the book at the same index; a missing
     * book ends the call. The book's bookPath is overwritten with the uuid argument before the
     * cover is loaded.
     */
    public void loadBookCover(Context context, int targetSlot, Bitmap bitmap, String uuid, boolean isSystem, boolean isLocalBook, boolean type, boolean isOpened) {
        BookInfo bookInfo;
        if (targetSlot == 10) {
            bookInfo = this.getBookAt(0);
        } else {
            bookInfo = this.getBookAt(targetSlot);
        }

        if (bookInfo == null) {
            return;
        }

        if (bookInfo.bookFile != null) {
            bookInfo.status = bookInfo.bookFile.status;
        }

        bookInfo.bookPath = uuid;
        // Both checks need a non-zero bookId. needUpdate is cleared when the book is synced and
        // not in the limit set. Example: bookId 42, synced and not limited, sets needUpdate to
        // false, and the flag passed below as inLimit || synced is true.
        boolean inLimit = bookInfo.bookId != 0 && FreeLimitManager.getInstance().isInLimit(String.valueOf(bookInfo.bookId));
        boolean synced = bookInfo.bookId != 0 && AudioSyncManager.getInstance().isSynced(String.valueOf(bookInfo.bookId));
        if (!inLimit && synced) {
            bookInfo.needUpdate = false;
        }

        // The arguments bind by position. The free-badge flag receives inLimit || synced,
        // setRecommend receives bookInfo.needUpdate, setEffectEnabled receives bookInfo.hidden,
        // and the constructor's last argument is bookId == 0.
        this.createCoverSlot(context, targetSlot, bookInfo.bookName, bookInfo.uuid, bitmap, bookInfo.bookFile, isLocalBook, type, bookInfo.flag, bookInfo.bookType, bookInfo.offset, bookInfo.length, bookInfo.resourceName, bookInfo.needUpdate, bookInfo.hidden, bookInfo.bookId == 0, inLimit || synced, bookInfo.isPending);
        this.loadCover(bookInfo, targetSlot);
    }

    /**
     * Finds the first book whose uuid equals invalidated and stores the new bookPath in it. If the
     * matching cover exists, a bitmap for bookPath at full cover size is fetched in the same call
     * and swapped in. Returns false for an empty key or when no book matches.
     */
    public boolean refreshCover(String invalidated, String bookPath) {
        if (StringUtil.isEmpty(invalidated)) {
            return false;
        } else {
            boolean found = false;
            int totalBooks = this.getBookCount();

            for (int i = 0; i < totalBooks; ++i) {
                BookInfo info = this.getBookAt(i);
                int slot = i;
                LOG.I("LOF", "holder.mBookPath:" + info.uuid + " bookPath:" + invalidated);
                // With a single book the cover lives in SLOT_SINGLE rather than slot 0.
                if (totalBooks == 1) {
                    slot = 10;
                }

                if (info.uuid.equals(invalidated)) {
                    found = true;
                    info.bookPath = bookPath;
                    BookCoverDrawable matchingCover = this.getCoverSlot(slot);
                    if (matchingCover != null) {
                        matchingCover.setCoverBitmap(VolleyLoader.getInstance().get(bookPath, innerWidth, innerHeight));
                        ViewCompat.postInvalidateOnAnimation(this);
                    }
                    break;
                }
            }

            return found;
        }
    }

    /**
     * Builds a new cover drawable for one slot and replaces the old one. Grid covers are compact
     * and laid out at coverWidth × coverHeight; the single cover is full size at innerWidth ×
     * innerHeight. The sizes are the shared statics at call time, and updateCoverBounds corrects
     * them on the next measure. Any other slot value creates nothing.
     */
    public void createCoverSlot(Context context, int targetSlot, String title, String summary, Bitmap fallback, BookProgress status, boolean offlineRec, boolean needsNotify, byte needUpdate, int trackStart, int trackLength, int episodeStart, String episodeLength, boolean hidden, boolean isPending, boolean isSingleMode, boolean isLocalBook, boolean isSystem) {
        switch (targetSlot) {
            case SLOT_FIRST:
                this.stackCoverFirst = new BookCoverDrawable(context, title, summary, fallback, status, offlineRec, needsNotify, needUpdate, trackStart, trackLength, episodeStart, episodeLength, isSingleMode);
                this.stackCoverFirst.defaultWidth = 35;
                this.stackCoverFirst.defaultHeight = 48;
                this.stackCoverFirst.setCompact(true);
                this.stackCoverFirst.setShowFreeBadge(isLocalBook);
                this.stackCoverFirst.setRecommend(hidden);
                this.stackCoverFirst.layout(0, 0, coverWidth, coverHeight);
                this.stackCoverFirst.setEffectEnabled(isPending, this);
                break;
            case SLOT_SECOND:
                this.stackCoverSecond = new BookCoverDrawable(context, title, summary, fallback, status, offlineRec, needsNotify, needUpdate, trackStart, trackLength, episodeStart, episodeLength, isSingleMode);
                this.stackCoverSecond.defaultWidth = 35;
                this.stackCoverSecond.defaultHeight = 48;
                this.stackCoverSecond.setCompact(true);
                this.stackCoverSecond.setShowFreeBadge(isLocalBook);
                this.stackCoverSecond.setRecommend(hidden);
                this.stackCoverSecond.layout(0, 0, coverWidth, coverHeight);
                this.stackCoverSecond.setEffectEnabled(isPending, this);
                break;
            case SLOT_THIRD:
                this.stackCoverThird = new BookCoverDrawable(context, title, summary, fallback, status, offlineRec, needsNotify, needUpdate, trackStart, trackLength, episodeStart, episodeLength, isSingleMode);
                this.stackCoverThird.defaultWidth = 35;
                this.stackCoverThird.defaultHeight = 48;
                this.stackCoverThird.setCompact(true);
                this.stackCoverThird.setShowFreeBadge(isLocalBook);
                this.stackCoverThird.setRecommend(hidden);
                this.stackCoverThird.layout(0, 0, coverWidth, coverHeight);
                this.stackCoverThird.setEffectEnabled(isPending, this);
                break;
            case SLOT_FOURTH:
                this.stackCoverFourth = new BookCoverDrawable(context, title, summary, fallback, status, offlineRec, needsNotify, needUpdate, trackStart, trackLength, episodeStart, episodeLength, isSingleMode);
                this.stackCoverFourth.defaultWidth = 35;
                this.stackCoverFourth.defaultHeight = 48;
                this.stackCoverFourth.setCompact(true);
                this.stackCoverFourth.setShowFreeBadge(isLocalBook);
                this.stackCoverFourth.setRecommend(hidden);
                this.stackCoverFourth.layout(0, 0, coverWidth, coverHeight);
                this.stackCoverFourth.setEffectEnabled(isPending, this);
                break;
            case SLOT_SINGLE:
                this.singleCover = new BookCoverDrawable(context, title, summary, fallback, status, offlineRec, needsNotify, needUpdate, trackStart, trackLength, episodeStart, episodeLength, isSingleMode);
                this.singleCover.setCompact(false);
                this.singleCover.setShowFreeBadge(isLocalBook);
                this.singleCover.setRecommend(hidden);
                this.singleCover.layout(0, 0, innerWidth, innerHeight);
                this.singleCover.setEffectEnabled(isPending, this);
        }

    }

    /**
     * Requests the cover from its cover URL with bookPath as the cache key; errors are ignored.
     * Unknown sizes (-1) are sent as 0.
     */
    public void loadCoverAsync(BookInfo info, final int slot) {
        VolleyLoader.getInstance().get(this, CloudSyncManager.buildCoverUrl(info.bookType, info.bookId), info.bookPath, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
            }

            @Override
            public void onResponse(ImageContainer container, boolean isImmediate) {
                if (!BitmapUtil.isBitmapInvalid(container.mBitmap)) {
                    BookInfo target;
                    if (slot == 10) {
                        target = BookImageView.this.getBookAt(0);
                    } else {
                        target = BookImageView.this.getBookAt(slot);
                    }

                    // The bitmap is applied only while its cache key still equals the target
                    // book's bookPath, so a response for a book that no longer sits in that slot
                    // is dropped. It is passed as new, so it fades in.
                    if (container != null && container.mCacheKey != null && target != null && container.mCacheKey.equals(target.bookPath) && !BitmapUtil.isBitmapInvalid(container.mBitmap)) {
                        BookImageView.this.setCoverBitmap(slot, container.mBitmap, true);
                    }

                }
            }
        }, innerWidth == -1 ? 0 : innerWidth, innerHeight == -1 ? 0 : innerHeight, slot);
    }

    /**
     * Stores the bitmap in the slot's drawable if one exists. applyCoverFlag then fades it in when
     * isNewBitmap is true or shows it at once when false, and a redraw is scheduled.
     */
    public void setCoverBitmap(int slot, Bitmap coverBitmap, boolean isNewBitmap) {
        switch (slot) {
            case SLOT_FIRST:
                if (this.stackCoverFirst != null) {
                    this.stackCoverFirst.setCoverBitmap(coverBitmap);
                }
                break;
            case SLOT_SECOND:
                if (this.stackCoverSecond != null) {
                    this.stackCoverSecond.setCoverBitmap(coverBitmap);
                }
                break;
            case SLOT_THIRD:
                if (this.stackCoverThird != null) {
                    this.stackCoverThird.setCoverBitmap(coverBitmap);
                }
                break;
            case SLOT_FOURTH:
                if (this.stackCoverFourth != null) {
                    this.stackCoverFourth.setCoverBitmap(coverBitmap);
                }
                break;
            case SLOT_SINGLE:
                if (this.singleCover != null) {
                    this.singleCover.setCoverBitmap(coverBitmap);
                }
        }

        this.applyCoverFlag(slot, isNewBitmap);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Maps a slot to its coverOffsets index: slots 0 to 3 use indices 1 to 4 and SLOT_SINGLE uses
     * 0. A cached bitmap is shown at full alpha at once, while a freshly loaded one starts the
     * fade.
     */
    private void applyCoverFlag(int coverType, boolean justLoaded) {
        switch (coverType) {
            case SLOT_FIRST:
                if (this.stackCoverFirst != null) {
                    if (justLoaded) {
                        this.startCoverAnimation(this.coverAnimation, 1);
                    } else {
                        this.stackCoverFirst.alpha = 1.0F;
                    }
                }
                break;
            case SLOT_SECOND:
                if (this.stackCoverSecond != null) {
                    if (justLoaded) {
                        this.startCoverAnimation(this.coverAnimation, 2);
                    } else {
                        this.stackCoverSecond.alpha = 1.0F;
                    }
                }
                break;
            case SLOT_THIRD:
                if (this.stackCoverThird != null) {
                    if (justLoaded) {
                        this.startCoverAnimation(this.coverAnimation, 3);
                    } else {
                        this.stackCoverThird.alpha = 1.0F;
                    }
                }
                break;
            case SLOT_FOURTH:
                if (this.stackCoverFourth != null) {
                    if (justLoaded) {
                        this.startCoverAnimation(this.coverAnimation, 4);
                    } else {
                        this.stackCoverFourth.alpha = 1.0F;
                    }
                }
                break;
            case SLOT_SINGLE:
                if (this.singleCover != null) {
                    if (justLoaded) {
                        this.startCoverAnimation(this.coverAnimation, 0);
                    } else {
                        this.singleCover.alpha = 1.0F;
                    }
                }
        }

    }

    /**
     * Per-cover fade offsets, indexed as in applyCoverOffsets; -1 means the cover is not fading.
     * animProgress is the latest interpolated time of coverAnimation, shared by all fading covers.
     */
    public float[] coverOffsets = new float[]{-1.0F, -1.0F, -1.0F, -1.0F, -1.0F};
    public float animProgress;
    public CoverAnimation coverAnimation = new CoverAnimation();

    /**
     * Restarting the shared fade rewinds animProgress to 0, so covers already fading first absorb
     * the current progress into their offsets and keep their alpha. Example: cover 1 is at
     * progress 0.4 when cover 2 loads. Offset 1 becomes 0.4 and offset 2 becomes 0, so at progress
     * 0.6 of the restart cover 1 is at 1.0 and cover 2 at 0.6.
     */
    public void startCoverAnimation(Animation animation, int slot) {
        for (int i = 0; i < this.coverOffsets.length; ++i) {
            if (this.coverOffsets[i] != -1.0F) {
                this.coverOffsets[i] = this.coverOffsets[i] + this.animProgress;
            }
        }

        this.coverOffsets[slot] = 0.0F;
        // When the view is not VISIBLE, the offset is recorded but no animation starts, so nothing
        // fades until a later start.
        if (this.getVisibility() == VISIBLE) {
            super.startAnimation(animation);
        }

    }

    public void setDrawCallback(CountListener callback) {
        this.drawCallback = callback;
    }

    public void setAnimationCallback(SecondIntListener callback) {
        this.animationCallback = callback;
    }

    public void setExpandCallback(IndexListener callback) {
        this.expandCallback = callback;
    }

    public void setStackCoverThird(BookCoverDrawable cover) {
        this.stackCoverThird = cover;
    }

    /**
     * postInvalidate schedules the redraw, which also works from a thread other than the UI
     * thread.
     */
    public void setViewState(ViewState state) {
        this.viewState = state;
        this.postInvalidate();
    }

    public void setClickPath(String path) {
        this.clickPath = path;
    }

    /**
     * Returns null for any index at or past the end; the index must be non-negative.
     */
    public BookInfo getBookAt(int index) {
        return this.bookList.size() <= index ? null : this.bookList.get(index);
    }

    /**
     * Unlike addBook, this appends at the end, and it rejects both duplicates and a full list.
     */
    public boolean addBookIfRoom(BookInfo book) {
        if (this.bookList.size() < MAX_BOOKS && !this.bookList.contains(book)) {
            this.bookList.add(book);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the books, the four grid covers, both labels, the background rectangle and colours,
     * the highlight and the state so the view can be reused; singleCover is kept. Both labels must
     * be set again before they draw.
     */
    public void resetState() {
        this.bookList.clear();
        this.stackCoverFirst = null;
        this.stackCoverSecond = null;
        this.stackCoverThird = null;
        this.stackCoverFourth = null;
        this.topLabel = null;
        this.bottomLabel = null;
        this.curLeft = 0.0F;
        this.curRight = 0.0F;
        this.curTop = 0.0F;
        this.curBottom = 0.0F;
        this.colorFrom = this.currentColor = this.bgColorLight;
        this.colorTo = this.bgColorDark;
        this.isHighlighted = false;
        this.showEmptyBackground = false;
        this.viewState = ViewState.Normal;
    }

    public void updatePressed(boolean pressed) {
        setPressed(pressed);
    }

    /**
     * contentRect is null until onMeasure has run, so call this only on a measured view.
     */
    public boolean isInContentRect(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        return getContentRect().contains(x, y);
    }

    /**
     * Loads both background colours, the shader and folder bitmaps, and builds the fill paint and
     * the 13 dip text paint.
     */
    public void initView(Context context) {
        this.bgColorLight = this.getResources().getColor(R.color.color_fffcfcfc);
        this.bgColorDark = this.getResources().getColor(R.color.color_fff0f0f0);
        this.fillRect = new RectF();
        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(this.bgColorLight);
        this.shaderLeft = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_left);
        this.shaderRight = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_right);
        this.shaderTop = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_top);
        this.shaderBottom = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_bottom);
        this.folderBackground = VolleyLoader.getInstance().get(context, R.drawable.book_folder_bg);
        this.shaderRect = new Rect();
        this.hitRect = new Rect();
        this.labelWidth = Util.dipToPixel(this.getResources(), 40);
        this.textPaint = new TextPaint();
        this.textPaint.setTextSize((float) Util.dipToPixel2(this.getContext(), 13));
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(-1507712478);
        this.labelWidth = Util.dipToPixel(this.getResources(), 40);
    }

    public void drawThirdCover(Canvas canvas) {
        this.drawStackCovers(canvas);
        if (this.stackCoverThird != null) {
            canvas.save();
            canvas.translate(this.thirdCoverX, this.thirdCoverY);
            this.stackCoverThird.draw(canvas);
            canvas.restore();
        }

    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    public int getBookCount() {
        return this.bookList.size();
    }

    /**
     * Sets the duration on the shared MoveAnimation before starting it; the animation reads
     * layoutFolder's endpoints.
     */
    public void animateMove(long duration) {
        this.moveAnimation.setDuration(duration);
        this.startAnimation(this.moveAnimation);
    }

    /**
     * Has no upper bound; drawBadge caps only the text, at "99+".
     */
    public void incrementBadge() {
        ++this.badgeCount;
    }

    /**
     * Sets the duration on the shared SlideAnimation before starting it; the animation reads the
     * endpoints from computeAnchors.
     */
    public void animateSlide(long duration) {
        this.slideAnimation.setDuration(duration);
        this.startAnimation(this.slideAnimation);
    }

    /**
     * An empty bookPath is replaced with the download icon path built from the cover URL, so the
     * cache lookup and the async response check use the same key.
     */
    public void loadCover(BookInfo info, int slot) {
        if (TextUtils.isEmpty(info.bookPath)) {
            info.bookPath = FileDownloadConfig.getDownloadFullIconPathHashCode(CloudSyncManager.buildCoverUrl(info.bookType, info.bookId));
        }

        // bookType 13 skips image loading and only redraws. Any other type applies a cached bitmap
        // at cover size immediately, with no fade, and falls back to loadCoverAsync when the cache
        // misses.
        if (info.bookType == 13) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            Bitmap cachedBitmap = VolleyLoader.getInstance().getCachedBitmap(info.bookPath, innerWidth == -1 ? 0 : innerWidth, innerHeight == -1 ? 0 : innerHeight);
            if (!BitmapUtil.isBitmapInvalid(cachedBitmap)) {
                this.setCoverBitmap(slot, cachedBitmap, false);
            } else {
                this.loadCoverAsync(info, slot);
            }
        }
    }

    public void clearBottomLabelText() {
        if (this.bottomLabel != null) {
            this.bottomLabel.setText("");
        }

    }

    public void setBadgeLimit(int limit) {
        this.badgeLimit = limit;
    }

    public void setStackCoverSecond(BookCoverDrawable cover) {
        this.stackCoverSecond = cover;
    }

    public BookCoverDrawable getSingleCover() {
        return this.singleCover;
    }

    public void setCoverMode(int mode) {
        this.coverMode = mode;
    }

    public void releaseBottomLabel() {
        if (this.bottomLabel != null) {
            this.bottomLabel.resetText();
        }

    }

    /**
     * Example: contentHeight 136 plus innerHeight 346 gives 482.
     */
    public int computeHeight() {
        return contentHeight + innerHeight;
    }

    public String getClickPath() {
        return this.clickPath;
    }

    public Rect getContentRect() {
        return this.contentRect;
    }

    /**
     * Re-lays out each existing cover with the current static sizes: full size for the single
     * cover and cell size for the grid covers.
     */
    public void updateCoverBounds() {
        if (this.singleCover != null) {
            this.singleCover.layout(0, 0, innerWidth, innerHeight);
        }

        if (this.stackCoverFirst != null) {
            this.stackCoverFirst.layout(0, 0, coverWidth, coverHeight);
        }

        if (this.stackCoverSecond != null) {
            this.stackCoverSecond.layout(0, 0, coverWidth, coverHeight);
        }

        if (this.stackCoverThird != null) {
            this.stackCoverThird.layout(0, 0, coverWidth, coverHeight);
        }

        if (this.stackCoverFourth != null) {
            this.stackCoverFourth.layout(0, 0, coverWidth, coverHeight);
        }

    }

    public void setStackCoverFirst(BookCoverDrawable cover) {
        this.stackCoverFirst = cover;
    }

    /**
     * Clamps at zero, so extra decrements do no harm.
     */
    public void decrementBadge() {
        --this.badgeCount;
        if (this.badgeCount < 0) {
            this.badgeCount = 0;
        }

    }

    /**
     * Returns topMargin, the vertical offset onDraw applies, rather than a scale factor.
     */
    public float getCoverScale() {
        return (float) topMargin;
    }

    public void setFolderMode(boolean folderMode) {
        this.folderMode = folderMode;
    }

    /**
     * Drives the shared fade. Each frame stores the interpolated time in animProgress, reapplies
     * every active offset and redraws.
     */
    public class CoverAnimation extends Animation {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            BookImageView.this.animProgress = interpolatedTime;
            BookImageView.this.applyCoverOffsets();
            BookImageView.this.invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The duration is set here in initialize, so it is always 500 ms. The end listener
            // then calls startEffect on every cover through recycleCoversOf.
            this.setDuration(500L);
            this.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    BookImageView.recycleCoversOf(BookImageView.this);
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }
            });
        }
    }

    /**
     * Animates only the background rectangle and colour that layoutNormal or layoutInverted
     * prepared, eased by AccelerateDecelerateInterpolator. It reports 1 at the start and 2 at the
     * end to expandCallback.
     */
    public class FrameAnimation extends Animation {

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            BookImageView.this.curLeft = BookImageView.this.baseLeft + (BookImageView.this.targetLeft - BookImageView.this.baseLeft) * interpolatedTime;
            BookImageView.this.curRight = BookImageView.this.baseRight + (BookImageView.this.targetRight - BookImageView.this.baseRight) * interpolatedTime;
            BookImageView.this.curTop = BookImageView.this.baseTop + (BookImageView.this.targetTop - BookImageView.this.baseTop) * interpolatedTime;
            BookImageView.this.curBottom = BookImageView.this.baseBottom + (BookImageView.this.targetBottom - BookImageView.this.baseBottom) * interpolatedTime;
            BookImageView.this.currentColor = Util.getColor(interpolatedTime, BookImageView.this.colorFrom, BookImageView.this.colorTo);
            ViewCompat.postInvalidateOnAnimation(BookImageView.this);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            this.setInterpolator(new AccelerateDecelerateInterpolator());
            this.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (BookImageView.this.expandCallback != null) {
                        BookImageView.this.expandCallback.onIndexChanged(1);
                    }

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (BookImageView.this.expandCallback != null) {
                        BookImageView.this.expandCallback.onIndexChanged(2);
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Moves and scales the single cover along layoutFolder's path while also animating the
     * background rectangle and colour. It reports 1 and 2 to animationCallback.
     */
    public class MoveAnimation extends Animation {

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            BookImageView.this.singleCoverX = BookImageView.this.mainStartX + (BookImageView.this.mainEndX - BookImageView.this.mainStartX) * interpolatedTime;
            BookImageView.this.singleCoverY = BookImageView.this.mainStartY + (BookImageView.this.mainEndY - BookImageView.this.mainStartY) * interpolatedTime;
            BookImageView.this.singleCoverScale = BookImageView.this.mainScaleFrom + (BookImageView.this.mainScaleTo - BookImageView.this.mainScaleFrom) * interpolatedTime;
            BookImageView.this.curLeft = BookImageView.this.baseLeft + (BookImageView.this.targetLeft - BookImageView.this.baseLeft) * interpolatedTime;
            BookImageView.this.curRight = BookImageView.this.baseRight + (BookImageView.this.targetRight - BookImageView.this.baseRight) * interpolatedTime;
            BookImageView.this.curTop = BookImageView.this.baseTop + (BookImageView.this.targetTop - BookImageView.this.baseTop) * interpolatedTime;
            BookImageView.this.curBottom = BookImageView.this.baseBottom + (BookImageView.this.targetBottom - BookImageView.this.baseBottom) * interpolatedTime;
            BookImageView.this.currentColor = Util.getColor(interpolatedTime, BookImageView.this.colorFrom, BookImageView.this.colorTo);
            BookImageView.this.postRedraw();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            this.setInterpolator(new AccelerateDecelerateInterpolator());
            this.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    SecondIntListener callback = BookImageView.this.animationCallback;
                    if (callback != null) {
                        callback.onSecondInt(1);
                    }

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    SecondIntListener callback = BookImageView.this.animationCallback;
                    if (callback != null) {
                        callback.onSecondInt(2);
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Slides the four grid covers between the anchors from computeAnchors and animates the
     * background rectangle and colour in the same pass. It reports 1 and 2 to animationCallback.
     */
    public class SlideAnimation extends Animation {

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            BookImageView.this.firstCoverX = BookImageView.this.firstStartX + (BookImageView.this.firstEndX - BookImageView.this.firstStartX) * interpolatedTime;
            BookImageView.this.secondCoverX = BookImageView.this.secondStartX + (BookImageView.this.secondEndX - BookImageView.this.secondStartX) * interpolatedTime;
            BookImageView.this.thirdCoverX = BookImageView.this.thirdStartX + (BookImageView.this.thirdEndX - BookImageView.this.thirdStartX) * interpolatedTime;
            BookImageView.this.fourthCoverX = BookImageView.this.fourthStartX + (BookImageView.this.fourthEndX - BookImageView.this.fourthStartX) * interpolatedTime;
            BookImageView.this.firstCoverY = BookImageView.this.firstStartY + (BookImageView.this.firstEndY - BookImageView.this.firstStartY) * interpolatedTime;
            BookImageView.this.secondCoverY = BookImageView.this.secondStartY + (BookImageView.this.secondEndY - BookImageView.this.secondStartY) * interpolatedTime;
            BookImageView.this.thirdCoverY = BookImageView.this.thirdStartY + (BookImageView.this.thirdEndY - BookImageView.this.thirdStartY) * interpolatedTime;
            BookImageView.this.fourthCoverY = BookImageView.this.fourthStartY + (BookImageView.this.fourthEndY - BookImageView.this.fourthStartY) * interpolatedTime;
            BookImageView.this.curLeft = BookImageView.this.baseLeft + (BookImageView.this.targetLeft - BookImageView.this.baseLeft) * interpolatedTime;
            BookImageView.this.curRight = BookImageView.this.baseRight + (BookImageView.this.targetRight - BookImageView.this.baseRight) * interpolatedTime;
            BookImageView.this.curTop = BookImageView.this.baseTop + (BookImageView.this.targetTop - BookImageView.this.baseTop) * interpolatedTime;
            BookImageView.this.curBottom = BookImageView.this.baseBottom + (BookImageView.this.targetBottom - BookImageView.this.baseBottom) * interpolatedTime;
            BookImageView.this.currentColor = Util.getColor(interpolatedTime, BookImageView.this.colorFrom, BookImageView.this.colorTo);
            BookImageView.this.postRedraw();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            this.setInterpolator(new AccelerateDecelerateInterpolator());
            this.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    SecondIntListener callback = BookImageView.this.animationCallback;
                    if (callback != null) {
                        callback.onSecondInt(1);
                    }

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    SecondIntListener callback = BookImageView.this.animationCallback;
                    if (callback != null) {
                        callback.onSecondInt(2);
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Applies setBottomLabel's defaults first, then overrides the colour with the given value and
     * adds a 1 dip left padding, keeping the 3 dip lift.
     */
    public void setBottomLabelWithOffset(WrappedTextDrawable label, String text, int textColour) {
        this.setBottomLabel(label, text);
        this.bottomLabel.setTextColor(textColour);
        this.bottomLabel.setPadding(Util.dipToPixel2(1), -Util.dipToPixel2(3), 0, 0);
    }

    /**
     * Sized to the resolved book width and labelExtraHeight, with 11 dip text and no padding.
     */
    public void setTopLabel(WrappedTextDrawable label, String text) {
        int width = this.resolveBookWidth();

        this.topLabel = label;
        this.topLabel.setBounds(0, 0, width, labelExtraHeight);
        this.topLabel.setPadding(0, 0, 0, 0);
        this.topLabel.setTextColor(R.color.color_A6222222);
        this.topLabel.setTextSizeDip(11);
        this.topLabel.setText(text);
    }
}
